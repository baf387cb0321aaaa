/*
 * Receives the result of a track info lookup for one item and copies it into the Audio60045
 * owner's track info fields, using empty strings when the lookup gave no info. It then removes
 * dialog 3 and shows dialog 2. Every field is assigned before showDialog(2) is called.
 */
package com.Priroro.NabilAlAwadi;

final class Audio60045_TrackInfoLoadedListener
  implements TrackInfoCallback
{
  final Audio60045 owner;
  final AudioItem item;
  
  Audio60045_TrackInfoLoadedListener(Audio60045 activity, AudioItem item)
  {
    owner = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoTitle = item.getTitle();
    // A null info still shows the dialog, with only the title and the description filled in.
    if (info != null)
    {
      owner.trackInfoArtist = info.getArtist();
      owner.trackInfoAlbum = info.getAlbum();
      owner.trackInfoYear = info.getYear();
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoUrl = item.getDescription();
    // Resets the owner's saved scroll offset to 0 for each new result.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingTrackInfo = null;
    owner.showDialog(2);
  }
}
