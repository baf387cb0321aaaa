package com.Priroro.NabilAlAwadi;

final class Audio60045$7
  implements TrackInfoCallback
{
  final Audio60045 this$0;
  final AudioItem val$item;
  
  Audio60045$7(Audio60045 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.trackInfoTitle = val$item.getTitle();
    // A null info still shows the dialog, with only the title and the description filled in.
    if (info != null)
    {
      this$0.trackInfoArtist = info.getArtist();
      this$0.trackInfoAlbum = info.getAlbum();
      this$0.trackInfoYear = info.getYear();
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // Cleared so that stream statistics from an earlier item are not shown for this track.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoUrl = val$item.getDescription();
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.pendingTrackInfo = null;
    this$0.showDialog(2);
  }
}
