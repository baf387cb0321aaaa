package com.Priroro.NabilAlAwadi;

final class Audio60045$1
  implements LocalTrackInfoTask.StreamStatsListener
{
  final Audio60045 this$0;
  final AudioItem val$item;
  
  Audio60045$1(Audio60045 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onStreamStats(StreamMetadata metadata)
  {
    // This closes dialog 3 before showing dialog 2 with the collected info; the same pair of
    // dialogs appears in the other callbacks.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    // An identity check against the shared empty instance; an equal but separate object would
    // still take the first branch.
    if ((metadata != null) && (metadata != StreamMetadata.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      // A blank song title leaves only the item title, with no trailing blank lines.
      if (metadata.getSongTitle().length() > 0) {
        this$0.trackInfoTitle = val$item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
      } else {
        this$0.trackInfoTitle = val$item.getTitle();
      }
      this$0.trackInfoShoutcast = new StringBuilder()
        .append(metadata.getStreamStatus() != 0 ? this$0.getString(R.string.metadata_status_online)
          : this$0.getString(R.string.metadata_status_offline)).append(lineSeparator)
        .append(this$0.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(),
          metadata.getUniqueListeners())).append(lineSeparator)
        .append(this$0.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
        .append(lineSeparator)
        .append(this$0.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
        .append(lineSeparator)
        .append(this$0.getString(R.string.metadata_bitrate, metadata.getBitrate()))
        .toString();
    }
    else
    {
      this$0.trackInfoTitle = val$item.getTitle();
      this$0.trackInfoShoutcast = "";
    }
    // Stream stats carry no artist, album or year, so these are cleared to keep values from a
    // previous item out of the dialog.
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoUrl = val$item.getDescription();
    this$0.trackInfoScrollY = 0;
    // The flag is set before dialog 2 is shown, because it is raised right after.
    this$0.showingTrackInfo = true;
    this$0.pendingTrackInfo = null;
    this$0.showDialog(2);
  }
}
