/*
 * Fills the owner's track info fields from a loaded TrackInfo for one item, then removes dialog 3
 * and shows dialog 2.
 */
package com.Priroro.NabilAlAwadi;

// anonymous TrackInfoCallback to get track info that updates the info dialog
final class Audio59875_TrackInfoLoadedListener implements TrackInfoCallback
{
	final Audio59875 owner;
	final AudioItem item;
	
	Audio59875_TrackInfoLoadedListener(Audio59875 aowner, AudioItem aitem) 
	{
		owner = aowner;
		item = aitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackTitle = item.getTitle();
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (info != null)
		{
			owner.trackArtist = info.getArtist();
			owner.trackAlbum = info.getAlbum();
			owner.trackYear = info.getYear();
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// Cleared so no earlier stream statistics remain in the dialog.
		owner.trackShoutcast = "";
		owner.trackSound = item.getDescription();
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}
}
