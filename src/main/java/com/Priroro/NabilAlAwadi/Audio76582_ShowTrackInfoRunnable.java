/*
 * Runnable that closes dialog 3, clears the owner's task and pending item, and opens dialog 2 with
 * only the item's title and description, every other text field emptied.
 */
package com.Priroro.NabilAlAwadi;

final class Audio76582_ShowTrackInfoRunnable implements Runnable {

	final Audio76582 owner;
	final AudioItem audioItem;

	Audio76582_ShowTrackInfoRunnable(Audio76582 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner._trackInfoTask = null;
		this.owner._pendingTrackItem = null;
		this.owner.trackInfoTitle = this.audioItem.getTitle();
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.audioItem.getDescription();
		// The scroll offset goes back to 0 for the new content.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
