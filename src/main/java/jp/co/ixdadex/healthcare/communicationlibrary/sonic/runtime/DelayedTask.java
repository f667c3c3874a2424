package jp.co.ixdadex.healthcare.communicationlibrary.sonic.runtime;

import android.os.Handler;

/**
 * Utility class to manage a task that will be executed at some point in the future
 * on the handler of the thread that created this object.
 *
 * Once {@link #cancel} has been called, the wrapped task is not run any more.
 */

public class DelayedTask {

    /**
     * Handler() binds to the Looper of the constructing thread, so that thread must have one.
     */
    private final Handler handler = new Handler();
    private final Runnable task;
    private volatile boolean cancelled;

    /**
     * Prevent any scheduled task from running.
     */
    public void cancel() {
        cancelled = true;
        // The flag also stops a run already taken off the queue, which removeCallbacks alone would
        // not.
        handler.removeCallbacks(task);
    }

    /**
     * Schedule the wrapped task to run after the given time, removing any earlier scheduling.
     */
    public void schedule(int millis) {
        // A new schedule restarts the delay instead of queueing a second run. After cancel, a
        // scheduled task still posts but does nothing.
        handler.removeCallbacks(task);
        handler.postDelayed(task, millis);
    }

    /**
     * Constructor
     * @param action The task to be executed after schedule()
     */
    public DelayedTask(final Runnable action) {
        this.cancelled = false;
        this.task = new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    action.run();
                }
            }
        };
    }
}
