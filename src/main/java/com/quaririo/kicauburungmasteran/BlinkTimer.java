package com.quaririo.kicauburungmasteran;

import android.os.Handler;

/** Runs its task every half second from start() until stop(), to make a view blink. */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable task;
    /**
     * Runs the task and then re-posts itself, on the thread that made the timer, until stop
     * removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing first keeps a second start from doubling the blink rate.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
