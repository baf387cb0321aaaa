/*
 * Copies the tags read for one item into the owner's track fields. It closes dialog 3, drops the
 * task reference, keeps the item's title and description, and takes artist, album and year from
 * the tags, or blanks them when the result is null.
 */
package com.Priroro.NabilAlAwadi;

final class Audio59480_TrackInfoLoadedListener implements TrackInfoCallback {
    final Audio59480 audio;
    final AudioItem item;

    Audio59480_TrackInfoLoadedListener(Audio59480 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;

        audio.trackInfoTitle = item.getTitle();

        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.getArtist();
            audio.trackInfoAlbum = trackInfo.getAlbum();
            audio.trackInfoYear = trackInfo.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // Tag results hold no stream statistics, so this stays empty.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();

        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;

        audio.gettingTrackInfoItem = null;
        // Every field is set before showDialog(2), which runs the dialog's creation and
        // preparation during the call.
        audio.showDialog(2);
    }
}
