/*
 * Closes dialog 3 on its Audio60044 owner and shows a long toast saying the track info could not
 * be obtained.
 */
package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class Audio60044_TrackInfoErrorRunnable implements Runnable {

    final Audio60044 owner;

    Audio60044_TrackInfoErrorRunnable(Audio60044 audio60044)
    {
        owner = audio60044;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
