/*
 * Callback for tag lookup results. It closes the owner's dialog 3, drops its reference to the
 * finished task, writes title, artist, album, year and description into the owner's fields, and
 * then opens dialog 2.
 */
package com.Priroro.NabilAlAwadi;

/**
 * Fills the track info dialog from tag data; a null result still shows the dialog with only title
 * and description.
 */
final class TrackTagsLoadedListener implements TrackInfoCallback {
    final Audio76415 owner;
    final AudioItem item;
    TrackTagsLoadedListener(Audio76415 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;

        owner.trackTitle = item.getTitle();

        if (trackInfo != null) {
            owner.trackArtist = trackInfo.getArtist();
            owner.trackAlbum = trackInfo.getAlbum();
            owner.trackYear = trackInfo.getYear();
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Tag results carry no stream statistics, so that text is blanked rather than kept from an
        // earlier track.
        owner.trackShoutcast = "";
        owner.trackDescription = item.getDescription();

        // Resets the stored scroll position for the newly shown info.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
