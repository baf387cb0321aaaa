/*
 * Callback for a tag lookup that closes dialog 3, clears the task field, fills the owner's shared
 * fields from the item and the tags, clears the pending item, and opens dialog 2.
 */
package com.Priroro.NabilAlAwadi;

final class Audio76582_TrackInfoLoadedListener implements TrackInfoCallback {

	final Audio76582 owner;
	final AudioItem audioItem;

	Audio76582_TrackInfoLoadedListener(Audio76582 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfoParam) {
		owner.removeDialog(3);
		owner._trackInfoTask = null;
		owner.trackInfoTitle = audioItem.getTitle();
		// A null result still shows the dialog, with only the title and description filled in.
		if (trackInfoParam != null) {
			owner.trackInfoArtist = trackInfoParam.getArtist();
			owner.trackInfoAlbum = trackInfoParam.getAlbum();
			owner.trackInfoYear = trackInfoParam.getYear();
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// Always emptied, so statistics text from an earlier stream result does not remain
		// alongside these tags.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.getDescription();
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner._pendingTrackItem = null;
		owner.showDialog(2);
	}
}
