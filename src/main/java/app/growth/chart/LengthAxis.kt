/*
 * Draws the right-hand length scale beside a growth chart. onDraw first strokes the whole element
 * in white, then a blue background bar, the tick numbers and the unit label. All of these sit on a
 * grid of 15 rows, each bounds.height() / 15 high, counted up from the bottom edge. The bar and
 * the ticks start at row 6 for HEIGHT_WEIGHT1 and row 3 for every other type, and they end at row
 * 14, which the label sits above.
 */
package app.growth.chart

import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import app.chart.ChartElement
import app.common.Localizer
import app.growth.GrowthSource
import app.model.Sex
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer

class LengthAxis(
        context: Context,
        frame: RectF,
        private val sex: Sex,
        private val type: GrowthCurvePage3.CurveType,
        private val source: GrowthSource,
        private val lengthUnitType: Localizer.LengthUnit
) : ChartElement(context, frame) {

    override fun onDraw() {
        drawWhiteFill()
        drawLengthBackground()
        drawLengthTicks()
        drawLengthUnitLabel()
    }

    private fun drawLengthUnitLabel() {
        val rowHeight = bounds.height() / rowDivisor
        val color = context.getColor(R.color.pdf_growth_curve_blue)
        // The label sits one label height above row 14's tick box. With height 450 (rowHeight 30)
        // it spans y -6 to 18.
        var top = bounds.height() - rowHeight * 14
        top -= 24f / 2
        top -= 24f
        var frame = RectF(6f, top, 46f, top + 24f)
        frame = offsetRect(frame)
        val unitLabel = if (lengthUnitType == Localizer.LengthUnit.CM) "(cm)" else "(in.)"
        PdfDrawer.drawWrappedText(unitLabel, frame, textSize, color, PdfDrawer.TextAlign.LEFT)
    }

    private fun drawLengthTicks() {
        // Min and step come from GrowthCurvePage and are truncated by toInt, so each label is the
        // whole number min + row * step.
        val startValue =
                GrowthCurvePage.lengthMin(lengthUnitType, type).toInt()
        val step =
                GrowthCurvePage.lengthStep(lengthUnitType, type).toInt()
        val rowHeight = bounds.height() / rowDivisor
        val startRow = if (type == GrowthCurvePage3.CurveType.HEIGHT_WEIGHT1) {
            6
        } else {
            3
        }
        val color = context.getColor(R.color.pdf_growth_curve_blue)
        // Rows below startRow get no label. With a 450-high frame, row 14 is centred at y 30, so
        // its box runs from 18 to 42.
        for (row in startRow until 15) {
            val value = startValue + row * step
            var top = bounds.height() - row * rowHeight
            top -= 24f / 2
            val frame = offsetRect(RectF(10f, top, 50f, top + 24f))
            PdfDrawer.drawWrappedText(String.format("%d", value), frame, textSize, color, PdfDrawer.TextAlign.LEFT)
        }
    }

    private fun drawWhiteFill() {
        val frame = offsetRect(size)
        PdfDrawer.strokeRect(frame, Color.WHITE)
    }

    private fun drawLengthBackground() {
        val rowHeight = bounds.height() / rowDivisor
        val startRow = if (type == GrowthCurvePage3.CurveType.HEIGHT_WEIGHT1) {
            6
        } else {
            3
        }
        // The bar covers the tick boxes vertically. For startRow 3 and height 450, it runs from y
        // 18 (the top of row 14's box) to 372 (the bottom of row 3's box).
        val bottom = bounds.height() - startRow * rowHeight
        val top = bounds.height() - rowHeight * 14 - 12f
        PdfDrawer.strokeRect(offsetRect(RectF(4f, top, 12f, bottom + 12f)), context.getColor(R.color.pdf_growth_curve_blue_bg))
    }
    private val textSize = 10f
    private val rowDivisor = 15f
}
