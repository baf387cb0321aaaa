/*
 * Runs when the stream statistics for an item arrive. It removes dialog 3 and drops the owner's
 * task reference, then fills the owner's track fields, from the statistics when there are any and
 * from the item alone otherwise. Last it marks the info as showing and opens dialog 2.
 */
package com.Priroro.NabilAlAwadi;

import com.Priroro.NabilAlAwadi.LocalTrackInfoTask.StreamStatsListener;

// Replace the loading track info dialog with the track info dialog, filled with the
// stream's statistics when they are available.
final class Audio59355_StreamStatsLoadedListener implements StreamStatsListener {
    final Audio59355 owner;
    /**
     * The item whose title and description head the dialog in both branches.
     */
    final AudioItem item;

    Audio59355_StreamStatsLoadedListener(final Audio59355 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamStats(final StreamMetadata streamMetadata) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        // StreamMetadata.empty() is compared by identity, so only null or that exact instance
        // counts as having no statistics.
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            final String property = System.getProperty("line.separator");
            if (streamMetadata.getSongTitle().length() > 0) {
                // Example: item title "Radio A" with song "Tune B" gives "Radio A", a blank line,
                // then "Tune B".
                owner.trackTitle = this.item.getTitle() + property + property + streamMetadata.getSongTitle();
            } else {
                owner.trackTitle = this.item.getTitle();
            }
            // Builds five lines: online when the status is not zero and offline otherwise, then
            // current and unique listeners, peak, maximum and bitrate, each formatted into its
            // string resource.
            owner.trackShoutcast = (streamMetadata.getStreamStatus() != 0 ? owner.getString(R.string.metadata_status_online) : owner.getString(R.string.metadata_status_offline)) + property + owner.getString(R.string.metadata_current_listeners, new Object[] { streamMetadata.getCurrentListeners(), streamMetadata.getUniqueListeners() }) + property + owner.getString(R.string.metadata_peak_listeners, new Object[] { streamMetadata.getPeakListeners() }) + property + owner.getString(R.string.metadata_max_listeners, new Object[] { streamMetadata.getMaxListeners() }) + property + owner.getString(R.string.metadata_bitrate, new Object[] { streamMetadata.getBitrate() });
        }
        else {
            owner.trackTitle = this.item.getTitle();
            owner.trackShoutcast = "";
        }
        // Stream statistics carry no artist, album or year, so these are blanked whichever branch
        // ran.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackDescription = this.item.getDescription();
        this.owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        this.owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
