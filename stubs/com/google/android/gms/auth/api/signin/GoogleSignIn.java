// Stand-in for Google Sign-In: nobody signs in by himself. The sign-in screen that the app starts for a
// result is answered from outside (the start command's signin:ADDRESS step, as the system's account
// chooser does: RESULT_OK with the chosen account's name in AccountManager.KEY_ACCOUNT_NAME). The result
// read from that intent is the account of that address, with an ID token made from the address (the same
// for the same address); it stays the last signed-in account until the app signs out. An intent that
// carries no account (cancelled) gives a failed Task: ApiException(Status.RESULT_INTERNAL_ERROR).
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class GoogleSignIn {

    /** The account signed in on this device, until signOut. */
    static GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null) {
            source.setException(new ApiException(Status.RESULT_INTERNAL_ERROR));
        } else {
            lastSignedIn = new GoogleSignInAccount(email);
            source.setResult(lastSignedIn);
        }
        return source.getTask();
    }
}
