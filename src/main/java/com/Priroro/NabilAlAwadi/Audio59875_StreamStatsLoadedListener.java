/*
 * Fills the owner's track info fields from stream statistics for one item, then removes dialog 3
 * and shows dialog 2. Without metadata only the item title is used; otherwise the song title is
 * joined to the title and a statistics block is built. Artist, album and year are always cleared.
 */
package com.Priroro.NabilAlAwadi;

// anonymous StreamStatsListener to get shout cast info that updates the info dialog
final class Audio59875_StreamStatsLoadedListener implements LocalTrackInfoTask.StreamStatsListener
{
	final Audio59875 owner;
	final AudioItem item;
	
	Audio59875_StreamStatsLoadedListener(Audio59875 aowner, AudioItem aitem) 
	{
		owner = aowner;
		item = aitem;
	}

	@Override
	public final void onStreamStats(StreamMetadata info)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// StreamMetadata.empty() is compared by identity, so only that exact instance counts as
		// having no metadata.
		if ((info == null) || (info == StreamMetadata.empty()))
		{
			owner.trackTitle = item.getTitle();
			owner.trackShoutcast = "";
		}
		else
		{
			String s = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				// A blank line separates the two titles: item "Radio X" and song "Song Y" with
				// separator "\n" give "Radio X\n\nSong Y".
				owner.trackTitle = (new StringBuilder()).append(item.getTitle()).append(s).append(s).append(info.getSongTitle()).toString();
			} 
			else
			{
				owner.trackTitle = item.getTitle();
			}
			// Status 0 picks the offline text and any other value the online text; five lines
			// follow, with current and unique listeners sharing one line, and there is no
			// separator after the bitrate line.
			owner.trackShoutcast = (new StringBuilder()).
					append(info.getStreamStatus() == 0 ? owner.getString(R.string.metadata_status_offline) : owner.getString(R.string.metadata_status_online)).
					append(s).
					append(owner.getString(R.string.metadata_current_listeners, new Object[]{
							Integer.valueOf(info.getCurrentListeners())
					,Integer.valueOf(info.getUniqueListeners())
					})).
					append(s).append(owner.getString(R.string.metadata_peak_listeners, new Object[]{
					Integer.valueOf(info.getPeakListeners())
					})).
					append(s).
					append(owner.getString(R.string.metadata_max_listeners, new Object[]{
							Integer.valueOf(info.getMaxListeners())
					})).
					append(s).
					append(owner.getString(R.string.metadata_bitrate, new Object[] {
							Integer.valueOf(info.getBitrate())
					})).
					toString();
		}
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackSound = item.getDescription();
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
		return;
	}
}
