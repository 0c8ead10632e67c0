/*
 * Each tick runs the action and then reposts itself, so the 500 ms gap is counted from the end of
 * one action to the start of the next.
 */
package com.ixlerel.dev10047.app607832;

import android.os.Handler;
import android.os.Looper;

/** Runs an action on the main thread every half second from start() until stop(). */
class Blinker {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    Blinker(Runnable action) {
        this.action = action;
    }

    /** A second start while running keeps the one loop. */
    void start() {
        if (!running) {
            running = true;
            // post runs the first action on the next main-loop turn, not after a delay.
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        // Removing tick drops the pending repost.
        handler.removeCallbacks(tick);
    }
}
