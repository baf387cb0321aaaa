/*
 * Posted when a track info lookup cannot start: it removes progress dialog 3 and shows a long
 * toast saying the info could not be fetched.
 */
package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class Audio59867_TrackInfoErrorRunnable implements Runnable
{

    final com.Priroro.NabilAlAwadi.Audio59867 owner;

    Audio59867_TrackInfoErrorRunnable(com.Priroro.NabilAlAwadi.Audio59867 audio)
    {
        super();
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
