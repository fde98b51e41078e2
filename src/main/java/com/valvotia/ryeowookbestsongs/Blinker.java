/*
 * Repeats a Runnable on the main looper's Handler: start posts tick, tick runs the task and posts
 * itself again, and stop removes the pending post.
 */
package com.valvotia.ryeowookbestsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms between start() and stop(). Starting while running
 * and stopping while stopped do nothing.
 */
public class Blinker {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Posted after the task runs, so the real period is 500 ms plus the task's own run
            // time.
            handler.postDelayed(this, 500L);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
