package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import java.util.Locale;

/**
 * Formats playback times for the current-time and total-time views.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * The time as "m:ss", e.g. 75000 ms gives "1:15". A negative time gives "0:00".
     */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
