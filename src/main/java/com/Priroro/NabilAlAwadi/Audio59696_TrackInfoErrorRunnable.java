/*
 * Removes dialog 3 and shows a long toast that track info could not be read, leaving other owner
 * state unchanged.
 */
package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class Audio59696_TrackInfoErrorRunnable implements Runnable {
    
    final Audio59696 owner;

    Audio59696_TrackInfoErrorRunnable(Audio59696 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
