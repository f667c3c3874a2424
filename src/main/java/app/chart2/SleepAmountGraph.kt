/*
 * Draws a one-week PDF bar chart of the total sleep for each day. onDraw first calls
 * loadSleepData, which fills totalSleepTimes with seven per-day totals in seconds, and only then
 * draws the bars, title, grid, hour labels, date labels and duration labels, each placed inside
 * bounds. Each day's total comes from that day's sleep-begin and sleep-end events plus the last
 * such event before the day, so a sleep that began on an earlier day still counts. The vertical
 * axis spans 0 to 24 hours, and every draw method expects exactly seven Double values to be
 * loaded.
 */
package app.chart2

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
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
 * The seven days drawn start at from; the events results supply the same-day query in
 * loadSleepData, while earlier events are read from baby.events.
 */
class SleepAmountGraph constructor(
    context: Context, frame: RectF, from: Date, to: Date,
    baby: Baby, events: RealmResults<BabyEvent>

) : ChartElement(context, frame) {
    /**
     * Inherited pdf2Color value, passed to strokeRect for the title box.
     */
    private val colorIndex = pdf2Color
    private val startDate: Date
    private val endDate: Date
    private val baby: Baby
    private val events: RealmResults<BabyEvent>
    /**
     * Seven boxed Double totals in seconds, one per day from startDate, cleared and refilled on
     * every loadSleepData call; the draw methods cast each entry back to Double.
     */
    private val totalSleepTimes: MutableList<Any> = ArrayList()


    /**
     * Writes month/day under each column along the plot's bottom edge; Japanese locales use the
     * short format, and the weekday sets the text colour.
     */
    private fun drawDayLabels() {
        val graphWidth = bounds.width() - LEFT_SPACE - RIGHT_SPACE
        val graphBeginY = bounds.height() - BOTTOM_SPACE
        // Seven equal columns: with bounds 600 wide the plot is 520 wide and each column about
        // 74.3.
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
            val monthday: String
            if (Localizer.getInstance().isJapanese) {
                monthday = Localizer.getInstance().formatMonthDayShort(month, day)
            } else {
                monthday = Localizer.getInstance().formatMonthDay(month, day)
            }
            PdfDrawer.drawWrappedText(monthday, offsetRect(labelFrame), 8f, weekday.getColor(context), PdfDrawer.TextAlign.CENTER)
        }
    }

    private fun drawSleepBars() {
        val graphWidth = bounds.width() - LEFT_SPACE - RIGHT_SPACE
        val graphBeginY = bounds.height() - BOTTOM_SPACE
        val graphEndY = GRAPH_BEGIN_Y
        val graphHeight = graphBeginY - graphEndY
        val step = graphWidth / 7
        // Points per second: for a plot 432 high this is 0.005, so 7 hours (25200 s) gives a bar
        // 126 high.
        val yscale = graphHeight / SECONDS_IN_DAY
        // The bar fills 80% of its column and is centred, leaving 10% on each side.
        val barWidth = step * 0.8f
        val marginX = (step - barWidth) / 2
        val color = context.getColor(R.color.sleep_graph)
        for (i in 0..6) {
            val len = (totalSleepTimes[i] as Double).toFloat() * yscale
            // The top is measured down from the plot top so that barTop + len always lands on the
            // plot bottom, which makes the bars grow upward from the baseline.
            val barTop = graphHeight - len + GRAPH_BEGIN_Y
            val barFrame = RectF(LEFT_SPACE + step * i + marginX, barTop, LEFT_SPACE + step * i + marginX + barWidth, len + barTop)
            // Radii 2, 2, 0, 0 follow the order SleepTimelineGraph uses, top before bottom, so the
            // upper corners are rounded and the baseline edge stays square.
            PdfDrawer.strokeRoundRect(offsetRect(barFrame), 2f, 2f, 0f, 0f, color)
        }
    }

    /**
     * Prints each day's total as hours over minutes in a box 12 high that starts 12 below the plot
     * bottom, just under the date labels.
     */
    private fun drawDurationLabels() {
        val graphWidth = bounds.width() - LEFT_SPACE - RIGHT_SPACE
        val graphBeginY = bounds.height() - BOTTOM_SPACE + 12
        val step = graphWidth / 7

        for (i in 0..6) {
            val labelX = LEFT_SPACE + step * i
            val time = totalSleepTimes[i] as Double

            // Whole hours and leftover whole minutes, with seconds dropped: 27050 s gives 7 hours
            // and floor(1850/60) = 30 minutes.
            val hour = Math.floor(time / 3600).toInt()
            val minute = Math.floor((time - hour * 3600) / 60).toInt()
            val wrappedText = context.getString(R.string.format_time_duration_hour, hour) + '\n' + context.getString(R.string.format_time_duration_minute, minute)
            PdfDrawer.drawWrappedText(wrappedText, offsetRect(RectF(labelX, graphBeginY, labelX + step, graphBeginY + 12)),
                8f, Color.BLACK, PdfDrawer.TextAlign.CENTER)
        }
    }

    /**
     * Frames the plot with a border 1 wide, then adds six column dividers and 23 hourly lines.
     */
    private fun drawGrid() {
        val graphWidth = bounds.width() - LEFT_SPACE - RIGHT_SPACE
        val graphHeight = bounds.height() - BOTTOM_SPACE - GRAPH_BEGIN_Y
        val graphFrame = RectF(
            LEFT_SPACE, GRAPH_BEGIN_Y,
            LEFT_SPACE + graphWidth,
            GRAPH_BEGIN_Y + graphHeight
        )
        PdfDrawer.drawRect(offsetRect(graphFrame), Color.BLACK, 1f)
        val numSep = 7

        // 縦線
        for (i in 1 until numSep) {
            val x = graphFrame.left + graphWidth / numSep * i
            val point1 = PointF(x, graphFrame.top)
            val point2 = PointF(x, graphFrame.bottom)
            // Each divider is drawn in render mode 5, and the mode is reset at once so later
            // drawing is unaffected.
            PdfDrawer.setRenderMode(5)
            PdfDrawer.drawLine(offsetPoint(point1), offsetPoint(point2), Color.BLACK, 0.4f)
            PdfDrawer.resetRenderMode()
        }

        // 横線
        val timeInterval = 1
        // One line per hour from 1 to 23; lines whose index is not a multiple of 3 switch to
        // render mode 6, so the 3, 6, … 21 lines keep the default mode.
        for (i in 1 until 24 / timeInterval) {
            val y = graphFrame.top + graphHeight / (24 / timeInterval) * i
            val point1 = PointF(graphFrame.left, y)
            val point2 = PointF(graphFrame.right, y)

            if (i % (3 / timeInterval) != 0) {
                PdfDrawer.setRenderMode(6)
            }
            PdfDrawer.drawLine(offsetPoint(point1), offsetPoint(point2),
                Color.BLACK, 0.25f)
            // The reset runs whether or not the mode changed, so the next line starts from the
            // default mode.
            PdfDrawer.resetRenderMode()
        }
    }

    /**
     * Labels every third hourly line on the left, right-aligned in a box 36 wide centred on the
     * line.
     */
    private fun drawHourLabels() {
        val graphHeight = bounds.height() - BOTTOM_SPACE - GRAPH_BEGIN_Y
        val timeInterval = 1
        for (i in 0..24 / timeInterval) {
            if (i % (3 / timeInterval) == 0) {
                var time: String
                val offsetY = graphHeight / (24 / timeInterval) * i
                val labelFrame = RectF(0f, GRAPH_BEGIN_Y + offsetY - LABEL_HEIGHT / 2, TIME_LABEL_WIDTH, GRAPH_BEGIN_Y + offsetY + LABEL_HEIGHT / 2)

                // Counts down because bars grow upward: i = 0 at the top reads 24 and i = 24 at
                // the bottom reads 0, giving the labels 24, 21, … 0.
                time = String.format("%d", 24 - i)
                PdfDrawer.drawWrappedText(time, offsetRect(labelFrame), 8f, Color.BLACK,
                    PdfDrawer.TextAlign.RIGHT)
            }
        }
    }

    /**
     * Centres a 100×20 box at the top of bounds and writes the sleep and amount strings over it in
     * white.
     */
    private fun drawTitle() {
        val space = (bounds.width() - TITLE_WIDTH) / 2
        val rect = RectF(space, 0f, space + TITLE_WIDTH, TITLE_HEIGHT)
        PdfDrawer.strokeRect(offsetRect(rect), colorIndex)

        val titleString = context.getString(R.string.fragment_summary_segment_sleep) + " - " + context.getString(R.string.fragment_edit_event_dialog_amount_title)
        PdfDrawer.drawWrappedText(titleString, offsetRect(rect), 10f, Color.WHITE, PdfDrawer.TextAlign.CENTER)
    }

    /**
     * For each of the seven days, adds up the seconds asleep within that calendar day and appends
     * the sum to totalSleepTimes in day order.
     */
    private fun loadSleepData() {
        totalSleepTimes.clear()
        for (i in 0..6) {
            var date = DateUtils.addDays(startDate, i)
            val sortFields = arrayOf("datetime2", "createdAt")
            val sortValues = arrayOf(Sort.ASCENDING, Sort.ASCENDING)
            var lastSleepEvent: BabyEvent? = null
            // The latest non-deleted sleep event dated before this day, ordered by datetime2 then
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
            val todaySleepEvents = RealmQueries.getInstance().queryEqualDate(events.where(), DateUtils.toDateInt(date))
                .beginGroup()
                .equalTo("typeRawValue", EventType.SLEEP_BEGIN.rawValue)
                .or()
                .equalTo("typeRawValue", EventType.SLEEP_END.rawValue)
                .endGroup()
                .equalTo("deleted", false)
                .sort(sortFields, sortValues)
                .findAll()
            var totalTime = 0.0
            // Counts the day's events that pass isEventAt; zero sends the day to the
            // lastSleepEvent fallback below.
            var match = 0

            //　一日内にイベントあり
            if (todaySleepEvents.size > 0) {
                // 最初に該当するイベントが覚醒なら、日の始まりから覚醒までを加算
                val firstEvent = todaySleepEvents.first()!!
                // Position of the day's first event in the baby's full sleep-event list; each
                // event j of the day is checked with isEventAt(eventIndex + j).
                val eventIndex = baby.querySleepEvents().indexOf(firstEvent)
                // Only the first event that passes isEventAt is examined: if it is a wake-up, the
                // time from midnight was slept, so waking at 06:30 adds 23400 s.
                for (j in todaySleepEvents.indices) {
                    val event = todaySleepEvents[j] ?: break
                    if (!event.isEventAt(eventIndex + j)) continue
                    if (event.eventType == EventType.SLEEP_END) {
                        totalTime += event.secondsOfDay
                    }
                    break
                }
                // Each qualifying SLEEP_BEGIN adds its span; a qualifying SLEEP_END only raises
                // match here.
                for (j in todaySleepEvents.indices) {
                    val event = todaySleepEvents[j] ?: break
                    if (event.isEventAt(eventIndex + j)) {
                        match += 1
                        if (event.eventType == EventType.SLEEP_BEGIN) {
                            val nextSleepBegin = event.findNextSleepBegin()
                            if (nextSleepBegin != null) {
                                // When the found event's sortKey is the same object (===), the
                                // exact interval is added; otherwise the sleep is cut at midnight,
                                // so falling asleep at 22:00 (79200 s) adds 7200 s.
                                if (event.sortKey === nextSleepBegin.sortKey) {
                                    // 睡眠と覚醒が同じ場合はその時間を加算
                                    val interval = nextSleepBegin.secondsSince(event)
                                    totalTime += interval
                                } else {
                                    // 別の場合は1日の終わりまで
                                    totalTime += SECONDS_IN_DAY - event.secondsOfDay
                                }
                            } else {
                                // With no following event, today counts up to the current time and
                                // only if now is later than the start; a past day counts up to
                                // midnight.
                                if (DateUtils.isToday(date)) {
                                    val now = Date()
                                    val secondsOfDay = DateUtils.secondsOfDay(now)
                                    if (secondsOfDay > event.secondsOfDay) {
                                        totalTime += secondsOfDay - event.secondsOfDay
                                    }
                                } else {
                                    totalTime += SECONDS_IN_DAY - event.secondsOfDay
                                }
                            }
                        }
                    }
                }
            }

            //　一日内にイベントなし
            if (match == 0 && lastSleepEvent != null) {
                // With no qualifying event that day, a prior SLEEP_BEGIN counts the whole day, or
                // up to now for today; a prior SLEEP_END adds nothing.
                if (lastSleepEvent.eventType == EventType.SLEEP_BEGIN) {
                    if (DateUtils.isToday(date)) {
                        val now = Date()
                        totalTime += DateUtils.secondsOfDay(now)
                    } else {
                        totalTime += SECONDS_IN_DAY
                    }
                }

            }
            totalSleepTimes.add(totalTime)
        }
    }

    /**
     * Data must load before any draw call, because the draw methods index totalSleepTimes 0..6;
     * bars are drawn before the grid so the grid lines sit on top.
     */
    override fun onDraw() {
        loadSleepData()
        drawSleepBars()
        drawTitle()
        drawGrid()
        drawHourLabels()
        drawDayLabels()
        drawDurationLabels()
    }

    /**
     * Layout in PDF units relative to bounds: 40 is reserved left, right and below the plot, and
     * the plot starts 30 from the top, below the title that is 20 high.
     */
    companion object {
        private const val LEFT_SPACE: Float = 40f
        private const val RIGHT_SPACE: Float = 40f
        private const val BOTTOM_SPACE: Float = 40f
        private const val GRAPH_BEGIN_Y: Float = 30f
        private const val TIME_LABEL_WIDTH = 36f
        private const val LABEL_HEIGHT = 10f
        private const val TITLE_WIDTH = 100f
        private const val TITLE_HEIGHT = 20f
        /**
         * One day fills the full plot height; Float values divided by this Int stay Float.
         */
        private const val SECONDS_IN_DAY = 86400
    }

    /**
     * Copies the constructor arguments into the fields declared above.
     */
    init {
        this.startDate = from
        this.endDate = to
        this.baby = baby
        this.events = events
    }
}
