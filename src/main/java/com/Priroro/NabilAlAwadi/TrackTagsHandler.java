package com.Priroro.NabilAlAwadi;

/**
 * Fills the artist, album and year fields from the track info, using empty strings when trackInfo
 * is null, and then shows dialog 2.
 */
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

		activity.removePendingMetadataRetrieval();

		activity.trackInfoTitle = item.getTitle();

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
		activity.trackInfoDetails = item.getDetails();

		activity.applyTrackInfo();

		activity.showingTrackInfo = true;

		// The pending clear is removed so that it does not overwrite the details just applied.
		activity.removePendingTrackInfoClear();
		activity.showDialog( 2 );
	}
}
