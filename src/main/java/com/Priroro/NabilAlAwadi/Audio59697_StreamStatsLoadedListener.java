/*
 * Listener that takes stream statistics for one AudioItem, fills the owner's track-info fields and
 * opens dialog 2. With usable stats the title gains the current song and streamInfo gets a
 * five-line summary. Otherwise only the item's title and an empty streamInfo remain.
 */
package com.Priroro.NabilAlAwadi;

	final class Audio59697_StreamStatsLoadedListener
	implements LocalTrackInfoTask.StreamStatsListener
	{

		@Override
		public final void onStreamStats(StreamMetadata streammetadata)
		{
			owner.removeDialog(3);
			owner.trackInfoTask = null;
			// A result that is the same object StreamMetadata.empty() returns is handled the same
			// as null.
			if (streammetadata != null && streammetadata != StreamMetadata.empty())
			{
				String s = System.getProperty("line.separator");
				// An empty song title leaves the title unchanged; for item "Radio" playing "X" the
				// title becomes "Radio", a blank line, then "X".
				if (streammetadata.getSongTitle().length() > 0)
					owner.trackTitle = (new StringBuilder()).append(item.getTitle()).append(s).append(s).append(streammetadata.getSongTitle()).toString();
				else
					owner.trackTitle = item.getTitle();
				// A nonzero stream status picks the online text and zero picks the offline text;
				// the listener counts, peak, max and bitrate follow, one per line.
				owner.streamInfo = (new StringBuilder()).append(streammetadata.getStreamStatus() != 0 ? (owner.getString(R.string.metadata_status_online)) : (owner.getString(R.string.metadata_status_offline))).append(s).append(owner.getString(R.string.metadata_current_listeners, new Object[] {
						Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
				})).append(s).append(owner.getString(R.string.metadata_peak_listeners, new Object[] {
					Integer.valueOf(streammetadata.getPeakListeners())
				})).append(s).append(owner.getString(R.string.metadata_max_listeners, new Object[] {
					Integer.valueOf(streammetadata.getMaxListeners())
				})).append(s).append(owner.getString(R.string.metadata_bitrate, new Object[] {
					Integer.valueOf(streammetadata.getBitrate())
				})).toString();
			} else
			{
				owner.trackTitle = item.getTitle();
				owner.streamInfo = "";
			}
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
			owner.trackDescription = item.getDescription();
			owner.trackInfoScrollY = 0;
			owner.trackInfoReady = true;
			owner.pendingTrackItem = null;
			owner.showDialog(2);
		}

		final AudioItem item;

		final Audio59697 owner;

		Audio59697_StreamStatsLoadedListener(Audio59697 audio, AudioItem audioitem)
		{
			owner = audio;
			item = audioitem;
		}
	}
