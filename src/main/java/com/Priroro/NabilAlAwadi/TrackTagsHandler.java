/*
 * Receives tag results through TrackInfoCallback, fills the activity's track-info fields and then
 * shows dialog 2. The title and description always come from the item. Artist, album and year come
 * from the tags, or are blank when the callback passes null. The stream text is always cleared,
 * and the retrieval task reference is dropped.
 */
package com.Priroro.NabilAlAwadi;

final class TrackTagsHandler
	implements TrackInfoCallback
{
	final Audio60047 activity;
	final AudioItem   item;

	TrackTagsHandler( final Audio60047 activity,
		   			  final AudioItem item )
	{
		this.activity = activity;
		this.item     = item;
	}
	
	@Override
	public final void onTrackInfo( final TrackInfo trackInfo )
	{
		activity.removeDialog( 3 );

		activity.trackInfoLoader = null;

		activity.trackInfoTitle = item.getTitle();

		// A null result still opens dialog 2, just with blank tag fields rather than an error.
		if ( trackInfo != null )
		{
			activity.trackInfoArtist = trackInfo.getArtist();
			activity.trackInfoAlbum = trackInfo.getAlbum();
			activity.trackInfoYear = trackInfo.getYear();
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();

		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;

		// The pending item is cleared now that its details are applied.
		activity.pendingTrackItem = null;
		activity.showDialog( 2 );
	}
}
