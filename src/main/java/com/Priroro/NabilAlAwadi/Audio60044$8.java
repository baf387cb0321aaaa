package com.Priroro.NabilAlAwadi;

/**
 * Fallback that shows only the item's own title and description.
 */
final class Audio60044$8 implements Runnable {

    final Audio60044 this$0;
    final AudioItem val$item;

    Audio60044$8(Audio60044 audio60044, AudioItem audioitem)
    {
        this$0 = audio60044;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        // Here the pending item is cleared before the fields are filled, unlike in the callbacks.
        this$0.pendingTrackInfo = null;
        this$0.trackInfoTitle = val$item.getTitle();
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.getDescription();
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
