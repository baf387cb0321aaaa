package com.Priroro.NabilAlAwadi;

import android.content.Context;

/**
 * Playback preferences of the screens.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * @return the player type to use; no preference offers another than STREAM
     */
    public static PlayerType getDefaultPlayMode(Context context)
    {
        // The context is not read; the result is always STREAM.
        return PlayerType.STREAM;
    }
}
