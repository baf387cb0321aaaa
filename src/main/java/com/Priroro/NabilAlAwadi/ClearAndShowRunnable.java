/*
 * Resets the owner's track-info fields to the item's title and description, with blank artist,
 * album, year and stream text, clears its task and pending item, then swaps dialog 3 for dialog 2.
 */
package com.Priroro.NabilAlAwadi;

final class ClearAndShowRunnable implements Runnable
{
	final Audio59357 owner;
	final AudioItem item;
	
	ClearAndShowRunnable(Audio59357 play_activity, AudioItem audioItem)
	{
		owner = play_activity;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.getTitle();
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.getDescription();
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
