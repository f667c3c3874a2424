// Stand-in for Google Sign-In: a signed-in Google account. No sign-in ever succeeds here, so the
// stand-in never makes one.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;
    private final String idToken;
    private final long expirationTimeSecs;

    private GoogleSignInAccount(String email, String idToken, long expirationTimeSecs) {
        this.email = email;
        this.idToken = idToken;
        this.expirationTimeSecs = expirationTimeSecs;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    public boolean isExpired() {
        // As in the library: expired once within five minutes of the expiration time.
        return System.currentTimeMillis() / 1000 >= expirationTimeSecs - 300;
    }
}
