/*
 * Fetch failure with a message and optional cause, adding nothing else.
 */
package net.eldatra;

public class FetchError extends FetchException {

    public FetchError(String message) {
        super(message);
    }

    public FetchError(String message, Throwable cause) {
        super(message, cause);
    }
}
