package com.garmetro.orgenlampung;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread about every 500 ms while started.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean started;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposted after each tick, so the 500 ms are counted from the end of the tick.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    // A second start while running changes nothing.
    public void start() {
        if (!started) {
            started = true;
            // The first tick comes 500 ms after start, not at once.
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        started = false;
        // Removes the next posted run, so no tick follows stop.
        handler.removeCallbacks(loop);
    }
}
