package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main looper at a fixed interval until stopped; the screens use it to blink
 * the current time while paused.
 */
public class BlinkHelper {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; a pending tick is replaced, so calling it again keeps the same rate.
     */
    public void start() {
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL_MS);
    }

    /**
     * Drops any pending tick.
     */
    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
