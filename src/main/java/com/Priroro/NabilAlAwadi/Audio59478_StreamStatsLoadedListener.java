/*
 * Handles the end of a stream statistics lookup for one item on the owner screen. It closes dialog
 * 3 and clears the task reference, then sets the title and the statistics text from the result, or
 * only the item's title when the result is null or the empty instance. The other fields are reset,
 * the pending item is cleared and dialog 2 is shown.
 */
package com.Priroro.NabilAlAwadi;

final class Audio59478_StreamStatsLoadedListener
    implements LocalTrackInfoTask.StreamStatsListener
{

    final Audio59478 owner;
    final AudioItem item;

    @Override
    public final void onStreamStats(StreamMetadata streammetadata)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // The empty() check is by reference, so only null or that shared instance takes the
        // plain-title branch.
        if(streammetadata != null && streammetadata != StreamMetadata.empty())
        {
            String s = System.getProperty("line.separator");
            if(streammetadata.getSongTitle().length() > 0)
            {
                // The song title follows the item title after two line separators, leaving one
                // blank line between them.
                owner.trackTitle = (new StringBuilder()).append(item.getTitle()).append(s).append(s).append(streammetadata.getSongTitle()).toString();
            } else
            {
                owner.trackTitle = item.getTitle();
            }
            // Status 0 reads as offline and any other value as online. Each count is boxed with
            // Integer.valueOf and formatted into its string resource, one per line, so listeners
            // 12 and 9 fill the first two arguments of the current-listeners text.
            owner.trackShoutcast = (new StringBuilder())
                .append(streammetadata.getStreamStatus() != 0 ? owner.getString(R.string.metadata_status_online) : owner.getString(R.string.metadata_status_offline)).append(s)
                .append(owner.getString(R.string.metadata_current_listeners, new Object[] {
                    Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
                })).append(s)
                .append(owner.getString(R.string.metadata_peak_listeners, new Object[] {
                    Integer.valueOf(streammetadata.getPeakListeners())
                })).append(s)
                .append(owner.getString(R.string.metadata_max_listeners, new Object[] {
                    Integer.valueOf(streammetadata.getMaxListeners())
                })).append(s)
                .append(owner.getString(R.string.metadata_bitrate, new Object[] {
                    Integer.valueOf(streammetadata.getBitrate())
                })).toString();
        } else
        {
            owner.trackTitle = item.getTitle();
            owner.trackShoutcast = "";
        }
        // Artist, album and year stay empty because the statistics hold none of them.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackDescription = item.getDescription();
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        // Called only after every field above is set, since showDialog(2) runs the Activity's
        // dialog creation and preparation during the call.
        owner.showDialog(2);
    }

    Audio59478_StreamStatsLoadedListener(Audio59478 audio59478, AudioItem audioitem)
    {
        owner = audio59478;
        item = audioitem;
    }
}
