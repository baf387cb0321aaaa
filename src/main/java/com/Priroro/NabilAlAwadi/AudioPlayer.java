package com.Priroro.NabilAlAwadi;

import android.media.MediaPlayer;

/**
 * The service's MediaPlayer, which also tells what the loaded track allows.
 */
class AudioPlayer extends MediaPlayer
{
    enum Operation
    {
        SEEK_TO
    }

    // Set by AudioService once the player reports it is prepared.
    boolean prepared;

    /**
     * @return whether the operation can be done now; seeking needs a prepared track of known
     *     length (a live stream has none)
     */
    boolean supports(Operation operation)
    {
        // The duration is read only once the track is prepared. A duration of 0 or less means no
        // seeking.
        return operation == Operation.SEEK_TO && prepared && getDuration() > 0;
    }
}
