/*
 * Draws a one-week intake summary into a PDF area: a title box, seven day columns of stacked
 * amount bars, a grid with one row per enabled amount type, date labels, per-day counts and
 * totals, and a color legend. onDraw runs the steps in a fixed order. Each step recomputes the
 * same column layout from bounds (40-unit side margins, width split in seven), and the bar and row
 * steps each query the events for every day on their own. Row heights (44 for mothers' milk, 20
 * otherwise) are shared by drawGridAndRowLabels, drawEventsGrid and computeChartHeight, and the
 * bars get only the height those rows leave free.
 */
package app.chart2

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import app.chart.ChartElement
import app.common.AppSettings
import app.common.DateUtils
import app.common.IconThemeManager
import app.common.Localizer
import app.common.RealmQueries
import app.input.DisplayType
import app.input.InputType
import app.model.BabyEvent
import app.model.EventType
import io.realm.RealmResults
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer
import java.util.Calendar
import java.util.Date

/**
 * 1週間の量グラフをPDFに描画する要素
 */
class WeeklySummaryGraph(
    context: Context,
    frame: RectF,
    private val from: Date,        // 表示日付開始
    private val to: Date,          // 表示日付終了
    private val events: RealmResults<BabyEvent> // 表示対象のイベント
) : ChartElement(context, frame) {


    /**
     * Color of the title box in drawTitle, read once when the element is built.
     */
    private val backgroundColor = getPdf2Color()
    
    /**
     * Steps run in this order, so the grid, labels and legend are drawn after the bars they
     * overlap.
     */
    override fun onDraw() {
        drawTitle()
        drawAmountBars()
        drawGridAndRowLabels()
        drawDateLabels()
        drawEventsGrid()
        drawLegend()
    }

    /**
     * Stacks one bar per day from the enabled intake types, labels each segment with its amount
     * and prints the day's total just above the stack; all seven days share one height scale so
     * they can be compared.
     */
    private fun drawAmountBars() {
        val gridStart = 40f
        val gridSide = 40f
        val availableWidth = bounds.width() - gridStart - gridSide
        val cellWidth = availableWidth / 7f
        // Bars grow upward from the grid's bottom edge at height - 40.
        val barBaseY = bounds.height() - 40f

        val totalHeight = computeChartHeight()
        // computeChartHeight is the space left below the rows, and 20 more is held back so the
        // total label above the tallest bar clears the last row; e.g. height 300 with rows
        // 44+20+20 gives 146, so bars may reach 126 above y=260, i.e. y=134, 20 below the rows'
        // end at 114.
        val availableHeight = totalHeight - 20f

        val pairs = ArrayList<AmountPair>()
        val intakeMapPerDay = ArrayList<Array<BabyEvent.IntakeEntry>>()
        // Floor of 200 for the scale, so a week of small amounts still draws short bars instead of
        // filling the height.
        var scale = 200

        // First pass collects each day's totals and per-type entries and raises scale to the
        // largest daily total, so the drawing pass can use one scale for every day.
        for (i in 0 until 7) {
            val addedDate = DateUtils.addDays(from, i)
            val results = events.where()
            // Keeps only the events whose date integer matches this day.
            val startOfDay = RealmQueries.getInstance()
                .queryEqualDate(results, DateUtils.toDateInt(addedDate))
                .findAll()

            val total =
                BabyEvent.intakeTotals(startOfDay, Localizer.getInstance().capacityUnit)

            val intakeMap = BabyEvent.intakeEntries(startOfDay)

            // key and value are cast to Int; any other boxed type would throw ClassCastException
            // here.
            pairs.add(AmountPair(total.key as Int, total.value as Int))
            intakeMapPerDay.add(intakeMap)

            scale = Math.max(total.value as Int, scale)
        }

        for (i in 0 until 7) {
            val left = gridStart + i * cellWidth
            val pair = pairs[i]

            // A day with a zero total draws nothing, not even a total label.
            if (pair.amount == 0) {
                continue
            }

            val intakeMap = intakeMapPerDay[i]
            val amountMap = ArrayList<BabyEvent.IntakeEntry>()

            // These settings are read for each day; a type turned off is left out of both the
            // segments and the total label.
            val mothersEnabled = AppSettings.getBoolean(
                context,
                "meal_summary_graph_enable_mothers_milk",
                true
            )
            val milkEnabled = AppSettings.getBoolean(
                context,
                "meal_summary_graph_enable_milk",
                true
            )
            val milkingEnabled = AppSettings.getBoolean(
                context,
                "meal_summary_graph_enable_milking",
                true
            )
            val drinkEnabled = AppSettings.getBoolean(
                context,
                "meal_summary_graph_enable_drink",
                true
            )

            for (entry in intakeMap) {
                if (entry.amount == 0) {
                    continue
                }
                // Only the four milk and drink types can be stacked; every other type is dropped.
                val include = when (entry.type) {
                    EventType.MOTHERS_MILK -> mothersEnabled
                    EventType.MILK -> milkEnabled
                    EventType.MILKING -> milkingEnabled
                    EventType.DRINK -> drinkEnabled
                    else -> false
                }
                if (include) {
                    amountMap.add(entry)
                }
            }

            // cumulativeAmount is the stack height so far in capacity units; ozAmount holds the
            // same sum in ounces when that unit is selected.
            var cumulativeAmount = 0
            var ozAmount = 0.0

            for (entry in amountMap) {
                if (entry.amount == 0) {
                    continue
                }
                val color = when (entry.type) {
                    EventType.MOTHERS_MILK -> context.getColor(R.color.mothers_milk2)
                    EventType.MILK -> context.getColor(R.color.milk2)
                    EventType.MILKING -> context.getColor(R.color.milking2)
                    EventType.DRINK -> context.getColor(R.color.drink_graph)
                    else -> Color.GRAY
                }
                // 0 for the bottom segment, 5 for each segment stacked on top of it.
                val verticalInset = if (cumulativeAmount == 0) 0f else 5f
                val entryAmount = entry.amount
                // A segment spans from the previous stack top to the new one, clamped at 0; e.g.
                // scale 200, availableHeight 100, cumulative 50, entry 100 gives top = base - 75
                // and bottom = base - 25.
                val barTop = maxOf(0f, 
                    barBaseY - ((entryAmount.toFloat() / scale + cumulativeAmount.toFloat() / scale) * availableHeight)
                )
                val rect = RectF(
                    left + 5f,
                    barTop,
                    left + cellWidth - 5f,
                    maxOf(0f, barBaseY - (cumulativeAmount.toFloat() / scale * availableHeight))
                )
                PdfDrawer.strokeRoundRect(
                    offsetRect(rect),
                    5f,
                    5f,
                    verticalInset,
                    verticalInset,
                    color
                )
                Log.d("PDF Summary", rect.left.toString() + " - " + rect.top + " - " + rect.right + " - " + rect.bottom)

                // The amount label is centered across the full cell width, not the segment's
                // narrower width.
                val label = Localizer.getInstance().formatCapacity(entryAmount)
                PdfDrawer.drawWrappedText(
                    label,
                    offsetRect(
                        RectF(left, rect.top, left + cellWidth, rect.bottom)
                    ),
                    6f,
                    Color.BLACK,
                    PdfDrawer.TextAlign.CENTER
                )

                cumulativeAmount += entryAmount
                // In ounces, the converted value of each segment is added up, so the total label
                // is built from the same converted amounts as the segments.
                if (Localizer.getInstance().capacityUnit == Localizer.CapacityUnit.OZ) {
                    ozAmount += Localizer.getInstance().mlToOz(entryAmount)
                }
            }

            if (cumulativeAmount > 0) {
                // ML uses the raw sum, while OZ converts the ounce sum back with ozToMl before
                // formatting.
                val totalAmount = if (Localizer.getInstance().capacityUnit ==
                    Localizer.CapacityUnit.ML
                ) {
                    cumulativeAmount
                } else {
                    Localizer.getInstance().ozToMl(ozAmount)
                }
                val totalLabel = Localizer.getInstance().formatCapacity(totalAmount)
                // The total label takes a 10-tall band directly above the stack top, which is
                // clamped at 0 and then raised by 10.
                val top = maxOf(0f, 
                    barBaseY - (cumulativeAmount.toFloat() / scale * availableHeight)
                ) - 10f

                PdfDrawer.drawWrappedText(
                    totalLabel,
                    offsetRect(
                        RectF(left, top, left + cellWidth, top + 10f)
                    ),
                    6f,
                    Color.BLACK,
                    PdfDrawer.TextAlign.CENTER
                )
            }
        }
    }

    /**
     * Holds a day's count and total; only amount is read, to skip empty days.
     */
    private class AmountPair(private val count: Int, val amount: Int)

    /**
     * Fills each day column with one cell per enabled amount type, starting at the grid top y=30,
     * in the same order and heights as the row lines drawn by drawGridAndRowLabels.
     */
    private fun drawEventsGrid() {
        val gridStart = 40f
        val gridSide = 40f
        val availableWidth = bounds.width() - gridStart - gridSide
        val cellWidth = availableWidth / 7f
        /**
         * The types come from the same source as the row lines and computeChartHeight, so cells
         * and rows line up.
         */
        val displayTypes = DisplayType.getEnabledAmountTypes(context.applicationContext)
        val eventTypes = displayTypes.map { it.eventType }

        for (i in 0 until 7) {
            val addedDate = DateUtils.addDays(from, i)
            val left = gridStart + i * cellWidth
            var top = 30f

            val results = events.where()
            val startOfDay = RealmQueries.getInstance()
                .queryEqualDate(results, DateUtils.toDateInt(addedDate))
                .findAll()

            for (eventType in eventTypes) {
                // Mothers' milk takes three lines (count, left, right; 20+12+12 = 44), which
                // matches its 44 in computeChartHeight.
                if (eventType == EventType.MOTHERS_MILK) {
                    val summary = BabyEvent.breastMilkSummary(
                        startOfDay,
                        Localizer.getInstance().capacityUnit
                    )
                    // Each sum is divided by 60 and rounded half up: 150 gives 3, 89 gives 1.
                    val meterLeft = Math.round(summary.leftSum.toDouble() / 60.0).toInt()
                    val meterRight = Math.round(summary.rightSum.toDouble() / 60.0).toInt()

                    val times = context.getString(R.string.format_times, summary.count)
                    val timeLeft = context.getString(
                        R.string.format_time_duration_minute,
                        meterLeft
                    )
                    val timeRight = context.getString(
                        R.string.format_time_duration_minute,
                        meterRight
                    )

                    val mainRect = RectF(left, top, left + cellWidth, top + 20f)
                    PdfDrawer.drawWrappedText(
                        times,
                        offsetRect(mainRect),
                        8f,
                        Color.BLACK,
                        PdfDrawer.TextAlign.CENTER
                    )
                    top += 20f

                    val leftRect = RectF(left, top, left + cellWidth, top + 12f)
                    PdfDrawer.drawWrappedText(
                        timeLeft,
                        offsetRect(leftRect),
                        8f,
                        Color.BLACK,
                        PdfDrawer.TextAlign.CENTER
                    )
                    top += 12f

                    val rightRect = RectF(left, top, left + cellWidth, top + 12f)
                    PdfDrawer.drawWrappedText(
                        timeRight,
                        offsetRect(rightRect),
                        8f,
                        Color.BLACK,
                        PdfDrawer.TextAlign.CENTER
                    )
                    top += 12f
                } else {
                    // Every other type gets one 20-tall cell with text from buildSummaryText; an
                    // empty string leaves the cell blank.
                    val text = buildSummaryText(startOfDay, eventType)
                    val rect = RectF(left, top, left + cellWidth, top + 20f)
                    PdfDrawer.drawWrappedText(
                        text,
                        offsetRect(rect),
                        8f,
                        Color.BLACK,
                        PdfDrawer.TextAlign.CENTER
                    )
                    top += 20f
                }
            }
        }
    }

    /**
     * Writes each day's month and day in a 10-tall band starting at the grid bottom (height - 40),
     * colored by weekday.
     */
    private fun drawDateLabels() {
        val gridStart = 40f
        val gridSide = 40f
        val availableWidth = bounds.width() - gridStart - gridSide
        val cellWidth = availableWidth / 7f
        val baseY = bounds.height() - 40f

        for (i in 0 until 7) {
            val left = gridStart + i * cellWidth
            val addedDate = DateUtils.addDays(from, i)
            val calendar = Calendar.getInstance()
            calendar.time = addedDate

            // Calendar.MONTH is zero-based, hence the + 1.
            val month = calendar.get(Calendar.MONTH) + 1
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val weekday = DateUtils.Weekday.fromCalendarDay(calendar.get(Calendar.DAY_OF_WEEK))

            // Japanese uses the short month-day format; every other language uses the longer one.
            val text = if (Localizer.getInstance().isJapanese) {
                Localizer.getInstance().formatMonthDayShort(month, day)
            } else {
                Localizer.getInstance().formatMonthDay(month, day)
            }

            val rect = RectF(left, baseY, left + cellWidth, baseY + 10f)
            PdfDrawer.drawWrappedText(
                text,
                offsetRect(rect),
                8f,
                weekday.getColor(context),
                PdfDrawer.TextAlign.CENTER
            )
        }
    }

    /**
     * Draws the grid frame and six column dividers. For each enabled type it then draws an icon
     * and a line at the bottom of the row, and mothers' milk also gets left and right sub-rows
     * with labels in the margin.
     */
    private fun drawGridAndRowLabels() {
        val gridStart = 40f
        val gridSide = 40f
        val gridWidth = bounds.width() - gridStart - gridSide
        val gridTop = 30f
        // Reduces to height - 40, the same bottom edge used for the bars and date labels.
        val gridBottom = bounds.height() - gridTop - gridSide + gridTop

        val rowGap = 0f

        val gridRect = RectF(
            gridStart,
            gridTop,
            gridStart + gridWidth,
            gridBottom
        )

        PdfDrawer.drawRect(offsetRect(gridRect), Color.BLACK, 1f)

        // i runs from 1 to 6 and draws only the inner dividers; the frame supplies the outer
        // edges.
        for (i in 1 until 7) {
            val x = gridStart + gridWidth / 7 * i
            val start = PointF(x, gridRect.top)
            val end = PointF(x, gridRect.bottom)
            // Each divider is drawn between setRenderMode and resetRenderMode, so the mode covers
            // only that line.
            PdfDrawer.setRenderMode(5)
            PdfDrawer.drawLine(offsetPoint(start), offsetPoint(end), Color.BLACK, 0.4f)
            PdfDrawer.resetRenderMode()
        }

        val displayTypes = DisplayType.getEnabledAmountTypes(context.applicationContext)
        val eventTypes = displayTypes.map { it.eventType }

        var currentTop = gridTop
        for (eventType in eventTypes) {
            if (eventType == EventType.MOTHERS_MILK) {
                // rowGap is 0, so each icon starts exactly at the row top, in a 20x20 box at x
                // 20–40.
                val iconTop = currentTop + rowGap / 2f
                val iconRect = RectF(20f, iconTop, 40f, iconTop + 20f)
                val iconManager = IconThemeManager.instance
                val resource = iconManager.getResourcePath(context, EventType.MOTHERS_MILK)
                PdfDrawer.drawTextBox(resource, offsetRect(iconRect))

                // The first line sits 20 below the row top, and the left and right sub-rows take
                // 12 each, ending 44 below, as drawEventsGrid and computeChartHeight expect.
                val separatorY = currentTop + 20f
                val start = PointF(gridRect.left, separatorY)
                val end = PointF(gridRect.right, separatorY)
                PdfDrawer.setRenderMode(6)
                PdfDrawer.drawLine(offsetPoint(start), offsetPoint(end), Color.BLACK, 0.25f)
                PdfDrawer.resetRenderMode()

                val leftTop = separatorY
                // The labels are right-aligned in x 0–36, just left of the grid edge at 40.
                val leftRect = RectF(0f, leftTop, 36f, leftTop + 12f)
                val leftLabel = context.getString(R.string.milk_timer_left)
                PdfDrawer.drawWrappedText(
                    leftLabel,
                    offsetRect(leftRect),
                    8f,
                    Color.BLACK,
                    PdfDrawer.TextAlign.RIGHT
                )

                val leftLineY = separatorY + 12f
                val leftStart = PointF(gridRect.left, leftLineY)
                val leftEnd = PointF(gridRect.right, leftLineY)
                PdfDrawer.setRenderMode(6)
                PdfDrawer.drawLine(offsetPoint(leftStart), offsetPoint(leftEnd), Color.BLACK, 0.25f)
                PdfDrawer.resetRenderMode()

                val rightRect = RectF(0f, leftLineY, 36f, leftLineY + 12f)
                val rightLabel = context.getString(R.string.milk_timer_right)
                PdfDrawer.drawWrappedText(
                    rightLabel,
                    offsetRect(rightRect),
                    8f,
                    Color.BLACK,
                    PdfDrawer.TextAlign.RIGHT
                )

                val rightLineY = leftLineY + 12f
                val rightStart = PointF(gridRect.left, rightLineY)
                val rightEnd = PointF(gridRect.right, rightLineY)
                PdfDrawer.setRenderMode(6)
                PdfDrawer.drawLine(offsetPoint(rightStart), offsetPoint(rightEnd), Color.BLACK, 0.25f)
                PdfDrawer.resetRenderMode()

                // The next row starts at the last sub-row line.
                currentTop = rightLineY
            } else {
                val iconTop = currentTop + rowGap / 2f
                val iconRect = RectF(20f, iconTop, 40f, iconTop + 20f)
                val iconManager = IconThemeManager.instance
                val resource = iconManager.getResourcePath(context, eventType)
                PdfDrawer.drawTextBox(resource, offsetRect(iconRect))

                // Ordinary rows are 20 tall, and this line marks their bottom.
                currentTop += 20f
                val start = PointF(gridRect.left, currentTop)
                val end = PointF(gridRect.right, currentTop)
                PdfDrawer.drawLine(offsetPoint(start), offsetPoint(end), Color.BLACK, 0.25f)
            }
        }
    }

    /**
     * Centers a 100-wide, 20-tall box at the top of the area and writes the title over it in
     * white.
     */
    private fun drawTitle() {
        val titleWidth = 100f
        val left = (bounds.width() - titleWidth) / 2

        val boxRect = RectF(left, 0f, left + titleWidth, 20f)
        PdfDrawer.strokeRect(offsetRect(boxRect), backgroundColor)

        val text = context.getString(R.string.fragment_summary_segment_meal) +
            " - " + context.getString(R.string.fragment_edit_event_dialog_amount_title)
        PdfDrawer.drawWrappedText(
            text,
            offsetRect(boxRect),
            10f,
            Color.WHITE,
            PdfDrawer.TextAlign.CENTER
        )
    }

    /**
     * グラフ描画領域の高さを算出
     */
    private fun computeChartHeight(): Float {
        // The result is height - 30 - 40 minus 44 for a mothers' milk row and 20 for each other
        // row; drawAmountBars takes a further 20 from it.
        val displayTypes = DisplayType.getEnabledAmountTypes(context.applicationContext)
        val eventTypes = displayTypes.map { it.eventType }

        var totalRowHeight = 0f
        val gridTop = 30f
        val gridSide = 40f

        for (eventType in eventTypes) {
            totalRowHeight += if (eventType == EventType.MOTHERS_MILK) {
                44f
            } else {
                20f
            }
        }

        return bounds.height() - gridTop - gridSide - totalRowHeight
    }

    /**
     * Places four swatch-and-label pairs in a row below the date labels, at y = height - 26.
     */
    private fun drawLegend() {
        val legendTop = bounds.height() - 40f + 10f
        val gap = 4f
        val top = legendTop + gap
        val max = 10f
        val length = 30f
        val ww = length + 4f
        val ww2 = bounds.width() - 40f
        val size = 6f
        // x = width - 40 - 268; the pairs step by ww = 34, so the last label ends at x + 7*34 + 30
        // = width - 40, flush with the grid's right edge.
        val x = ww2 - 60f * gap - 7 * gap

        // 母乳
        PdfDrawer.strokeRect(
            offsetRect(RectF(x, top, x + length, top + max)),
            context.getColor(R.color.mothers_milk2)
        )

        // Each label sits one step to the right of its swatch.
        PdfDrawer.drawWrappedText(
            InputType.MOTHERS_MILK.getLabel(),
            offsetRect(RectF(x + ww, top, x + ww + length, top + max)),
            size,
            Color.BLACK,
            PdfDrawer.TextAlign.LEFT
        )

        // ミルク
        PdfDrawer.strokeRect(
            offsetRect(RectF(x + ww * 2, top, x + ww * 2 + length, top + max)),
            context.getColor(R.color.milk2)
        )

        PdfDrawer.drawWrappedText(
            InputType.MILK.getLabel(),
            offsetRect(RectF(x + ww * 3, top, x + ww * 3 + length, top + max)),
            size,
            Color.BLACK,
            PdfDrawer.TextAlign.LEFT
        )

        // ミルキング
        PdfDrawer.strokeRect(
            offsetRect(RectF(x + ww * 4, top, x + ww * 4 + length, top + max)),
            context.getColor(R.color.milking2)
        )
        PdfDrawer.drawWrappedText(
            InputType.MILKING.getLabel(),
            offsetRect(RectF(x + ww * 5, top, x + ww * 5 + length, top + max)),
            size,
            Color.BLACK,
            PdfDrawer.TextAlign.LEFT
        )

        // 飲水
        PdfDrawer.strokeRect(
            offsetRect(RectF(x + ww * 6, top, x + ww * 6 + length, top + max)),
            context.getColor(R.color.drink_graph)
        )
        PdfDrawer.drawWrappedText(
            InputType.DRINK.getLabel(),
            offsetRect(RectF(x + ww * 7, top, x + ww * 7 + length, top + max)),
            size,
            Color.BLACK,
            PdfDrawer.TextAlign.LEFT
        )
    }

    /**
     * セル部分の表示内容文字列編集
     */
    private fun buildSummaryText(results: RealmResults<BabyEvent>, eventType: EventType): String {
        val unit = Localizer.getInstance().capacityUnit
        // Amount types give a count line plus a formatted total; meal, snack and meal2 give only
        // the count; every other type gives an empty string.
        return when (eventType) {
            EventType.MILK -> {
                val summary = BabyEvent.milkTotals(results, unit)
                // summary.value is cast to Int, and the two lines share one 20-tall cell.
                context.getString(R.string.format_times, summary.key) +
                    "\n" + Localizer.getInstance().formatCapacity(summary.value as Int)
            }
            EventType.MILKING -> {
                val summary = BabyEvent.milkingTotals(results, unit)
                context.getString(R.string.format_times, summary.key) +
                    "\n" + Localizer.getInstance().formatCapacity(summary.value as Int)
            }
            EventType.DRINK -> {
                val summary = BabyEvent.drinkTotals(results, unit)
                context.getString(R.string.format_times, summary.key) +
                    "\n" + Localizer.getInstance().formatCapacity(summary.value as Int)
            }
            EventType.MEAL -> {
                val summary = BabyEvent.countMeal(results)
                context.getString(R.string.format_times, summary)
            }
            EventType.SNACK -> {
                val summary = BabyEvent.countSnack(results)
                context.getString(R.string.format_times, summary)
            }
            EventType.MEAL2 -> {
                val summary = BabyEvent.countMeal2(results)
                context.getString(R.string.format_times, summary)
            }
            EventType.PUMPING -> {
                val summary = BabyEvent.pumpingTotals(results, unit)
                context.getString(R.string.format_times, summary.key) +
                    "\n" + Localizer.getInstance().formatCapacity(summary.value as Int)
            }
            else -> ""
        }
    }    

    companion object
}
