/*
 * Turns a stream statistics result for one item into the owner's track fields. Dialog 3 and the
 * task reference go first; a real result gives a title with the current song and a five-line
 * statistics text, while null or the empty instance leaves only the item's title. The pending item
 * is cleared last and dialog 2 is shown.
 */
package com.Priroro.NabilAlAwadi;

final class Audio59480_StreamStatsLoadedListener implements LocalTrackInfoTask.StreamStatsListener {
    final Audio59480 audio;
    final AudioItem item;

    Audio59480_StreamStatsLoadedListener(Audio59480 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamStats(StreamMetadata metadata) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;

        // Check if stream stats were gathered
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // The platform line separator joins every line of both texts.
            String endl = System.getProperty("line.separator");
            String currentSong;

            if (metadata.getSongTitle().length() > 0) {
                // Two separators leave a blank line: "Radio A" and "Tune B" give "Radio A", empty
                // line, "Tune B".
                currentSong = item.getTitle() + endl + endl + metadata.getSongTitle();
            } else {
                currentSong = item.getTitle();
            }

            audio.trackInfoTitle = currentSong;
            String online;

            // Status 0 means offline; any other value means online.
            if (metadata.getStreamStatus() != 0) {
                online = audio.getString(R.string.metadata_status_online);
            } else {
                online = audio.getString(R.string.metadata_status_offline);
            }
            // Counts are boxed with Integer.valueOf and formatted into their string resources:
            // current and unique listeners on one line, then peak, maximum and bitrate each on its
            // own.
            audio.trackInfoShoutcast = new StringBuilder().append(online).append(endl)
                    .append(audio.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
                    .append(endl).append(audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners()))).append(endl)
                    .append(audio.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners()))).append(endl).append(audio.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate()))).toString();
        } else {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }

        // Statistics hold no artist, album or year, so these are blanked in both branches.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();

        // The scroll offset is reset after all trackInfo fields are set, including blanked ones, so
        // the dialog opens at the top.
        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;
        audio.gettingTrackInfoItem = null;
        audio.showDialog(2);
    }
}
