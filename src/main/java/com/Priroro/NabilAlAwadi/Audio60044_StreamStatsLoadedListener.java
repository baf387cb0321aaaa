/*
 * Fills the owner's track info fields from stream statistics for one item, removing dialog 3 and
 * showing dialog 2. A non-empty song title goes below the item title after a blank line, and a
 * five-line statistics text is built. Artist, album and year are always cleared.
 */
package com.Priroro.NabilAlAwadi;

final class Audio60044_StreamStatsLoadedListener implements LocalTrackInfoTask.StreamStatsListener {

    final Audio60044 owner;
    final AudioItem item;

    Audio60044_StreamStatsLoadedListener(Audio60044 audio60044, AudioItem audioitem)
    {
        owner = audio60044;
        item = audioitem;
    }

    @Override
    public final void onStreamStats(StreamMetadata streammetadata)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Null or the exact StreamMetadata.empty() instance, compared by identity, means no
        // metadata: the title is the item's own and the statistics text is empty.
        if(streammetadata == null || streammetadata == StreamMetadata.empty())
        {
            owner.trackInfoTitle = item.getTitle();
            owner.trackInfoShoutcast = "";
        } else
        {
            String s = System.getProperty("line.separator");
            if(streammetadata.getSongTitle().length() > 0)
            {
                // Item "Radio X" and song "Song Y" with separator "\n" give "Radio X\n\nSong Y".
                owner.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(s).append(s).append(streammetadata.getSongTitle()).toString();
            } else
            {
                owner.trackInfoTitle = item.getTitle();
            }
            // Status 0 gives offline and any other value online; the lines are status, current and
            // unique listeners, peak, maximum and bitrate, with no trailing separator.
            owner.trackInfoShoutcast = (new StringBuilder()).append(streammetadata.getStreamStatus() != 0 ? owner.getString(R.string.metadata_status_online) : owner.getString(R.string.metadata_status_offline)).append(s).append(owner.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
            })).append(s).append(owner.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streammetadata.getPeakListeners())
            })).append(s).append(owner.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streammetadata.getMaxListeners())
            })).append(s).append(owner.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streammetadata.getBitrate())
            })).toString();
        }
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoDescription = item.getDescription();
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfo = null;
        owner.showDialog(2);
    }
}
