/*
 * Handles stream statistics for a track. It closes the owner's dialog 3, drops the owner's
 * reference to the finished task, fills the owner's track fields with the title and a multi-line
 * statistics block built from string resources, then opens dialog 2.
 */
package com.Priroro.NabilAlAwadi;

final class StreamStatsLoadedListener implements LocalTrackInfoTask.StreamStatsListener {
    final Audio76415 owner;
    final AudioItem item;
    StreamStatsLoadedListener( Audio76415 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void onStreamStats(StreamMetadata metadata) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // A null result or the shared empty instance, compared by identity, gives the plain title
        // and no statistics text.
        if (metadata != null && metadata != StreamMetadata.empty() ) {
            String eol = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Example: title "News" and song title "Live" give "News", two line separators,
                // then "Live".
                owner.trackTitle = item.getTitle() + eol + eol + metadata.getSongTitle();
            } else {
                owner.trackTitle = item.getTitle();
            }
            // Any nonzero stream status counts as online.
            String status = (metadata.getStreamStatus() != 0) ? owner.getString(R.string.metadata_status_online) : owner.getString(R.string.metadata_status_offline);
            owner.trackShoutcast = status + eol
                                       + owner.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + eol
                                       + owner.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + eol
                                       + owner.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + eol
                                       + owner.getString(R.string.metadata_bitrate, metadata.getBitrate());
        } else {
            owner.trackTitle = item.getTitle();
            owner.trackShoutcast = "";
        }
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackDescription = item.getDescription();
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
