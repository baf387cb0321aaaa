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
    Audio60045.access$4400(this$0);
    Audio60045.access$5100(this$0);
    this$0.trackInfoTitle = val$item.getTitle();
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoUrl = val$item.getUrl();
    Audio60045.access$4800(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
