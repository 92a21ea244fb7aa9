/*
 * Repeats a task on the main thread with a fixed delay between runs: start posts the tick
 * runnable, each tick runs the task and posts itself again while running stays true, and stop
 * clears the flag and removes the pending post.
 */
package com.mivorio.dev5592.app509392;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given Runnable on the main thread every BLINK_INTERVAL_MS while started. The first run
 * comes one interval after start. Starting a started timer does not add a second cycle, and stop
 * drops the pending run.
 */
public class BlinkTimer {

    private static final long BLINK_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            task.run();
            // The task may have stopped the timer itself.
            if (running) handler.postDelayed(this, BLINK_INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Without this guard a second start would post another tick, and the task would run twice
        // per interval.
        if (running) return;
        running = true;
        handler.postDelayed(tick, BLINK_INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
