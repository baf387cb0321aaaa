package com.Priroro.NabilAlAwadi;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up audio focus for AudioService, and pauses it while another app has the
 * focus.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service)
    {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * @return whether the focus was granted
     */
    boolean requestFocus(int streamType)
    {
        // Only an immediate grant counts; any other result returns false.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus()
    {
        audioManager.abandonAudioFocus(this);
    }

    public void onAudioFocusChange(int focusChange)
    {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
        {
            service.focusState = AudioService.FocusState.Focused;
            // This flag is set only by a pause for a passing loss, so a pause the user asked for
            // is never undone here.
            if (service.resumeOnFocusGain)
                service.playIfPaused(null);
        }
        else if (focusChange < 0)
        {
            // The loss values are negative. A passing loss pauses until the focus comes back, a
            // lasting one until the user plays again.
            service.focusState = AudioService.FocusState.NotFocused;
            // Only a playing track is paused here; a track still preparing keeps its state. A loss
            // that allows ducking is negative too, so it also pauses.
            if (service.isPlaying())
                service.pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
        }
    }
}
