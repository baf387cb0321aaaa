/*
 * Writes the owner's track-info fields from a stream-stats result and opens dialog 2. When stats
 * exist, the title gains the current song and a five-line stats block is built. Otherwise only the
 * item title is used and the stats text is blank. Artist, album and year are always cleared, and
 * the description always comes from the item.
 */
package com.Priroro.NabilAlAwadi;

final class Audio59696_StreamStatsLoadedListener implements LocalTrackInfoTask.StreamStatsListener {
    
    final Audio59696 owner;
    final AudioItem audioItem;

    Audio59696_StreamStatsLoadedListener(Audio59696 audio, AudioItem item) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void onStreamStats(StreamMetadata streamMetadata) {
        // Dialog 3 is removed and the task reference dropped as soon as the result arrives,
        // whichever branch follows.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String sLineSeparator = System.getProperty("line.separator");
            // e.g. title "Radio" and song "Song" become "Radio", a blank line, "Song"; an empty
            // song leaves the title unchanged.
            if (streamMetadata.getSongTitle().length() > 0) {
                owner.trackInfoTitle = audioItem.getTitle() + sLineSeparator + sLineSeparator + streamMetadata.getSongTitle();
            } else {
                owner.trackInfoTitle = audioItem.getTitle();
            }
            // Lines are status (online when the status is nonzero), current with unique listeners,
            // peak, max and bitrate, joined by the platform line separator; the int values are
            // autoboxed as format arguments.
            owner.trackInfoShoutcast = new StringBuilder()
                    .append(
                            streamMetadata.getStreamStatus() != 0 ? owner
                                    .getString(R.string.metadata_status_online) : owner
                                    .getString(R.string.metadata_status_offline))
                    .append(sLineSeparator)
                    .append(
                            owner.getString(R.string.metadata_current_listeners,
                                    streamMetadata.getCurrentListeners(), streamMetadata.getUniqueListeners())).append(
                            sLineSeparator)
                    .append(
                            owner.getString(R.string.metadata_peak_listeners,
                                    streamMetadata.getPeakListeners())).append(sLineSeparator)
                    .append(
                            owner.getString(R.string.metadata_max_listeners,
                                    streamMetadata.getMaxListeners())).append(sLineSeparator)
                    .append(
                            owner.getString(R.string.metadata_bitrate, streamMetadata
                                    .getBitrate())).toString();
        } else {
            owner.trackInfoTitle = audioItem.getTitle();
            owner.trackInfoShoutcast = "";
        }
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoDescription = audioItem.getDescription();
        // Zero puts the new dialog's scroll offset back at the start, so a new item doesn't open
        // at an old position.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared before showDialog, so the dialog is built from the fields
        // set above.
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
