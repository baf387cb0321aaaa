package com.Priroro.NabilAlAwadi;

/**
 * Shows track info with title and description only, clearing the other fields so stale values from
 * an earlier track are not shown.
 */
final class ShowTrackInfoRunnable implements Runnable {

	ShowTrackInfoRunnable(Audio76416 a, AudioItem t) {
		outer = a;
		track = t;
	}

	@Override
	public final void run() {
		// Waiting dialog is no longer displayed:
		outer.removeDialog(3);
		// The lookup has ended: its task is cleared:
		outer.trackInfoTask = null;
		outer.gettingTrackInfoItem = null;

		// Populate track info fields:
		outer.trackTitle = track.getTitle();
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = track.getDescription();

		// Track info! Its scroll offset starts at the top:
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;

		// Show!
		outer.showDialog(2);
	}

	final Audio76416 outer;
	final AudioItem track;
}
