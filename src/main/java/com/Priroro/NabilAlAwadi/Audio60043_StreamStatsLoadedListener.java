/*
 * Fills the owner's track info fields from stream statistics for one item, removing dialog 3 and
 * showing dialog 2. A non-empty song title is added below the item title, and a five-line
 * statistics text is built from status, listener counts and bitrate. Artist, album and year are
 * always cleared.
 */
package com.Priroro.NabilAlAwadi;

final class Audio60043_StreamStatsLoadedListener
    implements LocalTrackInfoTask.StreamStatsListener
{

    final AudioItem item;
    final Audio60043 owner;

    Audio60043_StreamStatsLoadedListener(final Audio60043 audio, final AudioItem audioitem)
    {
        this.owner = audio;
        this.item = audioitem;
    }

    @Override
    public final void onStreamStats(final StreamMetadata streammeta)
    {
        final Audio60043 activity = this.owner;
        activity.removeDialog(3);
        this.owner.trackInfoTask = null;
        // The empty() check is by identity, so only that exact instance, or null, leaves the
        // statistics text empty.
        if(streammeta == null || streammeta == StreamMetadata.empty())
        {
            this.owner.trackTitle = this.item.getTitle();
            this.owner.trackShoutcast = "";
        } else
        {
            final String s = System.getProperty("line.separator");
            // Item "Radio X" and song "Song Y" with separator "\n" give "Radio X\n\nSong Y"; an
            // empty song title keeps just the item title.
            if(streammeta.getSongTitle().length() > 0)
                this.owner.trackTitle = (new StringBuilder()).append(this.item.getTitle()).append(s).append(s).append(streammeta.getSongTitle()).toString();
            else
                this.owner.trackTitle = this.item.getTitle();
            Audio60043 owner = this.owner;
            int i;
            // Any nonzero status selects the online string resource, and only 0 selects offline.
            if(streammeta.getStreamStatus() != 0)
                i = R.string.metadata_status_online;
            else
                i = R.string.metadata_status_offline;
            owner.trackShoutcast = (new StringBuilder()).append(owner.getString(i)).append(s).append(this.owner.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streammeta.getCurrentListeners()), Integer.valueOf(streammeta.getUniqueListeners())
            })).append(s).append(this.owner.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streammeta.getPeakListeners())
            })).append(s).append(this.owner.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streammeta.getMaxListeners())
            })).append(s).append(this.owner.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streammeta.getBitrate())
            })).toString();
        }
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackDescription = item.getDescription();
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // The pending item is cleared after showingTrackInfo is set and just before the dialog is
        // shown.
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
    }
}
