/*
 * Reports caught exceptions by packing the error text and stack trace into a map. When the current
 * cached configuration enables logging, it posts an upload task to a background handler thread
 * that is started lazily. The static lock serializes thread creation and posting.
 */
package app.ad;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.HashMap;

import image.cache.CacheConfigHolder;
import image.cache.CacheSnapshot;
import config.ConfigBundle;

public abstract class ErrorLogger {
    public static final Object lock = new Object();
    public static HandlerThread logThread;
    public static Handler logHandler;

    public static void logException(Throwable e) {
        HashMap params = new HashMap();
        params.put("err", e.toString());
        params.put("st", Log.getStackTraceString(e));
        postLog(params);
    }

    /**
     * The snapshot reference is read under holder.lock. Nothing is sent while the config info is
     * null. Failures starting the thread or posting are swallowed, so logging never throws into
     * the caller.
     */
    public static void postLog(HashMap params) {
        synchronized (lock) {
            CacheConfigHolder holder = AppContainer.instance().context.cacheConfig;
            CacheSnapshot snapshot;
            synchronized (holder.lock) {
                snapshot = holder.snapshot;
            }
            ConfigBundle info = snapshot.info;
            if (info != null && info.loggingEnabled) {
                try {
                    if (logThread == null) {
                        logThread = new HandlerThread("com.five_corp.ad.z");
                        logThread.start();
                    }
                    if (logHandler == null) {
                        logHandler = new Handler(logThread.getLooper());
                    }
                    logHandler.post(new LogUploader(params));
                } catch (Throwable ignore) {}
            }
        }
    }
}
