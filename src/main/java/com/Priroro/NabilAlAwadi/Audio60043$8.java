package com.Priroro.NabilAlAwadi;

/**
 * Fallback that shows only the item's title and image, with all other fields cleared.
 */
final class Audio60043$8
    implements Runnable
{

    final AudioItem item;
    final Audio60043 this$0;

    Audio60043$8(final Audio60043 audio, final AudioItem audioitem)
    {
        this.this$0 = audio;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Audio60043.access$4400(this.this$0);
        // access$5100 runs before the fields are set here, while the two listeners run it after.
        Audio60043.access$5100(this.this$0);
        this.this$0.trackTitle = this.item.getTitle();
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackImageUrl = item.getImageUrl();
        Audio60043.access$4800(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
