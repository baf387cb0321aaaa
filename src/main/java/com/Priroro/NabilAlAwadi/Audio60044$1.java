package com.Priroro.NabilAlAwadi;

/**
 * Called with stream metadata when asked for track info on a stream item; fills the track info
 * fields and shows dialog 2.
 */
final class Audio60044$1 implements LocalTrackInfoTask.StreamStatsListener {

    final Audio60044 this$0;
    final AudioItem val$item;

    Audio60044$1(Audio60044 audio60044, AudioItem audioitem)
    {
        this$0 = audio60044;
        val$item = audioitem;
    }

    @Override
    public final void onStreamStats(StreamMetadata streammetadata)
    {
        // Dialog 3 is closed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        // Null or the empty metadata object means no stream details: only the item title is shown.
        if(streammetadata == null || streammetadata == StreamMetadata.empty())
        {
            this$0.trackInfoTitle = val$item.getTitle();
            this$0.trackInfoShoutcast = "";
        } else
        {
            // Platform line separator joins the lines of the dialog text.
            String s = System.getProperty("line.separator");
            // Song title goes below the item title after one blank line.
            if(streammetadata.getSongTitle().length() > 0)
            {
                this$0.trackInfoTitle = (new StringBuilder()).append(val$item.getTitle()).append(s).append(s).append(streammetadata.getSongTitle()).toString();
            } else
            {
                this$0.trackInfoTitle = val$item.getTitle();
            }
            // A nonzero stream status reads as online; the next lines give current and unique
            // listeners, then peak, max and bitrate.
            this$0.trackInfoShoutcast = (new StringBuilder()).append(streammetadata.getStreamStatus() != 0 ? this$0.getString(R.string.metadata_status_online) : this$0.getString(R.string.metadata_status_offline)).append(s).append(this$0.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
            })).append(s).append(this$0.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streammetadata.getPeakListeners())
            })).append(s).append(this$0.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streammetadata.getMaxListeners())
            })).append(s).append(this$0.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streammetadata.getBitrate())
            })).toString();
        }
        // Stream metadata has no artist, album or year, so they are cleared rather than keeping
        // the previous track's values.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoDescription = val$item.getDescription();
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackInfo = null;
        this$0.showDialog(2);
    }
}
