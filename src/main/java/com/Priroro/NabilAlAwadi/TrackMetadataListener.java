/*
 * Receives stream statistics for an item, fills the owner's track-info fields from them, clears
 * its task and pending item, and replaces dialog 3 with dialog 2.
 */
package com.Priroro.NabilAlAwadi;

final class TrackMetadataListener implements LocalTrackInfoTask.StreamStatsListener
{
	final Audio59357 owner;
	final AudioItem item;
	
	TrackMetadataListener(Audio59357 play_activity, AudioItem audioItem)
	{
		owner = play_activity;
		item = audioItem;
	}
	
	@Override
	public final void onStreamStats(StreamMetadata metadata)
	{
		// Show the track's metadata.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		
		// Null or the shared empty metadata falls back to the bare title and no stream text; the
		// comparison with empty() matches only that same instance.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			final String crlf = System.getProperty("line.separator");
			
			if (metadata.getSongTitle().length() > 0)
			{
				// A song title, when present, follows the item title after a blank line, e.g.
				// "Radio", two separators, then "Song".
				owner.trackInfoTitle = item.getTitle() + crlf + crlf +
										   metadata.getSongTitle();
			}
			else
			{
				owner.trackInfoTitle = item.getTitle();
			}
			
			owner.trackInfoShoutcast = 
				(metadata.getStreamStatus() != 0 ? 
					owner.getString(R.string.metadata_status_online) :
					owner.getString(R.string.metadata_status_offline)) + crlf +
				owner.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + crlf +
				owner.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + crlf +
				owner.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + crlf +
				owner.getString(R.string.metadata_bitrate, metadata.getBitrate());
		}
		else
		{
			owner.trackInfoTitle = item.getTitle();
			owner.trackInfoShoutcast = "";
		}
		
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoDescription = item.getDescription();
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
