/*
 * Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class Audio59697_TrackInfoErrorRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio59697 owner;

	Audio59697_TrackInfoErrorRunnable(Audio59697 audio)
	{
		owner = audio;
	}
}
