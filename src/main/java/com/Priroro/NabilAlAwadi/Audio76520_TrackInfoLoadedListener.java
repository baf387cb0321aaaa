/*
 * Handles a tag lookup result: closes dialog 3, clears the task field, fills the shared fields
 * from the item and the tags, clears the pending item, and opens dialog 2.
 */
package com.Priroro.NabilAlAwadi;

final class Audio76520_TrackInfoLoadedListener implements com.Priroro.NabilAlAwadi.TrackInfoCallback {
    final Audio76520 audio;
    final AudioItem item;
	
	Audio76520_TrackInfoLoadedListener(Audio76520 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    /**
     * Shows the track info dialog for the item.
     * @param info null or a trackinfo structure
     */
    @Override
    public final void onTrackInfo(com.Priroro.NabilAlAwadi.TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = (item.getTitle());

        // Without tags, the three fields become empty strings.
        if (info != null) {
            audio.trackInfoArtist = (info.getArtist());
            audio.trackInfoAlbum = (info.getAlbum());
            audio.trackInfoYear = (info.getYear());
        } else {
            audio.trackInfoArtist = ("");
            audio.trackInfoAlbum = ("");
            audio.trackInfoYear = ("");
        }

        // Emptied on every call, so statistics from an earlier stream result do not remain in the
        // fields.
        audio.trackInfoShoutcast = ("");
        audio.trackInfoDescription = (item.getDescription());
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = (true);
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }
}
