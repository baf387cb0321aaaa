package com.Priroro.NabilAlAwadi;

// Replace the loading track info dialog with the track info dialog, filled with the
// loaded track info when it is available.
final class Audio59355_TrackInfoLoadedListener implements TrackInfoCallback {
    final Audio59355 owner;
    final AudioItem item;

    Audio59355_TrackInfoLoadedListener(final Audio59355 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The loading dialog goes first, before any track field changes.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        owner.trackTitle = this.item.getTitle();
        // A null result still opens the dialog, with only the item's title and description.
        if (trackInfo != null) {
            // The tags are taken as TrackInfo returns them. Only a null result blanks all three.
            owner.trackArtist = trackInfo.getArtist();
            owner.trackAlbum = trackInfo.getAlbum();
            owner.trackYear = trackInfo.getYear();
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        // File track info has no stream statistics, so text from an earlier stream is cleared.
        owner.trackShoutcast = "";
        owner.trackDescription = this.item.getDescription();
        this.owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared last, just before dialog 2 opens.
        this.owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
