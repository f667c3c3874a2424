/*
 * Draws the left-hand weight scale beside a growth chart: a green background bar, ten tick numbers
 * and a unit label. All three are placed near the element's right edge so they sit next to the
 * chart. Rows are bounds.height() / 15 high and counted up from the bottom. The ticks use rows 1
 * to 10, and the label sits above row 10.
 */
package app.growth.chart

import android.content.Context
import android.graphics.RectF
import app.chart.ChartElement
import app.common.Localizer
import app.growth.GrowthSource
import app.model.Sex
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer

class WeightAxis(
        context: Context,
        frame: RectF,
        private val sex: Sex,
        private val type: GrowthCurvePage3.CurveType,
        private val source: GrowthSource,
        private val weightUnitType: Localizer.WeightUnit
) : ChartElement(context, frame) {

    override fun onDraw() {
        drawWeightBackground()
        drawWeightTicks()
        drawWeightUnitLabel()
    }

    private fun drawWeightUnitLabel() {
        val rowHeight = bounds.height() / rowDivisor
        val color = context.getColor(R.color.pdf_growth_curve_green)
        // The label sits one label height above row 10's tick box: y 114 to 138 for height 450.
        // Its 60-wide box ends 4 units from the right edge.
        var top = bounds.height() - rowHeight * 10
        top -= 24f / 2
        top -= 24f
        val left = bounds.width() - 60f - 4
        var frame = RectF(
                left, top,
                60f + left, top + 24f
        )
        frame = offsetRect(frame)
        val unitLabel = if (weightUnitType == Localizer.WeightUnit.KG) "(kg)" else "(lbs.)"
        PdfDrawer.drawWrappedText(unitLabel, frame, textSize, color, PdfDrawer.TextAlign.RIGHT)
    }

    private fun drawWeightTicks() {
        // Both values from GrowthCurvePage are truncated by toInt. Each label is min + row * step,
        // so row 1 already shows one step above the minimum.
        val startValue = GrowthCurvePage.weightMin(weightUnitType, type).toInt()
        val step = GrowthCurvePage.weightStep(weightUnitType, type).toInt()

        val rowHeight = bounds.height() / rowDivisor
        val color = context.getColor(R.color.pdf_growth_curve_green)
        val maxTick = 10
        for (row in 1..maxTick) {
            val value = startValue + row * step
            var top = bounds.height() - row * rowHeight
            top -= 24f / 2
            // Each 40-wide box ends 10 units from the right edge. With height 450, row 1 is
            // centred at y 420 (box 408 to 432) and row 10 at y 150.
            val left = bounds.width() - 40f - 10f
            val frame = offsetRect(RectF(
                    left, top,
                    40f + left, top + 24f)
            )
            PdfDrawer.drawWrappedText(String.format("%d", value), frame, textSize, color, PdfDrawer.TextAlign.RIGHT)
        }
    }

    private fun drawWeightBackground() {
        val rowHeight = bounds.height() / rowDivisor
        val maxTick = 10
        // The bar spans rows 1 to 10 plus half a label height at each end, matching the tick boxes
        // (y 138 to 432 for height 450). It is 8 wide and ends 4 units from the right edge.
        val bottom = bounds.height() - rowHeight
        val top = bounds.height() - rowHeight * (maxTick) - 12f
        PdfDrawer.strokeRect(offsetRect(RectF(
                bounds.width() - 8f - 4, top,
                bounds.width() - 8f - 4 + 8f, bottom + 12f)),
                context.getColor(R.color.pdf_growth_curve_green_bg))
    }

    private val textSize = 10f
    private val rowDivisor = 15f
}
