package com.Priroro.NabilAlAwadi;

// Runnable that shows the track info dialog with only the item's own details.
final class Audio59876_ShowTrackInfoRunnable implements Runnable {

	final Audio59876 audio;
	final AudioItem item;
	
	Audio59876_ShowTrackInfoRunnable(Audio59876 audio_, AudioItem item_) {
		audio = audio_;
		item = item_;
	}
	
	@Override
	public final void run() {
		// Used when nothing is fetched: only the title and description come from the item. Every
		// other field is blanked before dialog 2 opens.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// Here the pending item is cleared before the fields are set and before
		// showingTrackInfo becomes true, unlike the two callbacks.
		audio.gettingTrackItem = null;
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
