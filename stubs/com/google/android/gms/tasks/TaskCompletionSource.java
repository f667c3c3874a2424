// Stand-in for Google Play services Tasks: the producer side of a Task. setResult/setException complete
// the task once (a second call throws IllegalStateException, as in the library); each listener then runs
// once on its executor, also when it is added after completion.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/**
 * Completes its task at most once, through setResult, setException or the token's cancellation;
 * listeners queued before completion run on their executors when it completes, later ones at once.
 * Only the throwing setters are public here; the library also offers trySetResult and
 * trySetException, which return false instead.
 */
public class TaskCompletionSource<TResult> {

    private final SourceTask<TResult> task = new SourceTask<>();

    public TaskCompletionSource() {
    }

    public TaskCompletionSource(CancellationToken cancellationToken) {
        cancellationToken.onCanceledRequested(new OnTokenCanceledListener() {
            @Override
            public void onCanceled() {
                task.trySetCanceled();
            }
        });
    }

    public Task<TResult> getTask() {
        return task;
    }

    /**
     * A second completion throws a plain IllegalStateException; the library throws
     * DuplicateTaskCompletionException, a subclass of it.
     */
    public void setResult(TResult result) {
        if (!task.trySetResult(result)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public void setException(Exception e) {
        if (!task.trySetException(e)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    private static final class SourceTask<TResult> extends Task<TResult> {
        private final List<Runnable> pending = new ArrayList<>();
        private boolean complete;
        private boolean canceled;
        private TResult result;
        private Exception exception;

        @Override
        public synchronized boolean isComplete() {
            return complete;
        }

        @Override
        public synchronized boolean isSuccessful() {
            return complete && !canceled && exception == null;
        }

        @Override
        public synchronized boolean isCanceled() {
            return canceled;
        }

        @Override
        public synchronized TResult getResult() {
            checkComplete();
            if (canceled) {
                throw new CancellationException("Task is already canceled.");
            }
            if (exception != null) {
                throw new RuntimeExecutionException(exception);
            }
            return result;
        }

        @Override
        public synchronized <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
            checkComplete();
            if (canceled) {
                throw new CancellationException("Task is already canceled.");
            }
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            if (exception != null) {
                throw new RuntimeExecutionException(exception);
            }
            return result;
        }

        @Override
        public synchronized Exception getException() {
            return exception;
        }

        @Override
        public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            return addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
        }

        @Override
        public Task<TResult> addOnCompleteListener(final Executor executor, final OnCompleteListener<TResult> listener) {
            final Task<TResult> self = this;
            Runnable dispatch = new Runnable() {
                @Override
                public void run() {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(self);
                        }
                    });
                }
            };
            boolean runNow;
            synchronized (this) {
                runNow = complete;
                if (!runNow) {
                    pending.add(dispatch);
                }
            }
            if (runNow) {
                dispatch.run();
            }
            return this;
        }

        boolean trySetResult(TResult value) {
            synchronized (this) {
                if (complete) {
                    return false;
                }
                complete = true;
                result = value;
            }
            flush();
            return true;
        }

        boolean trySetException(Exception e) {
            if (e == null) {
                throw new NullPointerException("Exception must not be null");
            }
            synchronized (this) {
                if (complete) {
                    return false;
                }
                complete = true;
                exception = e;
            }
            flush();
            return true;
        }

        boolean trySetCanceled() {
            synchronized (this) {
                if (complete) {
                    return false;
                }
                complete = true;
                canceled = true;
            }
            flush();
            return true;
        }

        private void checkComplete() {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
        }

        private void flush() {
            List<Runnable> toRun;
            synchronized (this) {
                toRun = new ArrayList<>(pending);
                pending.clear();
            }
            for (Runnable r : toRun) {
                r.run();
            }
        }
    }
}
