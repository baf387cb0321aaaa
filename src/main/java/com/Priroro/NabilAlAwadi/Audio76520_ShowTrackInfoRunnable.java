/*
 * Runnable that opens dialog 2 for an item without fetched data, after closing dialog 3 and
 * clearing the owner's task and pending item.
 */
package com.Priroro.NabilAlAwadi;

final class Audio76520_ShowTrackInfoRunnable implements Runnable {
	final Audio76520 audio;
	final AudioItem item;
	
	Audio76520_ShowTrackInfoRunnable(Audio76520 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    /**
     * Shows the track info dialog with only the item's own title and description.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Cleared before the fields are assigned, whereas the callbacks clear it just before
        // showDialog(2).
        audio.trackInfoItem = null;
        audio.trackInfoTitle = (item.getTitle());
        audio.trackInfoArtist = ("");
        audio.trackInfoAlbum = ("");
        audio.trackInfoYear = ("");
        audio.trackInfoShoutcast = ("");
        audio.trackInfoDescription = (item.getDescription());
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = (true);
        audio.showDialog(2);
    }
}
