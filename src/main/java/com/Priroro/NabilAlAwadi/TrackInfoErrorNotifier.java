/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Audio76415 owner;
    TrackInfoErrorNotifier(Audio76415 owner) {
        this.owner = owner;
    }
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
