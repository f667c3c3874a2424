// Stand-in for Google Sign-In: a signed-in Google account. Its ID token is made from the address (a
// SHA-256 of it), so the same address always gives the same token; it expires an hour after sign-in.
package com.google.android.gms.auth.api.signin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleSignInAccount {

    private final String email;
    private final String idToken;
    private final long expirationTimeSecs;

    GoogleSignInAccount(String email) {
        this.email = email;
        this.expirationTimeSecs = System.currentTimeMillis() / 1000 + 3600;
        try {
            StringBuilder token = new StringBuilder("id-token-");
            for (byte b : MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8))) {
                token.append(String.format("%02x", b));
            }
            this.idToken = token.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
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
