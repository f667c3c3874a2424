/*
 * Plots a baby's recorded heights and weights on a PDF growth-curve page as small circles joined
 * by filled paths. onDraw always runs a pass anchored on the birthday, with heights in blue and
 * weights in green. When the "enable_adjusted_graph" setting is on and a due date is set, it first
 * runs a red pass anchored on the due date. Each pass cuts time into month slices from its anchor
 * date and keeps the largest reading per day in MonthValues. It then places each day on x by month
 * column plus day offset, and each value on y through the ScaleTable minimum and step. All drawing
 * goes through PdfDrawer, with coordinates passed through offsetPoint.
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
import app.common.Localizer.LengthUnit
import app.common.Localizer.WeightUnit
import app.common.RealmQueries
import app.growth.GrowthSource
import app.growth.chart.GrowthCurvePage3.CurveType
import app.model.Baby
import app.model.EventType
import io.realm.RealmResults
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer
import java.util.Calendar
import java.util.Date

/**
 * pageType picks both the number of month slices and the axis scale. lengthUnit and weightUnit
 * decide whether readings stored in centimetres and kilograms are converted before plotting.
 */
class GrowthCurvePage(
    context: Context,
    frame: RectF,
    private val baby: Baby,
    private val events: RealmResults<*>,
    private val pageType: GrowthCurvePage3.CurveType,
    private val source: GrowthSource,
    private val weightUnit: WeightUnit,
    private val lengthUnit: LengthUnit,
) : ChartElement(context, frame) {

    /**
     * Number of vertical grid rows. The y scale divides the page height by it, so the top edge
     * sits at min + 15 * step.
     */
    private val gridDivisions: Int = 15
    private val gridColumns: Int = 12

    /**
     * One month slice. dayCount splits the month's column width into day steps, and values maps a
     * day offset from the slice start to the largest reading on that day.
     */
    private class MonthValues(
        val dayCount: Int,
        val values: HashMap<Int, Double>
    )

    /**
     * Same pipeline as drawCurves, except months are counted from the due date instead of the
     * birthday and every point and path is red.
     */
    private fun drawAdjustedCurves() {
        /**
         * Only non-deleted readings of each type are kept; each month slice then narrows these
         * results to its own date range.
         */
        var heightResults = baby.eventList
            .where()
            .equalTo("typeRawValue", EventType.BODY_HEIGHT.rawValue)
            .equalTo("deleted", false)
            .findAll()
        var weightResults = baby.eventList
            .where()
            .equalTo("typeRawValue", EventType.BODY_WEIGHT.rawValue)
            .equalTo("deleted", false)
            .findAll()

        /**
         * Both a zero raw due-date value and a null parsed date end the pass before anything is
         * drawn.
         */
        if (baby.getDueDateValue() == 0) return
        val dueDate = baby.getDueDate() ?: return

        val weightMin = ScaleTable.weightMin(weightUnit, pageType)
        val weightStep = ScaleTable.weightStep(weightUnit, pageType)
        val lengthMin = ScaleTable.lengthMin(lengthUnit, pageType)
        val lengthStep = ScaleTable.lengthStep(lengthUnit, pageType)

        /**
         * One more slice than there are columns, so the 12-column width split of HEIGHT_WEIGHT1
         * gets 13 slices. HEAD uses the same span as HEIGHT_WEIGHT4.
         */
        val months = when (pageType) {
            CurveType.HEIGHT_WEIGHT1 -> 13
            CurveType.HEIGHT_WEIGHT2 -> 25
            CurveType.HEIGHT_WEIGHT4 -> 49
            CurveType.HEIGHT_WEIGHT12 -> 145
            CurveType.HEAD -> 49
        }

        val monthHeightValues = ArrayList<MonthValues>()
        val monthWeightValues = ArrayList<MonthValues>()
        for (i in 0 until months) {
            val startDate = DateUtils.addMonths(dueDate, i)
            val endDate = DateUtils.addMonths(dueDate, i + 1)
            // Length of the slice in days, spanning two calendar months. Example: start on the
            // 15th of a 31-day month and end on the 15th of the next gives 31 - 14 + 14 = 31.
            val days = DateUtils.daysInMonth(startDate) - (DateUtils.getDayOfMonth(startDate) - 1) +
                (DateUtils.getDayOfMonth(endDate) - 1)
            val heightValues = HashMap<Int, Double>()
            val weightValues = HashMap<Int, Double>()

            // Both range bounds are cut back to midnight, so slices are split on calendar days
            // rather than on the anchor's time of day.
            val heightEvents = RealmQueries.getInstance()
                .betweenDates(heightResults.where(), DateUtils.toRealmDate(DateUtils.startOfDay(startDate)), DateUtils.toRealmDate(DateUtils.startOfDay(endDate)))
                .findAll()
            val weightEvents = RealmQueries.getInstance()
                .betweenDates(weightResults.where(), DateUtils.toRealmDate(DateUtils.startOfDay(startDate)), DateUtils.toRealmDate(DateUtils.startOfDay(endDate)))
                .findAll()

            // Keeps only the largest reading per day offset, so several measurements on one day
            // become one point. Values are converted to inches only for INCH.
            when (lengthUnit) {
                LengthUnit.CM -> heightEvents.forEach {
                    var d = dayOffset(startDate, it.getDateTime2Date())
                    heightValues[d] = Math.max(heightValues[d] ?: 0.0, it.getValueAmount())
                }
                LengthUnit.INCH -> heightEvents.forEach {
                    var d = dayOffset(startDate, it.getDateTime2Date())
                    heightValues[d] = Math.max(heightValues[d] ?: 0.0,
                        Localizer.getInstance().cmToInches(it.getValueAmount()))
                }
            }
            // Weights are stored in kilograms and converted to pounds only for LBS, again keeping
            // the daily maximum.
            when (weightUnit) {
                WeightUnit.KG -> weightEvents.forEach {
                    var d = dayOffset(startDate, it.getDateTime2Date())
                    weightValues[d] = Math.max(weightValues[d] ?: 0.0, it.getValueAmount())
                }
                WeightUnit.LBS -> weightEvents.forEach {
                    var d = dayOffset(startDate, it.getDateTime2Date())
                    weightValues[d] = Math.max(weightValues[d] ?: 0.0,
                        Localizer.getInstance().kgToLbs(it.getValueAmount()))
                }
            }
            monthHeightValues.add(MonthValues(days, heightValues))
            monthWeightValues.add(MonthValues(days, weightValues))
        }

        /**
         * Points from every month go into one list in month order, so each polyline runs across
         * month boundaries.
         */
        val heightPoints = ArrayList<PointF>()
        val weightPoints = ArrayList<PointF>()
        for (i in 0 until months) {
            if (i < monthHeightValues.size) {
                heightPoints.addAll(heightPoints(monthHeightValues[i], i, months,
                    lengthStep, lengthMin))
            }
            if (i < monthWeightValues.size) {
                weightPoints.addAll(weightPoints(monthWeightValues[i], i, months,
                    weightStep, weightMin))
            }
        }
        /**
         * Dots are drawn before the path of the same colour.
         */
        for (p in heightPoints) {
            drawPoint(p, Color.RED)
        }
        drawPolyline(heightPoints, Color.RED)
        for (p in weightPoints) {
            drawPoint(p, Color.RED)
        }
        drawPolyline(weightPoints, Color.RED)
    }

    /**
     * Outlines a circle of radius 1 at the point after offsetPoint.
     */
    private fun drawPoint(p: PointF, color: Int) {
        PdfDrawer.strokeCircle(offsetPoint(p), 1f, color)
    }

    /**
     * Birthday-anchored pass. It returns without drawing if the birthday value is 0 or no birthday
     * date can be read.
     */
    private fun drawCurves() {
        var heightResults = baby.eventList
                .where()
                .equalTo("typeRawValue", EventType.BODY_HEIGHT.rawValue)
                .equalTo("deleted", false)
                .findAll()
        var weightResults = baby.eventList
                .where()
                .equalTo("typeRawValue", EventType.BODY_WEIGHT.rawValue)
                .equalTo("deleted", false)
                .findAll()

        if (baby.getBirthdayValue() == 0) return
        val birthday = baby.getBirthdayDate() ?: return

        val weightMin = ScaleTable.weightMin(weightUnit, pageType)
        val weightStep = ScaleTable.weightStep(weightUnit, pageType)
        val lengthMin = ScaleTable.lengthMin(lengthUnit, pageType)
        val lengthStep = ScaleTable.lengthStep(lengthUnit, pageType)

        val months = when (pageType) {
            CurveType.HEIGHT_WEIGHT1 -> 13
            CurveType.HEIGHT_WEIGHT2 -> 25
            CurveType.HEIGHT_WEIGHT4 -> 49
            CurveType.HEIGHT_WEIGHT12 -> 145
            CurveType.HEAD -> 49
        }

        val monthHeightValues = ArrayList<MonthValues>()
        val monthWeightValues = ArrayList<MonthValues>()
        for (i in 0 until months) {
            val startDate = DateUtils.addMonths(birthday, i)
            val endDate = DateUtils.addMonths(birthday, i + 1)
            val days = DateUtils.daysInMonth(startDate) - (DateUtils.getDayOfMonth(startDate) - 1) +
                (DateUtils.getDayOfMonth(endDate) - 1)
            val heightValues = HashMap<Int, Double>()
            val weightValues = HashMap<Int, Double>()

            val heightEvents = RealmQueries.getInstance()
                    .betweenDates(heightResults.where(), DateUtils.toRealmDate(DateUtils.startOfDay(startDate)), DateUtils.toRealmDate(DateUtils.startOfDay(endDate)))
                    .findAll()
            val weightEvents = RealmQueries.getInstance()
                    .betweenDates(weightResults.where(), DateUtils.toRealmDate(DateUtils.startOfDay(startDate)), DateUtils.toRealmDate(DateUtils.startOfDay(endDate)))
                    .findAll()

            when (lengthUnit) {
                LengthUnit.CM -> heightEvents.forEach {
                    var d = dayOffset(startDate, it.getDateTime2Date())
                    heightValues[d] = Math.max(heightValues[d] ?: 0.0, it.getValueAmount())
                }
                LengthUnit.INCH -> heightEvents.forEach {
                    var d = dayOffset(startDate, it.getDateTime2Date())
                    heightValues[d] = Math.max(heightValues[d] ?: 0.0,
                            Localizer.getInstance().cmToInches(it.getValueAmount()))
                }
            }
            when (weightUnit) {
                WeightUnit.KG -> weightEvents.forEach {
                    var d = dayOffset(startDate, it.getDateTime2Date())
                    weightValues[d] = Math.max(weightValues[d] ?: 0.0, it.getValueAmount())
                }
                WeightUnit.LBS -> weightEvents.forEach {
                    var d = dayOffset(startDate, it.getDateTime2Date())
                    weightValues[d] = Math.max(weightValues[d] ?: 0.0,
                            Localizer.getInstance().kgToLbs(it.getValueAmount()))
                }
            }
            monthHeightValues.add(MonthValues(days, heightValues))
            monthWeightValues.add(MonthValues(days, weightValues))
        }

        val heightPoints = ArrayList<PointF>()
        val weightPoints = ArrayList<PointF>()
        for (i in 0 until months) {
            if (i < monthHeightValues.size) {
                heightPoints.addAll(heightPoints(monthHeightValues[i], i, months,
                        lengthStep, lengthMin))
            }
            if (i < monthWeightValues.size) {
                weightPoints.addAll(weightPoints(monthWeightValues[i], i, months,
                        weightStep, weightMin))
            }
        }
        // Heights and weights take separate colours from resources, so the two curves stay apart
        // on the same grid.
        val blue = context.getColor(R.color.pdf_growth_curve_blue)
        for (p in heightPoints) {
            drawPoint(p, blue)
        }
        drawPolyline(heightPoints, blue)
        val green = context.getColor(R.color.pdf_growth_curve_green)
        for (p in weightPoints) {
            drawPoint(p, green)
        }
        drawPolyline(weightPoints, green)
    }

    /**
     * Fewer than two points draws nothing. Otherwise the line width and fill colour are set first,
     * then one path runs from the first point through each later one and is filled with the
     * colour.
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
     * Maps one month's readings to chart coordinates. x is position * width + day * dayWidth: on
     * HEIGHT_WEIGHT1 the width splits into 12 columns, so day 10 of a 31-day slice in month 3
     * lands 3 columns plus 10/31 of a column from the left. y is measured up from the bottom edge.
     */
    private fun heightPoints(values: MonthValues, position: Int, months: Int,
                             step: Double, min: Double): ArrayList<PointF> {
        var points = ArrayList<PointF>()

        val width = size.width() / (months - 1)
        val dayWidth = width / values.dayCount
        // Pixels per value unit: one of the gridDivisions rows spans `step` units. With CM on
        // HEIGHT_WEIGHT1 (step 5, min 10), a 60 cm reading sits (60 - 10) / (15 * 5) = 2/3 of the
        // height above the bottom edge.
        val height = size.height() / gridDivisions / step.toFloat()

        for (day in values.values.keys.toList()) {
            val value = values.values[day] ?: 0.0
            val point = PointF(position * width + day * dayWidth,
                    size.height() - ((value - min).toFloat() * height))
            points.add(point)
        }
        return points
    }

    /**
     * Counts days using only the day of month. Example: start on the 15th of a 31-day month and
     * event on the 3rd of the next gives 3 - 15 = -12, so (31 - 15) + 3 = 19. Month, year and time
     * are not compared, so the count only holds when the event lies in the start's month or the
     * following one.
     */
    private fun dayOffset(startDate: Date, eventDate: Date): Int {
        val start = Calendar.getInstance()
        start.time = startDate
        val event = Calendar.getInstance()
        event.time = eventDate
        var offset = event.get(Calendar.DATE) - start.get(Calendar.DATE)
        if (offset < 0) {
            offset = (start.getActualMaximum(Calendar.DAY_OF_MONTH) -
                    start.get(Calendar.DATE)) + event.get(Calendar.DATE)
        }
        return offset
    }

    /**
     * Same mapping as heightPoints, fed with the weight scale and the month's weight values.
     */
    private fun weightPoints(values: MonthValues, position: Int, months: Int,
                             step: Double, min: Double): ArrayList<PointF> {
        val points = ArrayList<PointF>()

        val width = size.width() / (months - 1)
        val dayWidth = width / values.dayCount
        val height = size.height() / gridDivisions / step.toFloat()

        for (day in values.values.keys.toList()) {
            val value = values.values[day] ?: 0.0
            val point = PointF(position * width + day * dayWidth,
                    size.height() - ((value - min).toFloat() * height))
            points.add(point)
        }
        return points
    }

    /**
     * The adjusted pass runs first, so the birthday curves paint over the red ones where they
     * overlap. The setting defaults to false when it is unset.
     */
    override fun onDraw() {
        val adjustedCurvesEnabled = AppSettings.getBoolean(context,
            "enable_adjusted_graph", false)
        if (adjustedCurvesEnabled && baby.getDueDateValue() > 0) {
            drawAdjustedCurves()
        }
        drawCurves()
    }

    /**
     * Axis scale per unit and page type. The min values give the value placed on the
     * bottom edge. The step values give units per grid division.
     */
    companion object ScaleTable {
        /**
         * LBS on HEIGHT_WEIGHT1 starts at 4 lb; with a step of 2 the axis spans 4 to 4 + 15 * 2 =
         * 34 lb. Every other case starts at 0.
         */
        fun weightMin(unitType: WeightUnit, pageType: GrowthCurvePage3.CurveType): Double {
            return when (unitType) {
                WeightUnit.KG -> 0.0
                WeightUnit.LBS -> {
                    when (pageType) {
                        CurveType.HEIGHT_WEIGHT1 -> 4.0
                        else -> 0.0
                    }
                }
            }
        }

        /**
         * With 15 rows, KG tops out at 15 kg on HEIGHT_WEIGHT1, 75 kg on HEIGHT_WEIGHT12 and 30 kg
         * on other pages. LBS tops out at 34 lb on HEIGHT_WEIGHT1 after its 4 lb start, 150 lb on
         * HEIGHT_WEIGHT12 and 60 lb elsewhere.
         */
        fun weightStep(unitType: WeightUnit, pageType: GrowthCurvePage3.CurveType): Double {
            return when (unitType) {
                WeightUnit.KG -> {
                    when (pageType) {
                        CurveType.HEIGHT_WEIGHT1 -> 1.0
                        CurveType.HEIGHT_WEIGHT12 -> 5.0
                        else -> 2.0
                    }
                }
                WeightUnit.LBS -> {
                    when (pageType) {
                        CurveType.HEIGHT_WEIGHT1 -> 2.0
                        CurveType.HEIGHT_WEIGHT12 -> 10.0
                        else -> 4.0
                    }
                }
            }
        }

        /**
         * HEIGHT_WEIGHT4 and HEAD fall into the else branch. For CM, with a step of 5, their axis
         * runs 35 to 35 + 15 * 5 = 110 cm.
         */
        fun lengthMin(unitType: LengthUnit, pageType: GrowthCurvePage3.CurveType): Double {
            return when (unitType) {
                LengthUnit.CM -> {
                    when (pageType) {
                        CurveType.HEIGHT_WEIGHT1 -> 10.0
                        CurveType.HEIGHT_WEIGHT2 -> 30.0
                        CurveType.HEIGHT_WEIGHT12 -> 0.0
                        else -> 35.0
                    }
                }
                LengthUnit.INCH -> {
                    when (pageType) {
                        CurveType.HEIGHT_WEIGHT1 -> 4.0
                        CurveType.HEIGHT_WEIGHT2 -> 10.0
                        CurveType.HEIGHT_WEIGHT12 -> 0.0
                        else -> 12.0
                    }
                }
            }
        }

        /**
         * HEIGHT_WEIGHT12 uses coarser rows, giving 0 to 150 cm or 0 to 75 inches. Every other
         * page uses 5 cm or 2 inch rows.
         */
        fun lengthStep(unitType: LengthUnit, pageType: GrowthCurvePage3.CurveType): Double {
            return when (unitType) {
                LengthUnit.CM -> {
                    when (pageType) {
                        CurveType.HEIGHT_WEIGHT12 -> 10.0
                        else -> 5.0
                    }
                }
                LengthUnit.INCH -> {
                    when (pageType) {
                        CurveType.HEIGHT_WEIGHT12 -> 5.0
                        else -> 2.0
                    }
                }
            }
        }
    }
}
