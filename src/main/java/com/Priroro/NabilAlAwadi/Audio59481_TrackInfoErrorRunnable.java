/*
 * Runs on the UI thread to close progress dialog 3 on the stored activity and show a long toast
 * saying the track info could not be obtained.
 */
package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class Audio59481_TrackInfoErrorRunnable implements Runnable {
    final Audio59481 outer;

    Audio59481_TrackInfoErrorRunnable(Audio59481 audio59481)
    {
        outer = audio59481;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
