package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

/**
 * Failure path. It only closes dialog 3 and shows a toast; the track fields stay unchanged.
 */
final class Audio59697_TrackInfoErrorRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio59697 owner;

	Audio59697_TrackInfoErrorRunnable(Audio59697 audio)
	{
		owner = audio;
	}
}
