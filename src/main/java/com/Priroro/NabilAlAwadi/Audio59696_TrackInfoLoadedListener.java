/*
 * Copies artist, album and year from a loaded result into the owner and takes the title and
 * description from the item. It blanks the stats text, resets the scroll offset and opens dialog 2
 * after removing dialog 3.
 */
package com.Priroro.NabilAlAwadi;

final class Audio59696_TrackInfoLoadedListener implements TrackInfoCallback {
    
    final Audio59696 owner;
    final AudioItem audioItem;

    Audio59696_TrackInfoLoadedListener(Audio59696 audio, AudioItem item) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = audioItem.getTitle();
        // With a null result the dialog still opens, showing blank artist, album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.getArtist();
            owner.trackInfoAlbum = trackInfo.getAlbum();
            owner.trackInfoYear = trackInfo.getYear();
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.getDescription();
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
