// Stand-in for Google Play services Tasks: told when a CancellationToken is canceled.
package com.google.android.gms.tasks;

public interface OnTokenCanceledListener {
    void onCanceled();
}
