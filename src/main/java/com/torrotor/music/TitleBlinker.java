/*
 * Bundles the handler, the interval and a self-reposting Runnable. Starting means setting running
 * and posting task; clearing running stops the loop at its next run, even while task is still
 * queued.
 */
package com.torrotor.music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every intervalMillis on the main thread while running is set. The owner posts task
 * once to start and removes it from handler to stop; task runs the tick and posts itself again.
 */
final class TitleBlinker {

    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500;
    final Runnable task;

    TitleBlinker(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                if (!running) return;
                tick.run();
                // Posting again only after the tick keeps one pending callback at a time, so ticks
                // are 500 ms plus the tick's own run time apart.
                handler.postDelayed(this, intervalMillis);
            }
        };
    }
}
