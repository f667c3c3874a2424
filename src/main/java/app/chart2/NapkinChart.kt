/*
 * Plots pee and poo events for the seven days starting at from on a grid with one column per day
 * and one row per hour, as a chart element on a PDF page. onDraw lays down the title box, the grid
 * and hour labels, the date captions and the daily totals below the grid, and then the event dots
 * last so they sit over the lines. All drawers share the same margins: 40 at left and right, 30 at
 * the top for the title and 40 at the bottom for captions and totals. Coordinates are relative to
 * bounds and pass through offsetRect or offsetPoint before drawing. Day queries skip events marked
 * deleted.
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
import app.model.BabyEvent
import app.model.EventType
import io.realm.RealmResults
import io.realm.Sort
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer
import jp.co.mivavio.piyolog.pdf.PdfDrawer.TextAlign
import java.util.Calendar
import java.util.Date

class NapkinChart(
    context: Context, frame: RectF,
    private val from: Date, private val to: Date,
    private val events: RealmResults<BabyEvent>
) : ChartElement(context, frame) {
    /**
     * Colour of the title box drawn by drawTitle.
     */
    private val backgroundColor: Int = pdf2Color

    /**
     * Prints the number as a 7-point label centred in the given frame, in place of a dot.
     */
    private fun drawCount(frame: RectF, count: Int) {
        val label = "%d".format(count)
        PdfDrawer.drawWrappedText(label, offsetRect(frame), 7f, Color.BLACK, TextAlign.CENTER)
    }

    /**
     * Writes each day's month/day caption in the top 10 points of the bottom margin, coloured by
     * weekday, using the short format when the locale is Japanese.
     */
    private fun drawTemperatures() {
        val time1 = 40f
        val time2 = 40f
        // With a 380-wide bounds, each day column is (380 - 80) / 7 ≈ 42.86 wide.
        val step = (bounds.width() - time1 - time2) / 7
        val top = 40f
        val y = bounds.height() - top

        (0 until 7).forEach { i ->
            val left = time1 + i * step
            val date = DateUtils.addDays(from, i)
            val calendar = Calendar.getInstance()
            calendar.time = date
            val month = calendar.get(Calendar.MONTH) + 1
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val weekday = DateUtils.Weekday.fromCalendarDay(calendar.get(Calendar.DAY_OF_WEEK))

            val caption = if (Localizer.getInstance().isJapanese)
                Localizer.getInstance().formatMonthDayShort(month, day)
            else
                Localizer.getInstance().formatMonthDay(month, day)

            PdfDrawer.drawWrappedText(
                caption, offsetRect(RectF(left, y, left + step, y + 10)),
                8f, weekday.getColor(context), TextAlign.CENTER
            )
        }
    }

    private fun drawEventGrid() {
        val time1 = 40f
        val time2 = 40f
        val width = (bounds.width() - time1 - time2) / 7

        val time4 = 40f
        val time3 = 30f
        // With a 350-high bounds, each hour row is (350 - 70) / 24 ≈ 11.67 high.
        val height = (bounds.height() - time3 - time4) / 24

        val order = arrayOf("datetime2", "createdAt")
        // Sorting ascending by datetime2 and then createdAt sets the left-to-right order of the
        // dots within an hour.
        val sort = arrayOf(Sort.ASCENDING, Sort.ASCENDING)
        (0 until 7)
            .map { i ->
                time1 + i * width to DateUtils.addDays(from, i)
            }
            .forEach { (left, date) ->
                val query1 = events.where().beginGroup()
                    .equalTo(
                        "typeRawValue",
                        EventType.PEE.rawValue
                    )
                    .or()
                    .equalTo(
                        "typeRawValue",
                        EventType.POO.rawValue
                    )
                    .endGroup()
                // Matches PEE or POO events on this calendar day (as a date integer) that are not
                // deleted.
                val day = RealmQueries.getInstance().queryEqualDate(query1, DateUtils.toDateInt(date))
                    .equalTo("deleted", false)
                    .sort(order, sort)
                    .findAll()
                // Makes 24 hourly buckets; getHourPart must return 0..23, or the indexing below
                // throws.
                val hours = (0..23)
                    .map { _ ->
                        mutableListOf<BabyEvent>()
                    }
                day.forEach {
                    hours[it.getHourPart()].add(it)
                }

                // This lambda's events parameter is the hour bucket and shadows the class field.
                hours.forEachIndexed { index, events ->
                    val top = time3 + index * height
                    drawHourEvents(RectF(left, top, left + width, top + height), events)
                }
            }
    }

    private val eventDotSize: Float = 7f

    // Shrinks the given frame in place before drawing the dot.
    private fun drawEventDot(frame: RectF, type: EventType) {
        // A 0.25 inset per side draws a 7-wide dot 6.5 wide.
        val inset = 0.5f / 2
        frame.inset(inset, inset)
        // The first call uses the event type's colour and the second draws in black with width 0.5
        // over the same rounded rect.
        PdfDrawer.strokeRoundRect(
            offsetRect(frame),
            1f, 1f, 1f, 1f,
            context.getColor(type.fillColorRes)
        )
        PdfDrawer.drawRoundRect(
            offsetRect(frame),
            1f, 1f, 1f, 1f,
            Color.BLACK, 0.5f
        )
    }

    // Up to four events get one dot each; more are shown as pee and poo counts.
    private fun drawHourEvents(frame: RectF, events: MutableList<BabyEvent>) {
        val cnt = events.size
        if (cnt == 0) {
            return
        }
        val size = minOf(cnt, 4)
        val margin = 2f
        val time1 = 2f
        // Spreads up to four dots evenly after a 2-point margin on each side: with width 42.86 and
        // three events, space = (42.86 - 4 - 21) / 4 ≈ 4.46.
        val space = (frame.width() - time1 * margin - size * eventDotSize) / (size + 1)
        if (cnt <= 4) {
            events.take(4).forEachIndexed { index, event ->
                val left = frame.left + margin + space + index * (space + eventDotSize)
                val top = frame.top + (frame.height() - eventDotSize) / 2
                val eventFrame =
                    RectF(left, top, left + eventDotSize, top + eventDotSize)
                drawEventDot(eventFrame, event.eventType)
            }
        } else {
            val pees = events.filter { it.eventType == EventType.PEE }.size
            val poos = events.filter { it.eventType == EventType.POO }.size

            val topY = frame.top + (frame.height() - eventDotSize) / 2
            // When there are more than four events, spacing is computed for four slots. Slot 0
            // holds the pee dot, slot 1 the pee count, slot 2 the poo dot and slot 3 the poo
            // count.
            val peeEventFrame = run {
                val left = frame.left + margin + space + 0 * (space + eventDotSize)
                val top = topY
                RectF(left, top, left + eventDotSize, top + eventDotSize)
            }
            val dotSize = 7f
            drawEventDot(peeEventFrame, EventType.PEE)
            // margin is 2, so this multiplier places the poo dot in slot 2.
            drawEventDot(
                RectF(
                    frame.left + margin + space + margin * (space + eventDotSize),
                    topY, frame.left + margin + space + margin * (space + eventDotSize) + dotSize,
                    topY + dotSize
                ),
                EventType.POO
            )
            drawCount(
                RectF(
                    frame.left + margin + space + 1 * (space + eventDotSize),
                    topY,
                    frame.left + margin + space + 1 * (space + eventDotSize) + dotSize,
                    topY + dotSize
                ), pees
            )
            drawCount(
                RectF(
                    frame.left + margin + space + 3 * (space + eventDotSize),
                    topY,
                    frame.left + margin + space + 3 * (space + eventDotSize) + dotSize,
                    topY + dotSize
                ), poos
            )
        }
    }

    /**
     * Under each column, draws two 12-high rows: a pee dot with that day's non-deleted pee total,
     * and a poo dot with the poo total below it, each formatted through R.string.format_times.
     */
    private fun drawCounts() {
        val time1 = 40f
        val time2 = 40f
        val step = (bounds.width() - time1 - time2) / 7

        val tempHeight = 40f
        val halfHeight = 12f
        // With height 350, the first row starts at 322, which is 12 below the top of the bottom
        // margin and under the date caption.
        val y = bounds.height() - tempHeight + halfHeight

        repeat(7) {
            val left = time1 + it * step
            val date = DateUtils.addDays(from, it)
            val peeCount = RealmQueries.getInstance().queryEqualDate(
                events.where().equalTo(
                    "typeRawValue", EventType.PEE.rawValue
                ), DateUtils.toDateInt(date)
            )
                .equalTo("deleted", false)
                .count()
            val pooCount = RealmQueries.getInstance().queryEqualDate(events.where().equalTo("typeRawValue", EventType.POO.rawValue), DateUtils.toDateInt(date))
                .equalTo("deleted", false)
                .count()

            val x = left + 8
            val eventTimeTopY = y + 2.5f
            drawEventDot(RectF(x, eventTimeTopY, x + 7f, eventTimeTopY + 7f), EventType.PEE)
            val peeTimes = context.getString(R.string.format_times, peeCount)
            PdfDrawer.drawWrappedText(
                peeTimes,
                offsetRect(RectF(left + 20, y, left + step, y + halfHeight)),
                8f,
                Color.BLACK, TextAlign.CENTER
            )
            drawEventDot(RectF(x, eventTimeTopY + halfHeight, x + 7f, eventTimeTopY + halfHeight + 7f), EventType.POO)
            val pooTimes = context.getString(R.string.format_times, pooCount)
            PdfDrawer.drawWrappedText(
                pooTimes,
                offsetRect(RectF(left + 20, y + halfHeight, left + step, y + halfHeight + 12)),
                8f,
                Color.BLACK, TextAlign.CENTER
            )
        }
    }

    private fun drawGrid() {
        val time1 = 40f
        val width = bounds.width() - time1 - 40f

        val time3 = 40f
        val time2 = 30f
        val height = bounds.height() - time2 - time3

        // border.

        val grid = RectF(time1, time2, time1 + width, time2 + height)
        PdfDrawer.drawRect(offsetRect(grid), Color.BLACK, 1f)

        // day columns.
        repeat(7 - 1) {
            // Only the six inner column dividers are drawn; the outer rectangle supplies the first
            // and last edges.
            val x = grid.left + width / 7 * (1 + it)
            val from = PointF(x, grid.top)
            val to = PointF(x, grid.bottom)
            PdfDrawer.setRenderMode(5)
            PdfDrawer.drawLine(
                offsetPoint(from), offsetPoint(to),
                Color.BLACK, 0.4f
            )
            PdfDrawer.resetRenderMode()
        }

        // hour rows.
        repeat(24 - 1) {
            val y = grid.top + height / 24 * (1 + it)
            val from = PointF(grid.left, y)
            val to = PointF(grid.right, y)
            // Lines after hours 3, 6, … 21 skip render mode 6, so every third hour line is drawn
            // differently from the rest. The mode is reset after each line either way.
            if (((it + 1) % 3) != 0) {
                PdfDrawer.setRenderMode(6)
            }
            PdfDrawer.drawLine(
                offsetPoint(from),
                offsetPoint(to), Color.BLACK, 0.25f
            )
            PdfDrawer.resetRenderMode()
        }
    }

    private fun drawHourLabels() {
        val time1 = 40f
        val time2 = 30f
        val height = bounds.height() - time1 - time2

        // Of the values 0..24, only multiples of 3 are labelled, which gives nine labels including
        // the bottom edge.
        repeat(25) {
            if ((it % 3) != 0) {
                return@repeat
            }
            // Centres the 10-high label on its row line: for hour 3 with a grid height of 280, y =
            // 35 - 5 + 30 = 60.
            val y = height / 24 * it - 10f / 2 + 30

            val label = RectF(0f, y, 36f, y + 10)
            // In 24-hour format the labels read 0..24 as they are. With hourStartsAtZero they wrap
            // to 0..11, so 24 reads 0. Otherwise 0, 12 and 24 all read 12.
            val hour = when {
                Localizer.getInstance().use24HourFormat -> {
                    val h24 = it
                    "%d".format(h24)
                }
                Localizer.getInstance().hourStartsAtZero -> {
                    val h11 = it % 12
                    "%d".format(h11)
                }
                else -> {
                    val h12 = (it % 12).let { h -> if (h == 0) 12 else h }
                    "%d".format(h12)
                }
            }
            PdfDrawer.drawWrappedText(
                hour,
                offsetRect(label),
                8f,
                Color.BLACK,
                TextAlign.RIGHT
            )
        }
    }

    private fun drawTitle() {
        val textWidth = 100f
        val textHeight = 20f
        // Centres a 100 by 20 title box at the top edge of bounds, with white 10-point text on
        // backgroundColor.
        val time1 = (bounds.width() - textWidth) / 2
        val frame = RectF(time1, 0f, time1 + textWidth, textHeight)
        PdfDrawer.strokeRect(offsetRect(frame), backgroundColor)
        val title = context.getString(R.string.fragment_summary_segment_napkin) + " - " +
                context.getString(R.string.fragment_edit_event_dialog_time_title)
        PdfDrawer.drawWrappedText(
            title,
            offsetRect(frame),
            10f,
            Color.WHITE,
            TextAlign.CENTER
        )
    }

    /**
     * The order sets the layering: the event dots come last so they are not covered by grid lines.
     */
    override fun onDraw() {
        drawTitle()
        drawGrid()
        drawHourLabels()
        drawTemperatures()
        drawCounts()
        drawEventGrid()
    }

    companion object {
    }
}
