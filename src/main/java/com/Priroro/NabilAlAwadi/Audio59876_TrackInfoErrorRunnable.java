package com.Priroro.NabilAlAwadi;

import android.widget.Toast;

// Runnable that reports a failure to get track info.
final class Audio59876_TrackInfoErrorRunnable implements Runnable {

	final Audio59876 audio;
	
	Audio59876_TrackInfoErrorRunnable(Audio59876 audio_) {
		audio = audio_;
	}
	
	@Override
    public final void run() {
		// Nothing else is reset: trackInfoTask and gettingTrackItem keep their values here.
		audio.removeDialog(3);
		// The message is shown only after the progress dialog has been removed.
		Toast.makeText(
				audio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG
				).show();
	}
}
