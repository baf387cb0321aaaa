package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class Audio59478$9
    implements Runnable
{

    final Audio59478 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio59478$9(Audio59478 audio59478)
    {
        this$0 = audio59478;
    }
}
