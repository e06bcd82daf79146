/*
 * Injects a press and release of an unknown key code every second on its own scheduler thread,
 * from start until stop. start and stop act only on a change of state, and shutdown ends the
 * thread.
 */
package jp.obririx;

import android.app.Instrumentation;
import android.view.KeyEvent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TouchEventIdleThrottlingMeasures {
    private final static String TAG = "TouchEventIdleThrottlingMeasures";

    private final static int INTERVAL_MS = 1000;

    private final ScheduledExecutorService mScheduler;
    private ScheduledFuture<?> mFuture;

    public TouchEventIdleThrottlingMeasures() {
        mScheduler = Executors.newSingleThreadScheduledExecutor();
    }

    public boolean start() {
        if (mFuture != null) {
            return false;
        }
        // The fixed delay counts from the end of each synchronous send, so a slow send delays the
        // next one and never overlaps it; the first runs at once.
        mFuture = mScheduler.scheduleWithFixedDelay(new Runnable() {

            private final Instrumentation mInstrumentation = new Instrumentation();

            @Override
            public void run() {
                // Errors are logged and swallowed because an exception escaping the task would
                // stop all later runs.
                try {

                    mInstrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_UNKNOWN);

                } catch (Throwable e) {
                    Logger.e(TAG, e.getMessage());
                }
            }
        }, 0, INTERVAL_MS, TimeUnit.MILLISECONDS);
        Logger.d(TAG, "Started.");
        return true;
    }

    public boolean stop() {
        if (mFuture == null) {
            return false;
        }
        // cancel(false) lets a send in progress finish; the future is cleared even if cancelling
        // fails, so start can schedule again.
        if (!mFuture.cancel(false)) {
            Logger.d(TAG, "Failed to cancel.");
        }
        mFuture = null;
        Logger.d(TAG, "Stopped.");
        return true;
    }

    /**
     * After this, the executor rejects the scheduling call in start.
     */
    public void shutdown() {
        mScheduler.shutdownNow();
    }
}
