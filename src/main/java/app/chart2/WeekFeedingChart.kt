/*
 * Draws one week of feeding records as a PDF chart. The chart has seven day columns by 24 hour
 * rows, a date row under the grid, and, below that, the two most frequent amount types per day
 * with their counts. For each day, drawEventsByHour queries the feeding types inside that day's
 * millisecond range and drops types not enabled for display. It groups the remaining events by
 * hour and passes each hour cell to drawEventDots, which draws circles or an overflow mark. onDraw
 * draws the dots last so they sit over the grid. Layout comes from bounds and the four margins,
 * shifted onto the page by offsetRect or offsetPoint.
 */
package app.chart2

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import androidx.core.content.ContextCompat
import app.chart.ChartElement
import app.common.DateUtils
import app.common.DateUtils.Weekday
import app.common.Localizer
import app.common.RealmQueries
import app.input.DisplayType
import app.model.BabyEvent
import app.model.EventType
import io.realm.RealmResults
import java.util.Calendar
import java.util.Date
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer

/**
 * A weekly feeding chart rendered on a PDF page.
 */
class WeekFeedingChart(
    context: Context,
    frame: RectF,
    private val startDate: Date,
    private val endDate: Date,
    private val events: RealmResults<BabyEvent>
) : ChartElement(context, frame) {
    /**
     * Color passed to strokeRect for the title box, which carries white title text.
     */
    private val COLOR = pdf2Color
    // ---- Layout ----

    private fun drawExternalDateHeaders() {
        val left = LEFT_SPACE
        val right = bounds.width() - RIGHT_SPACE
        val top = bounds.height() - BOTTOM_SPACE

        val cellWidth = (right - left) / 7

        for (i in 0..6) {
            val cellLeft = left + cellWidth * i
            val date = DateUtils.addDays(startDate, i)

            val cal = Calendar.getInstance()
            cal.time = date

            val month = cal[Calendar.MONTH] + 1
            val day = cal[Calendar.DAY_OF_MONTH]
            val weekday = Weekday.fromCalendarDay(cal[Calendar.DAY_OF_WEEK])

            val en = Localizer.getInstance()
            val txt = if (en.isJapanese) en.formatMonthDayShort(month, day)
                      else Localizer.getInstance().formatMonthDay(month, day)

            val rect = RectF(cellLeft, top, cellLeft + cellWidth, top + 10f)
            PdfDrawer.drawWrappedText(txt,
                offsetRect(rect),
                8f,
                weekday.getColor(context),
                PdfDrawer.TextAlign.CENTER)
        }
    }

    private fun drawEventsByHour() {
        // Events are grouped by hour; each hour cell shows at most four dots,
        // with a "+" mark in place of the third dot when there are more.
        val left = LEFT_SPACE
        val right = bounds.width() - RIGHT_SPACE
        val gridHeight = bounds.height() - TOP_SPACE - BOTTOM_SPACE

        val cellWidth = (right - left) / 7
        // One row per hour; a 300-high grid gives 12.5 points per hour.
        val cellHeight = gridHeight / 24

        for (i in 0..6) {
            val cellLeft = left + cellWidth * i
            // The day range is [start of day, start of next day), compared with datetime2 as epoch
            // milliseconds, so an event at exactly midnight belongs to the later day.
            val date = DateUtils.startOfDay(DateUtils.addDays(startDate, i))
            val nextDate = DateUtils.addDays(date, 1)
            // Sorting by time means the earliest events in each hour take the first dot slots.
            val todayEvents = events.where()
                .greaterThanOrEqualTo("datetime2", date.time)
                .lessThan("datetime2", nextDate.time)
                .beginGroup()
                .equalTo("typeRawValue", EventType.MOTHERS_MILK.rawValue)
                .or()
                .equalTo("typeRawValue", EventType.MILK.rawValue)
                .or()
                .equalTo("typeRawValue", EventType.MILKING.rawValue)
                .or()
                .equalTo("typeRawValue", EventType.MEAL.rawValue)
                .or()
                .equalTo("typeRawValue", EventType.DRINK.rawValue)
                .or()
                .equalTo("typeRawValue", EventType.MEAL2.rawValue)
                .or()
                .equalTo("typeRawValue", EventType.SNACK.rawValue)
                .endGroup()
                .equalTo("deleted", false)
                .sort("datetime2")
                .findAll()

            // Events are bucketed only if their type is among the enabled time types, even though
            // the query matched all seven feeding types.
            val visibleTypes = DisplayType.getEnabledTimeTypes(context)
            val visibleEventTypes = visibleTypes.map { it.eventType }

            val hourBuckets = mutableListOf<MutableList<BabyEvent>>()
            for (h in 0..23) hourBuckets.add(mutableListOf())

            // hourPart indexes the 24 buckets, so it must lie in 0..23; each bucket keeps the
            // query's time order.
            for (e in todayEvents) {
                if (visibleEventTypes.contains(e.eventType)) {
                    hourBuckets[e.hourPart].add(e)
                }
            }

            for (h in 0..23) {
                val cellTop = TOP_SPACE + cellHeight * h
                val cellRect = RectF(cellLeft, cellTop, cellLeft + cellWidth, cellTop + cellHeight)
                val bucket = hourBuckets[h]
                drawEventDots(cellRect, bucket)
            }
        }
    }

    /**
     * Draws a circle inscribed in rect, filled with the type's color and then outlined in black;
     * the radius is width / 2 minus 0.25 so the 0.5-wide outline stays inside, which gives 3.25
     * for a 7-point rect.
     */
    private fun drawEventDot(rect: RectF, type: EventType) {
        val color = ContextCompat.getColor(context, type.fillColorRes)
        val center = PointF(
            rect.left + rect.width() / 2,
            rect.top + rect.height() / 2
        )
        val radius = rect.width() / 2 - (0.5f) / 2
        PdfDrawer.strokeCircle(offsetPoint(center), radius, color)
        PdfDrawer.drawCircle(offsetPoint(center), radius, Color.BLACK, 0.5f)
    }

    /**
     * Spreads up to four 7-point circles evenly across the hour cell, each centred vertically; an
     * empty bucket draws nothing.
     */
    private fun drawEventDots(rect: RectF, events: MutableList<BabyEvent>) {
        if (events.size == 0) return

        val maxDots = 4
        val nDots = Math.min(events.size, maxDots)
        val dotWidth = 7f
        val freeWidth = rect.width() - (2 * 2f)
        // Leaves 2 points of padding on each side, then nDots + 1 equal gaps: a 60-wide cell with
        // 4 dots gives (56 - 28) / 5 = 5.6, so dot i starts at left + 7.6 + 12.6 * i.
        val marginWidth = (freeWidth - (nDots * dotWidth)) / (nDots + 1)

        for (i in 0..nDots - 1) {
            val event = events[i]
            val left = rect.left + 2f + marginWidth + (dotWidth + marginWidth) * i
            val dotRect = RectF(left,
                rect.top + (rect.height() - dotWidth) / 2,
                left + dotWidth,
                rect.top + (rect.height() - dotWidth) / 2 + dotWidth
            )
            // With five or more events, slot 2 shows the mark and events[2] is skipped, so slots
            // 0, 1 and 3 show events 0, 1 and 3; with exactly four, every slot is a circle.
            if (events.size > 4 && i == 2) {
                drawOverflowMark(dotRect)
            }
            else {
                val type = event.eventType
                drawEventDot(dotRect, type)
            }
        }
    }

    /**
     * Draws two 1-point black lines across the middle two-thirds of the dot box, one horizontal at
     * mid height and one vertical at mid width; for a 7-point box each line is about 4.67 points
     * long.
     */
    private fun drawOverflowMark(
        dotRect: RectF
    ) {
        // ＋の始点x座標
        val x1 = dotRect.left + dotRect.width() / 6
        // ＋の終点x座標
        val x2 = dotRect.left + dotRect.width() * 5 / 6
        // ＋の始点y座標
        val y1 = dotRect.top + dotRect.height() / 2
        // ＋の終点y座標
        val y2 = dotRect.top + dotRect.height() / 2

        val h0 = offsetPoint(PointF(x1, y1))
        val h1 = offsetPoint(PointF(x2, y2))

        PdfDrawer.drawLine(h0, h1, Color.BLACK, 1f)

        val x3 = dotRect.left + dotRect.width() / 2
        val x4 = dotRect.left + dotRect.width() / 2
        val y3 = dotRect.top + dotRect.height() * 5 / 6
        val y4 = dotRect.top + dotRect.height() / 6

        val v0 = offsetPoint(PointF(x3, y3))
        val v1 = offsetPoint(PointF(x4, y4))

        PdfDrawer.drawLine(v0, v1, Color.BLACK, 1f)
    }

    /**
     * For each day, counts each enabled amount type on that date and shows the two largest nonzero
     * counts, the largest on the first row. One nonzero type fills only the first row, and none
     * leaves the cell blank.
     */
    private fun drawSummaryCounts() {
        val displayTypes = DisplayType.getEnabledAmountTypes(this.context.applicationContext)
        val filteredEventTypes = displayTypes.map { it.eventType }

        val left = LEFT_SPACE
        val right = bounds.width() - RIGHT_SPACE
        val top = bounds.height() - BOTTOM_SPACE + 12

        val cellWidth = (right - left) / 7

        for (i in 0..6) {
            val cellLeft = left + cellWidth * i
            val date = DateUtils.addDays(startDate, i)

            val countEvents = mutableListOf<Tc>()
            for (type in filteredEventTypes) {
                val query = events.where().equalTo("typeRawValue", type.rawValue)
                val count = RealmQueries.getInstance().queryEqualDate(query, DateUtils.toDateInt(date)).count().toInt()
                countEvents.add(Tc(type, count))
            }

            var first: Tc? = null
            var second: Tc? = null
            // Finds the top two in one pass: zero counts are skipped, a strictly larger count
            // moves first down to second, and a tie keeps the type seen earlier. For example, with
            // MILK 3, MEAL 5 and SNACK 5 in that order, first becomes MILK; MEAL then makes first
            // MEAL and second MILK; SNACK ties MEAL and then beats MILK, so second becomes SNACK.
            for (tc in countEvents) {
                if (tc.count == 0) continue

                if (first != null) {
                    if (tc.count > first.count) {
                        second = first
                        first = tc
                    }
                    else {
                        if (second != null) {
                            if (tc.count > second.count) {
                                second = tc
                            }
                        }
                        else {
                            second = tc
                        }
                    }
                }
                else {
                    first = tc
                }
            }

            // Puts a 7-point circle 8 points into the cell with the count text from 20 points on;
            // the second row sits 12 points lower.
            first?.also { tc ->
                val r = RectF(cellLeft + 8f, top + 2.5f, cellLeft + 8f + 7f, top + 2.5f + 7f)
                drawEventDot(r, tc.type)
                val countText = context.getString(R.string.format_times, tc.count)
                val cr = RectF(20 + cellLeft, top, cellLeft + cellWidth, top + 12f)
                PdfDrawer.drawWrappedText(countText,
                    offsetRect(cr),
                    8f,
                    Color.BLACK,
                    PdfDrawer.TextAlign.CENTER)
            }

            second?.also { tc ->
                val r = RectF(cellLeft + 8f, top + 2.5f + 12f, cellLeft + 8f + 7f, top + 2.5f + 12f + 7f)
                drawEventDot(r, tc.type)
                val countText = context.getString(R.string.format_times, tc.count)
                val cr = RectF(20 + cellLeft, top + 12f, cellLeft + cellWidth, top + 12f * 2)
                PdfDrawer.drawWrappedText(countText,
                    offsetRect(cr),
                    8f,
                    Color.BLACK,
                    PdfDrawer.TextAlign.CENTER)
            }
        }
    }

    private fun drawGrid() {
        val width = bounds.width() - LEFT_SPACE - RIGHT_SPACE
        val height = bounds.height() -TOP_SPACE - BOTTOM_SPACE
        val rect = RectF(LEFT_SPACE,
            TOP_SPACE,
            LEFT_SPACE + width,
            TOP_SPACE + height)

        PdfDrawer.drawRect(offsetRect(rect), Color.BLACK, 1f)

        // Six inner lines split the plot into seven equal day columns.
        for (day in 1 until 7) {
            val top = PointF(rect.left + width / 7 * day, rect.top)
            val bottom = PointF(rect.left + width / 7 * day, rect.bottom)

            PdfDrawer.setRenderMode(5)
            PdfDrawer.drawLine(offsetPoint(top), offsetPoint(bottom), Color.BLACK, 0.4f)
            PdfDrawer.resetRenderMode()
        }
        // Each hour boundary gets a line: hours that are not multiples of 3 use render mode 6, and
        // hours 3, 6, ..., 21 are drawn without a mode set; the reset runs after every line either
        // way.
        for (hour in 1 until 24) {

            val left = PointF(rect.left, rect.top + height / 24 * hour)
            val right = PointF(rect.right, rect.top + height / 24 * hour)

            if (hour %3 != 0) {
                PdfDrawer.setRenderMode(6)
            }

            PdfDrawer.drawLine(offsetPoint(left), offsetPoint(right), Color.BLACK, 0.25f)
            PdfDrawer.resetRenderMode()
        }
    }

    /**
     * Labels boundaries h = 0, 3, ..., 24, each centred on its line and right-aligned in the
     * 36-point strip left of the grid.
     */
    private fun drawHourLabels() {
        val height = bounds.height() - TOP_SPACE - BOTTOM_SPACE
        val labelWidth = LEFT_SPACE - 4f
        val labelHeight = 10f

        for (h in 0..24) {
            if (h % 3 != 0) continue
            val centerY = TOP_SPACE + height / 24 * h
            val top = centerY - labelHeight / 2
            val r = RectF(0f, top, 0f + labelWidth, top + labelHeight)
            // In 24-hour mode the label is h, from 0 to 24. With hourStartsAtZero it is h % 12, so
            // 12 and 24 read 0 and 15 reads 3. Otherwise 0 maps to 12, so 0, 12 and 24 all read
            // 12.
            val text = if (Localizer.getInstance().use24HourFormat) {
                String.format("%d", h)
            } else if (Localizer.getInstance().hourStartsAtZero) {
                String.format("%d", h % 12)
            } else {
                val x = h % 12
                val hh = if (x == 0) 12 else x
                String.format("%d", hh)
            }
            PdfDrawer.drawWrappedText(text,
                offsetRect(r),
                8f,
                Color.BLACK,
                PdfDrawer.TextAlign.RIGHT)
        }
    }

    // ---- Header ----
    private fun drawTitle() {
        val width = 100f
        val left = (bounds.width() - width) / 2
        // A 100 by 20 box centred at the top inside the 30-point top margin; its title joins the
        // meal and time strings with a dash.
        val rect = RectF(left, 0f, left + width, 20f)
        PdfDrawer.strokeRect(offsetRect(rect), COLOR)

        val title = this.context.getString(R.string.fragment_summary_segment_meal) + " - " + this.context.getString(R.string.fragment_edit_event_dialog_time_title)
        PdfDrawer.drawWrappedText(title,
            offsetRect(rect),
            10f,
            Color.WHITE,
            PdfDrawer.TextAlign.CENTER)
    }

    /**
     * Event dots are drawn last so they sit over the grid lines.
     */
    override fun onDraw() {
        drawTitle()
        drawGrid()
        drawHourLabels()
        drawExternalDateHeaders()
        drawSummaryCounts()
        drawEventsByHour()
    }

    /**
     * Pairs an amount type with its count for the day, for the top-two selection in
     * drawSummaryCounts.
     */
    private class Tc(val type: EventType, val count: Int)

    companion object FeedingChartCompanion {
        /**
         * Margins in points; the bottom margin holds the date row plus the two 12-high summary
         * rows that start 12 points below the grid.
         */
        private const val TOP_SPACE = 30f
        private const val LEFT_SPACE = 40f
        private const val RIGHT_SPACE = 40f
        private const val BOTTOM_SPACE = 40f
    }
}
