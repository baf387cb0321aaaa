/*
 * Shows the track info for an item straight away, without waiting for any tags or statistics.
 */
package com.Priroro.NabilAlAwadi;

/**
 * Fallback that shows dialog 2 with only the item's title and description, clearing every other
 * field.
 */
final class Audio59479_ShowTrackInfoRunnable implements Runnable {
	final Audio59479 owner;
	final AudioItem item;

	Audio59479_ShowTrackInfoRunnable(Audio59479 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		// Unlike the loaded listeners, this clears the pending item before filling the fields
		// rather than just before showDialog.
		this.owner.pendingTrackInfoItem = null;
		this.owner.trackInfoTitle = this.item.getTitle();
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.getDescription();
		// The stored scroll offset is reset so no position left from an earlier dialog carries
		// over.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
