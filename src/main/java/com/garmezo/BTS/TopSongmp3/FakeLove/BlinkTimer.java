package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
final class BlinkTimer {
    private static final long INTERVAL_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkTimer(final Runnable onTick) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                onTick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /**
     * Starting a running timer changes nothing, so every Paused broadcast may call it.
     */
    void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
