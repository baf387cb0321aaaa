package com.Priroro.NabilAlAwadi;

/**
 * Listener for track info. It fills the track fields from the result, or clears them on null, and
 * swaps dialog 3 for dialog 2.
 */
final class Audio60043$7
    implements TrackInfoCallback
{

    final AudioItem item;
    final Audio60043 this$0;

    Audio60043$7(final Audio60043 audio, final AudioItem audioitem)
    {
        this.this$0 = audio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackinf)
    {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackTitle = this.item.getTitle();
        if(trackinf != null)
        {
            this.this$0.trackArtist = trackinf.getArtist();
            this.this$0.trackAlbum = trackinf.getAlbum();
            this.this$0.trackYear = trackinf.getYear();
        } else
        {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // Stream statistics do not apply to a plain track, so this is cleared.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = item.getDescription();
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
    }
}
