// Stand-in for Google Play services Tasks: the executor that runs task listeners on the main thread.
// Work is posted to the main looper through android.os.Handler; with no main looper (plain JVM) it
// runs at once on the calling thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class TaskExecutors {

    public static final Executor MAIN_THREAD = new Executor() {
        @Override
        public void execute(Runnable command) {
            Looper main = Looper.getMainLooper();
            if (main == null) {
                command.run();
            } else {
                new Handler(main).post(command);
            }
        }
    };

    private TaskExecutors() {
    }
}
