/*
 * Draws one day's summary strip for a PDF diary page: a rounded border, then a row of
 * icon-and-text blocks for breastfeeding, bottle, sleep, pee and poo totals. onDraw draws the
 * border first and the stats on top of it. drawDailyStats works out the totals from the day's
 * events and moves a single x cursor rightwards, so each block that is shown starts just after the
 * previous one. Blocks whose totals are zero are skipped, which shifts the later blocks left.
 * Sleep time comes from calculateSleepSeconds, which also takes the last sleep event from before
 * the day into account.
 */
package app.pdf.dayrecord

import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import app.chart.ChartElement
import app.common.DateUtils
import app.common.IconThemeManager
import app.common.Localizer
import app.common.RealmQueries
import app.model.Baby
import app.model.BabyEvent
import app.model.EventType
import io.realm.RealmResults
import io.realm.Sort
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer
import java.util.Date
import kotlin.math.roundToInt

/**
 * events supplies every total drawn here, while baby.events is queried separately for the sleep
 * state carried over from earlier days.
 */
class DailyEventsView(
    context: Context,
    frame: RectF,
    private val date: Date,
    private val baby: Baby,
    private val events: RealmResults<BabyEvent>,
) : ChartElement(context, frame) {
    /**
     * Inherited color used only for the border stroke.
     */
    private val borderColor = pdf2Color

    private fun drawDailyStats() {
        val iconDimensions = DiaryRecordPage.iconSize
        val iconHeight = iconDimensions.height
        val iconSize = iconDimensions.width

        val breastMilkSummary = BabyEvent.breastMilkSummary(events, Localizer.getInstance().capacityUnit)
        @Suppress("UNCHECKED_CAST")
        val bottleTotals = BabyEvent.bottleTotals(events, Localizer.getInstance().capacityUnit) as java.util.AbstractMap.SimpleEntry<Int, Int>
        // Breast durations are held in seconds and shown as rounded minutes, e.g. a leftSum of 150
        // gives 2.5, which roundToInt turns into 3.
        val minute1 = (breastMilkSummary.leftSum / 60.0).roundToInt()
        val minute2 = (breastMilkSummary.rightSum / 60.0).roundToInt()

        // As with bottleTotals, the key is drawn as a count of times: here the key is the pee
        // count and the value the poo count.
        @Suppress("UNCHECKED_CAST")
        val urineAndStool = BabyEvent.peeAndPooCounts(events) as java.util.AbstractMap.SimpleEntry<Int, Int>

        val names = arrayOf("datetime2", "createdAt")
        val sorts = arrayOf(Sort.ASCENDING, Sort.ASCENDING)
        // Looks only at events dated before this day, sorted by datetime2 and then createdAt
        // ascending, so last() is the most recent non-deleted sleep begin or end before the day,
        // or null if there is none.
        val query = RealmQueries.getInstance().queryLessThanDate(baby.events.where(), DateUtils.toDateInt(date))
        val sleepResults = query
            .beginGroup()
            .equalTo("typeRawValue", EventType.SLEEP_BEGIN.rawValue)
            .or()
            .equalTo("typeRawValue", EventType.SLEEP_END.rawValue)
            .endGroup()
            .equalTo("deleted", false)
            .sort(names, sorts)
            .findAll()
        val lastSleepEvent = if (sleepResults.size > 0) sleepResults.last() else null

        val totalSleepSeconds = calculateSleepSeconds(events, lastSleepEvent, date)
        val sleepHours = (totalSleepSeconds / 3600).toInt()
        // The hours are truncated and the remainder becomes minutes, e.g. 27000 s gives 7 h, then
        // (27000 - 25200) / 60 = 30 min.
        val sleepMinutes = ((totalSleepSeconds - sleepHours * 60 * 60) / 60).toInt()
        // x starts at a 4pt left margin, and y centres the icon vertically within the strip.
        var x = 4f
        val y = (bounds.height() - iconHeight) / 2f

        // Draw breastfeeding summary
        if (breastMilkSummary.count > 0) {
            val iconPath = IconThemeManager.instance.getResourcePath(context, EventType.MOTHERS_MILK)
            PdfDrawer.drawTextBox(iconPath, offsetRect(RectF(x, y, x + iconSize, y + iconHeight)))
            x += iconSize + 2
            val amountText = if (breastMilkSummary.amountSum > 0) "(" + Localizer.getInstance().formatCapacity(breastMilkSummary.amountSum) + ")" else ""
            val text =
                "${context.getString(R.string.format_times, breastMilkSummary.count)}$amountText\n${context.getString(R.string.format_minute, minute1)}/${context.getString(R.string.format_minute, minute2)}"
            val textSize = PdfDrawer.measureText(text, 0f, 8f)
            // The text box is centred vertically in the strip, just to the right of the icon.
            val rect = RectF(x, (bounds.height() - textSize.height) / 2f, x + textSize.width, (bounds.height() + textSize.height) / 2f)
            PdfDrawer.drawWrappedText(text, offsetRect(rect), 8f, Color.BLACK, PdfDrawer.TextAlign.CENTER)
            // Moves past the text plus a 4pt gap, so the next block starts after this one.
            x += textSize.width + 2 * 2
        }

        // Draw bottle summary
        if (bottleTotals.key > 0) {
            val iconPath = IconThemeManager.instance.getMilkPath(context)
            PdfDrawer.drawTextBox(iconPath, offsetRect(RectF(x, y, x + iconSize, y + iconHeight)))
            x += iconSize + 2
            // bottleTotals.key is the number of feeds and value the total amount, shown with the
            // unit symbol.
            val text = context.getString(R.string.format_times, bottleTotals.key) + "\n${String.format("%d", bottleTotals.value)}${Localizer.getInstance().capacityUnitSymbol}"
            val textSize = PdfDrawer.measureText(text, 0f, 8f)
            val rect = RectF(x, (bounds.height() - textSize.height) / 2f, x + textSize.width, (bounds.height() + textSize.height) / 2f)
            PdfDrawer.drawWrappedText(text, offsetRect(rect), 8f, Color.BLACK, PdfDrawer.TextAlign.CENTER)
            x += textSize.width + 2 * 2
        }

        // Draw sleep summary
        if (totalSleepSeconds > 0) {
            val text =
                "${String.format(context.getString(R.string.format_time_duration_hour), sleepHours)}\n${String.format(context.getString(R.string.format_time_duration_minute), sleepMinutes)}"
            val iconPath = IconThemeManager.instance.getResourcePath(context, EventType.SLEEP_BEGIN)
            PdfDrawer.drawTextBox(iconPath, offsetRect(RectF(x, y, x + iconSize, y + iconHeight)))
            x += iconSize + 2
            val textSize = PdfDrawer.measureText(text, 0f, 8f)
            val rect = RectF(x, (bounds.height() - textSize.height) / 2f, x + textSize.width, (bounds.height() + textSize.height) / 2f)
            PdfDrawer.drawWrappedText(text, offsetRect(rect), 8f, Color.BLACK, PdfDrawer.TextAlign.CENTER)
            x += textSize.width + 2 * 2
        }

        // Draw urine summary
        if (urineAndStool.key > 0) {
            val text = context.getString(R.string.format_times, urineAndStool.key)
            val iconPath = IconThemeManager.instance.getResourcePath(context, EventType.PEE)
            PdfDrawer.drawTextBox(iconPath, offsetRect(RectF(x, y, x + iconSize, y + iconHeight)))
            x += iconSize + 2
            val textSize = PdfDrawer.measureText(text, 0f, 8f)
            val rect = RectF(x, (bounds.height() - textSize.height) / 2f, x + textSize.width, (bounds.height() + textSize.height) / 2f)
            PdfDrawer.drawWrappedText(text, offsetRect(rect), 8f, Color.BLACK, PdfDrawer.TextAlign.CENTER)
            x += textSize.width + 2 * 2
        }
        // Draw stool summary
        if (urineAndStool.key > 0 || urineAndStool.value > 0) {
            val text = context.getString(R.string.format_times, urineAndStool.value)
            val iconPath = IconThemeManager.instance.getResourcePath(context, EventType.POO)
            PdfDrawer.drawTextBox(iconPath, offsetRect(RectF(x, y, x + iconSize, y + iconHeight)))
            x += iconSize + 2
            val textSize = PdfDrawer.measureText(text, 0f, 8f)
            val rect = RectF(x, (bounds.height() - textSize.height) / 2f, x + textSize.width, (bounds.height() + textSize.height) / 2f)
            // As the final block, this one does not move x on.
            PdfDrawer.drawWrappedText(text, offsetRect(rect), 8f, Color.BLACK, PdfDrawer.TextAlign.CENTER)
        }
    }

    private fun drawBorder() {
        val dim = DiaryRecordPage
        // Insetting the rect by half the stroke width keeps the whole stroke inside the element's
        // bounds.
        val space = dim.borderWidth / 2
        val rect = RectF(0f, 0f, bounds.width(), bounds.height())
        rect.inset(space.toFloat(), space.toFloat())
        val radius = dim.strokeGap
        // The same strokeGap radius is used for all four corners.
        PdfDrawer.drawRoundRect(offsetRect(rect), radius, radius, radius, radius, borderColor, dim.borderWidth)
    }

    private fun calculateSleepSeconds(
        events: RealmResults<BabyEvent>,
        latestEvent: BabyEvent?,
        date: Date
    ): Double {
        var seconds = 0.0

        // Only the day's sleep begin and end events take part in the sum.
        val sleepEvents = events.where()
            .beginGroup()
            .equalTo("typeRawValue", EventType.SLEEP_BEGIN.rawValue)
            .or()
            .equalTo("typeRawValue", EventType.SLEEP_END.rawValue)
            .endGroup()
            .findAll()

        var paired = 0

        if (sleepEvents.size > 0) {
            val firstEvent = sleepEvents.first()!!
            // This is the first event's index in the manager's full sleep list. Adding i to it
            // gives the position each later event is checked against with isEventAt, and events
            // that fail the check are skipped.
            val firstSleepEventPosition = firstEvent.eventManager.querySleepEvents().indexOf(firstEvent)

            // 先頭のEventがsleependの場合
            for (i in 0 until sleepEvents.size) {
                val event = sleepEvents[i]!!
                if (!event.isEventAt(firstSleepEventPosition + i)) continue
                if (event.eventType == EventType.SLEEP_END) {
                    seconds += event.secondsOfDay
                }
                break
            }

            // SleepBeginが含まれる全ての組み合わせのtotalSecondsを計算
            for (i in 0 until sleepEvents.size) {
                val event = sleepEvents[i]!!
                if (!event.isEventAt(firstSleepEventPosition + i)) continue
                paired++
                if (event.eventType == EventType.SLEEP_BEGIN) {
                    event.findNextSleepBegin()?.let { next ->
                        seconds += if (event.sortKey == next.sortKey) next.secondsSince(event) else (86400 - event.secondsOfDay).toDouble()
                    }
                }
            }
        }

        // 末尾のindex側の条件
        sleepEvents.lastOrNull()?.let { lastEvent ->
            if (lastEvent.eventType == EventType.SLEEP_BEGIN && lastEvent.isSleepPaired) {
                if (lastEvent.findNextSleepBegin() == null) {
                    val nextDateTime = lastEvent.secondsOfDay
                    val diff = 86400 - nextDateTime
                    seconds += diff.toDouble()
                }
            }
        }

        // 1つもペアになっているものが無い場合
        if (paired == 0) {
            latestEvent?.let { event ->
                if (event.eventType == EventType.SLEEP_BEGIN) {
                    seconds += 24 * 60 * 60
                }
            }
        }
        return seconds
    }

    /**
     * The border goes first, so the stats are drawn over it.
     */
    override fun onDraw() {
        drawBorder()
        drawDailyStats()
    }

    companion object
}
