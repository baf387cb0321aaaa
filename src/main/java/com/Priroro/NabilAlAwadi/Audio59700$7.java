package com.Priroro.NabilAlAwadi;

/**
 * Callback that fills the track info fields from file tags and opens the info dialog.
 */
final class Audio59700$7 implements TrackInfoCallback
{
  final Audio59700 this$0;
  final AudioItem val$item;

  Audio59700$7(Audio59700 audioActivity, AudioItem audioItem)
  {
    this.this$0 = audioActivity;
    this.val$item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = this.val$item.getTitle();
    // Missing tag info clears the fields so values from a previously shown track do not remain.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.getArtist();
      this.this$0.trackInfoAlbum = trackInfo.getAlbum();
      this.this$0.trackInfoYear = trackInfo.getYear();
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Not a stream, so the statistics text is always cleared.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.getDescription();
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingTrackInfoItem = null;
    this.this$0.showDialog(2);
  }
}
