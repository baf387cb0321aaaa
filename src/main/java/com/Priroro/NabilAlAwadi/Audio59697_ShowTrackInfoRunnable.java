/*
 * Runnable that, when run, dismisses dialog 3, clears the owner's task and pending item, fills the
 * track fields with only the item's title and description, and then opens dialog 2.
 */
package com.Priroro.NabilAlAwadi;

final class Audio59697_ShowTrackInfoRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackTitle = item.getTitle();
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.streamInfo = "";
		owner.trackDescription = item.getDescription();
		owner.trackInfoScrollY = 0;
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}

	final AudioItem item;

	final Audio59697 owner;

	Audio59697_ShowTrackInfoRunnable(Audio59697 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
}
