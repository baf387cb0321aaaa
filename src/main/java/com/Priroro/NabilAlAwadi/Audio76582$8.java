package com.Priroro.NabilAlAwadi;

final class Audio76582$8 implements Runnable {

	final Audio76582 owner;
	final AudioItem audioItem;

	Audio76582$8(Audio76582 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio76582.hideLoadingDialog(this.owner);
		Audio76582.showTrackInfoState(this.owner);
		this.owner.trackInfoTitle = this.audioItem.getTitle();
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDuration = this.audioItem.getDuration();
		Audio76582.refreshTrackInfoFields(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
