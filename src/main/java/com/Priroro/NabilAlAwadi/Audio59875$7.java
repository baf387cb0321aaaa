package com.Priroro.NabilAlAwadi;

// anonymous TrackInfoListener to get track info that updates the info dialog
final class Audio59875$7 implements TrackInfoListener
{
	final Audio59875 owner;
	final AudioItem item;
	
	Audio59875$7(Audio59875 aowner, AudioItem aitem) 
	{
		owner = aowner;
		item = aitem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.clearPendingTask();
		owner.trackTitle = item.getTitle();
		// A null info still shows the dialog, with empty artist, album and year.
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
		// The shoutcast field is cleared so stream stats from an earlier item don't show with this
		// track.
		owner.trackShoutcast = "";
		owner.trackSound = item.getSound();
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.resetInfoState();
		owner.showDialog(2);
	}
}
