package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

/** 
 * Tells the user that the track info could not be retrieved.
 */
final class TrackInfoErrorTask implements Runnable {
    
    final Audio59698 activity;
    
    TrackInfoErrorTask(Audio59698 anActivity) {
        activity = anActivity;
    }
    
    @Override
    public final void run() {
        // 3: progress dialog
        activity.removeDialog(3);
        // Only the progress dialog is removed here. The task field is not cleared, unlike in
        // the success handlers.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
