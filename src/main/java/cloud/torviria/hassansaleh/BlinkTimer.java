/*
 * Repeats a task on the main looper through one Runnable that reposts itself while a running flag
 * is set; start posts it once and stop clears the flag.
 */
package cloud.torviria.hassansaleh;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second on the main thread between start and stop. */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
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
        // Removing the pending tick keeps a quick start after stop from running two chains at
        // once.
        handler.removeCallbacks(tick);
    }
}
