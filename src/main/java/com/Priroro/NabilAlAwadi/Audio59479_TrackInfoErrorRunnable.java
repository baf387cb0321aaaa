/*
 * Runs when fetching track info fails: it takes away dialog 3 and shows a long toast, opening no
 * info dialog.
 */
package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class Audio59479_TrackInfoErrorRunnable implements Runnable {
	final Audio59479 owner;

	Audio59479_TrackInfoErrorRunnable(Audio59479 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
