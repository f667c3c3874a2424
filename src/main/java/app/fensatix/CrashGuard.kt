/*
 * Once enable has been called, shield records each object it is given and, if a0_2.p() holds, logs
 * and reports the exception before passing it to rethrowOnMainThread. Objects are held in a weak
 * set, so isShielded answers only for objects still reachable.
 */
package app.fensatix

import android.os.Handler
import android.os.Looper
import com.facebook.a0_2
import crashreport.CrashLogger
import crashreport.CrashReporter
import java.util.Collections
import java.util.WeakHashMap

object CrashGuard {
    @JvmStatic
    fun rethrowOnMainThread(e: Throwable?) {
        if (isEnabled()) {
            // Rethrow the exception inside the main looper
            Handler(Looper.getMainLooper()).post(object : Runnable {
                public override fun run() {
                    throw RuntimeException(e)
                }
            })
        }
    }
    @JvmStatic
    fun isEnabled(): Boolean {
        return false
    }
    // Set holding references to objects whose exceptions were shielded
    private val shieldedObjects: MutableSet<Any> = Collections.newSetFromMap(
        WeakHashMap()
    )
    /**
     * Starts false, so shield does nothing until enable sets it; nothing here resets it.
     */
    private var enabled = false

    @JvmStatic
    fun shield(e: Throwable?, o: Any) {
        if (!enabled) {
            return
        }
        // The object is recorded before any reporting.
        shieldedObjects.add(o)
        if (a0_2.p()) {
            CrashLogger.log(e)
            CrashReporter.ReporterInstance
                .report(e, CrashReporter.ReportType.FensaTix).send()
        }
        rethrowOnMainThread(e)
    }

    @JvmStatic
    fun enable() {
        enabled = true
    }

    @JvmStatic
    fun isShielded(o: Any): Boolean {
        return shieldedObjects.contains(o)
    }
}
