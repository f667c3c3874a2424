// Stand-in for Google Sign-In: nobody is ever signed in. getLastSignedInAccount answers null, and the
// result read from a sign-in activity's intent is an already-failed Task: the intent carries no sign-in
// result, which the library reports as ApiException(Status.RESULT_INTERNAL_ERROR).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return null;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        source.setException(new ApiException(Status.RESULT_INTERNAL_ERROR));
        return source.getTask();
    }
}
