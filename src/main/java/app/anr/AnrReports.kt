/*
 * Sends stored ANR reports and starts ANR watching at most once per process. initialize sets a
 * flag, may call sendAnrReports, then starts AnrWatcher. sendAnrReports loads the report files,
 * keeps the valid ones, sorts them and posts at most five. onReportsSent deletes those same five
 * only on a successful response. Every method returns early while CrashGuard marks this class
 * shielded, and passes any Throwable to CrashGuard.shield, so no failure reaches the caller.
 */
package app.anr

import app.fensatix.CrashGuard
import app.reports.CrashReporter
import app.reports.ReportStore
import com.facebook.a0_2
import com.facebook.internal.o0_2
import com.facebook.j0_2
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException

/**
 * Internal class responsible for sending ANR to the server.
 */
object AnrReports {
    /**
     * Set by the first initialize call and never cleared, so even a first attempt that throws
     * after setting it blocks later runs.
     */
    private val isRunning = AtomicBoolean(false)

    @JvmStatic
    @Synchronized
    fun initialize() {
        if (CrashGuard.isShielded(AnrReports::class.java)) {
            return
        }
        try {
            if (isRunning.getAndSet(true)) {
                return
            }
            if (a0_2.p()) {
                sendAnrReports()
            }
            AnrWatcher.start()
        } catch (e: Throwable) {
            CrashGuard.shield(e, AnrReports::class.java)
        }
    }

    private fun onReportsSent(reports: List<CrashReporter>, response: j0_2) {
        if (CrashGuard.isShielded(AnrReports::class.java)) {
            return
        }
        try {
            if (response.b() == null) {
                val jsonResponse = response.d()
                // Reports are deleted only when b() is null and the JSON body has success true; a
                // missing success key throws JSONException, which is ignored, so the files remain
                // for a later send.
                if (jsonResponse?.getBoolean("success") == true) {
                    for (report in reports) {
                        report.delete()
                    }
                }
            }
        } catch (je: JSONException) { // ignore json exception
        } catch (e: Throwable) {
            CrashGuard.shield(e, AnrReports::class.java)
        }
    }

    @JvmStatic
    fun sendAnrReports() {
        if (CrashGuard.isShielded(AnrReports::class.java)) {
            return
        }
        try {
            if (o0_2.U()) {
                return
            }
            val reportFiles = ReportStore.listAnrReportFiles()
            val reports =
                Array(reportFiles.size) { i -> CrashReporter.ReporterInstance.load(reportFiles[i]) }
            val validReportList =
                ArrayList<CrashReporter>().apply {
                    for (report in reports) {
                        if (report.isValid()) {
                            add(report)
                        }
                    }
                }
            val validReports =
                validReportList.sortedWith(Comparator { lhs, rhs -> compareReports(lhs, rhs) })
            val reportsArray = JSONArray()
            // Example: eight valid reports put the first five in sorted order into the array; the
            // other three stay stored for a later call.
            for (i in 0 until Math.min(validReports.size, MAX_REPORTS_TO_SEND)) {
                reportsArray.put(validReports[i])
            }
            // The callback gets the same first five list entries that were serialized, so only
            // reports that were sent can be deleted.
            ReportStore.sendReports(REPORTS_ENDPOINT, reportsArray) { response ->
                onReportsSent(validReports.take(MAX_REPORTS_TO_SEND), response)
            }
        } catch (e: Throwable) {
            CrashGuard.shield(e, AnrReports::class.java)
        }
    }

    private fun compareReports(report: CrashReporter, other: CrashReporter): Int {
        if (CrashGuard.isShielded(AnrReports::class.java)) {
            return 0
        }
        try {
            return report.compareTo(other)
        } catch (e: Throwable) {
            CrashGuard.shield(e, AnrReports::class.java)
        }
        // Reached only after a failed comparison, which then treats the pair as equal.
        return 0
    }

    private val REPORTS_ENDPOINT: String = "anr_reports"
    private val MAX_REPORTS_TO_SEND: Int = 5
}
