/*
 * Static facade whose two methods pass their arguments unchanged to ThrowableUtils, for adding
 * suppressed throwables and for stack trace text.
 */
package lazy;

public abstract class ThrowableUtilsKt extends ThrowableUtils {

    // region Static Methods

    public static void addSuppressed(Throwable cause, Throwable suppressed) {
        ThrowableUtils.addSuppressed(cause, suppressed);
    }

    public static String stackTraceText(Throwable e) {
        return ThrowableUtils.stackTraceText(e);
    }

    // endregion

}
