/*
 * Plots a baby's head and chest circumference measurements as dots joined by a polyline across 49
 * months of a PDF chart. Each plot method queries the baby's non-deleted events of one type and
 * splits the time after the birthday, or after the due date for the adjusted curves, into 49
 * monthly spans. Within each span it keeps the largest value per day, then maps every kept value
 * to a point. The vertical mapping uses the scale and offset helpers in the companion object,
 * which PdfGrowthAxes also reads to label the same scale.
 */
package app.growth.chart

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import app.chart.ChartElement
import app.common.AppSettings
import app.common.DateUtils
import app.common.Localizer
import app.common.RealmQueries
import app.growth.GrowthSource
import app.model.Baby
import app.model.BabyEvent
import app.model.EventType
import io.realm.RealmResults
import java.util.Calendar
import java.util.Date
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer

class PdfGrowthCurve(context: Context, frame: RectF, private val baby: Baby, private val events: RealmResults<BabyEvent>, private val source: GrowthSource, private val lengthUnitType: Localizer.LengthUnit) : ChartElement(context, frame) {
    /**
     * This must match the 15 rows in PdfGrowthAxes, because each point's height divides the frame
     * height by this count; changing one without the other misaligns points and labels.
     */
    private val gridRows = 15
    private val gridStep = 12

    /**
     * The adjusted curves need the setting and a nonzero due date. They are drawn first, in red,
     * so the birthday-based curves drawn afterwards lie on top where the two overlap.
     */
    override fun onDraw() {
        if (AppSettings.getBoolean(context, "enable_adjusted_graph", false) && baby.dueDateValue > 0) {
            plotHeadAndChestAdjusted()
        }
        plotHeadAndChest()
    }

    private fun plotHeadAndChest() {
        plotHead()
        plotChest()
    }

    private fun plotHeadAndChestAdjusted() {
        plotHeadAdjusted()
        plotChestAdjusted()
    }

    private fun plotChest() {
        val chestEvents = baby.eventList.where()
                .equalTo("typeRawValue", EventType.CHEST.rawValue)
                .equalTo("deleted", false)
                .findAll()

        // A zero birthday value or a null birthday date gives the spans no origin, so nothing is
        // plotted.
        if (baby.birthdayValue == 0) return
        val birthdayDate = baby.birthdayDate ?: return
        val offset = chestOffset(lengthUnitType)
        val scale = chestScale(lengthUnitType)
        val monthList = ArrayList<MonthValue>()

        // The 49 spans cover months 0 to 48 after the birthday, which matches the 48 month widths
        // that chestPoints spreads across the frame.
        for (i in 0 until 49) {
            val startDate = DateUtils.addMonths(birthdayDate, i)
            // The value computed below as monthIndex is the number of days from startDate to
            // endDate: from the 15th of a 31-day month to the 15th of the next month it is 31 − 14
            // + 14 = 31.
            val endDate = DateUtils.addMonths(birthdayDate, i + 1)

            // 開始日
            val dayOfMonthForStartDate = DateUtils.getDayOfMonth(startDate)
            // 月末の日付
            val daysInMonthForStartDate = DateUtils.daysInMonth(startDate)
            // 終了日
            val dayOfMonthForEndDat = DateUtils.getDayOfMonth(endDate)
            // 月
            val monthIndex = daysInMonthForStartDate - (dayOfMonthForStartDate - 1) + (dayOfMonthForEndDat - 1)

            // Keys are day offsets from startDate and values are the largest measurement on that
            // day, so several entries on one date give a single point.
            val monthResults = HashMap<Int, Double>()
            val monthEvents = RealmQueries.getInstance()
                    .betweenDates(chestEvents.where(), DateUtils.toRealmDate(startDate), DateUtils.toRealmDate(endDate))
                    .findAll()
            // Inch mode converts each centimetre value before comparing, so both branches store
            // values in the chart's unit and the maximum is taken in that unit.
            when (lengthUnitType) {
                Localizer.LengthUnit.CM -> for (event in monthEvents) {
                    val d = event.dateTime2Date
                    val index = dayOfMonthDiff(startDate, d)
                    val preValue = monthResults[index] ?: 0.0
                    val value = event.valueAmount
                    monthResults[index] = Math.max(preValue, value)
                }
                Localizer.LengthUnit.INCH -> for (event in monthEvents) {
                    val d = event.dateTime2Date
                    val index = dayOfMonthDiff(startDate, d)
                    val preValue = monthResults[index] ?: 0.0
                    val value = Localizer.getInstance().cmToInches(event.valueAmount)
                    monthResults[index] = Math.max(preValue, value)
                }
            }

            val monthValue = MonthValue(monthIndex, monthResults)
            monthList.add(monthValue)
        }
        val points = ArrayList<PointF>()
        // Points are gathered month by month in span order, so across months the polyline advances
        // from left to right.
        for (i in 0 until 49) {
            if (i < monthList.size) {
                val month = monthList[i]
                points.addAll(chestPoints(bounds, month, i, 49, scale, offset))
            }
        }
        val color = context.getColor(R.color.pdf_growth_curve_chest)
        for (point in points) {
            drawPoint(point, color)
        }
        // Dots are drawn even when fewer than two points exist and drawPolyline therefore draws
        // nothing.
        drawPolyline(points, color)
    }

    /**
     * Same procedure as plotChest, but the spans start at the due date and all points and lines
     * are red. It returns without drawing when the due date value is zero or the date is null.
     */
    private fun plotChestAdjusted() {
        val chestEvents = baby.eventList.where()
                .equalTo("typeRawValue", EventType.CHEST.rawValue)
                .equalTo("deleted", false)
                .findAll()

        if (baby.dueDateValue == 0) return
        val dueDate = baby.dueDate ?: return
        val offset = chestOffset(lengthUnitType)
        val scale = chestScale(lengthUnitType)
        val monthList = ArrayList<MonthValue>()

        for (i in 0 until 49) {
            val startDate = DateUtils.addMonths(dueDate, i)
            val endDate = DateUtils.addMonths(dueDate, i + 1)

            // 開始日
            val dayOfMonthForStartDate = DateUtils.getDayOfMonth(startDate)
            // 月末の日付
            val daysInMonthForStartDate = DateUtils.daysInMonth(startDate)
            // 終了日
            val dayOfMonthForEndDat = DateUtils.getDayOfMonth(endDate)
            // 月
            val monthIndex = daysInMonthForStartDate - (dayOfMonthForStartDate - 1) + (dayOfMonthForEndDat - 1)

            val monthResults = HashMap<Int, Double>()
            val adjustedMonthValueResults = HashMap<Int, Double>()

            val monthEvents = RealmQueries.getInstance()
                    .betweenDates(chestEvents.where(), DateUtils.toRealmDate(startDate), DateUtils.toRealmDate(endDate))
                    .findAll()

            when (lengthUnitType) {
                Localizer.LengthUnit.CM -> for (event in monthEvents) {
                    val d = event.dateTime2Date
                    val index = dayOfMonthDiff(startDate, d)
                    val preValue = monthResults[index] ?: 0.0
                    val value = event.valueAmount
                    monthResults[index] = Math.max(preValue, value)
                }
                Localizer.LengthUnit.INCH -> for (event in monthEvents) {
                    val d = event.dateTime2Date
                    val index = dayOfMonthDiff(startDate, d)
                    val preValue = monthResults[index] ?: 0.0
                    val value = Localizer.getInstance().cmToInches(event.valueAmount)
                    monthResults[index] = Math.max(preValue, value)
                }
            }

            val monthValue = MonthValue(monthIndex, monthResults)
            monthList.add(monthValue)
        }
        val points = ArrayList<PointF>()
        for (i in 0 until 49) {
            if (i < monthList.size) {
                val month = monthList[i]
                points.addAll(chestPoints(bounds, month, i, 49, scale, offset))
            }
        }
        for (point in points) {
            drawPoint(point, Color.RED)
        }
        drawPolyline(points, Color.RED)
    }

    /**
     * Traces the points in list order as one path, each shifted by offsetPoint, with line width
     * 0.5 and the given colour as the fill colour; with fewer than two points there is nothing to
     * connect.
     */
    private fun drawPolyline(points: ArrayList<PointF>, color: Int) {
        if (points.size < 2) return

        PdfDrawer.setLineWidth(0.5f)
        PdfDrawer.setFillColor(color)

        PdfDrawer.moveTo(offsetPoint(points[0]))
        for (i in 1 until points.size) {
            PdfDrawer.lineTo(offsetPoint(points[i]))
        }
        PdfDrawer.fillPath()
    }

    /**
     * Marks one measurement with a circle of radius 1 in the given colour.
     */
    private fun drawPoint(point: PointF, color: Int) {
        PdfDrawer.strokeCircle(offsetPoint(point), 1F, color)
    }

    /**
     * Each month gets width/48 of the frame, and each day gets that width divided by the span's
     * day count; one grid row covers headScale units above headOffset. For a 480 by 300 frame,
     * month 2 of 31 days, day 10 and a 40 cm head: monthWidth is 10 and x = 20 + 10·10/31 ≈ 23.2;
     * verticalScale is 300/15/4 = 5 and y = 300 − 16·5 = 220. A value below the offset gives a y
     * greater than the frame height.
     */
    private fun headPoints(drawFrame: RectF, month: MonthValue, monthIndex: Int, totalMonth: Int, headScale: Double, headOffset: Double): ArrayList<PointF> {
        val results = ArrayList<PointF>()
        val monthWidth = drawFrame.width() / (totalMonth - 1)
        val dayOffset = monthWidth / (month.monthIndex)
        val verticalScale = drawFrame.height() / gridRows / headScale.toFloat()
        for (dateIndex in month.values.keys.toList()) {
            val value = month.values[dateIndex] ?: 0.0
            val top = drawFrame.height() - (value - headOffset).toFloat() * verticalScale
            val x2 = monthIndex * monthWidth + dateIndex * dayOffset
            results.add(PointF(x2, top))
        }
        return results
    }

    /**
     * Uses the same mapping as headPoints but with the chest scale and offset; in inches, a 16 in
     * chest lies (16 − (−4)) / 2 = 10 rows above the bottom.
     */
    private fun chestPoints(drawFrame: RectF, month: MonthValue, monthIndex: Int, totalMonth: Int, chestScale: Double, chestOffset: Double): ArrayList<PointF> {
        val results = ArrayList<PointF>()
        val monthWidth = drawFrame.width() / (totalMonth - 1)
        val dayOffset = monthWidth / (month.monthIndex)
        val verticalScale = drawFrame.height() / gridRows / chestScale.toFloat()
        for (dateIndex in month.values.keys.toList()) {
            val value = month.values[dateIndex] ?: 0.0
            val top = drawFrame.height() - (value - chestOffset).toFloat() * verticalScale
            val x2 = monthIndex * monthWidth + dateIndex * dayOffset
            results.add(PointF(x2, top))
        }
        return results
    }

    /**
     * Head counterpart of plotChest: the same 49 birthday-based spans and per-day maximum, mapped
     * with headScale and headOffset and drawn in the head colour.
     */
    private fun plotHead() {
        val headEvents = baby.eventList.where()
                .equalTo("typeRawValue", EventType.HEAD.rawValue)
                .equalTo("deleted", false)
                .findAll()

        if (baby.birthdayValue == 0) return
        val birthdayDate = baby.birthdayDate ?: return
        val offset = headOffset(lengthUnitType)
        val scale = headScale(lengthUnitType)
        val monthList = ArrayList<MonthValue>()

        for (i in 0 until 49) {
            val startDate = DateUtils.addMonths(birthdayDate, i)
            val endDate = DateUtils.addMonths(birthdayDate, i + 1)

            // 開始日
            val dayOfMonthForStartDate = DateUtils.getDayOfMonth(startDate)
            // 月末の日付
            val daysInMonthForStartDate = DateUtils.daysInMonth(startDate)
            // 終了日
            val dayOfMonthForEndDat = DateUtils.getDayOfMonth(endDate)
            // 月
            val monthIndex = daysInMonthForStartDate - (dayOfMonthForStartDate - 1) + (dayOfMonthForEndDat - 1)

            val monthResults = HashMap<Int, Double>()
            val monthEvents = RealmQueries.getInstance()
                    .betweenDates(headEvents.where(), DateUtils.toRealmDate(startDate), DateUtils.toRealmDate(endDate))
                    .findAll()
            when (lengthUnitType) {
                Localizer.LengthUnit.CM -> for (event in monthEvents) {
                    val d = event.dateTime2Date
                    val index = dayOfMonthDiff(startDate, d)
                    val preValue = monthResults[index] ?: 0.0
                    val value = event.valueAmount
                    monthResults[index] = Math.max(preValue, value)
                }
                Localizer.LengthUnit.INCH -> for (event in monthEvents) {
                    val d = event.dateTime2Date
                    val index = dayOfMonthDiff(startDate, d)
                    val preValue = monthResults[index] ?: 0.0
                    val value = Localizer.getInstance().cmToInches(event.valueAmount)
                    monthResults[index] = Math.max(preValue, value)
                }
            }

            val monthValue = MonthValue(monthIndex, monthResults)
            monthList.add(monthValue)
        }
        val points = ArrayList<PointF>()
        for (i in 0 until 49) {
            if (i < monthList.size) {
                val month = monthList[i]
                points.addAll(headPoints(bounds, month, i, 49, scale, offset))
            }
        }
        val color = context.getColor(R.color.pdf_growth_curve_head)
        for (point in points) {
            drawPoint(point, color)
        }
        drawPolyline(points, color)
    }

    /**
     * Due-date version of plotHead, drawn in red, which returns early when the due date value is
     * zero or the date is null.
     */
    private fun plotHeadAdjusted() {
        val headEvents = baby.eventList.where()
                .equalTo("typeRawValue", EventType.HEAD.rawValue)
                .equalTo("deleted", false)
                .findAll()

        if (baby.dueDateValue == 0) return
        val dueDate = baby.dueDate ?: return
        val offset = headOffset(lengthUnitType)
        val scale = headScale(lengthUnitType)
        val monthList = ArrayList<MonthValue>()

        for (i in 0 until 49) {
            val startDate = DateUtils.addMonths(dueDate, i)
            val endDate = DateUtils.addMonths(dueDate, i + 1)

            // 開始日
            val dayOfMonthForStartDate = DateUtils.getDayOfMonth(startDate)
            // 月末の日付
            val daysInMonthForStartDate = DateUtils.daysInMonth(startDate)
            // 終了日
            val dayOfMonthForEndDat = DateUtils.getDayOfMonth(endDate)
            // 月
            val monthIndex = daysInMonthForStartDate - (dayOfMonthForStartDate - 1) + (dayOfMonthForEndDat - 1)

            val monthResults = HashMap<Int, Double>()
            val adjustedMonthValueResults = HashMap<Int, Double>()

            val monthEvents = RealmQueries.getInstance()
                    .betweenDates(headEvents.where(), DateUtils.toRealmDate(startDate), DateUtils.toRealmDate(endDate))
                    .findAll()

            when (lengthUnitType) {
                Localizer.LengthUnit.CM -> for (event in monthEvents) {
                    val d = event.dateTime2Date
                    val index = dayOfMonthDiff(startDate, d)
                    val preValue = monthResults[index] ?: 0.0
                    val value = event.valueAmount
                    monthResults[index] = Math.max(preValue, value)
                }
                Localizer.LengthUnit.INCH -> for (event in monthEvents) {
                    val d = event.dateTime2Date
                    val index = dayOfMonthDiff(startDate, d)
                    val preValue = monthResults[index] ?: 0.0
                    val value = Localizer.getInstance().cmToInches(event.valueAmount)
                    monthResults[index] = Math.max(preValue, value)
                }
            }

            val monthValue = MonthValue(monthIndex, monthResults)
            monthList.add(monthValue)
        }
        val points = ArrayList<PointF>()
        for (i in 0 until 49) {
            if (i < monthList.size) {
                val month = monthList[i]
                points.addAll(headPoints(bounds, month, i, 49, scale, offset))
            }
        }
        for (point in points) {
            drawPoint(point, Color.RED)
        }
        drawPolyline(points, Color.RED)
    }

    /**
     * Returns how many days d2 lies after d1, assuming d2 falls within one month after d1. It is
     * the plain day-of-month difference, or, when d2's day is smaller, the days left in d1's month
     * plus d2's day. For 20 January and 3 February, 3 − 20 is negative, so the result is 31 − 20 +
     * 3 = 14. Both calendars use the default time zone.
     */
    private fun dayOfMonthDiff(d1: Date, d2: Date): Int {
        // d3 < d4 である
        val d3 = Calendar.getInstance()
        d3.time = d1
        val d4 = Calendar.getInstance()
        d4.time = d2
        val diff = d4[Calendar.DAY_OF_MONTH] - d3[Calendar.DAY_OF_MONTH]
        return when {
            diff < 0 -> {
                d3.getActualMaximum(Calendar.DAY_OF_MONTH) - d3[Calendar.DAY_OF_MONTH] + d4[Calendar.DAY_OF_MONTH]
            }
            else -> diff
        }
    }

    /**
     * monthIndex holds the day count of the span, not its position among the 49, and serves as the
     * divisor for day spacing; values maps day offsets to measurements.
     */
    private class MonthValue(val monthIndex: Int, val values: HashMap<Int, Double>)

    companion object {

        /**
         * Each grid row spans this many units above headOffset; in centimetres that is 4 cm per
         * row from 24 cm, so the eighth row stands for 56 cm.
         */
        fun headScale(unitType: Localizer.LengthUnit): Double {
            return when (unitType) {
                Localizer.LengthUnit.CM -> 4.0
                Localizer.LengthUnit.INCH -> 2.0
            }
        }

        fun headOffset(unitType: Localizer.LengthUnit): Double {
            return when (unitType) {
                Localizer.LengthUnit.CM -> 24.0
                Localizer.LengthUnit.INCH -> 10.0
            }
        }

        /**
         * Chest rows use the same step per row as head rows in both units.
         */
        fun chestScale(unitType: Localizer.LengthUnit): Double {
            return when (unitType) {
                Localizer.LengthUnit.CM -> 4.0
                Localizer.LengthUnit.INCH -> 2.0
            }
        }

        /**
         * The chest baseline sits far below the head baseline, at 4 cm or −4 in, so a 40 cm chest
         * lies (40 − 4)/4 = 9 rows up while a 40 cm head lies 4 rows up.
         */
        fun chestOffset(unitType: Localizer.LengthUnit): Double {
            return when (unitType) {
                Localizer.LengthUnit.CM -> 4.0
                Localizer.LengthUnit.INCH -> -4.0
            }
        }
    }
}
