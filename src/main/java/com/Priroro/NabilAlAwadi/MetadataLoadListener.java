/*
 * Callback for a stream-statistics lookup on Audio76416. It closes the waiting dialog, clears the
 * pending task, fills the activity's track-info fields from the track and the statistics, and then
 * shows dialog 2.
 */
package com.Priroro.NabilAlAwadi;

final class MetadataLoadListener implements LocalTrackInfoTask.StreamStatsListener {

	MetadataLoadListener(Audio76416 a, AudioItem t) {
		outer = a;
		track = t;
	}

	@Override
	public final void onStreamStats(StreamMetadata s) {
		// Waiting dialog is no longer displayed:
		outer.removeDialog(3);
		// The lookup has ended: its task is cleared:
		outer.trackInfoTask = null;

		// Populate track info fields:
		final String LINE_SEP = System.getProperty("line.separator");
		// No statistics, or the shared empty instance (compared by identity), gives just the track
		// title and an empty stream summary.
		if (s == null || s == StreamMetadata.empty()) {
			outer.trackTitle = track.getTitle();
			outer.trackShoutcast = "";
		}
		else {
			// With a song title, the result is the track title, two line separators, then the song
			// title.
			if (s.getSongTitle().length() > 0)
				outer.trackTitle = track.getTitle() + LINE_SEP + LINE_SEP +
					s.getSongTitle();
			else
				outer.trackTitle = track.getTitle();
			// Any nonzero stream status counts as online. The summary then lists current and
			// unique listeners, peak, maximum and bitrate, one per line.
			outer.trackShoutcast = (s.getStreamStatus() != 0 ?
				outer.getString(R.string.metadata_status_online) :
				outer.getString(R.string.metadata_status_offline)) +
					LINE_SEP +
				outer.getString(R.string.metadata_current_listeners, s.getCurrentListeners(), s.getUniqueListeners()) +
					LINE_SEP +
				outer.getString(R.string.metadata_peak_listeners, s.getPeakListeners()) +
					LINE_SEP +
				outer.getString(R.string.metadata_max_listeners, s.getMaxListeners()) +
					LINE_SEP +
				outer.getString(R.string.metadata_bitrate, s.getBitrate());
		}
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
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
