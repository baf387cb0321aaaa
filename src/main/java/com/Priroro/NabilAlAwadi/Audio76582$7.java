package com.Priroro.NabilAlAwadi;

final class Audio76582$7 implements TrackInfoCallback {

	final Audio76582 owner;
	final AudioItem audioItem;

	Audio76582$7(Audio76582 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfoParam) {
		owner.removeDialog(3);
		Audio76582.hideLoadingDialog(owner);
		owner.trackInfoTitle = audioItem.getTitle();
		// A null result still shows the dialog, with only the title and duration filled in.
		if (trackInfoParam != null) {
			owner.trackInfoArtist = trackInfoParam.getArtist();
			owner.trackInfoAlbum = trackInfoParam.getAlbum();
			owner.trackInfoYear = trackInfoParam.getYear();
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// Cleared so that stream details from an earlier item are not shown.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDuration = audioItem.getDuration();
		Audio76582.refreshTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		Audio76582.showTrackInfoState(owner);
		owner.showDialog(2);
	}
}
