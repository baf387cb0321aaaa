package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

final class Audio76512_TrackInfoErrorRunnable implements Runnable {
        final Audio76512 audio;

        Audio76512_TrackInfoErrorRunnable(Audio76512 audio) {
            this.audio = audio;
        }

        // Closes the progress dialog and reports that no track info could be fetched.
        @Override
        public final void run() {
            // trackInfoTask and pendingTrack are left unchanged, and dialog 2 is not shown on this
            // path.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
