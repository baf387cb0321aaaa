package com.Priroro.NabilAlAwadi;

/**
 * Fallback that shows only the item's title and description, with all other fields cleared.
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
        this.this$0.trackInfoTask = null;
        // The pending item is cleared before the fields are set here, while the two listeners clear it after.
        this.this$0.pendingTrackItem = null;
        this.this$0.trackTitle = this.item.getTitle();
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = item.getDescription();
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
