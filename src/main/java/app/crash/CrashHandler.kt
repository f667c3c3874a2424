/*
 * Installs a process-wide uncaught-exception handler that logs and sends a crash report for each
 * throwable `CrashFiles.shouldReport` accepts, then passes the throwable on to the default handler
 * that was set before it. `enable()` first uploads stored reports when `FacebookSdk.p()` returns
 * true, and then installs the handler at most once. The upload reads every report file and keeps
 * the valid ones sorted with `compareWith`. It sends up to five of them in one JSON array, and
 * marks the valid reports sent only after a successful response.
 */
package app.crash

import android.util.Log
import app.instrument.CrashFiles
import app.instrument.CrashLogger
import app.instrument.CrashReporter
import com.facebook.FacebookSdk
import com.facebook.GraphResponse
import com.facebook.internal.Utility
import org.json.JSONArray
import org.json.JSONException

class CrashHandler private constructor(
    private val defaultHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread, e: Throwable) {
        if (CrashFiles.shouldReport(e)) {
            CrashLogger.log(e)
            CrashReporter.ReporterInstance.create(e, CrashReporter.ReportType.CrashReport).send()
        }
        // Runs after reporting so the previously installed handler still sees every exception,
        // including ones that were not reported; with no previous handler nothing further happens.
        defaultHandler?.uncaughtException(t, e)
    }


    companion object {
        // The installed handler; checked so that enable() installs it only once.
        private var instance: CrashHandler? = null

        private val TAG = CrashHandler::class.java.canonicalName

        private const val MAX_REPORTS_UPLOAD = 5

        /**
         * Synchronized because it reads and writes the shared `instance` field, so concurrent
         * calls cannot install two handlers. The upload runs on every call, even when the handler
         * is already installed.
         */
        @Synchronized
        fun enable() {
            if (FacebookSdk.p()) {
                uploadReports()
            }
            if (instance != null) {
                Log.w(TAG, "Already enabled!")
                return
            }
            // Captured before replacing it, so the new handler can chain to whatever was installed
            // earlier.
            val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            instance = CrashHandler(previousHandler)

            Thread.setDefaultUncaughtExceptionHandler(instance)
        }

        private fun uploadReports() {
            if (Utility.U()) return

            // Collect the stored reports and upload the first valid ones
            val reports = ArrayList<CrashReporter>()
            val files = CrashFiles.listReportFiles()
            for (file in files) {
                reports.add(CrashReporter.ReporterInstance.fromFile(file))
            }

            // Invalid reports are dropped before sorting, so the five-report cap counts only valid
            // ones; for example, 8 valid files give an array of the first 5 in `compareWith`
            // order.
            val validReports = reports.filter { it.isValid }
                    .sortedWith(Comparator { o1, o2 -> o1.compareWith(o2) })
            val uploadData = JSONArray()
            for (i in 0 until minOf(validReports.size, MAX_REPORTS_UPLOAD)) {
                uploadData.put(validReports[i])
            }

            // The callback gets the full `validReports` list, not only the uploaded slice, and
            // `onUploadResponse` marks that whole list.
            CrashFiles.upload("crash_reports", uploadData) { response -> onUploadResponse(validReports, response) }
        }

        private fun onUploadResponse(validReports: List<CrashReporter>, response: GraphResponse) {
            try {
                // Reports are marked only when `b()` returns null and `d()` returns an object
                // whose "success" is true. `getBoolean` throws `JSONException` when the key is
                // missing or not boolean, and the catch then leaves every report unmarked.
                if (response.b() == null) {
                    val jsonObject = response.d()
                    if (jsonObject != null && jsonObject.getBoolean("success")) {
                        for (r in validReports) r.markSent()
                    }
                }
            } catch (ignored: JSONException) {
            }

        }
    }

}
