/*
 * Runs when fetching track info fails: it removes dialog 3 and shows a long toast in place of the
 * info dialog.
 */
package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class Audio59478_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio59478 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio59478_TrackInfoErrorRunnable(Audio59478 audio59478)
    {
        owner = audio59478;
    }
}
