/*
 * Turns a stream statistics result into the owner's shared fields and opens dialog 2. A null or
 * empty result keeps only the item title; otherwise the song title goes below it and five lines of
 * statistics fill the stream text.
 */
package com.Priroro.NabilAlAwadi;

final class Audio76417_StreamStatsLoadedListener implements LocalTrackInfoTask.StreamStatsListener
{
	Audio76417_StreamStatsLoadedListener(Audio76417 audio, AudioItem ai) {
		this.audio = audio;
		this.ai = ai;
	}

	final Audio76417 audio;
	final AudioItem ai;

	@Override
	public final void onStreamStats(StreamMetadata metadata)
	{
		// Dismisses dialog 3 and drops the finished task before dialog 2 shows the results.
		audio.removeDialog(3);
		audio.trackInfoTask = null;

		if (metadata == null || metadata == StreamMetadata.empty())
		{
			audio.titleText = ai.getTitle();
			audio.streamText = "";
		}
		else
		{
			final String br = System.getProperty("line.separator");

			// An empty song title adds nothing; with title "News" and song "Live", the result is
			// "News", the separator twice, then "Live", so a blank line lies between them.
			if (metadata.getSongTitle().length() > 0)
				audio.titleText = ai.getTitle()
								  + br
								  + br
								  + metadata.getSongTitle();
			else
				audio.titleText = ai.getTitle();

			// Builds five lines: the status, where any nonzero value reads as online and 0 as
			// offline, then current with unique, peak and max listeners, then bitrate, with no
			// separator after the last.
			audio.streamText = (metadata.getStreamStatus() != 0 ?
								audio.getString(R.string.metadata_status_online)
									: audio.getString(R.string.metadata_status_offline))
							   + br
							   + audio.getString(R.string.metadata_current_listeners,
												 metadata.getCurrentListeners(),
												 metadata.getUniqueListeners())
							   + br
							   + audio.getString(R.string.metadata_peak_listeners,
												 metadata.getPeakListeners())
							   + br
							   + audio.getString(R.string.metadata_max_listeners,
												 metadata.getMaxListeners())
							   + br
							   + audio.getString(R.string.metadata_bitrate,
												 metadata.getBitrate());
		}

		audio.artistText = "";
		audio.albumText = "";
		audio.yearText = "";
		audio.trackPath = ai.getDescription();

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.pendingTrackInfoItem = null;

		audio.showDialog(2);
	}
}
