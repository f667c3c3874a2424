/*
 * Loads one baby's non-deleted events from the default Realm, ordered by time, and picks a
 * day-chart type from the activity's content flags. It then builds a DayChartPage and renders it
 * into page bitmaps. The chart is built and rendered inside the try, so the Realm objects it reads
 * stay valid until the finally block closes the instance.
 */
package jp.co.mivavio.piyolog.pdf.pdf2

import android.graphics.Bitmap
import app.chart2.DayChartPage
import io.realm.Realm
import io.realm.Sort
import kotlinx.coroutines.CoroutineScope
import app.model.Baby
import app.pdf.PdfPageRenderer

internal class EventLoader2(
    private val babyId: String,
    private val activity: Pdf2MenuActivity,
    private val pdfActivity: Pdf2MenuActivity
) {
    suspend fun runWithScope(scope: CoroutineScope): List<Bitmap> {
        val realm = Realm.getDefaultInstance()
        try {
        // Refresh so this instance sees the latest committed writes before querying.
        realm.refresh()

        // 対象赤ちゃん
        val baby = realm
            .where(Baby::class.java)
            .equalTo("babyId", babyId)
            .equalTo("deleted", false)
            .findFirst()!!

        // Sorting by datetime2 then createdAt keeps events with the same datetime2 in creation
        // order.
        val eventList = baby.eventList
            .where()
            .equalTo("deleted", false)
            .sort(arrayOf("datetime2", "createdAt"), arrayOf(Sort.ASCENDING, Sort.ASCENDING))
            .findAll()

        val content = activity.content
        // The first enabled flag wins. For example, meal and sleep both enabled gives MEAL, and no
        // flag enabled gives ALL.
        val chartType = when {
            content.isMealSummaryEnabled -> DayChartPage.ChartType.MEAL
            content.isSleepSummaryEnabled -> DayChartPage.ChartType.SLEEP
            content.isNapkinSummaryEnabled -> DayChartPage.ChartType.NAPKIN
            content.isTemperatureSummaryEnabled -> DayChartPage.ChartType.TEMPERATURE
            else -> DayChartPage.ChartType.ALL
        }

        val rootView = DayChartPage(pdfActivity, content.startDate, baby, eventList, chartType, false)
        return PdfPageRenderer(pdfActivity, rootView).generatePages()
        } finally {
            realm.close()
        }
    }
}
