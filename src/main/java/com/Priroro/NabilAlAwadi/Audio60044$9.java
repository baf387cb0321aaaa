package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class Audio60044$9 implements Runnable {

    final Audio60044 this$0;

    Audio60044$9(Audio60044 audio60044)
    {
        this$0 = audio60044;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
