/*
 * Runs when getting track info fails: removes dialog 3 and shows a long toast, with no info dialog
 * following.
 */
package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class Audio59480_TrackInfoErrorRunnable implements Runnable {
    final Audio59480 audio;

    Audio59480_TrackInfoErrorRunnable(Audio59480 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
