/*
 * Draws one weekly chart page of a PDF. After the base renderer draws, it finds the seven-day week
 * that contains date and draws a summary band across the top of the content area. It then picks
 * the chart set for type. Each chart element gets its own RectF, the first and last day of the
 * week and the same events results, and renders itself through draw(). MEAL, SLEEP and NAPKIN
 * stack two 380 by 350 charts; TEMPERATURE and ALL draw one chart each.
 */
package app.chart2

import android.content.Context
import android.graphics.RectF
import app.common.DateUtils
import app.model.Baby
import app.pdf.BasePageRenderer
import io.realm.RealmResults
import app.model.BabyEvent
import java.util.Date

/**
 * showAll is only forwarded to the summary footer; baby goes to the footer and to the
 * sleep-related charts.
 */
class DayChartPage(
    context: Context, private val date: Date,
    private val baby: Baby, private val events: RealmResults<BabyEvent>, private val type: ChartType,
    private val showAll: Boolean
) :
    BasePageRenderer(context) {

    enum class ChartType {
        MEAL, SLEEP, NAPKIN, TEMPERATURE, ALL
    }
    /**
     * The ALL case draws a single WeeklySleepChart in the upper slot, passing it baby and the
     * unfiltered events.
     */
    private fun drawAllEvents(startDate: Date, endDate: Date) {
        val width = 380f
        val top = 350f
        val frame = contentRect
        // Centres the fixed 380-wide chart in the content area: with a 500-wide contentRect, left
        // = frame.left + 60.
        val left = frame.left + (frame.width() - width) / 2
        val position = RectF(
            left,
            frame.top + 60,
            left + width, frame.top + 60 + top
        )
        WeeklySleepChart(context, position, startDate, endDate, baby, events)
                .draw()
    }

    private fun drawMealCharts(startDate: Date, endDate: Date) {
        val width = 380f
        val top = 350f
        val frame = contentRect
        val left = frame.left + (frame.width() - width) / 2
        val position = RectF(
            left,
            frame.top + 60,
            left + width, frame.top + 60 + top
        )
        WeekFeedingChart(context, position, startDate, endDate, events)
                .draw()
        // The second chart starts 30 below the first. The first spans frame.top+60 to
        // frame.top+410 and the second frame.top+440 to frame.top+790, so contentRect needs that
        // much height for both to fit.
        val summaryPosition = RectF(
            left,
            frame.top + 60 + top + 30,
            left + width, frame.top + 60 + top + 30 + top
        )
        WeeklySummaryGraph(context, summaryPosition, startDate, endDate, events)
                .draw()
    }

    private fun drawNapkinCharts(startDate: Date, endDate: Date) {
        val width = 380f
        val top = 350f
        val frame = contentRect
        val left = frame.left + (frame.width() - width) / 2
        val position = RectF(
            left,
            frame.top + 60,
            left + width, frame.top + 60 + top
        )
        NapkinChart(context, position, startDate, endDate, events)
                .draw()
        val summaryPosition = RectF(
            left,
            frame.top + 60 + top + 30,
            left + width, frame.top + 60 + top + 30 + top
        )
        WeekExcretionChart(context, summaryPosition, startDate, endDate, events)
                .draw()
    }

    private fun drawSleepCharts(startDate: Date, endDate: Date) {
        val width = 380f
        val top = 350f
        val frame = contentRect
        val left = frame.left + (frame.width() - width) / 2
        val position = RectF(
            left,
            frame.top + 60,
            left + width, frame.top + 60 + top
        )
        SleepTimelineGraph(context, position, startDate, endDate, baby, events)
                .draw()
        val summaryPosition = RectF(
            left,
            frame.top + 60 + top + 30,
            left + width, frame.top + 60 + top + 30 + top
        )
        SleepAmountGraph(context, summaryPosition, startDate, endDate, baby, events)
                .draw()
    }

    private fun drawTemperatureCharts(startDate: Date, endDate: Date) {
        val width = 380f
        val top = 350f
        val frame = contentRect
        val left = frame.left + (frame.width() - width) / 2
        val position = RectF(
            left,
            frame.top + 60,
            left + width, frame.top + 60 + top
        )
        TemperatureChart(context, position, startDate, endDate, events)
                .draw()
    }

    /**
     * The 40-high band spans the full content width at its top edge, which leaves a 20-point gap
     * before the charts start at frame.top + 60.
     */
    private fun drawSummary(startDate: Date, endDate: Date) {
        val height = 40f
        val frame = contentRect
        val top = frame.top
        val position = RectF(
            frame.left,
            top,
            frame.right,
            top + height
        )
        SummaryFooter(
            context, position,
            startDate, endDate, baby, type,
            showAll
        )
                .draw()
    }

    override fun draw() {
        // The base page drawing runs first, so the header and charts are drawn over it.
        super.draw()
        val from = DateUtils.startOfWeek(context, date)
        // to is six days after from, so the range covers seven days inclusive, and every chart on
        // the page gets the same bounds.
        val to = DateUtils.addDays(from, 6)

        drawSummary(from, to)

        // Every ChartType value has a branch here, so each page draws exactly one chart set after
        // the summary.
        when {
            type == ChartType.MEAL -> drawMealCharts(from, to)
            type == ChartType.SLEEP -> drawSleepCharts(from, to)
            type == ChartType.NAPKIN -> drawNapkinCharts(from, to)
            type == ChartType.TEMPERATURE -> drawTemperatureCharts(from, to)
            type == ChartType.ALL -> drawAllEvents(from, to)
        }
    }

    companion object {
    }
}
