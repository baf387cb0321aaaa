/*
 * Callback for Audio59700 that takes a TrackInfo result for one AudioItem and copies its artist,
 * album and year into the owner. It keeps the item's title and description, clears the Shoutcast
 * text and sets the scroll offset to zero before showing dialog 2.
 */
package com.Priroro.NabilAlAwadi;

final class Audio59700_TrackInfoLoadedListener implements TrackInfoCallback
{
  final Audio59700 owner;
  final AudioItem item;

  Audio59700_TrackInfoLoadedListener(Audio59700 audioActivity, AudioItem audioItem)
  {
    this.owner = audioActivity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoTitle = this.item.getTitle();
    // A null result leaves these three fields as empty strings instead of stale values.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.getArtist();
      this.owner.trackInfoAlbum = trackInfo.getAlbum();
      this.owner.trackInfoYear = trackInfo.getYear();
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.getDescription();
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.pendingTrackInfoItem = null;
    this.owner.showDialog(2);
  }
}
