package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

// anonymous Runnable to put up an error if no info is available
final class Audio59875_TrackInfoErrorRunnable implements Runnable
{
	final Audio59875 owner;
	
	Audio59875_TrackInfoErrorRunnable(Audio59875 aowner)
	{
		owner = aowner;
	}
	
	@Override
	public final void run()
	{
		// Only dialog 3 is removed. The track fields and trackInfoTask keep their values.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
