package com.Priroro.NabilAlAwadi;

final class Audio60045$8
  implements Runnable
{
  final Audio60045 this$0;
  final AudioItem val$item;
  
  Audio60045$8(Audio60045 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingTrackInfo = null;
    this$0.trackInfoTitle = val$item.getTitle();
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoUrl = val$item.getDescription();
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
