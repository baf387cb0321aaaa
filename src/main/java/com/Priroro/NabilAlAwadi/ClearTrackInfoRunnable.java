package com.Priroro.NabilAlAwadi;

/**
 * Falls back to showing only the item's title and details, and stops any retrieval that is still
 * pending.
 */
final class ClearTrackInfoRunnable
	implements Runnable
{
	final Audio60047 activity;
	final AudioItem   item;

	ClearTrackInfoRunnable( final Audio60047 activity,
		   		            final AudioItem item )
	{
		this.activity = activity;
		this.item     = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog( 3 );

		activity.removePendingMetadataRetrieval();

		activity.removePendingTrackInfoClear();

		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDetails = item.getDetails();
		
		activity.applyTrackInfo();

		activity.showingTrackInfo = true;
		activity.showDialog( 2 );
	}
}
