package com.Priroro.NabilAlAwadi;

	/**
	 * Listener for stream statistics on a stream item; it fills the track fields on Audio59697 and
	 * then shows dialog 2.
	 */
	final class Audio59697$1
	implements LocalTrackInfoTask.StreamStatsListener
	{

		@Override
		public final void onStreamStats(StreamMetadata streammetadata)
		{
			this$0.removeDialog(3);
			this$0.trackInfoTask = null;
			// Only real metadata is used; a null or empty() result falls back to the item's own
			// title.
			if (streammetadata != null && streammetadata != StreamMetadata.empty())
			{
				String s = System.getProperty("line.separator");
				// When a song title exists it goes below the item title after a blank line.
				if (streammetadata.getSongTitle().length() > 0)
					this$0.trackTitle = (new StringBuilder()).append(item.getTitle()).append(s).append(s).append(streammetadata.getSongTitle()).toString();
				else
					this$0.trackTitle = item.getTitle();
				// A stream status of 0 means offline, and any other value means online. The five
				// lines that follow are each filled in from formatted string resources.
				this$0.streamInfo = (new StringBuilder()).append(streammetadata.getStreamStatus() != 0 ? (this$0.getString(R.string.metadata_status_online)) : (this$0.getString(R.string.metadata_status_offline))).append(s).append(this$0.getString(R.string.metadata_current_listeners, new Object[] {
						Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
				})).append(s).append(this$0.getString(R.string.metadata_peak_listeners, new Object[] {
					Integer.valueOf(streammetadata.getPeakListeners())
				})).append(s).append(this$0.getString(R.string.metadata_max_listeners, new Object[] {
					Integer.valueOf(streammetadata.getMaxListeners())
				})).append(s).append(this$0.getString(R.string.metadata_bitrate, new Object[] {
					Integer.valueOf(streammetadata.getBitrate())
				})).toString();
			} else
			{
				this$0.trackTitle = item.getTitle();
				this$0.streamInfo = "";
			}
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
			this$0.trackDescription = item.getDescription();
			this$0.trackInfoScrollY = 0;
			// The flag is set before the dialog is shown, so dialog 2 sees the new info.
			this$0.trackInfoReady = true;
			this$0.pendingTrackItem = null;
			this$0.showDialog(2);
		}

		final AudioItem item;

		final Audio59697 this$0;

		Audio59697$1(Audio59697 audio, AudioItem audioitem)
		{
			this$0 = audio;
			item = audioitem;
		}
	}
