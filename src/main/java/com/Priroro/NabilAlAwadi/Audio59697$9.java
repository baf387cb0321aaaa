package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

/**
 * Failure path. It only closes dialog 3 and shows a toast; the track fields stay unchanged.
 */
final class Audio59697$9
	implements Runnable
{

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio59697 this$0;

	Audio59697$9(Audio59697 audio)
	{
		this$0 = audio;
	}
}
