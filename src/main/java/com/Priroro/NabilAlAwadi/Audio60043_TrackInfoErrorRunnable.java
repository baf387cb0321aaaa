/*
 * Removes dialog 3 and shows a long toast saying track info could not be loaded, without touching
 * the owner's track info fields.
 */
package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class Audio60043_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio60043 owner;

    Audio60043_TrackInfoErrorRunnable(final Audio60043 audio)
    {
        this.owner = audio;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
		Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }
}
