package com.Priroro.NabilAlAwadi;

// anonymous Runnable to show info for a track without extra metadata
final class Audio59875_ShowTrackInfoRunnable implements Runnable
{
	final Audio59875 owner;
	final AudioItem item;
	
	Audio59875_ShowTrackInfoRunnable(Audio59875 aowner, AudioItem aitem) 
	{
		owner = aowner;
		item = aitem;
	}
	
	@Override
	public final void run()
	{
		// Used when no extra metadata is fetched: only the item's title and description are shown,
		// and every other field is blanked.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// Here the pending item is cleared before the fields are filled, but after them in the
		// listener paths.
		owner.trackInfoItem = null;
		owner.trackTitle = item.getTitle();
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackSound = item.getDescription();
		// Scroll resets so the dialog opens at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
