package com.Priroro.NabilAlAwadi;

import java.util.Locale;

/**
 * Formats playback times for the screens' time labels.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * @return "m:ss", or "h:mm:ss" from one hour; "0:00" for a negative time
     */
    public static String format(int millis)
    {
        // e.g. 3725000 ms is 3725 s, shown "1:02:05"; 65000 ms shows "1:05". Locale.US keeps ASCII
        // digits.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
