/*
 * Callback that receives TrackInfo for one AudioItem and copies its artist, album and genre into
 * the owner. It keeps the item's title and description, clears streamInfo and opens dialog 2.
 */
package com.Priroro.NabilAlAwadi;

final class Audio59697_TrackInfoLoadedListener
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackTitle = item.getTitle();
		// A null result blanks artist, album and genre rather than leaving earlier values in
		// place.
		if (trackinfo != null)
		{
			owner.trackArtist = trackinfo.getArtist();
			owner.trackAlbum = trackinfo.getAlbum();
			owner.trackGenre = trackinfo.getGenre();
		} else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.streamInfo = "";
		owner.trackDescription = item.getDescription();
		owner.trackInfoScrollY = 0;
		owner.trackInfoReady = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}

	final AudioItem item;

	final Audio59697 owner;

	Audio59697_TrackInfoLoadedListener(Audio59697 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
}
