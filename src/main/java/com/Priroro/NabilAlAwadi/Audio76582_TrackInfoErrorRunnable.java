/*
 * Closes dialog 3 and shows a long failure toast; the owner's task, pending item and fields stay
 * unchanged.
 */
package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class Audio76582_TrackInfoErrorRunnable implements Runnable {

	final Audio76582 owner;

	Audio76582_TrackInfoErrorRunnable(Audio76582 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast
				.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
