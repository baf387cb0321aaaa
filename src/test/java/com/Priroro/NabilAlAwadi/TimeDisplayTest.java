/*
 * Checks that TimeFormatter turns milliseconds into m:ss, or h:mm:ss from one hour up. Also checks
 * that BlinkTimer ticks on the main looper, keeps one schedule when started twice, and ticks no
 * more once stopped.
 */
package com.Priroro.NabilAlAwadi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class TimeDisplayTest
{
    @Test
    public void formatsMinutesAndSecondsAndHoursFromOneHour()
    {
        // Negative input clamps to zero; 59999 ms shows 0:59, so seconds are truncated, not
        // rounded; 3903000 ms is 1 h 5 min 3 s.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("10:00", TimeFormatter.format(600000));
        assertEquals("1:05:03", TimeFormatter.format(3903000));
    }

    @Test
    public void blinkTimerTicksOnOneScheduleUntilStopped()
    {
        final int[] ticks = { 0 };
        BlinkTimer blinker = new BlinkTimer(new Runnable()
        {
            public void run()
            {
                ticks[0]++;
            }
        });
        blinker.start();
        // A second start must not add a second schedule; two ticks in one second, not four, proves
        // that.
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);

        blinker.stop();
        // After stop, a further second of looper time adds no ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
    }
}
