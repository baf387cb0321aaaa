/*
 * Closes dialog 3 and shows a long toast about the failure, leaving the owner's task, item and
 * text fields unchanged.
 */
package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class Audio76520_TrackInfoErrorRunnable implements Runnable {
	final Audio76520 audio;

	Audio76520_TrackInfoErrorRunnable(Audio76520 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, com.Priroro.NabilAlAwadi.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
