/*
 * Runs the soundboard's audio playback service on top of AudioService. It supplies the action
 * strings and mode numbers the base class asks for, and maps each incoming start intent to a base
 * playback method by its action. Restarting while already playing seeks to the start first. A
 * prepared player moves the state to Playing and shows a notification. Audio focus is requested
 * only when it is not already held.
 */
package com.Priroro.NabilAlAwadi;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	@Override
	public final String getPlayAction() {
		return "com.Priroro.NabilAlAwadi.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.Priroro.NabilAlAwadi.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.Priroro.NabilAlAwadi.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.Priroro.NabilAlAwadi.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.Priroro.NabilAlAwadi.soundboard.action.REWIND";
	}


	@Override
	final int getPlayMode() {
		// Play and pause modes are the fixed codes 1 and 2 that the base class reads through these
		// getters.
		return 1;
	}
	@Override
	final int getPauseMode() {
		return 2;
	}

	@Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // A null intent is ignored, and so is an unknown action; both fall through to the return.
        if (startIntent != null) {
            String action = startIntent.getAction();
            if ("com.Priroro.NabilAlAwadi.soundboard.action.PLAY".equals(action)) {
                play(startIntent);
            }
            else if ("com.Priroro.NabilAlAwadi.soundboard.action.PAUSE".equals(action)) {
            	pause(true);
            }
            else if ("com.Priroro.NabilAlAwadi.soundboard.action.SKIP".equals(action)) {
                skip();
            }
            else if ("com.Priroro.NabilAlAwadi.soundboard.action.STOP".equals(action)) {
                stop();
            }
            else if ("com.Priroro.NabilAlAwadi.soundboard.action.REWIND".equals(action)) {
                rewind();
            }
            else if ("com.Priroro.NabilAlAwadi.soundboard.action.URL".equals(action)) {
                playUrl(startIntent);
            }
            else if ("com.Priroro.NabilAlAwadi.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.Priroro.NabilAlAwadi.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(startIntent);
            }
        }
        // 2 is the value of Service.START_NOT_STICKY, so the system does not recreate the service
        // with a null intent after killing it.
        return 2;
    }

	@Override
	public IBinder onBind(Intent arg0) {
		// Clients that bind get this service through a typed binder.
		return new ServiceBinder<SoundboardService>(this);
	}


	@Override
	final void play(Intent playIntent) {

        // If still playing, seek back to the beginning before starting again
        if (playbackState == PlaybackState.Playing) {
            if (player != null && player.supports(AudioPlayer.Operation.SEEK_TO)) {
                player.seekTo(0);
            }
        }

        super.play(playIntent);
    }

    @Override
    protected final void onStatusChanged(String status) {
    }

    @Override
    protected final void onProgressChanged(String status, long now) {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
		setPlaybackState(PlaybackState.Playing);
		// The notification text is the current title followed by the localized playing label in
		// parentheses.
		updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		showNotification();
    }

    @Override
    final void updateFocus() {
        // If focusHelper is null or the request is refused, focusState is left unchanged and a
        // later call tries again.
        if (focusState != FocusState.Focused &&
    		focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
    		focusState = FocusState.Focused;
        }
    }
}
