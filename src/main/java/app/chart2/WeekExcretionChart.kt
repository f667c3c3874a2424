/*
 * Draws one week of pee and poo records as a PDF chart. The chart has a seven-column grid scaled
 * from 0 to 30, a date row and two count rows under the grid, and per-day stacks of small squares,
 * one square per record. Column i shows startDate plus i days. Each day's figures come from Realm
 * counts of events that match the type and date and are not deleted. onDraw draws the squares
 * after the grid so they sit on top of the grid lines. Every position is computed from bounds and
 * the four margins, then shifted onto the page by offsetRect or offsetPoint.
 */
package app.chart2

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import app.chart.ChartElement
import app.common.DateUtils
import app.common.DateUtils.Weekday
import app.common.Localizer
import app.common.RealmQueries
import app.model.BabyEvent
import app.model.EventType
import io.realm.RealmResults
import java.util.Calendar
import java.util.Date
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer

/**
 * A weekly excretion chart rendered on a PDF page.
 */
class WeekExcretionChart(
    context: Context,
    frame: RectF,
    private val startDate: Date,
    private val endDate: Date,
    private val events: RealmResults<BabyEvent>
) : ChartElement(context, frame) {
    /**
     * Color passed to strokeRect for the title box; the title text goes over it in white.
     */
    private val COLOR = pdf2Color

    // ---- Layout ----

    private fun drawGrid() {
        // Inner plot area: bounds minus all four margins, built as the left/top margin plus the
        // remaining width and height.
        val rect = RectF(
            LEFT_SPACE,
            TOP_SPACE,
            LEFT_SPACE + bounds.width() - LEFT_SPACE - RIGHT_SPACE,
            TOP_SPACE + bounds.height() - TOP_SPACE - BOTTOM_SPACE
        )

        PdfDrawer.drawRect(offsetRect(rect), Color.BLACK, 1f)

        // Six inner lines split the plot into seven equal day columns; the render mode is reset
        // after each line so later drawing is not affected.
        for (day in 1 until 7) {
            val top = PointF(rect.left + rect.width() / 7 * day, rect.top)
            val bottom = PointF(rect.left + rect.width() / 7 * day, rect.bottom)

            PdfDrawer.setRenderMode(5)
            PdfDrawer.drawLine(offsetPoint(top), offsetPoint(bottom), Color.BLACK, 0.4f)
            PdfDrawer.resetRenderMode()
        }
        // The height is divided into 30 units, but only boundaries 5, 10, 15, 20 and 25 get a
        // line; the outer rect already marks 0 and 30.
        for (hour in 1 until 30) {
            if (hour % 5 != 0) continue
            val left = PointF(rect.left, rect.top + rect.height() / 30 * hour)
            val right = PointF(rect.right, rect.top + rect.height() / 30 * hour)
            PdfDrawer.setRenderMode(6)
            PdfDrawer.drawLine(offsetPoint(left), offsetPoint(right), Color.BLACK, 0.25f)
            PdfDrawer.resetRenderMode()
        }
    }

    /**
     * Prints 30 - h at h = 0, 5, ..., 30, so the top edge reads 30 and the bottom reads 0; each
     * 10-high label is centred on its line and right-aligned in the 36-point strip left of the
     * grid.
     */
    private fun drawDayLabels() {
        val height = bounds.height() - TOP_SPACE - BOTTOM_SPACE
        val labelWidth = LEFT_SPACE - 4f
        val labelHeight = 10f

        for (h in 0..30) {
            if (h % 5 != 0) continue
            val centerY = TOP_SPACE + height / 30 * h
            val top = centerY - labelHeight / 2
            val r = RectF(0f, top, 0f + labelWidth, top + labelHeight)
            PdfDrawer.drawWrappedText(String.format("%d", 30 - h),
                offsetRect(r),
                8f,
                Color.BLACK,
                PdfDrawer.TextAlign.RIGHT)
        }
    }

    /**
     * Writes each column's month/day in the 10-point row just under the grid, coloured by weekday;
     * the Japanese locale uses the short format.
     */
    private fun drawDayHeaders() {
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

    /**
     * Stacks one square per record upward from the grid bottom, with pee in the left half of the
     * column and poo in the right; each stack is capped at 30 so it fits the scale.
     */
    private fun drawPeeAndPooDots() {
        val left = LEFT_SPACE
        val right = bounds.width() - RIGHT_SPACE
        val gridHeight = bounds.height() - TOP_SPACE - BOTTOM_SPACE

        val cellWidth = (right - left) / 7
        val nDots = 30
        // Six group gaps of 2pt separate the stacks of five
        val stackHeight = gridHeight - 6 * 2f
        // Height of one unit slot; for example, a 300-high grid gives a stackHeight of 288 and a
        // vOne of 9.6.
        val vOne = (stackHeight / nDots)
        // Square side, taken from the slot or from half the column after 9 points of margin,
        // whichever is smaller: with vOne 9.6 and a 60-wide column this is min(7.6, 25.5) = 7.6.
        val dw = Math.min(vOne - 2f, (cellWidth - 3f * 3) / 2)
        // Three equal horizontal gaps around the two squares, (60 - 15.2) / 3 ≈ 14.93 in the
        // example.
        val oneMarginWidth = (cellWidth - dw * 2f) / 3
        val vMargin = (vOne - dw) / 2

        for (i in 0..6) {
            val cellLeft = left + cellWidth * i
            val date = DateUtils.addDays(startDate, i)
            // This query and the poo query below run again in drawSummaryCounts for the same day.
            val pee = RealmQueries.getInstance().queryEqualDate(events.where().equalTo("typeRawValue", EventType.PEE.rawValue), DateUtils.toDateInt(date)).equalTo("deleted", false).count()
            val poo = RealmQueries.getInstance().queryEqualDate(events.where().equalTo("typeRawValue", EventType.POO.rawValue), DateUtils.toDateInt(date)).equalTo("deleted", false).count()

            val peeLeft = cellLeft + oneMarginWidth
            val pooLeft = cellLeft + oneMarginWidth * 2f + dw

            val count = Math.min(pee, nDots.toLong())
            // The subtracted 40 equals BOTTOM_SPACE, so square 0 sits in the lowest slot; i / 5 is
            // integer division on a Long, which lifts squares 5 to 9 by 2 points, 10 to 14 by 4
            // points, and so on.
            for (i in 0..count - 1) {
                val dotRect = RectF(peeLeft,
                    bounds.height() - (i+1L) * vOne - (i / 5) * 2f - 1f + vMargin - 40f,
                    peeLeft + dw,
                    bounds.height() - (i+1L) * vOne - (i / 5) * 2f - 1f + vMargin + dw - 40f
                )

                drawDot(dotRect, EventType.PEE)
            }

            val pcount = Math.min(poo, nDots.toLong())
            for (i in 0..pcount - 1) {
                val dotRect = RectF(pooLeft,
                    bounds.height() - (i+1L) * vOne - (i / 5) * 2f - 1f + vMargin - 40f,
                    pooLeft + dw ,
                    bounds.height() - (i+1L) * vOne - (i / 5) * 2f - 1f + vMargin + dw - 40f
                )
                drawDot(dotRect, EventType.POO)
            }
        }
    }

    private fun drawDot(rect: RectF, type: EventType) {
        // Shrinks the rect by 0.25 per side so the 0.5-wide outline stays within the box; this
        // mutates the caller's RectF.
        rect.inset(0.5f / 2, 0.5f / 2)
        // Draws in the event type's color first, then the black outline over it.
        PdfDrawer.strokeRoundRect(offsetRect(rect), 1f, 1f, 1f, 1f, context.getColor(type.fillColorRes))
        PdfDrawer.drawRoundRect(offsetRect(rect),
            1f, 1f, 1f, 1f, Color.BLACK, 0.5f)
    }

    /**
     * Prints two rows per column, a pee square with its count and a poo square with its count 12
     * points lower; these counts are not capped at 30. The rows end 36 points below the grid,
     * inside the 40-point bottom margin.
     */
    private fun drawSummaryCounts() {
        val left = LEFT_SPACE
        val right = bounds.width() - RIGHT_SPACE
        val top = bounds.height() - BOTTOM_SPACE + 12f

        val cellWidth = (right - left) / 7

        for (i in 0..6) {
            val cellLeft = left + cellWidth * i
            val date = DateUtils.addDays(startDate, i)

            val pee = RealmQueries.getInstance().queryEqualDate(events.where().equalTo("typeRawValue", EventType.PEE.rawValue), DateUtils.toDateInt(date)).equalTo("deleted", false).count()
            val poo = RealmQueries.getInstance().queryEqualDate(events.where().equalTo("typeRawValue", EventType.POO.rawValue), DateUtils.toDateInt(date)).equalTo("deleted", false).count()

            var r = RectF(cellLeft + 8f, top + 2.5f, cellLeft + 8f + 7f, top + 2.5f + 7f)
            drawDot(r, EventType.PEE)
            var countText = context.getString(R.string.format_times, pee)
            // Text starts 20 points into the cell, just past the square at 8 to 15.
            var or = RectF(20 + cellLeft, top, cellLeft + cellWidth, top + 12f)
            PdfDrawer.drawWrappedText(countText,
                offsetRect(or),
                8f,
                Color.BLACK,
                PdfDrawer.TextAlign.CENTER)

            r = RectF(cellLeft + 8f, top + 2.5f + 12f, cellLeft + 8f + 7f, top + 2.5f + 12f + 7f)
            drawDot(r, EventType.POO)
            countText = context.getString(R.string.format_times, poo)
            or = RectF(20 + cellLeft, top + 12f, cellLeft + cellWidth, top + 12f * 2)
            PdfDrawer.drawWrappedText(countText,
                offsetRect(or),
                8f,
                Color.BLACK,
                PdfDrawer.TextAlign.CENTER)
        }
    }

    // ---- Header ----
    private fun drawTitle() {
        // A 100 by 20 box centred at the top, inside the 30-point top margin.
        val width = 100f
        val left = (bounds.width() - width) / 2
        val rect = RectF(left, 0f, left + width, 20f)
        PdfDrawer.strokeRect(offsetRect(rect), COLOR)

        val title = this.context.getString(R.string.fragment_summary_segment_napkin) + " - " + this.context.getString(R.string.fragment_edit_event_dialog_amount_title)
        PdfDrawer.drawWrappedText(title,
            offsetRect(rect),
            10f,
            Color.WHITE,
            PdfDrawer.TextAlign.CENTER)
    }

    override fun onDraw() {
        drawTitle()
        drawGrid()
        drawDayLabels()
        drawDayHeaders()
        drawSummaryCounts()
        drawPeeAndPooDots()
    }

    companion object ExcretionChartCompanion {
        /**
         * Margins in points; the bottom margin holds the date row plus the two 12-high count rows
         * that start 12 points below the grid.
         */
        private const val TOP_SPACE = 30f
        private const val LEFT_SPACE = 40f
        private const val RIGHT_SPACE = 40f
        private const val BOTTOM_SPACE = 40f
    }
}
