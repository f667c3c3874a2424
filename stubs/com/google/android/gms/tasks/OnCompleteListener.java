// Stand-in for Google Play services Tasks: called once a Task has completed (successfully, with a
// failure, or canceled).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
