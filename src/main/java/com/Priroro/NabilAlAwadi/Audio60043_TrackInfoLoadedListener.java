/*
 * Fills the owner's track info fields from a loaded TrackInfo for one item, then removes dialog 3
 * and shows dialog 2.
 */
package com.Priroro.NabilAlAwadi;

final class Audio60043_TrackInfoLoadedListener
    implements TrackInfoCallback
{

    final AudioItem item;
    final Audio60043 owner;

    Audio60043_TrackInfoLoadedListener(final Audio60043 audio, final AudioItem audioitem)
    {
        this.owner = audio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackinf)
    {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackTitle = this.item.getTitle();
        // With no TrackInfo the dialog still opens, showing only the item's title and description.
        if(trackinf != null)
        {
            this.owner.trackArtist = trackinf.getArtist();
            this.owner.trackAlbum = trackinf.getAlbum();
            this.owner.trackYear = trackinf.getYear();
        } else
        {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        // The statistics text is always empty on this path, since TrackInfo carries none.
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = item.getDescription();
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
    }
}
