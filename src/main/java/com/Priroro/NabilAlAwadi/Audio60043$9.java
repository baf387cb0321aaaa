package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio60043$9
    implements Runnable
{

    final Audio60043 this$0;

    Audio60043$9(final Audio60043 audio)
    {
        this.this$0 = audio;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
		Toast.makeText(this$0,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }
}
