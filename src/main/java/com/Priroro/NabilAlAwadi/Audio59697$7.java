package com.Priroro.NabilAlAwadi;

/**
 * Callback for track info. Artist, album and genre come from the result, or are empty when it is
 * null.
 */
final class Audio59697$7
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackTitle = item.getTitle();
		if (trackinfo != null)
		{
			this$0.trackArtist = trackinfo.getArtist();
			this$0.trackAlbum = trackinfo.getAlbum();
			this$0.trackGenre = trackinfo.getGenre();
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		// Stream stats do not apply here, so stale stream info from an earlier item is cleared.
		this$0.streamInfo = "";
		this$0.trackDescription = item.getDescription();
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoReady = true;
		this$0.pendingTrackItem = null;
		this$0.showDialog(2);
	}

	final AudioItem item;

	final Audio59697 this$0;

	Audio59697$7(Audio59697 audio, AudioItem audioitem)
	{
		this$0 = audio;
		item = audioitem;
	}
}
