// Stand-in for Google Play services Tasks: a token that a CancellationTokenSource cancels; a
// TaskCompletionSource built with it cancels its task then.
package com.google.android.gms.tasks;

public abstract class CancellationToken {

    public abstract boolean isCancellationRequested();

    public abstract CancellationToken onCanceledRequested(OnTokenCanceledListener listener);
}
