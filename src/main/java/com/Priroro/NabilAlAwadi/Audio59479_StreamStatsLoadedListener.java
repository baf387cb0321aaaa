/*
 * Handles the stream statistics result for one item. It removes dialog 3 and clears the task
 * reference, then builds the title and a five-line statistics text when a real result arrived, or
 * uses just the item's title otherwise. Artist, album and year are blanked, the pending item
 * cleared and dialog 2 opened.
 */
package com.Priroro.NabilAlAwadi;

final class Audio59479_StreamStatsLoadedListener implements LocalTrackInfoTask.StreamStatsListener {
	final Audio59479 owner;
	final AudioItem item;

	Audio59479_StreamStatsLoadedListener(Audio59479 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamStats(StreamMetadata streamMetaData) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		// Only null or the very instance returned by StreamMetadata.empty() counts as no result;
		// the check is by reference.
		if (streamMetaData != null && streamMetaData != StreamMetadata.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			if (streamMetaData.getSongTitle().length() > 0) {
				// Example: title "Radio A" and song "Tune B" give "Radio A", a blank line, "Tune
				// B".
				this.owner.trackInfoTitle = this.item.getTitle() + lineSeparator
						+ lineSeparator + streamMetaData.getSongTitle();
			} else {
				this.owner.trackInfoTitle = this.item.getTitle();
			}
			String onlineStatus;
			// Any status other than 0 reads as online.
			if (streamMetaData.getStreamStatus() != 0) {
				onlineStatus = this.owner
						.getString(R.string.metadata_status_online);
			} else {
				onlineStatus = this.owner
						.getString(R.string.metadata_status_offline);
			}
			// The listener counts, peak, maximum and bitrate are passed as format arguments to
			// their string resources and joined with line separators.
			this.owner.trackInfoShoutcast = onlineStatus
					+ lineSeparator
					+ this.owner.getString(
							R.string.metadata_current_listeners,
							streamMetaData.getCurrentListeners(), streamMetaData.getUniqueListeners())
					+ lineSeparator
					+ this.owner.getString(
							R.string.metadata_peak_listeners,
							streamMetaData.getPeakListeners())
					+ lineSeparator
					+ this.owner.getString(
							R.string.metadata_max_listeners,
							streamMetaData.getMaxListeners())
					+ lineSeparator
					+ this.owner.getString(R.string.metadata_bitrate,
							streamMetaData.getBitrate());
		} else {
			this.owner.trackInfoTitle = this.item.getTitle();
			this.owner.trackInfoShoutcast = "";
		}
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoDescription = this.item.getDescription();
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingTrackInfoItem = null;
		this.owner.showDialog(2);
	}
}
