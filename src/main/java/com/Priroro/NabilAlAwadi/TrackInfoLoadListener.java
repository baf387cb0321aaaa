package com.Priroro.NabilAlAwadi;

/**
 * Callback that shows track info. A null TrackInfo still opens the dialog, with empty artist,
 * album and year.
 */
final class TrackInfoLoadListener implements TrackInfoCallback {

	TrackInfoLoadListener(Audio76416 a, AudioItem t) {
		outer = a;
		track = t;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Waiting dialog is no longer displayed:
		outer.removeDialog(3);
		// The lookup has ended: its task is cleared:
		outer.trackInfoTask = null;

		// Populate track info fields:
		outer.trackTitle = track.getTitle();
		if (ti != null) {
			outer.trackArtist = ti.getArtist();
			outer.trackAlbum = ti.getAlbum();
			outer.trackYear = ti.getYear();
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = track.getDescription();

		// Track info! Its scroll offset starts at the top:
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.gettingTrackInfoItem = null;

		// Show!
		outer.showDialog(2);
	}

	final Audio76416 outer;
	final AudioItem track;
}
