/*
 * Draws a one-week PDF timeline of when a baby slept. Each day is a column, and its sleep periods
 * appear as vertical segments placed by time of day, with midnight at the top and the next
 * midnight at the bottom; the day's total is printed below the column. onDraw calls loadSleepData
 * first, which fills sleepTimesArray with seven lists of SleepSegment and totalSleepTimes with
 * seven Double totals in seconds, both in day order from startDate. The draw methods then read
 * both lists by index 0..6. Segments and totals come from one walk over the day's sleep-begin and
 * sleep-end events and the last such event before the day, so a sleep that began on an earlier day
 * shows as a segment starting at midnight.
 */
package app.chart2

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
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

/**
 * baby supplies both the earlier and the same-day sleep events queried in loadSleepData.
 */
class SleepTimelineGraph constructor(
    context: Context, frame: RectF, from: Date, to: Date,
    private val baby: Baby, private val events: RealmResults<BabyEvent>

    ) : ChartElement(context, frame) {
    private val startDate: Date = from
    private val endDate: Date = to
    private val colorIndex = pdf2Color
    /**
     * Seven boxed Double totals in seconds; drawDurationLabels casts each entry back to Double.
     */
    private val totalSleepTimes = mutableListOf<Any>()
    /**
     * Per-day segment lists, index-aligned with totalSleepTimes; a day with no sleep gets an empty
     * list rather than no entry, so the draw loop over 0..6 always finds seven.
     */
    private val sleepTimesArray = mutableListOf<MutableList<SleepSegment>>()


    /**
     * Same date row as the amount chart: month/day under each column, short format for Japanese,
     * coloured by weekday.
     */
    private fun drawDayLabels() {
        val graphWidth = bounds.width() - LEFT_SPACE - RIGHT_SPACE
        val graphBeginY = bounds.height() - BOTTOM_SPACE
        val step = graphWidth / 7

        for (i in 0..6) {
            val labelX = LEFT_SPACE + step * i
            val date = DateUtils.addDays(startDate, i)
            val calendar = Calendar.getInstance()
            calendar.setTime(date)
            val month = calendar.get(Calendar.MONTH) + 1
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val weekday = DateUtils.Weekday.fromCalendarDay(calendar.get(Calendar.DAY_OF_WEEK))
            val labelFrame = RectF(labelX, graphBeginY, labelX + step, graphBeginY + 10)
            val monthDayStr =
                if (Localizer.getInstance().isJapanese) {
                    Localizer.getInstance().formatMonthDayShort(month, day)
                } else {
                    Localizer.getInstance().formatMonthDay(month, day)
                }
            PdfDrawer.drawWrappedText(monthDayStr, offsetRect(labelFrame), 8f, weekday.getColor(context), PdfDrawer.TextAlign.CENTER)
        }
    }

    /**
     * Draws every segment of each day as a box in its column, scaled so that 86400 seconds span
     * the full plot height.
     */
    private fun drawSleepSegments() {
        Log.d("PDF", "drawGraph")
        val graphWidth = bounds.width() - LEFT_SPACE - RIGHT_SPACE
        val graphBeginY = bounds.height() - BOTTOM_SPACE
        val graphEndY = GRAPH_BEGIN_Y
        val graphHeight = graphBeginY - graphEndY
        val step = graphWidth / 7
        val yscale = graphHeight / SECONDS_IN_DAY
        val segmentWidth = step * 0.8f
        val marginX = (step - segmentWidth) / 2

        val color = context.getColor(R.color.sleep_graph)
        
        for (i in 0..6) {
            val segments = sleepTimesArray[i]
            for (segment in segments) {
                // Time runs downward: on a plot 432 high, a segment that starts at 03:00 (10800 s)
                // begins 54 below the plot top.
                val y = segment.start.toFloat() * yscale + GRAPH_BEGIN_Y
                val yHeight = (segment.end - segment.start).toFloat() * yscale

                val radius = 2f
                // Corners that touch midnight stay square, so a sleep across midnight joins up
                // between columns: a segment from 0 to 25200 has a square top and a rounded
                // bottom.
                val rtop = if (segment.start == 0.00) 0f else radius
                val rbottom = if (segment.end == 3600.0 * 24) 0f else radius
                val segFrame = RectF(
                    LEFT_SPACE + step * i + marginX, y,
                    LEFT_SPACE + step * i + marginX + segmentWidth,
                    y + yHeight
                )

                PdfDrawer.strokeRoundRect(offsetRect(segFrame), rtop, rtop, rbottom, rbottom, color)
            }
        }
    }

    /**
     * Hours over minutes below the date row, with seconds dropped: 3690 s prints 1 hour and 1
     * minute.
     */
    private fun drawDurationLabels() {
        val graphWidth = bounds.width() - LEFT_SPACE - RIGHT_SPACE
        val graphBeginY = bounds.height() - BOTTOM_SPACE + 12
        val step = graphWidth / 7

        for (i in 0..6) {
            val labelX = LEFT_SPACE + step * i
            val time = totalSleepTimes[i] as Double

            val hour = Math.floor(time / 3600).toInt()
            val minute = Math.floor((time - hour * 3600) / 60).toInt()
            val wrappedText = context.getString(R.string.format_time_duration_hour, hour) + '\n' +
                    context.getString(R.string.format_time_duration_minute, minute)
            PdfDrawer.drawWrappedText(wrappedText, offsetRect(RectF(labelX, graphBeginY, labelX + step, graphBeginY + 12)),
                8f, Color.BLACK, PdfDrawer.TextAlign.CENTER)
        }
    }

    /**
     * Bordered plot with six dividers in render mode 5 and 23 hourly lines; the lines between the
     * 3-hour marks use mode 6, and each line is followed by a reset.
     */
    private fun drawGrid() {
        val graphWidth = bounds.width() - LEFT_SPACE - RIGHT_SPACE
        val graphHeight = bounds.height() - BOTTOM_SPACE - GRAPH_BEGIN_Y
        val graphFrame = RectF(
            LEFT_SPACE, GRAPH_BEGIN_Y,LEFT_SPACE + graphWidth,
            GRAPH_BEGIN_Y + graphHeight
        )
        PdfDrawer.drawRect(offsetRect(graphFrame), Color.BLACK, 1f)
        val numSep = 7

        // 縦線
        for (i in 1 until numSep) {
            val x = graphFrame.left + graphWidth / numSep * i
            val point1 = PointF(x, graphFrame.top)
            val point2 = PointF(x, graphFrame.bottom)
            PdfDrawer.setRenderMode(5)
            PdfDrawer.drawLine(offsetPoint(point1), offsetPoint(point2), Color.BLACK, 0.4f)
            PdfDrawer.resetRenderMode()
        }

        // 横線
        val timeInterval = 1
        for (i in 1 until 24 / timeInterval) {
            val y = graphFrame.top + graphHeight / (24 / timeInterval) * i
            val point1 = PointF(graphFrame.left, y)
            val point2 = PointF(graphFrame.right, y)

            if (i % (3 / timeInterval) != 0) {
                PdfDrawer.setRenderMode(6)
            }
            PdfDrawer.drawLine(offsetPoint(point1), offsetPoint(point2),
                Color.BLACK, 0.25f
            )
            PdfDrawer.resetRenderMode()
        }
    }

    /**
     * Labels every third hour down the left edge in the localizer's clock style, right-aligned on
     * each line.
     */
    private fun drawHourLabels() {
        val graphHeight = bounds.height() - BOTTOM_SPACE - GRAPH_BEGIN_Y
        val timeInterval = 1
        for (i in 0..24 / timeInterval) {
            if (i % (3 / timeInterval) == 0) {
                val time: String
                val offsetY = graphHeight / (24 / timeInterval) * i
                val labelFrame = RectF(0f, GRAPH_BEGIN_Y + offsetY - LABEL_HEIGHT / 2,
                    TIME_LABEL_WIDTH, GRAPH_BEGIN_Y + offsetY + LABEL_HEIGHT / 2
                )
                // 24-hour style prints 0, 3, … 24; zero-based 12-hour style repeats 0, 3, 6, 9;
                // otherwise 0 becomes 12, giving 12, 3, 6, 9, 12, … 12.
                if (Localizer.getInstance().use24HourFormat) {
                    time = String.format("%d", i)
                } else if (Localizer.getInstance().hourStartsAtZero) {
                    time = String.format("%d", i%12)
                } else {
                    val hour = i%12
                    time = String.format("%d", if (hour != 0) hour else 12)
                }
                PdfDrawer.drawWrappedText(time, offsetRect(labelFrame), 8f, Color.BLACK, PdfDrawer.TextAlign.RIGHT)
            }
        }
    }

    /**
     * Centred 100×20 title box with the sleep and time strings written in white.
     */
    private fun drawTitle() {
        val space = (bounds.width() - TITLE_WIDTH) / 2
        val rect = RectF(space, 0f, space + TITLE_WIDTH, TITLE_HEIGHT)
        PdfDrawer.strokeRect(offsetRect(rect), colorIndex)

        val titleString = context.getString(R.string.fragment_summary_segment_sleep) + " - " + context.getString(R.string.fragment_edit_event_dialog_time_title)
        PdfDrawer.drawWrappedText(titleString, offsetRect(rect), 10f, Color.WHITE, PdfDrawer.TextAlign.CENTER)
    }

    /**
     * Clears both per-day lists first, so repeated onDraw calls rebuild them instead of adding to
     * them.
     */
    private fun loadSleepData() {
        Log.d("PDF", "ready sleep data")
        totalSleepTimes.clear()
        sleepTimesArray.clear()
        for (i in 0..6) {
            var date = DateUtils.addDays(startDate, i)

            val sortFields = arrayOf("datetime2", "createdAt")
            val sortValues = arrayOf(Sort.ASCENDING, Sort.ASCENDING)
            var lastSleepEvent: BabyEvent? = null

            // The latest non-deleted sleep event before this day, ordered by datetime2 then
            // createdAt; it decides whether the day started asleep.
            val prevSleepEvents = RealmQueries.getInstance().queryLessThanDate(baby.events.where(), DateUtils.toDateInt(date))
                    .beginGroup()
                    .equalTo("typeRawValue", EventType.SLEEP_BEGIN.rawValue)
                    .or()
                    .equalTo("typeRawValue", EventType.SLEEP_END.rawValue)
                    .endGroup()
                    .equalTo("deleted", false)
                    .sort(sortFields, sortValues)
                    .findAll()
            if (prevSleepEvents.size > 0) {
                lastSleepEvent = prevSleepEvents.last()
            }
            // Same-day sleep events come from baby.events with the same filter and order.
            val todaySleepEvents = RealmQueries.getInstance().queryEqualDate(baby.events.where(), DateUtils.toDateInt(date))
                    .beginGroup()
                    .equalTo("typeRawValue", EventType.SLEEP_BEGIN.rawValue)
                    .or()
                    .equalTo("typeRawValue", EventType.SLEEP_END.rawValue)
                    .endGroup()
                    .equalTo("deleted", false)
                    .sort(sortFields, sortValues)
                    .findAll()
            var totalTime = 0.0
            var match = 0
            val segments = mutableListOf<SleepSegment>()

            //　一日内にイベントあり
            if (todaySleepEvents.size > 0) {
                // 最初に該当するイベントが覚醒なら、日の始まりから覚醒までを加算
                val firstEvent = todaySleepEvents.first()!!
                // eventIndex + j is checked with isEventAt for each event of the day; only events
                // that pass add time or segments.
                val eventIndex = baby.querySleepEvents().indexOf(firstEvent)
                for (j in 0 until todaySleepEvents.size) {
                    val event = todaySleepEvents[j] ?: break
                    // If the first qualifying event is a wake-up, the day opens with a segment
                    // from midnight to it, for example 0 to 23400 for a 06:30 wake-up.
                    if (!event.isEventAt(eventIndex + j)) continue
                    if (event.eventType == EventType.SLEEP_END) {
                        totalTime += event.secondsOfDay
                        segments.add(SleepSegment(0.0, event.secondsOfDay))
                    }
                    break
                }
                for (j in 0 until todaySleepEvents.size) {
                    val event = todaySleepEvents[j] ?: break
                    if (event.isEventAt(eventIndex + j)) {
                        match += 1
                        // Each qualifying SLEEP_BEGIN yields one segment; qualifying SLEEP_END
                        // events only raise match.
                        if (event.eventType == EventType.SLEEP_BEGIN) {
                            val nextSleepBegin = event.findNextSleepBegin()
                            val segment: SleepSegment
                            if (nextSleepBegin != null) {
                                // For the same sortKey (===), the segment ends at the found
                                // event's secondsOfDay; otherwise both the segment and the total
                                // stop at 86400.
                                if (event.sortKey === nextSleepBegin.sortKey) {
                                    // 睡眠と覚醒が同じ場合はその時間を加算
                                    val interval = nextSleepBegin.secondsSince(event)
                                    totalTime += interval
                                    segment = SleepSegment(event.secondsOfDay, nextSleepBegin.secondsOfDay)
                                } else {
                                    // 別の場合は1日の終わりまで
                                    totalTime += SECONDS_IN_DAY - event.secondsOfDay
                                    segment = SleepSegment(event.secondsOfDay, SECONDS_IN_DAY.toDouble())
                                }
                            } else {
                                // For today an open sleep ends at the current time; when now is
                                // not later than the start, continue skips the event and adds
                                // neither time nor a segment.
                                if (DateUtils.isToday(date)) {
                                    val now = Date()
                                    val nowSeconds = DateUtils.secondsOfDay(now)
                                    if (nowSeconds > event.secondsOfDay) {
                                        totalTime += nowSeconds - event.secondsOfDay
                                        segment = SleepSegment(event.secondsOfDay, nowSeconds)
                                    } else {
                                        continue
                                    }
                                } else {
                                    totalTime += SECONDS_IN_DAY - event.secondsOfDay
                                    segment = SleepSegment(event.secondsOfDay, SECONDS_IN_DAY.toDouble())
                                }
                            }
                            segments.add(segment)
                        }
                    }
                }
            }

            //　一日内にイベントなし
            if (match == 0 && lastSleepEvent != null) {
                val segment: SleepSegment
                // Whole-day fallback: a prior SLEEP_BEGIN gives one segment from midnight to now
                // for today, or to 86400; a prior SLEEP_END leaves the list empty.
                if (lastSleepEvent.eventType == EventType.SLEEP_BEGIN) {
                    if (DateUtils.isToday(date)) {
                        val now = Date()
                        val nowSeconds = DateUtils.secondsOfDay(now)
                        totalTime += nowSeconds
                        segment = SleepSegment(0.0, nowSeconds)
                    } else {
                        totalTime += SECONDS_IN_DAY
                        segment = SleepSegment(0.0, SECONDS_IN_DAY.toDouble())
                    }
                    segments.add(segment)
                }

            }
            // Both lists get exactly one entry per day, which keeps their indices aligned.
            totalSleepTimes.add(totalTime)
            sleepTimesArray.add(segments)
        }
    }

    /**
     * Data loads before drawing, because every draw method reads the lists filled here; segments
     * are drawn before the grid, which lies over them.
     */
    override fun onDraw() {
        loadSleepData()
        drawSleepSegments()
        drawTitle()
        drawGrid()
        drawHourLabels()
        drawDayLabels()
        drawDurationLabels()
    }

    /**
     * A sleep span in seconds of day, from start to end; drawSleepSegments compares start with 0
     * and end with 3600 × 24 to choose square corners.
     */
    private class SleepSegment(start: Double,  end: Double) {
        val start: Double = start
        val end: Double = end
    }

    /**
     * Every draw method derives its positions from these values, so changing one moves the plot,
     * labels and title together.
     */
    companion object {
        private const val LEFT_SPACE = 40f
        private const val RIGHT_SPACE = 40f
        private const val BOTTOM_SPACE = 40f
        private const val GRAPH_BEGIN_Y = 30f
        private const val TIME_LABEL_WIDTH = 36f
        private const val LABEL_HEIGHT = 10f
        private const val TITLE_WIDTH = 100f
        private const val TITLE_HEIGHT = 20f
        private const val SECONDS_IN_DAY = 86400
    }


}
