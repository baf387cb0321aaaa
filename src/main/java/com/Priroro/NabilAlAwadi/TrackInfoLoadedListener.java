package com.Priroro.NabilAlAwadi;

/**
 * Shows the artist, album and year from the loaded track info. A null result clears those fields
 * but still opens the dialog.
 */
final class TrackInfoLoadedListener implements TrackInfoCallback
{
	final Audio59357 owner;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio59357 play_activity, AudioItem audioItem)
	{
		owner = play_activity;
		item = audioItem;
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed and the task cleared before the fields are filled. The pending item
		// is cleared just before dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		
		// Show the track's info.
		owner.trackInfoTitle = item.getTitle();

		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.getArtist();
			owner.trackInfoAlbum = trackInfo.getAlbum();
			owner.trackInfoYear = trackInfo.getYear();
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.getDescription();
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
