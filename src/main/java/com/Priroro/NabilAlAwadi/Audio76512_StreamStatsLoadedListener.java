/*
 * Callback for stream statistics that writes them into the owner's shared track info fields and
 * opens dialog 2. It closes dialog 3 and clears the task field, builds the title and statistics
 * text, empties the tag fields, and clears the pending track before showDialog(2).
 */
package com.Priroro.NabilAlAwadi;

final class Audio76512_StreamStatsLoadedListener implements LocalTrackInfoTask.StreamStatsListener {
    final Audio76512 audio;
    final AudioItem item;

    Audio76512_StreamStatsLoadedListener(Audio76512 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // Fills the track info dialog with the stream title and listener statistics, when available.
    @Override
    public final void onStreamStats(final StreamMetadata info) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Both null and the StreamMetadata.empty() instance leave only the item title and an empty
        // statistics text.
        if ((info != null) && (info != StreamMetadata.empty()))
        {
            String eol = System.getProperty("line.separator");
            // With item title "Jazz" and song "Blue", the title becomes "Jazz", two line
            // separators, then "Blue", leaving a blank line between them; an empty song title
            // leaves "Jazz" alone.
            if (info.getSongTitle().length() > 0)
            {
                audio.trackInfoTitle = item.getTitle() + eol + eol + info.getSongTitle();
            }
            else
            {
                audio.trackInfoTitle = item.getTitle();
            }
            StringBuilder sb = new StringBuilder();
            // Status 0 reads as offline and any other value as online; the listener and bitrate
            // lines follow, and only the bitrate line has no separator after it.
            sb.append((info.getStreamStatus() != 0 ?
                    audio.getString(R.string.metadata_status_online) :
                    audio.getString(R.string.metadata_status_offline))).append(eol);
            sb.append(audio.getString(R.string.metadata_current_listeners,
                    info.getCurrentListeners(), info.getUniqueListeners())).append(eol);
            sb.append(audio.getString(R.string.metadata_peak_listeners,
                    info.getPeakListeners())).append(eol);
            sb.append(audio.getString(R.string.metadata_max_listeners,
                    info.getMaxListeners())).append(eol);
            sb.append(audio.getString(R.string.metadata_bitrate, info.getBitrate()));
            audio.trackInfoShoutcast = sb.toString();

        }
        else
        {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrack = null;
        audio.showDialog(2);
    }
}
