/*
 * When stream statistics for an item arrive, removes the progress dialog, fills the activity's
 * track info fields from the item and the metadata, and shows the track info dialog. It writes the
 * activity's fields directly, so the dialog takes what it shows from whatever this handler leaves
 * there.
 */
package com.Priroro.NabilAlAwadi;

/** 
 * Shows the stream statistics of an item in the track info dialog. 
 */
final class StreamStatsHandler implements LocalTrackInfoTask.StreamStatsListener {
    
    final Audio59698 activity;
    final AudioItem item;
    
    StreamStatsHandler(Audio59698 anActivity, AudioItem anItem) {
        activity = anActivity;
        item = anItem;
    }
    
    @Override
    public final void onStreamStats(StreamMetadata metadata) {
        // 3: progress dialog
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // The comparison with empty() is by reference, so only that shared instance counts as no
        // data, and it gives the same result as null.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: an item titled "Radio" whose stream reports song "Song" gets "Radio", two
            // line separators, then "Song"; an empty song title leaves just "Radio".
            if (metadata.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            // A status of 0 counts as offline and any other value as online; the five lines follow
            // with separators between them and none at the end.
            activity.trackInfoShoutcast = 
                ((metadata.getStreamStatus() != 0 ?
                        activity.getString(R.string.metadata_status_online) :
                            activity.getString(R.string.metadata_status_offline)) + newline +
                activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(),
                        metadata.getUniqueListeners()) + newline +
                activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + newline +
                activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + newline +
                activity.getString(R.string.metadata_bitrate, metadata.getBitrate()));
        } else {
            activity.trackInfoTitle =  item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        // Metadata only describes the stream, so the artist, album and year fields are cleared.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        // 2: track info dialog
        activity.showDialog(2);
    }
}
