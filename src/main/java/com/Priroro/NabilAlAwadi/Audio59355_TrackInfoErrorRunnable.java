package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

// When getting track info failed, we need to
// replace the "loading track info" dialog with a Toast.
final class Audio59355_TrackInfoErrorRunnable implements Runnable {
    final Audio59355 owner;

    Audio59355_TrackInfoErrorRunnable(final Audio59355 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only the loading dialog is removed. The track fields keep their last values.
        owner.removeDialog(3);
        // No info dialog opens after the loading dialog is removed.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
