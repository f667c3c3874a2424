package net.eldatra;

import common.BaseException;

/**
 * Shared base for the fetch exceptions; message and cause pass straight to BaseException.
 */
public class FetchException extends BaseException {

    public FetchException(String message) {
        super(message);
    }

    public FetchException(String message, Throwable cause) {
        super(message, cause);
    }
}
