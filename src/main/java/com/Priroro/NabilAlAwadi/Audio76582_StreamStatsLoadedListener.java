/*
 * Callback for stream statistics that fills the owner's shared track info fields and opens dialog
 * 2. After closing dialog 3 and clearing the task field, it sets the title and statistics text
 * from the result, empties artist, album and year, and clears the pending item before calling
 * showDialog(2).
 */
package com.Priroro.NabilAlAwadi;

final class Audio76582_StreamStatsLoadedListener implements LocalTrackInfoTask.StreamStatsListener {

	final Audio76582 owner;
	final AudioItem audioItem;

	Audio76582_StreamStatsLoadedListener(Audio76582 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamStats(StreamMetadata streamMetadataParam) {
		owner.removeDialog(3);
		this.owner._trackInfoTask = null;
		StreamMetadata streamMetadata = streamMetadataParam;
		// Null or the StreamMetadata.empty() instance keeps only the item title and an empty
		// statistics text.
		if ((streamMetadata == null)
				|| (streamMetadata == StreamMetadata.empty())) {
			this.owner.trackInfoTitle = this.audioItem.getTitle();
			this.owner.trackInfoShoutcast = "";
		} else {
			String lineSeparator;
			lineSeparator = System.getProperty("line.separator");
			// With item "Live" and song "Morning", the title is "Live", two separators, then
			// "Morning"; an empty song title leaves "Live" alone.
			if (streamMetadata.getSongTitle().length() > 0) {
				this.owner.trackInfoTitle = this.audioItem.getTitle() + lineSeparator
						+ lineSeparator + streamMetadata.getSongTitle();
			} else {
				this.owner.trackInfoTitle = this.audioItem.getTitle();
			}

			// The counts are boxed into Object arrays by hand, which passes the same format
			// arguments as varargs would; status 0 reads offline and any other value online, and
			// the bitrate line ends the text without a separator.
			this.owner.trackInfoShoutcast = (streamMetadata
					.getStreamStatus() != 0 ? this.owner
					.getString(R.string.metadata_status_online) : this.owner
					.getString(R.string.metadata_status_offline))
					+ lineSeparator
					+ this.owner
							.getString(R.string.metadata_current_listeners,
									new Object[]{
											Integer.valueOf(streamMetadata
													.getCurrentListeners()),
											Integer.valueOf(streamMetadata
													.getUniqueListeners())})
					+ lineSeparator
					+ this.owner
							.getString(
									R.string.metadata_peak_listeners,
									new Object[]{Integer
											.valueOf(streamMetadata
													.getPeakListeners())})
					+ lineSeparator
					+ this.owner
							.getString(
									R.string.metadata_max_listeners,
									new Object[]{Integer
											.valueOf(streamMetadata
													.getMaxListeners())}) + lineSeparator
					+ this.owner.getString(R.string.metadata_bitrate,
					new Object[]{Integer
							.valueOf(streamMetadata.getBitrate())});
		}

		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoDescription = this.audioItem.getDescription();
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner._pendingTrackItem = null;
		this.owner.showDialog(2);
	}
}
