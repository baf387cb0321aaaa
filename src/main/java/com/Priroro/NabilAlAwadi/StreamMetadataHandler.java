/*
 * Receives stream statistics from LocalTrackInfoTask, fills the activity's track-info fields and
 * then shows dialog 2. When real metadata arrives, the current song is appended to the item's
 * title, and the online state, listener counts and bitrate are formatted into the stream text.
 * Otherwise only the item's title is shown and the stream text is blank. Every field is assigned
 * before showDialog, so the dialog reads complete values.
 */
package com.Priroro.NabilAlAwadi;

import com.Priroro.NabilAlAwadi.LocalTrackInfoTask.StreamStatsListener;

final class StreamMetadataHandler
	implements StreamStatsListener
{
	final Audio60047 activity;
	final AudioItem   item;

	StreamMetadataHandler( final Audio60047 activity,
		   				   final AudioItem item )
	{
		this.activity = activity;
		this.item     = item;
	}
	
	@Override
	public final void onStreamStats( final StreamMetadata metadata )
	{
		// Dismisses dialog 3 and clears the retrieval task, which has finished, so that nothing is left
		// to cancel.
		activity.removeDialog( 3 );

		activity.trackInfoLoader = null;

		// The shared empty instance is compared by identity and handled the same way as null.
		if ( metadata != null && metadata != StreamMetadata.empty() )
		{
			final String newline = System.getProperty( "line.separator" );
			
			if ( metadata.getSongTitle().length() > 0 )
			{
				// For example, an item titled "Radio" playing "Song" gives "Radio", a blank line,
				// then "Song", joined with the platform line separator.
				activity.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			}
			else
			{
				activity.trackInfoTitle = item.getTitle();
			}
			
			// A non-zero stream status selects the online text. Five formatted lines follow,
			// joined by the line separator.
			activity.trackInfoShoutcast =
				(metadata.getStreamStatus() != 0 ? activity.getString( R.string.metadata_status_online )
												 : activity.getString( R.string.metadata_status_offline )) + newline +
				activity.getString( R.string.metadata_current_listeners,
									metadata.getCurrentListeners(),
									metadata.getUniqueListeners() ) + newline +
				activity.getString( R.string.metadata_peak_listeners,
									metadata.getPeakListeners() ) + newline +
				activity.getString( R.string.metadata_max_listeners,
									metadata.getMaxListeners() ) + newline +
				activity.getString( R.string.metadata_bitrate,
									metadata.getBitrate() );
		}
		else
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}

		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();

		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;

		// The pending item is cleared before the dialog is shown.
		activity.pendingTrackItem = null;
		activity.showDialog( 2 );
	}
}
