package com.Priroro.NabilAlAwadi;

/**
 * Fallback that shows dialog 2 with only the item's title and location, clearing every other
 * field.
 */
final class Audio59479$8 implements Runnable {
	final Audio59479 owner;
	final AudioItem item;

	Audio59479$8(Audio59479 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio59479.access$4400(this.owner);
		Audio59479.access$5100(this.owner);
		this.owner.trackInfoTitle = this.item.getTitle();
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoLocation = this.item.getLocation();
		Audio59479.access$4800(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
