/*
 * Closes dialog 3 and shows a long toast about the failure; no shared fields change, so dialog 2
 * is not opened here.
 */
package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class Audio76417_TrackInfoErrorRunnable implements Runnable
{
	Audio76417_TrackInfoErrorRunnable(Audio76417 audio) {
		this.audio = audio;
	}

	final Audio76417 audio;

	@Override
	public final void run()
	{
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
