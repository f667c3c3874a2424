// Stand-in for Google Play services Tasks: makes a CancellationToken and cancels it. Listeners
// registered after cancel() run at once.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * cancel() runs each registered listener once, synchronously on the cancelling thread, and later
 * registrations run at once; the library posts them to the main thread.
 */
public class CancellationTokenSource {

    private final SourceToken token = new SourceToken();

    public CancellationToken getToken() {
        return token;
    }

    public void cancel() {
        token.cancel();
    }

    private static final class SourceToken extends CancellationToken {
        private final List<OnTokenCanceledListener> listeners = new ArrayList<>();
        private boolean canceled;

        @Override
        public boolean isCancellationRequested() {
            synchronized (this) {
                return canceled;
            }
        }

        @Override
        public CancellationToken onCanceledRequested(OnTokenCanceledListener listener) {
            boolean runNow;
            synchronized (this) {
                runNow = canceled;
                if (!runNow) {
                    listeners.add(listener);
                }
            }
            if (runNow) {
                listener.onCanceled();
            }
            return this;
        }

        void cancel() {
            List<OnTokenCanceledListener> toRun;
            synchronized (this) {
                if (canceled) {
                    return;
                }
                canceled = true;
                toRun = new ArrayList<>(listeners);
                listeners.clear();
            }
            for (OnTokenCanceledListener listener : toRun) {
                listener.onCanceled();
            }
        }
    }
}
