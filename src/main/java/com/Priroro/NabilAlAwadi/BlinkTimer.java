package com.Priroro.NabilAlAwadi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped; the screens use it to blink the
 * current time while paused.
 */
public class BlinkTimer
{
    private static final long INTERVAL_MILLIS = 500;

    /**
     * Bound to the main looper, so ticks run on the UI thread whichever thread made the timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable step = new Runnable()
    {
        public void run()
        {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    /**
     * Starts ticking; a timer already running keeps its one schedule.
     */
    public void start()
    {
        if (!running)
        {
            running = true;
            // The first tick comes after 500 ms, not at once.
            handler.postDelayed(step, INTERVAL_MILLIS);
        }
    }

    public void stop()
    {
        running = false;
        // Clearing running lets a later start schedule again.
        handler.removeCallbacks(step);
    }
}
