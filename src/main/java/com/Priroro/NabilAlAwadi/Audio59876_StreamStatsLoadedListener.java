/*
 * Builds the owner's track info fields from stream statistics for one item, then swaps dialog 3
 * for dialog 2. A non-empty song title goes below the item title after a blank line, and the
 * statistics text lists status, listeners, peak, maximum and bitrate. Artist, album and year are
 * always cleared.
 */
package com.Priroro.NabilAlAwadi;

// Callback that shows stream statistics in the track info dialog.
final class Audio59876_StreamStatsLoadedListener implements LocalTrackInfoTask.StreamStatsListener {

	final Audio59876 audio;
	final AudioItem item;
	
	Audio59876_StreamStatsLoadedListener(Audio59876 audio_, AudioItem item_) {
		audio = audio_;
		item = item_;
	}
	
	@Override
	public final void onStreamStats(final StreamMetadata metadata) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// Only null or the exact StreamMetadata.empty() instance counts as no metadata, since the
		// test is by identity; an equal but distinct object takes the statistics path.
		if (metadata == null || metadata == StreamMetadata.empty()) {
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		} else {
			// Update the track info values
			final String nl = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				audio.trackInfoTitle = 
					item.getTitle() + nl + nl + metadata.getSongTitle();
			} else {
				audio.trackInfoTitle = item
					.getTitle();
			}
			// A stream status of 0 gives the offline text and any other value the online text; the
			// int values are autoboxed into the format arguments.
			audio.trackInfoShoutcast = 
				(metadata.getStreamStatus() != 0
					? audio.getString(R.string.metadata_status_online)
					: audio.getString(R.string.metadata_status_offline)
					)
				+ nl
				+ audio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())
				+ nl
				+ audio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())
				+ nl
				+ audio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())
				+ nl
				+ audio.getString(R.string.metadata_bitrate, metadata.getBitrate());
		}
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getDescription();
		
		// Show the TrackInfo dialog
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.gettingTrackItem = null;
		audio.showDialog(2);
	}
}
