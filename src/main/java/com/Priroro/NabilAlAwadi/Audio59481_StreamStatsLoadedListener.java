/*
 * Takes a stream statistics result for one item. After closing dialog 3 and dropping the task
 * reference, it sets a title and five-line statistics text from a real result, or only the item's
 * title when the result is null or the empty instance. It then blanks artist, album and year,
 * clears the pending item and opens dialog 2.
 */
package com.Priroro.NabilAlAwadi;

final class Audio59481_StreamStatsLoadedListener implements LocalTrackInfoTask.StreamStatsListener {
    final Audio59481 outer;
    final AudioItem item;

    Audio59481_StreamStatsLoadedListener(Audio59481 audio59481, AudioItem audioitem)
    {
        outer = audio59481;
        item = audioitem;
    }

    @Override
    public final void onStreamStats(StreamMetadata metadata)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        // Identity check: only null or the shared empty() instance counts as no statistics.
        if(metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if(metadata.getSongTitle().length() > 0) {
                // The song title comes after two separators, one blank line below the item title.
                outer.trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
            } else {
                outer.trackInfoTitle = item.getTitle();
            }
            // Status 0 gives offline, anything else online; listener counts, peak, maximum and
            // bitrate follow, one formatted string resource per line.
            outer.trackInfoShoutcast = (metadata.getStreamStatus() != 0 ? outer.getString(R.string.metadata_status_online) : outer.getString(R.string.metadata_status_offline)) + separator + outer.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())
            }) + separator + outer.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(metadata.getPeakListeners())
            }) + separator + outer.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(metadata.getMaxListeners())
            }) + separator + outer.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(metadata.getBitrate())
            });
        } else {
            outer.trackInfoTitle = item.getTitle();
            outer.trackInfoShoutcast = "";
        }
        // These fields stay blank since statistics carry no artist, album or year.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoDescription = item.getDescription();
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }
}
