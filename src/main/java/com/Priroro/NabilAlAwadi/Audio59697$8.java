package com.Priroro.NabilAlAwadi;

/**
 * Fallback with no metadata: only the item's title and description are shown.
 */
final class Audio59697$8
	implements Runnable
{

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackTitle = item.getTitle();
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.streamInfo = "";
		this$0.trackDescription = item.getDescription();
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}

	final AudioItem item;

	final Audio59697 this$0;

	Audio59697$8(Audio59697 audio, AudioItem audioitem)
	{
		this$0 = audio;
		item = audioitem;
	}
}
