/*
 * Draws a seven-day sleep chart into a PDF area: one column per day starting at `from`, a vertical
 * 24-hour axis, sleep periods as bars and other events as small shapes placed in hour cells.
 * onDraw must run collectSleepData first, because it fills sleepSpans with each day's (start, end)
 * seconds-of-day, and drawSleepBars only reads that list. The grid, hour labels, day headers and
 * event markers are laid out from bounds and the margin constants. Every rectangle and point is
 * built in local coordinates and passed through offsetRect or offsetPoint before it reaches
 * PdfDrawer. Each event shape is drawn first with its type category color and then with black.
 */
package app.chart2

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import androidx.core.content.ContextCompat
import app.chart.ChartElement
import app.common.DateUtils
import app.common.Localizer
import app.common.RealmQueries
import app.model.Baby
import app.model.BabyEvent
import app.model.EventType
import io.realm.RealmResults
import io.realm.Sort
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer
import java.util.Calendar
import java.util.Date
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * `from` is day 0 of the seven columns. `events` supplies each day's own events. baby.events is
 * searched for the sleep state carried in from earlier days.
 */
class WeeklySleepChart(
    context: Context,
    frame: RectF,
    private val from: Date,
    private val to: Date,
    private val baby: Baby,
    private val events: RealmResults<BabyEvent>
) : ChartElement(context, frame) {

    companion object {
        // Margins and spacing
        private const val TOP_MARGIN = 30f
        /**
         * Horizontal band left of the grid where the right-aligned hour labels go; labels end 4
         * units before the grid edge.
         */
        private const val LEFT_MARGIN = 40f
        /**
         * Subtracted from both height and width, so it acts as the bottom margin and also the
         * right margin; the date headers sit in the bottom band.
         */
        private const val BOTTOM_MARGIN = 40f

        // Graphics
        private const val EVENT_SIZE = 7f
        /**
         * Used for the hour labels and the date headers; each header row is FONT_SIZE + 2 tall.
         */
        private const val FONT_SIZE = 8f
        /**
         * Sets the grid's row count, the hour-label spacing and the number of event buckets per
         * day.
         */
        private const val HOURS_IN_DAY = 24
    }

    /**
     * Stroked around the title box by drawTitle.
     */
    private val color = pdf2Color

    // Private class for sleep spans
    private class SleepSpan(val start: Double, val end: Double)

    // Data storage
    private val dailyHours = ArrayList<Double>()
    /**
     * Index is the day offset from `from` (0 to 6); each SleepSpan holds seconds since midnight,
     * from 0 up to 86400.
     */
    private val sleepSpans = ArrayList<ArrayList<SleepSpan>>() // Sleep spans for each day

    // Method to draw the title
    private fun drawTitle() {
        /**
         * A 100-wide, 20-tall box centered horizontally at the top; it fits inside the 30-unit
         * TOP_MARGIN above the grid.
         */
        val width = 100f
        val x = (bounds.width() - width) / 2
        val titleRect = RectF(x, 0f, x + width, 20f)

        // Title background
        PdfDrawer.strokeRect(offsetRect(titleRect), color)

        // Draw title text
        PdfDrawer.drawWrappedText(
            context.getString(R.string.fragment_summary_segment_all),
            offsetRect(titleRect),
            10f,
            Color.WHITE,
            PdfDrawer.TextAlign.CENTER
        )
    }

    /**
     * Collect and analyze sleep data for the week
     */
    private fun collectSleepData() {
        // Cleared so that a repeated onDraw rebuilds the week instead of appending seven more
        // days, which would shift sleepSpans indexes.
        dailyHours.clear()
        sleepSpans.clear()

        // i is the day offset; the same offset indexes sleepSpans and the drawn column.
        for (i in 0..6) {
            val date = DateUtils.addDays(from, i)

            // Last sleep event before this day
            val query = baby.events.where()
            // Uses all of the baby's events rather than `events`, so the previous state is found
            // even when it falls outside the chart's own event set.
            val allEventsUntilDate = RealmQueries.getInstance().queryLessThanDate(
                query,
                DateUtils.toDateInt(date)
            )
            // Keeps only non-deleted SLEEP_BEGIN or SLEEP_END events, ordered by datetime2 and
            // then createdAt, so the last element is the latest sleep transition before the day.
            val earlierSleepEvents = allEventsUntilDate
                    .beginGroup()
                    .equalTo("typeRawValue", EventType.SLEEP_BEGIN.rawValue).or()
                    .equalTo("typeRawValue", EventType.SLEEP_END.rawValue).endGroup()
                    .equalTo("deleted", false)
                    .sort(arrayOf("datetime2", "createdAt"),
                        arrayOf(Sort.ASCENDING, Sort.ASCENDING))
                    .findAll()
            // Null when the baby has no earlier sleep event; then no carried-over sleep is added
            // below.
            val lastSleepEvent = if (earlierSleepEvents.size > 0) earlierSleepEvents.last() else null

            // Get today's sleep events
            val sleepEvents = RealmQueries.getInstance().queryEqualDate(events.where(),
                DateUtils.toDateInt(date))
                .beginGroup()
                .equalTo("typeRawValue", EventType.SLEEP_BEGIN.rawValue).or()
                .equalTo("typeRawValue", EventType.SLEEP_END.rawValue).endGroup()
                .equalTo("deleted", false)
                .sort(arrayOf("datetime2", "createdAt"),
                    arrayOf(Sort.ASCENDING, Sort.ASCENDING))
                .findAll()

            // Accumulates seconds, not hours: every term added is a seconds-of-day value or
            // difference.
            var totalHours = 0.0
            var validCount = 0
            val daySpans = ArrayList<SleepSpan>()

            // Process regular sleep events
            if (sleepEvents.size > 0) {
                val firstEvent = sleepEvents.first()
                // Position of the day's first sleep event in baby.querySleepEvents(); each loop
                // below passes this index advanced by idx to isEventAt.
                val firstEventIndex = baby.querySleepEvents().indexOf(firstEvent)

                // Sleep carried over from the previous day ends at the first valid event
                for (idx in sleepEvents.indices) {
                    // A null element ends the scan.
                    val event = sleepEvents[idx] ?: break
                    // Events for which isEventAt rejects the computed index are skipped and do not
                    // count as the first event.
                    if (!event.isEventAt(firstEventIndex + idx)) continue
                    // If the first accepted event is an end, the baby slept from midnight, e.g. an
                    // end at 06:30 gives a span 0..23400 and adds 23400 seconds.
                    if (event.eventType == EventType.SLEEP_END) {
                        totalHours += event.secondsOfDay
                        daySpans.add(SleepSpan(0.0, event.secondsOfDay.toDouble()))
                    }
                    // Stops after the first accepted event whatever its type, so only one
                    // carried-in span is possible per day.
                    break
                }

                // Process all sleep events for the day
                for (idx in sleepEvents.indices) {
                    val event = sleepEvents[idx] ?: break
                    if (!event.isEventAt(firstEventIndex + idx)) continue
                    // Counts accepted events of either type; a nonzero count turns off the
                    // whole-day carry-over below.
                    validCount++

                    if (event.eventType == EventType.SLEEP_BEGIN) {
                        // Matching end of this sleep
                        val nextSleepEnd = event.findNextSleepBegin()

                        // Only SLEEP_BEGIN events open a span; accepted SLEEP_END events only
                        // raise validCount here.
                        if (nextSleepEnd != null) {
                            // Equal sortKey: the span ends at the other event's own time.
                            // Otherwise it is cut at midnight, e.g. a begin at 22:00 (79200) gives
                            // 79200..86400 and adds 7200.
                            if (event.sortKey == nextSleepEnd.sortKey) {
                                // Normal sleep period
                                totalHours += nextSleepEnd.secondsSince(event)
                                daySpans.add(SleepSpan(
                                    event.secondsOfDay.toDouble(),
                                    nextSleepEnd.secondsOfDay.toDouble()
                                ))
                            } else {
                                // Events in different days
                                totalHours += (24 * 60 * 60) - event.secondsOfDay
                                daySpans.add(SleepSpan(
                                    event.secondsOfDay.toDouble(),
                                    (24 * 60 * 60).toDouble()
                                ))
                            }
                        } else if (DateUtils.isToday(date)) {
                            // Current sleep event still in progress
                            val nowSec = DateUtils.secondsOfDay(Date())
                            // Guards against a begin later than the current time; such an event
                            // adds nothing.
                            if (nowSec > event.secondsOfDay) {
                                totalHours += (nowSec - event.secondsOfDay)
                                daySpans.add(SleepSpan(
                                    event.secondsOfDay.toDouble(),
                                    nowSec.toDouble()
                                ))
                            }
                        } else {
                            // Sleep continues to next day
                            totalHours += (24 * 60 * 60) - event.secondsOfDay
                            daySpans.add(SleepSpan(
                                event.secondsOfDay.toDouble(),
                                (24 * 60 * 60).toDouble()
                            ))
                        }
                    }
                }
            }

            // Handle sleep that started the previous day
            if (validCount == 0 && lastSleepEvent != null &&
                lastSleepEvent.eventType == EventType.SLEEP_BEGIN) {
                // Baby was asleep from midnight
                if (DateUtils.isToday(date)) {
                    // Asleep since midnight with no event today, so the span runs 0..now; a past
                    // day instead gets the full 86400.
                    val nowSec = DateUtils.secondsOfDay(Date())
                    totalHours += nowSec
                    daySpans.add(SleepSpan(0.0, nowSec.toDouble()))
                } else {
                    // A past day with no accepted events and a prior SLEEP_BEGIN counts as fully
                    // asleep.
                    totalHours += 24 * 60 * 60
                    daySpans.add(SleepSpan(0.0, (24 * 60 * 60).toDouble()))
                }
            }

            // Exactly one entry per day offset, so after the loop both lists have seven entries,
            // possibly empty span lists.
            dailyHours.add(totalHours)
            sleepSpans.add(daySpans)
        }
    }

    /**
     * Draw grid, hour lines, vertical day lines
     */
    private fun drawGrid() {
        // The plotting area spans LEFT_MARGIN to width − BOTTOM_MARGIN horizontally and TOP_MARGIN
        // to height − BOTTOM_MARGIN vertically; the other draw methods repeat this arithmetic.
        val usableWidth = bounds.width() - LEFT_MARGIN - BOTTOM_MARGIN
        val usableHeight = bounds.height() - TOP_MARGIN - BOTTOM_MARGIN

        val column = RectF(
            LEFT_MARGIN,
            TOP_MARGIN,
            LEFT_MARGIN + usableWidth,
            TOP_MARGIN + usableHeight
        )

        // Outer rectangle
        PdfDrawer.drawRect(offsetRect(column), Color.BLACK, 1f)

        // Vertical day lines
        for (i in 1..6) {
            // Six interior lines at sevenths of the width; with usableWidth 350, the lines fall at
            // 50, 100 … 300 past column.left.
            val x = column.left + (usableWidth / 7) * i
            val p1 = PointF(x, column.top)
            val p2 = PointF(x, column.bottom)
            // Render mode 5 is set only around each day line and reset right after it, so later
            // drawing keeps the default mode.
            PdfDrawer.setRenderMode(5)
            PdfDrawer.drawLine(offsetPoint(p1), offsetPoint(p2), Color.BLACK, 0.4f)
            PdfDrawer.resetRenderMode()
        }

        // Hour lines
        for (i in 1 until HOURS_IN_DAY) {
            // 23 interior lines; the top and bottom edges come from the outer rectangle.
            val y = column.top + (usableHeight / HOURS_IN_DAY) * i
            val p1 = PointF(column.left, y)
            val p2 = PointF(column.right, y)

            // Lines off the 3-hour marks use a different line style
            if (i % 3 != 0) {
                // Hours 1, 2, 4, 5, 7 … get render mode 6, while hours 3, 6, 9 … keep the default
                // mode, matching the labelled hours.
                PdfDrawer.setRenderMode(6)
            }

            PdfDrawer.drawLine(offsetPoint(p1), offsetPoint(p2), Color.BLACK, 0.25f)
            // Reset after every line so that mode 6 does not carry over to the next 3-hour line.
            PdfDrawer.resetRenderMode()
        }
    }

    /**
     * Draw hour labels (left side)
     */
    private fun drawHourLabels() {
        val graphHeight = bounds.height() - TOP_MARGIN - BOTTOM_MARGIN
        val fontHeight = 10f

        // Runs 0 to 24 inclusive, so nine labels (0, 3 … 24) mark both the top and bottom edges.
        for (h in 0..HOURS_IN_DAY) {
            if (h % 3 == 0) { // Only show every 3 hours
                // Same row height as the grid, so each label is vertically centered on its line by
                // the fontHeight box below.
                val yPos = TOP_MARGIN + (graphHeight / HOURS_IN_DAY.toFloat()) * h

                val labelRect = RectF(
                    0f,
                    yPos - fontHeight / 2,
                    LEFT_MARGIN - 4f,
                    yPos + fontHeight / 2
                )

                // Display time
                val hourLabel = if (Localizer.getInstance().use24HourFormat) {
                    "%d".format(h)
                } else {
                    // With hourStartsAtZero, 12 and 24 show as 0. Without it, 0, 12 and 24 show as
                    // 12 and 15 shows as 3.
                    val displayHour = if (Localizer.getInstance().hourStartsAtZero) h % 12 else {
                        val hour = h % 12
                        if (hour == 0) 12 else hour
                    }
                    "%d".format(displayHour)
                }

                PdfDrawer.drawWrappedText(
                    hourLabel,
                    offsetRect(labelRect),
                    FONT_SIZE,
                    Color.BLACK,
                    PdfDrawer.TextAlign.RIGHT
                )
            }
        }
    }

    /**
     * Draw date headers (one row only)
     */
    private fun drawDayHeaders() {
        val graphWidth = bounds.width() - LEFT_MARGIN - BOTTOM_MARGIN
        val columnWidth = graphWidth / 7
        // The header row starts exactly at the grid's bottom edge inside the bottom margin.
        val topY = bounds.height() - BOTTOM_MARGIN

        for (i in 0..6) {
            val startX = LEFT_MARGIN + (i * columnWidth)
            val date = DateUtils.addDays(from, i)
            val cal = Calendar.getInstance()
            cal.time = date
            // Calendar.MONTH is zero-based, so 1 is added before formatting.
            val month = cal.get(Calendar.MONTH) + 1
            val day = cal.get(Calendar.DAY_OF_MONTH)
            val weekday = DateUtils.Weekday.fromCalendarDay(cal.get(Calendar.DAY_OF_WEEK))

            // Month and day display
            val md = if (Localizer.getInstance().isJapanese) {
                // Japanese locale uses the short month-day format; every other locale uses
                // formatMonthDay.
                Localizer.getInstance().formatMonthDayShort(month, day)
            } else {
                Localizer.getInstance().formatMonthDay(month, day)
            }

            // Date in weekday color
            PdfDrawer.drawWrappedText(
                md,
                offsetRect(RectF(startX, topY, startX + columnWidth, topY + FONT_SIZE + 2)),
                FONT_SIZE,
                weekday.getColor(context),
                PdfDrawer.TextAlign.CENTER
            )
        }
    }

    /**
     * Draw sleep period bars for each day
     */
    private fun drawSleepBars() {
        val graphWidth = bounds.width() - LEFT_MARGIN - BOTTOM_MARGIN
        val graphHeight = bounds.height() - TOP_MARGIN - BOTTOM_MARGIN
        val columnWidth = graphWidth / 7
        // Converts seconds since midnight into vertical units: with graphHeight 240, one unit is
        // 360 seconds, so a 6-hour span (21600 s) is 60 units tall.
        val pixelsPerSecond = graphHeight / (24 * 60 * 60)

        // Bar width is 80% of the column
        val barWidthRatio = 0.8f
        // The bar is 80% of the column and offset by half the remaining 20%, so it sits centered
        // in its day column.
        val actualBarWidth = columnWidth * barWidthRatio
        val barOffset = (columnWidth - actualBarWidth) / 2 // Center the bar

        val barColor = context.getColor(R.color.sleep_graph_all)

        for (day in 0..6) {
            val startX = LEFT_MARGIN + (day * columnWidth) + barOffset

            // Needs collectSleepData to have run; on an empty sleepSpans this index fails.
            for (span in sleepSpans[day]) {
                // Span start 0 maps to the grid top (TOP_MARGIN) and 86400 maps to the grid
                // bottom.
                val startY = span.start.toFloat() * pixelsPerSecond + TOP_MARGIN
                val height = (span.end - span.start).toFloat() * pixelsPerSecond

                // No rounding where the bar touches the start or end of the day
                val topRadius = if (span.start == 0.0) 0f else 2f
                // Corners touching midnight at either end stay square, so a sleep that continues
                // into the next or previous day meets the edge flush.
                val bottomRadius = if (span.end == (24 * 60 * 60).toDouble()) 0f else 2f

                val barRect = RectF(startX, startY, startX + actualBarWidth, height + startY)
                PdfDrawer.strokeRoundRect(
                    offsetRect(barRect),
                    topRadius, topRadius, bottomRadius, bottomRadius,
                    barColor
                )
            }
        }
    }

    /**
     * Draw events for the entire week
     */
    private fun drawEventsForWeek() {
        val graphWidth = bounds.width() - LEFT_MARGIN - BOTTOM_MARGIN
        val graphHeight = bounds.height() - TOP_MARGIN - BOTTOM_MARGIN
        val columnWidth = graphWidth / 7
        val rowHeight = graphHeight / HOURS_IN_DAY

        for (day in 0..6) {
            val startX = LEFT_MARGIN + (day * columnWidth)
            val date = DateUtils.addDays(from, day)

            // Get events for this day
            val dayEvents = RealmQueries.getInstance().queryEqualDate(events.where(), DateUtils.toDateInt(date))
                .beginGroup()
                .notEqualTo("typeRawValue", EventType.SLEEP_BEGIN.rawValue).and()
                .notEqualTo("typeRawValue", EventType.SLEEP_END.rawValue).and()
                .notEqualTo("typeRawValue", EventType.MEMO.rawValue).endGroup()
                .equalTo("deleted", false)
                .sort(arrayOf("datetime2", "createdAt"),
                    arrayOf(Sort.ASCENDING, Sort.ASCENDING))
                .findAll()

            // Group events by hour
            val eventsByHour = ArrayList<ArrayList<BabyEvent>>()
            // One bucket per hour; an event whose hourPart is outside 0–23 would raise an index
            // error.
            for (i in 0 until HOURS_IN_DAY) {
                eventsByHour.add(ArrayList())
            }

            // dayEvents keeps its datetime2 and createdAt order within each bucket, so the first
            // four in time are the ones drawn.
            for (event in dayEvents) {
                val hour = event.hourPart
                eventsByHour[hour].add(event)
            }

            // Draw events for each hour
            for (hour in 0 until HOURS_IN_DAY) {
                // Cells share the grid's row height, so each hour's markers sit between its two
                // hour lines.
                val hourY = TOP_MARGIN + (hour * rowHeight)
                val cellRect = RectF(
                    startX,
                    hourY,
                    startX + columnWidth,
                    hourY + rowHeight
                )

                // Up to 4 events side by side
                drawEventsInCell(cellRect, eventsByHour[hour])
            }
        }
    }

    /**
     * Draw events within a cell
     */
    private fun drawEventsInCell(rect: RectF, cellEvents: ArrayList<BabyEvent>) {
        // Empty cells draw nothing, which also avoids the spacing division below.
        if (cellEvents.isEmpty()) return

        val maxEvents = 4
        val eventCount = min(cellEvents.size, maxEvents)
        // Splits leftover width into eventCount + 1 equal gaps after a 2-unit padding on each
        // side; width 50 with 4 events gives (50 − 4 − 28) / 5 = 3.6.
        val spacing = (rect.width() - 4 - (EVENT_SIZE * eventCount)) / (eventCount + 1)

        for (i in 0 until eventCount) {
            val event = cellEvents[i]
            // Continuing that example, marker left edges are at left + 5.6, 16.2, 26.8 and 37.4.
            val eventX = rect.left + 2 + spacing + (EVENT_SIZE + spacing) * i
            val eventY = rect.top + (rect.height() - EVENT_SIZE) / 2

            val eventRect = RectF(
                eventX,
                eventY,
                eventX + EVENT_SIZE,
                eventY + EVENT_SIZE
            )

            // With more than four events, the fourth slot shows the plus-shaped more marker
            // instead of a fourth event shape.
            if (cellEvents.size > maxEvents && i == 3) {
                drawMoreMarker(eventRect)
            } else {
                drawEventShape(eventRect, event)
            }
        }
    }

    /**
     * Draw event shape based on type and color
     */
    private fun drawEventShape(rect: RectF, event: BabyEvent) {
        // Types not listed in any branch, and any added later, fall through to a circle.
        when (event.eventType) {
            EventType.PEE, EventType.POO -> drawSquare(rect, event)
            EventType.BODY_HEIGHT, EventType.BODY_WEIGHT, EventType.BODY_TEMPERATURE, EventType.HEAD -> drawTriangle(rect, event)
            EventType.WALKING, EventType.OTHER, EventType.BATH, EventType.PUMPING -> drawDiamond(rect, event)
            EventType.COUGH, EventType.VOMITING, EventType.INJURY, EventType.RASH -> drawDownTriangle(rect, event)
            EventType.VACCINE, EventType.MEDICINE, EventType.HOSPITAL -> drawDodecagon(rect, event)
            EventType.CUSTOM1, EventType.CUSTOM2, EventType.CUSTOM3, EventType.CUSTOM4,
            EventType.CUSTOM5, EventType.CUSTOM6, EventType.CUSTOM7, EventType.CUSTOM8,
            EventType.CUSTOM9, EventType.CUSTOM10 -> drawStar(rect, event)
            else -> drawCircle(rect, event)
        }
    }

    /**
     * Draw more marker for cells with many events
     */
    private fun drawMoreMarker(rect: RectF) {
        // p1–p2 is a horizontal stroke and p3–p4 a vertical one, each from 1/6 to 5/6 of the rect,
        // forming a plus sign.
        val p1 = PointF(
            rect.left + rect.width() / 6,
            rect.top + rect.height() / 2
        )
        val p2 = PointF(
            rect.left + rect.width() * 5 / 6,
            rect.top + rect.height() / 2
        )
        val p3 = PointF(
            rect.left + rect.width() / 2,
            rect.top + rect.height() * 5 / 6
        )
        val p4 = PointF(
            rect.left + rect.width() / 2,
            rect.top + rect.height() / 6
        )

        PdfDrawer.drawLine(offsetPoint(p1), offsetPoint(p2), Color.BLACK, 1f)
        PdfDrawer.drawLine(offsetPoint(p3), offsetPoint(p4), Color.BLACK, 1f)
    }

    /**
     * Star shape for custom events
     */
    private fun drawStar(rect: RectF, event: BabyEvent) {
        // event.typeCategory is used as a color resource id, resolved against the context.
        val color = ContextCompat.getColor(context, event.typeCategory)
        val strokeWidth = 0.5f
        val innerDiameter = rect.width() - strokeWidth
        val outerRadius = innerDiameter / 2f
        // The inner vertices lie at half the outer radius.
        val innerRadius = outerRadius / 2f

        // Ten vertices, 36° apart, alternate between outer and inner radius, starting at the top
        // outer point and going clockwise.
        val p1 = PointF(rect.centerX(), rect.centerY() - outerRadius)                  // 90° top
        val p2 = PointF(
            rect.centerX() + innerRadius * cos(PI * 0.3).toFloat(),                      // 54°
            rect.centerY() - innerRadius * sin(PI * 0.3).toFloat()
        )
        val p3 = PointF(
            rect.centerX() + outerRadius * cos(PI / 10.0).toFloat(),                     // 18°
            rect.centerY() - outerRadius * sin(PI / 10.0).toFloat()
        )
        val p4 = PointF(
            rect.centerX() + innerRadius * cos(-PI / 10.0).toFloat(),                    // -18°
            rect.centerY() - innerRadius * sin(-PI / 10.0).toFloat()
        )
        val p5 = PointF(
            rect.centerX() + outerRadius * cos(-PI * 0.3).toFloat(),                     // -54°
            rect.centerY() - outerRadius * sin(-PI * 0.3).toFloat()
        )
        val p6 = PointF(
            rect.centerX() + innerRadius * cos(-PI * 0.5).toFloat(),                     // -90°
            rect.centerY() - innerRadius * sin(-PI * 0.5).toFloat()
        )
        val p7 = PointF(
            rect.centerX() + outerRadius * cos(-PI * 0.7).toFloat(),                     // -126°
            rect.centerY() - outerRadius * sin(-PI * 0.7).toFloat()
        )
        val p8 = PointF(
            rect.centerX() + innerRadius * cos(-PI * 0.9).toFloat(),                     // -162°
            rect.centerY() - innerRadius * sin(-PI * 0.9).toFloat()
        )
        val p9 = PointF(
            rect.centerX() + outerRadius * cos(-PI * 1.1).toFloat(),                     // -198°
            rect.centerY() - outerRadius * sin(-PI * 1.1).toFloat()
        )
        val p10 = PointF(
            rect.centerX() + innerRadius * cos(-PI * 1.3).toFloat(),                     // -234°
            rect.centerY() - innerRadius * sin(-PI * 1.3).toFloat()
        )

        // The outline is stroked with the category color, then the same closed path is rebuilt and
        // filled black.
        PdfDrawer.setStrokeColor(color)
        PdfDrawer.moveTo(offsetPoint(p1))
        PdfDrawer.lineTo(offsetPoint(p2))
        PdfDrawer.lineTo(offsetPoint(p3))
        PdfDrawer.lineTo(offsetPoint(p4))
        PdfDrawer.lineTo(offsetPoint(p5))
        PdfDrawer.lineTo(offsetPoint(p6))
        PdfDrawer.lineTo(offsetPoint(p7))
        PdfDrawer.lineTo(offsetPoint(p8))
        PdfDrawer.lineTo(offsetPoint(p9))
        PdfDrawer.lineTo(offsetPoint(p10))
        PdfDrawer.lineTo(offsetPoint(p1))
        PdfDrawer.strokePath()

        // The earlier path was consumed by strokePath, so every vertex is issued again before
        // fillPath.
        PdfDrawer.setFillColor(Color.BLACK)
        PdfDrawer.setLineWidth(0.5f)
        PdfDrawer.moveTo(offsetPoint(p1))
        PdfDrawer.lineTo(offsetPoint(p2))
        PdfDrawer.lineTo(offsetPoint(p3))
        PdfDrawer.lineTo(offsetPoint(p4))
        PdfDrawer.lineTo(offsetPoint(p5))
        PdfDrawer.lineTo(offsetPoint(p6))
        PdfDrawer.lineTo(offsetPoint(p7))
        PdfDrawer.lineTo(offsetPoint(p8))
        PdfDrawer.lineTo(offsetPoint(p9))
        PdfDrawer.lineTo(offsetPoint(p10))
        PdfDrawer.lineTo(offsetPoint(p1))
        PdfDrawer.fillPath()
    }

    /**
     * Circle shape
     */
    private fun drawCircle(rect: RectF, event: BabyEvent) {
        val color = ContextCompat.getColor(context, event.typeCategory)
        val strokeWidth = 0.5f
        val center = PointF(
            rect.left + rect.width() / 2,
            rect.top + rect.height() / 2
        )
        // Inset by half the 0.5 stroke width from the rect's half-width.
        val radius = rect.width() / 2 - strokeWidth / 2

        // Same center and radius for both calls: first with the category color, then black at
        // strokeWidth.
        PdfDrawer.strokeCircle(offsetPoint(center), radius, color)
        PdfDrawer.drawCircle(offsetPoint(center), radius, Color.BLACK, strokeWidth)
    }

    /**
     * Square shape
     */
    private fun drawSquare(rect: RectF, event: BabyEvent) {
        val color = ContextCompat.getColor(context, event.typeCategory)
        val strokeWidth = 0.5f
        // The rect is inset by half the stroke on every side; both calls below use 1-unit corner
        // radii.
        val squareRect = RectF(
            rect.left + strokeWidth / 2,
            rect.top + strokeWidth / 2,
            rect.right - strokeWidth / 2,
            rect.bottom - strokeWidth / 2
        )

        PdfDrawer.strokeRoundRect(offsetRect(squareRect), 1f, 1f, 1f, 1f, color)
        PdfDrawer.drawRoundRect(offsetRect(squareRect), 1f, 1f, 1f, 1f, Color.BLACK, strokeWidth)
    }

    /**
     * Diamond shape
     */
    private fun drawDiamond(rect: RectF, event: BabyEvent) {
        val color = ContextCompat.getColor(context, event.typeCategory)
        val strokeWidth = 0.5f
        val halfStroke = strokeWidth / 2

        // Vertices sit at the edge midpoints, inset by half a stroke, and are stroked with the
        // category color and then filled black as in drawStar.
        val p1 = PointF(rect.left + rect.width() / 2, rect.top + halfStroke)               // Top
        val p2 = PointF(rect.left + rect.width() - halfStroke, rect.top + rect.height() / 2)  // Right
        val p3 = PointF(rect.left + rect.width() / 2, rect.top + rect.height() - halfStroke)  // Bottom
        val p4 = PointF(rect.left + halfStroke, rect.top + rect.height() / 2)                 // Left

        PdfDrawer.setStrokeColor(color)
        PdfDrawer.moveTo(offsetPoint(p1))
        PdfDrawer.lineTo(offsetPoint(p2))
        PdfDrawer.lineTo(offsetPoint(p3))
        PdfDrawer.lineTo(offsetPoint(p4))
        PdfDrawer.lineTo(offsetPoint(p1))
        PdfDrawer.strokePath()

        PdfDrawer.setFillColor(Color.BLACK)
        PdfDrawer.setLineWidth(0.5f)
        PdfDrawer.moveTo(offsetPoint(p1))
        PdfDrawer.lineTo(offsetPoint(p2))
        PdfDrawer.lineTo(offsetPoint(p3))
        PdfDrawer.lineTo(offsetPoint(p4))
        PdfDrawer.lineTo(offsetPoint(p1))
        PdfDrawer.fillPath()
    }

    /**
     * Triangle shape
     */
    private fun drawTriangle(rect: RectF, event: BabyEvent) {
        val color = ContextCompat.getColor(context, event.typeCategory)
        val strokeWidth = 0.5f
        val halfStroke = strokeWidth / 2

        // Apex at the top center and base along the bottom edge; the paint order matches
        // drawDiamond.
        val p1 = PointF(rect.left + rect.width() / 2, rect.top + halfStroke)               // Top
        val p2 = PointF(rect.left + rect.width() - halfStroke, rect.top + rect.height() - halfStroke)  // Bottom right
        val p3 = PointF(rect.left + halfStroke, rect.top + rect.height() - halfStroke)       // Bottom left

        PdfDrawer.setStrokeColor(color)
        PdfDrawer.moveTo(offsetPoint(p1))
        PdfDrawer.lineTo(offsetPoint(p2))
        PdfDrawer.lineTo(offsetPoint(p3))
        PdfDrawer.lineTo(offsetPoint(p1))
        PdfDrawer.strokePath()

        PdfDrawer.setFillColor(Color.BLACK)
        PdfDrawer.setLineWidth(0.5f)
        PdfDrawer.moveTo(offsetPoint(p1))
        PdfDrawer.lineTo(offsetPoint(p2))
        PdfDrawer.lineTo(offsetPoint(p3))
        PdfDrawer.lineTo(offsetPoint(p1))
        PdfDrawer.fillPath()
    }

    /**
     * Downward triangle shape
     */
    private fun drawDownTriangle(rect: RectF, event: BabyEvent) {
        val color = ContextCompat.getColor(context, event.typeCategory)
        val strokeWidth = 0.5f
        val halfStroke = strokeWidth / 2

        // Base along the top edge and apex at the bottom center, the upright triangle flipped.
        val p1 = PointF(rect.left + halfStroke, rect.top + halfStroke)                  // Top left
        val p2 = PointF(rect.left + rect.width() - halfStroke, rect.top + halfStroke)   // Top right
        val p3 = PointF(rect.left + rect.width() / 2, rect.top + rect.height() - halfStroke)  // Bottom center

        PdfDrawer.setStrokeColor(color)
        PdfDrawer.moveTo(offsetPoint(p1))
        PdfDrawer.lineTo(offsetPoint(p2))
        PdfDrawer.lineTo(offsetPoint(p3))
        PdfDrawer.lineTo(offsetPoint(p1))
        PdfDrawer.strokePath()

        PdfDrawer.setFillColor(Color.BLACK)
        PdfDrawer.setLineWidth(0.5f)
        PdfDrawer.moveTo(offsetPoint(p1))
        PdfDrawer.lineTo(offsetPoint(p2))
        PdfDrawer.lineTo(offsetPoint(p3))
        PdfDrawer.lineTo(offsetPoint(p1))
        PdfDrawer.fillPath()
    }

    /**
     * Dodecagon shape
     */
    private fun drawDodecagon(rect: RectF, event: BabyEvent) {
        val color = ContextCompat.getColor(context, event.typeCategory)
        val strokeWidth = 0.5f
        // The middle arm width is half the rect, leaving a quarter of the width as padding on each
        // side.
        val diameter = rect.width() * 0.5f
        val padding = (rect.width() - diameter) / 2f
        val halfStroke = strokeWidth / 2

        // With width 7, padding is 1.75, so x1 = left + 2.0 and x4 = left + 5.0; y1 and y4 follow
        // the same rule vertically.
        val x1 = rect.left + padding + halfStroke
        val x4 = rect.left + rect.width() - padding - halfStroke
        val y1 = rect.top + padding + halfStroke
        val y4 = rect.top + rect.height() - padding - halfStroke

        // The twelve points trace a plus-shaped outline clockwise: top arm, right arm, bottom arm,
        // left arm, each inset by half a stroke at the rect edges.
        val p1 = PointF(x1, rect.top + halfStroke)
        val p2 = PointF(x4, rect.top + halfStroke)
        val p3 = PointF(x4, y1)
        val p4 = PointF(rect.left + rect.width() - halfStroke, y1)
        val p5 = PointF(rect.left + rect.width() - halfStroke, y4)
        val p6 = PointF(x4, y4)
        val p7 = PointF(x4, rect.top + rect.height() - halfStroke)
        val p8 = PointF(x1, rect.top + rect.height() - halfStroke)
        val p9 = PointF(x1, y4)
        val p10 = PointF(rect.left + halfStroke, y4)
        val p11 = PointF(rect.left + halfStroke, y1)
        val p12 = PointF(x1, y1)

        PdfDrawer.setStrokeColor(color)
        PdfDrawer.moveTo(offsetPoint(p1))
        PdfDrawer.lineTo(offsetPoint(p2))
        PdfDrawer.lineTo(offsetPoint(p3))
        PdfDrawer.lineTo(offsetPoint(p4))
        PdfDrawer.lineTo(offsetPoint(p5))
        PdfDrawer.lineTo(offsetPoint(p6))
        PdfDrawer.lineTo(offsetPoint(p7))
        PdfDrawer.lineTo(offsetPoint(p8))
        PdfDrawer.lineTo(offsetPoint(p9))
        PdfDrawer.lineTo(offsetPoint(p10))
        PdfDrawer.lineTo(offsetPoint(p11))
        PdfDrawer.lineTo(offsetPoint(p12))
        PdfDrawer.lineTo(offsetPoint(p1))
        PdfDrawer.strokePath()

        PdfDrawer.setFillColor(Color.BLACK)
        PdfDrawer.setLineWidth(0.5f)
        PdfDrawer.moveTo(offsetPoint(p1))
        PdfDrawer.lineTo(offsetPoint(p2))
        PdfDrawer.lineTo(offsetPoint(p3))
        PdfDrawer.lineTo(offsetPoint(p4))
        PdfDrawer.lineTo(offsetPoint(p5))
        PdfDrawer.lineTo(offsetPoint(p6))
        PdfDrawer.lineTo(offsetPoint(p7))
        PdfDrawer.lineTo(offsetPoint(p8))
        PdfDrawer.lineTo(offsetPoint(p9))
        PdfDrawer.lineTo(offsetPoint(p10))
        PdfDrawer.lineTo(offsetPoint(p11))
        PdfDrawer.lineTo(offsetPoint(p12))
        PdfDrawer.lineTo(offsetPoint(p1))
        PdfDrawer.fillPath()
    }

    /**
     * Drawing method called by parent class
     */
    override fun onDraw() {
        // Must come first, since drawSleepBars reads sleepSpans; the bars are drawn before the
        // grid, so grid lines and labels are painted over them.
        collectSleepData()
        drawSleepBars()    // Sleep bars
        drawTitle()        // Title
        drawGrid()         // Grid
        drawHourLabels()   // Hour labels
        drawDayHeaders()   // Dates
        drawEventsForWeek() // Events
    }
}
