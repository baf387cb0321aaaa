/*
 * Fills the owner's track fields from the tags read for one item, after closing dialog 3 and
 * dropping the task reference, then clears the pending item and opens dialog 2.
 */
package com.Priroro.NabilAlAwadi;

final class Audio59479_TrackInfoLoadedListener implements TrackInfoCallback {
	final Audio59479 owner;
	final AudioItem item;

	Audio59479_TrackInfoLoadedListener(Audio59479 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		// The task has finished, so its reference is dropped before the fields change.
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.getTitle();
		// A null result still opens the dialog, with only the title and description filled in.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.getArtist();
			this.owner.trackInfoAlbum = trackInfo.getAlbum();
			this.owner.trackInfoYear = trackInfo.getYear();
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Tags carry no stream statistics, so this text is always blank here.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.getDescription();
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingTrackInfoItem = null;
		this.owner.showDialog(2);
	}
}
