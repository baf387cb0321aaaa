/*
 * Stream-statistics listener for Audio59700. It dismisses dialog 3, builds the title and a stats
 * summary from StreamMetadata, blanks artist, album and year, and opens dialog 2. The owner's task
 * and pending item are both cleared.
 */
package com.Priroro.NabilAlAwadi;

final class Audio59700_StreamStatsLoadedListener implements LocalTrackInfoTask.StreamStatsListener {
    final Audio59700 owner;
    final AudioItem item;

    Audio59700_StreamStatsLoadedListener(Audio59700 audioActivity, AudioItem audioItem) {
      this.owner = audioActivity;
      this.item = audioItem;
    }

    @Override
    public final void onStreamStats(StreamMetadata stats) {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      // Null, or the same object that StreamMetadata.empty() returns, keeps the plain item title
      // and an empty summary.
      if ((stats == null) || (stats == StreamMetadata.empty())) {
        this.owner.trackInfoTitle = this.item.getTitle();
        this.owner.trackInfoShoutcast = "";
      } else {
        String newline = System.getProperty("line.separator");
        if (stats.getSongTitle().length() > 0) {
          // For item "Radio" playing "X", the title becomes "Radio", a blank line, then "X".
          this.owner.trackInfoTitle = this.item.getTitle() + newline + newline + stats.getSongTitle();
        } else {
          this.owner.trackInfoTitle = this.item.getTitle();
        }
        // Five lines are joined by the platform line separator: online or offline depending on
        // whether the status is nonzero, then current and unique listeners, peak, max and bitrate.
        this.owner.trackInfoShoutcast =
          ((stats.getStreamStatus() != 0) ? this.owner.getString(R.string.metadata_status_online) :
                              this.owner.getString(R.string.metadata_status_offline)) +
          (newline + this.owner.getString(R.string.metadata_current_listeners, Integer.valueOf(stats.getCurrentListeners()), Integer.valueOf(stats.getUniqueListeners()))) +
          (newline + this.owner.getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.getPeakListeners()))) +
          (newline + this.owner.getString(R.string.metadata_max_listeners, Integer.valueOf(stats.getMaxListeners()))) +
          (newline + this.owner.getString(R.string.metadata_bitrate, Integer.valueOf(stats.getBitrate())));
      }
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoDescription = this.item.getDescription();
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.pendingTrackInfoItem = null;
      this.owner.showDialog(2);
    }
  }
