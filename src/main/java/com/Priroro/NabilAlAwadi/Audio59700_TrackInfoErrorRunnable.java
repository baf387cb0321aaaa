/*
 * Runnable for failed track-info lookups on Audio59700; it dismisses dialog 3 and shows a long
 * toast with the unable_to_get_track_info message.
 */
package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class Audio59700_TrackInfoErrorRunnable implements Runnable {
    final Audio59700 owner;

    Audio59700_TrackInfoErrorRunnable(Audio59700 audioActivity) {
      this.owner = audioActivity;
    }

    @Override
    public final void run()
    {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
