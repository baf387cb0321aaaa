/*
 * Callback that receives stream statistics for an AudioItem, writes them into the owning
 * activity's track-info fields, then closes dialog 3 and opens dialog 2. The item supplies the
 * title and description. When statistics arrive, they add the song title and a multi-line status
 * block; the other fields are blanked either way.
 */
package com.Priroro.NabilAlAwadi;

final class Audio60045_StreamStatsLoadedListener
  implements LocalTrackInfoTask.StreamStatsListener
{
  final Audio60045 owner;
  final AudioItem item;
  
  Audio60045_StreamStatsLoadedListener(Audio60045 activity, AudioItem item)
  {
    owner = activity;
    this.item = item;
  }
  
  @Override
  public final void onStreamStats(StreamMetadata metadata)
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    // A null result and the shared empty() instance both fall back to the bare item title with no
    // stats text; the check against empty() compares references.
    if ((metadata != null) && (metadata != StreamMetadata.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      // An empty song title is left out. For example, item "Radio X" with song "Tune" gives "Radio
      // X", a blank line, then "Tune".
      if (metadata.getSongTitle().length() > 0) {
        owner.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
      } else {
        owner.trackInfoTitle = item.getTitle();
      }
      // Builds five lines: online for a nonzero status and offline otherwise, then current and
      // unique listeners, peak, maximum and bitrate, each formatted by its string resource.
      owner.trackInfoShoutcast = new StringBuilder()
        .append(metadata.getStreamStatus() != 0 ? owner.getString(R.string.metadata_status_online)
          : owner.getString(R.string.metadata_status_offline)).append(lineSeparator)
        .append(owner.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(),
          metadata.getUniqueListeners())).append(lineSeparator)
        .append(owner.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
        .append(lineSeparator)
        .append(owner.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
        .append(lineSeparator)
        .append(owner.getString(R.string.metadata_bitrate, metadata.getBitrate()))
        .toString();
    }
    else
    {
      owner.trackInfoTitle = item.getTitle();
      owner.trackInfoShoutcast = "";
    }
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoUrl = item.getDescription();
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    // Clears the pending request before showing the dialog, as the title-only runnable does.
    owner.pendingTrackInfo = null;
    owner.showDialog(2);
  }
}
