package com.Priroro.NabilAlAwadi;

final class Audio59478$1
    implements LocalTrackInfoTask.StreamStatsListener
{

    final Audio59478 this$0;
    final AudioItem val$a;

    @Override
    public final void onStreamStats(StreamMetadata streammetadata)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        // The result is compared by identity with StreamMetadata.empty(), so an empty result built
        // some other way would still take the metadata branch.
        if(streammetadata != null && streammetadata != StreamMetadata.empty())
        {
            String s = System.getProperty("line.separator");
            if(streammetadata.getSongTitle().length() > 0)
            {
                // The song title goes below the item title with a blank line between them; an
                // empty song title leaves just the item title.
                this$0.trackTitle = (new StringBuilder()).append(val$a.getTitle()).append(s).append(s).append(streammetadata.getSongTitle()).toString();
            } else
            {
                this$0.trackTitle = val$a.getTitle();
            }
            // A non-zero stream status is shown as online and zero as offline; each figure goes on
            // its own line.
            this$0.trackShoutcast = (new StringBuilder())
                .append(streammetadata.getStreamStatus() != 0 ? this$0.getString(R.string.metadata_status_online) : this$0.getString(R.string.metadata_status_offline)).append(s)
                .append(this$0.getString(R.string.metadata_current_listeners, new Object[] {
                    Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
                })).append(s)
                .append(this$0.getString(R.string.metadata_peak_listeners, new Object[] {
                    Integer.valueOf(streammetadata.getPeakListeners())
                })).append(s)
                .append(this$0.getString(R.string.metadata_max_listeners, new Object[] {
                    Integer.valueOf(streammetadata.getMaxListeners())
                })).append(s)
                .append(this$0.getString(R.string.metadata_bitrate, new Object[] {
                    Integer.valueOf(streammetadata.getBitrate())
                })).toString();
        } else
        {
            this$0.trackTitle = val$a.getTitle();
            this$0.trackShoutcast = "";
        }
        // Artist, album and year are cleared so that values from a previously shown track do not
        // appear with this stream.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackDescription = val$a.getDescription();
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        // Dialog 3 is removed first and dialog 2 shown last, after every track field has been set.
        this$0.showDialog(2);
    }

    Audio59478$1(Audio59478 audio59478, AudioItem audioitem)
    {
        this$0 = audio59478;
        val$a = audioitem;
    }
}
