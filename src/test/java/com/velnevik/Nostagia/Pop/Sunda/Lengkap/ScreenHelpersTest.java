/*
 * Checks two screen helpers: TimeFormatter's minute:second text and BlinkHelper's repeated
 * callback on the main looper.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

    @Test
    public void formatsTimesAsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 75999 ms truncates to 75 s, which is 1:15.
        assertEquals("1:15", TimeFormatter.format(75999));
        // Minutes are not carried into hours: 3661 s prints as 61:01.
        assertEquals("61:01", TimeFormatter.format(3661000));
        // Negative times print as 0:00.
        assertEquals("0:00", TimeFormatter.format(-5000));
    }

    @Test
    public void blinksEveryHalfSecondUntilStopped() {
        final int[] ticks = {0};
        BlinkHelper blinker = new BlinkHelper(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blinker.start();
        // A second start does not add a second blink loop.
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // 2000 ms at one tick every 500 ms gives 4 ticks.
        assertEquals(4, ticks[0]);
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // After stop the count stays at 4.
        assertEquals(4, ticks[0]);
    }
}
