/*
 * Runnable that closes the activity's waiting dialog and shows a long toast saying track info
 * could not be fetched.
 */
package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class TrackInfoLoadErrorRunnable implements Runnable {

	TrackInfoLoadErrorRunnable(Audio76416 a) {
		outer = a;
	}

	@Override
	public final void run() {
		// Waiting dialog is no longer displayed:
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio76416 outer;
}
