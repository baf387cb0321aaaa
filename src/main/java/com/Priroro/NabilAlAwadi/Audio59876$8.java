package com.Priroro.NabilAlAwadi;

// Runnable that shows the track info dialog with only the item's own details.
final class Audio59876$8 implements Runnable {

	final Audio59876 audio;
	final AudioItem item;
	
	Audio59876$8(Audio59876 audio_, AudioItem item_) {
		audio = audio_;
		item = item_;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio59876.clearTrackInfoState(audio);
		// Here the metadata views are updated before the fields are set and before
		// showingTrackInfo becomes true, unlike the two callbacks.
		Audio59876.updateMetadataViews(audio);
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackDetail = item.getDetail();
		Audio59876.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
