/*
 * Runnable that fills the owning activity's track-info fields from the AudioItem alone, taking its
 * title and description, then closes dialog 3 and opens dialog 2.
 */
package com.Priroro.NabilAlAwadi;

final class Audio60045_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio60045 owner;
  final AudioItem item;
  
  Audio60045_ShowTrackInfoRunnable(Audio60045 activity, AudioItem item)
  {
    owner = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.pendingTrackInfo = null;
    owner.trackInfoTitle = item.getTitle();
    // Blanks artist, album, year and stream stats so values from an earlier track never show in
    // dialog 2.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoUrl = item.getDescription();
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
