package net.eldatra;

import com.google.firebase.FirebaseException;

/**
 * Shared base for the fetch exceptions; message and cause pass straight to FirebaseException.
 */
public class FetchException extends FirebaseException {

    public FetchException(String message) {
        super(message);
    }

    public FetchException(String message, Throwable cause) {
        super(message, cause);
    }
}
