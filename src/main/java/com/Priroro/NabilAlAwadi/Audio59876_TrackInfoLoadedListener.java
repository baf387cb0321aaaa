package com.Priroro.NabilAlAwadi;

// Callback that shows loaded track details in the track info dialog.
final class Audio59876_TrackInfoLoadedListener implements TrackInfoCallback {

	final Audio59876 audio;
	final AudioItem item;
	
	Audio59876_TrackInfoLoadedListener(Audio59876 audio_, AudioItem item_) {
		audio = audio_;
		item = item_;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Remove the progress dialog
		audio.removeDialog(3);
		// The task reference is cleared because its result has arrived.
		audio.trackInfoTask = null;
		// The title always comes from the item, whether or not info was found.
		audio.trackInfoTitle = item.getTitle();
		
		// With no track info, the fields are blanked instead of left null so the views show empty
		// text.
		if (info == null) {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		} else {
			audio.trackInfoArtist = info.getArtist();
			audio.trackInfoAlbum = info.getAlbum();
			audio.trackInfoYear = info.getYear();
		}
		// Cleared so stream statistics from an earlier dialog are not shown for this track.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		
		// Reset the scroll offset and show the Track Info
		audio.trackInfoScrollY = 0;
		// The flag is set and the pending item cleared before dialog 2 is shown, as in the stream
		// callback.
		audio.showingTrackInfo = true;
		audio.gettingTrackItem = null;
		audio.showDialog(2);
	}
}
