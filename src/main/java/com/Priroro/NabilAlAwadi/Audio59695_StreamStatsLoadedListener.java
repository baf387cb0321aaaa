/*
 * Turns a stream-stats result into the owner's track-info fields and opens dialog 2. It removes
 * dialog 3 and clears the owner's task and pending track. It writes the title, a stats text, blank
 * artist, album and year, the item description and a zero scroll offset, then sets
 * showingTrackInfo.
 */
package com.Priroro.NabilAlAwadi;

final class Audio59695_StreamStatsLoadedListener implements LocalTrackInfoTask.StreamStatsListener
{
    final Audio59695 owner;
    final AudioItem track;

    Audio59695_StreamStatsLoadedListener(Audio59695 audio59695, AudioItem audiofile)
    {
        owner = audio59695;
        track = audiofile;
    }

    @Override
    public final void onStreamStats(StreamMetadata metadata)
    {
        // The finished task is dropped before the fields are set, so the values below are the ones
        // that stay.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Null and the shared empty instance both fall back to the plain item title with no stats
        // text.
        if (metadata == null || metadata == StreamMetadata.empty())
        {
            owner.trackInfoTitle = track.getTitle();
            owner.trackInfoShoutcast = "";
        } else
        {
            final String s = System.getProperty("line.separator");
            // An empty song title adds nothing; otherwise the song goes under the title after a
            // blank line, e.g. "Radio" and "Song" give "Radio", an empty line, "Song".
            if (metadata.getSongTitle().length() > 0)
            {
                owner.trackInfoTitle = track.getTitle() + s + s + metadata.getSongTitle();
            } else
            {
                owner.trackInfoTitle = track.getTitle();
            }
            // Five lines joined by the platform separator: online or offline (any nonzero status
            // counts as online), current with unique listeners, peak, max and bitrate.
            owner.trackInfoShoutcast = (new StringBuilder(String.valueOf(metadata.getStreamStatus() != 0 ? owner.getString(R.string.metadata_status_online) : owner.getString(R.string.metadata_status_offline)))).append(s).append(owner.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(s).append(owner.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners()))).append(s).append(owner.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners()))).append(s).append(owner.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate()))).toString();
        }
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackPath = track.getDescription();
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrack = null;
        owner.showDialog(2);
    }
}
