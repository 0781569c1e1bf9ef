/*
 * Repeats a caller's Runnable on the main thread every 500 ms: start waits one period before the
 * first tick, and stop cancels the pending one.
 */
package com.WelbeRa.AllSongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped.
 */
public class BlinkTimer {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Removing first makes a second start restart the period rather than run two loops.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, PERIOD_MS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
