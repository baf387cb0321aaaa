/*
 * Removes dialog 3 and shows a long toast that track info could not be got, leaving the owner's
 * track-info fields as they were.
 */
package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class Audio59695_TrackInfoErrorRunnable implements Runnable
{
    final Audio59695 owner;

    Audio59695_TrackInfoErrorRunnable(Audio59695 audio59695)
    {
        owner = audio59695;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
