package com.Priroro.NabilAlAwadi;

/**
 * Falls back to showing only the item's title and description, and clears the retrieval task and
 * the pending item.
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

		activity.trackInfoLoader = null;

		activity.pendingTrackItem = null;

		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.showDialog( 2 );
	}
}
