package com.Priroro.NabilAlAwadi;

/**
 * Fallback that shows only the item's title and description, with all other fields cleared.
 */
final class Audio60043_ShowTrackInfoRunnable
    implements Runnable
{

    final AudioItem item;
    final Audio60043 owner;

    Audio60043_ShowTrackInfoRunnable(final Audio60043 audio, final AudioItem audioitem)
    {
        this.owner = audio;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, so it is gone before dialog 2 opens at the end.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        // The pending item is cleared before the fields are set here, while the two listeners clear it after.
        this.owner.pendingTrackItem = null;
        this.owner.trackTitle = this.item.getTitle();
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = item.getDescription();
        // Scroll resets so the dialog opens at the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
