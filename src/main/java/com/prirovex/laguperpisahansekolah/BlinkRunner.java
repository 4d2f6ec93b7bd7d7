/*
 * Builds a task that runs the given Runnable and, while running is true, posts itself again on the
 * handler every 500 milliseconds. The caller sets running and posts task once to start the loop;
 * clearing running stops it after the next run. The handler belongs to the looper of the thread
 * that constructs the object.
 */
package com.prirovex.laguperpisahansekolah;

import android.os.Handler;

/**
 * Runs a Runnable repeatedly, every interval, while running is set.
 */
public class BlinkRunner {
    public boolean running;
    public final Handler handler = new Handler();
    public final long interval = 500;
    public final Runnable task;

    public BlinkRunner(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
