/*
 * Repeats a tick every PERIOD_MS on the main looper by reposting the same runnable after each run;
 * stop removes the queued run, which ends the loop.
 */
package syvito.somali;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second, from start() until stop(). The screens use it to
 * blink the elapsed time of a paused track.
 */
class BlinkTimer {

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

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; a running timer starts over rather than ticking twice as often.
     */
    void start() {
        handler.removeCallbacks(loop);
        // The first tick comes half a second after start, not at once.
        handler.postDelayed(loop, PERIOD_MS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
