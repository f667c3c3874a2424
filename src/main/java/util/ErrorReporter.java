package util;

import android.util.Log;

/**
 * Records an error that was caught and handled, so it is not lost silently.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    public static void log(Throwable error) {
        Log.e("ErrorReporter", String.valueOf(error.getMessage()), error);
    }
}
