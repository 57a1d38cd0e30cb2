/*
 * Runs a task on the main thread every 500 ms: start posts tick after one interval, tick runs the
 * task and then reposts itself, and stop removes the pending tick.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread, until stopped.
 */
class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        // Without this guard a second start would queue another tick and double the rate.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
