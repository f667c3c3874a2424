/*
 * Holds an internal error code with an optional message, exception and nested cause, forming a
 * chain that resolves to one public code and prints as one line of text.
 */
package ad.engine;

import android.util.Log;

import app.ad.AdErrorCode;

public final class AdError {
    public final ErrorCode errorCode;
    public final String message;
    public final Throwable throwable;
    public final AdError cause;

    public AdError(ErrorCode errorCode) {
        this(errorCode, null, null, null);
    }

    public AdError(ErrorCode errorCode, String message) {
        this(errorCode, message, null, null);
    }

    public AdError(ErrorCode errorCode, Throwable throwable) {
        this(errorCode, null, throwable, null);
    }

    public AdError(ErrorCode errorCode, String message, Throwable throwable, AdError cause) {
        this.errorCode = errorCode;
        this.message = message;
        this.throwable = throwable;
        this.cause = cause;
    }

    /**
     * Recurses down the cause chain and returns the innermost error's public code, so an outer
     * error's own code is used only when it has no cause.
     */
    public final AdErrorCode getPublicError() {
        return cause != null ? cause.getPublicError() : errorCode.publicCode;
    }

    public final String describe() {
        // A missing cause prints as the word null, and a present one is described in this same
        // format, nested inside.
        String causeString = cause != null ? cause.describe() : "null";
        return String.format(
                "DetailedErrorCode: %s, information: %s, exception: %s, cause: %s",
                errorCode.name(),
                String.valueOf(message),
                Log.getStackTraceString(throwable),
                causeString);
    }
}
