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
        Audio60044.access$4400(this$0);
        // Here access$5100 runs before the fields are filled, unlike in the callbacks.
        Audio60044.access$5100(this$0);
        this$0.trackInfoTitle = val$item.getTitle();
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.getDescription();
        Audio60044.access$4800(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
