/*
 * Turns a stream statistics result into the owner's shared track info fields. It closes dialog 3,
 * clears the task field, builds the title and a five-line statistics text, empties artist, album
 * and year, clears the pending item, and opens dialog 2 last.
 */
package com.Priroro.NabilAlAwadi;

/**
 * Listener receiving stream metadata, which it shows in the track info dialog.
 */
final class Audio76520_StreamStatsLoadedListener implements LocalTrackInfoTask.StreamStatsListener {
	final Audio76520 audio;
	final AudioItem item;
	
	Audio76520_StreamStatsLoadedListener(Audio76520 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onStreamStats(StreamMetadata metadata) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        final String lineSeparator = System.getProperty("line.separator");

        // Null and the StreamMetadata.empty() instance fall to the else branch, which keeps just
        // the item title.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            // For item "Talk" and song "Interview", the title is "Talk", the separator twice, then
            // "Interview"; an empty song title leaves "Talk".
            if (metadata.getSongTitle().length() > 0) {
                audio.trackInfoTitle = (item.getTitle()) + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                audio.trackInfoTitle = (item.getTitle());
            }

            StringBuilder sb = new StringBuilder();
            // Status 0 gives the offline string and any other value the online string; current
            // with unique listeners, peak, max and bitrate follow, each on its own line, with no
            // separator after the bitrate.
            sb.append(metadata.getStreamStatus() != 0
                ? audio.getString(com.Priroro.NabilAlAwadi.R.string.metadata_status_online)
                : audio.getString(com.Priroro.NabilAlAwadi.R.string.metadata_status_offline)).append(lineSeparator);
            sb.append(audio.getString(com.Priroro.NabilAlAwadi.R.string.metadata_current_listeners,
                    metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator);
            sb.append(audio.getString(com.Priroro.NabilAlAwadi.R.string.metadata_peak_listeners,
                    metadata.getPeakListeners())).append(lineSeparator);
            sb.append(audio.getString(com.Priroro.NabilAlAwadi.R.string.metadata_max_listeners,
                    metadata.getMaxListeners())).append(lineSeparator);
            sb.append(audio.getString(com.Priroro.NabilAlAwadi.R.string.metadata_bitrate,
                    metadata.getBitrate()));
            audio.trackInfoShoutcast = (sb.toString());
        } else {
            audio.trackInfoTitle = (item.getTitle());
            audio.trackInfoShoutcast = ("");
        }

        audio.trackInfoArtist = ("");
        audio.trackInfoAlbum = ("");
        audio.trackInfoYear = ("");
        audio.trackInfoDescription = (item.getDescription());

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = (true);
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }
}
