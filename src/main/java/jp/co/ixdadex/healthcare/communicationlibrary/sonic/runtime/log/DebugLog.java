package jp.co.ixdadex.healthcare.communicationlibrary.sonic.runtime.log;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utility class for logging debugging output.
 *
 * Messages of level INFO and above are logged. While file logging is enabled they are
 * written to a RotatingFileOutputStream, otherwise they are sent to the system log.
 */

public class DebugLog {

    // --- QUICK CONFIGURATIONS ---
    private static final boolean enabled = true;

    // Specify true if you want to write the debugging log to a file.
    private static volatile boolean loggingEnabled = true;

    /*************** DO NOT MODIFY ANYTHING BELOW THIS LINE ***********************************/

    /**
     * Returns the directory for log files, {@link Context#getFilesDir()} (+File.separator+"ocl"),
     * creating it if it does not exist.
     *
     * @param context Android context providing the files directory.
     * @return A full path String to the folder containing log files.
     */
    public static String getLogDirectory(Context context) {
        // Gives <filesDir>/ocl. The result of mkdirs is ignored, and the path is returned even if
        // creation failed.
        String path = context.getFilesDir().getPath() + File.separator + "ocl";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    /**
     * Initialization for the logger. Opens the log file writer if file logging is enabled.
     *
     * @param context Android context providing the files directory.
     */
    public static void initLogger(Context context) {
        // A failed open turns loggingEnabled off, after which messages go to the system log.
        if (loggingEnabled) {
            LogWriter.openWriter(context);
        }
    }

    /**
     * Close the background logger (if active).
     */
    public static void closeLogger() {
        if (loggingEnabled) {
            // Does nothing if file logging was never enabled or the open failed.
            LogWriter.closeWriter();
        }
    }

    /**
     * Check whether logging is enabled for a level.
     * @param level the logging level of interest.
     * @param tag the TAG of the custom log message
     * @return true if logging is enabled and the level is INFO or higher.
     */
    private static boolean isLoggable(int level, String tag) {
        // The tag is not used. DEBUG and VERBOSE are below INFO, so logDebug always returns 0.
        return enabled && (level >= Log.INFO);
    }

    /**
     * Log an error message.
     * @param tag The TAG String to pass to android log.
     * @param msg The message to be logged.
     * @return The value from Log.e or the number of bytes written to the file (-1 on failure), 0 if not logged.
     */
    public static int logError(String tag, String msg) {
        if (isLoggable(Log.ERROR, tag)) {
            if (loggingEnabled) {
                // While file logging is on, the message goes only to the file and not also to the
                // system log.
                return LogWriter.writeLog(Log.ERROR, tag, msg);
            }
            return Log.e(tag, msg);
        }
        return 0;
    }

    /**
     * Log a warning message.
     * @param tag The TAG String to pass to android log.
     * @param msg The message to be logged.
     * @return The value from Log.w or the number of bytes written to the file (-1 on failure), 0 if not logged.
     */
    public static int logWarning(String tag, String msg) {
        if (isLoggable(Log.WARN, tag)) {
            if (loggingEnabled) {
                return LogWriter.writeLog(Log.WARN, tag, msg);
            }
            return Log.w(tag, msg);
        }
        return 0;
    }

    /**
     * Log an information message.
     * @param tag The TAG String to pass to android log.
     * @param msg The message to be logged.
     * @return The value from Log.i or the number of bytes written to the file (-1 on failure), 0 if not logged.
     */
    public static int logInfo(String tag, String msg) {
        if (isLoggable(Log.INFO, tag)) {
            if (loggingEnabled) {
                return LogWriter.writeLog(Log.INFO, tag, msg);
            }
            return Log.i(tag, msg);
        }
        return 0;
    }

    /**
     * Log a debugging message.
     * @param tag The TAG String to pass to android log.
     * @param msg The message to be logged.
     * @return The value from Log.d or the number of bytes written to the file (-1 on failure), 0 if not logged.
     */
    public static int logDebug(String tag, String msg) {
        if (isLoggable(Log.DEBUG, tag)) {
            if (loggingEnabled) {
                return LogWriter.writeLog(Log.DEBUG, tag, msg);
            }
            return Log.d(tag, msg);
        }
        return 0;
    }
    
    /**
     * Log an error with details of an exception.
     * @param tag The TAG String to pass to android log.
     * @param msg The message to be logged.
     * @param tr A throwable with details to further explain the error.
     * @return The value from the Log.e method or the number of bytes written to the file (-1 on failure), 0 if not logged.
     */
    public static int logErrorWithCause(String tag, String msg, Throwable tr) {
        if (isLoggable(Log.ERROR, tag)) {
            if (loggingEnabled) {
                return LogWriter.writeLogWithThrowable(Log.ERROR, tag, msg, tr);
            }
            return Log.e(tag, msg, tr);
        }
        return 0;
    }

    /**
     * Log a warning with details of an exception.
     * @param tag The TAG String to pass to android log.
     * @param msg The message to be logged.
     * @param tr A throwable with details to further explain the warning.
     * @return The value from the Log.w method or the number of bytes written to the file (-1 on failure), 0 if not logged.
     */
    public static int logWarningWithCause(String tag, String msg, Throwable tr) {
        if (isLoggable(Log.WARN, tag)) {
            if (loggingEnabled) {
                return LogWriter.writeLogWithThrowable(Log.WARN, tag, msg, tr);
            }
            return Log.w(tag, msg, tr);
        }
        return 0;
    }

    /**
     *  Private handler for writing logs into a file.
     */
    private static class LogWriter {
        /**
         * Used in the log file name prefix as "<manufacturer> <model>_java".
         */
        private static final String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL;

        /**
         * volatile so writeLog, which takes no lock, sees the stream set by openWriter on another
         * thread.
         */
        private static volatile jp.co.ixdadex.healthcare.communicationlibrary.sonic.runtime.log.AsyncOutputStream writer = null;

        private static final Object lock = new Object();

        public static int writeLog(final int level, final String tag, final String msg) {
            return writeLogWithThrowable(level, tag, msg, null);
        }

        public static int writeLogWithThrowable(final int level, final String tag, final String msg, Throwable tr) {
            final StringBuilder sb = new StringBuilder();
            sb.append(msg);
            if (null != tr) {
                final StringWriter sw = new StringWriter();
                final PrintWriter pw = new PrintWriter(sw);
                tr.printStackTrace(pw);
                // With a throwable, the message is followed by that throwable's message and its
                // full stack trace.
                sb.append("\n").append(tr.getMessage()).append("\n").append(sw.toString());
            }

            try {
                String levelStr;
                switch (level) {
                    case Log.VERBOSE:
                        levelStr = "V"; break;
                    case Log.DEBUG:
                        levelStr = "D"; break;
                    case Log.INFO:
                        levelStr = "I"; break;
                    case Log.WARN:
                        levelStr = "W"; break;
                    case Log.ERROR:
                        levelStr = "E"; break;
                    case Log.ASSERT:
                        levelStr = "A"; break;
                    default:
                        levelStr = "?"; break;
                }
                // Each line is "yyyy/MM/dd HH:mm:ss.SSS <level letter> [tag] message". It uses the
                // default time zone and locale.
                String log = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS ", Locale.getDefault())).format(new Date().getTime())
                        + levelStr + " [" + tag + "] "
                        + sb.toString() + "\n";
                byte[] data = log.getBytes(StandardCharsets.UTF_8);
                // The write is only queued, so the returned count is the queued byte count, not
                // bytes on disk. Any exception, including no open writer, gives -1.
                writer.write(data);
                return data.length;
            } catch (final Exception e) {
                // We've failed to update the log for some unknown reason, but this is a
                // debugging/logging class so a failure here is... ignored.
            }

            return -1;
        }

        public static void closeWriter() {
            synchronized (lock) {
                if (null == writer) {
                    return;
                }

                // Close is queued, and the buffered stream flushes its remaining bytes when it is
                // closed on the background thread.
                writer.close();
                writer = null;
            }
        }

        public static void openWriter(final Context context) {
            synchronized (lock) {
                // A second open while a writer is active does nothing.
                if (null != writer) {
                    return;
                }

                try {
                    final String path = DebugLog.getLogDirectory(context);
                    // Keeps up to 10 files of just over 100 KiB (102400 bytes) each. The buffer in
                    // between means rotation sees buffer-sized chunks.
                    writer = new jp.co.ixdadex.healthcare.communicationlibrary.sonic.runtime.log.AsyncOutputStream(
                        new BufferedOutputStream(new RotatingFileOutputStream(path, deviceInfo + "_java", ".log", 10, 100 * 1024)));
                } catch (SecurityException e) {
                    // After a failure, file logging stays off for this process and messages go to
                    // the system log.
                    loggingEnabled = false;
                } catch (IOException e) {
                    loggingEnabled = false;
                }
            }
        }
    }
}
