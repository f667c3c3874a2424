/*
 * Draws the right-hand scale of a PDF growth chart: it fills the element's bounds with white, then
 * draws a narrow band, eight numeric labels and a unit label. All coordinates are local and pass
 * through offsetRect. The labels use PdfGrowthCurve's headScale and headOffset and split the
 * height into the same 15 rows, so each label sits level with the head value plotted at that
 * height.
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

class PdfGrowthAxes(context: Context, frame: RectF, private val sex: Sex, private val source: GrowthSource, private val lengthUnitType: Localizer.LengthUnit) : ChartElement(context, frame) {
    private val textSize = 10.0f
    // 縦軸のグリッド数
    private val gridRows = 15.0f

    /**
     * The white fill comes first so that the band and labels painted after it stay visible.
     */
    override fun onDraw() {
        clearBackground()
        drawHeadBackground()
        drawRightScaleLabels()
        drawUnitLabel()
    }

    private fun clearBackground() {
        PdfDrawer.strokeRect(offsetRect(bounds), Color.WHITE)
    }

    private fun drawRightScaleLabels() {
        val headOffset = PdfGrowthCurve.headOffset(lengthUnitType).toInt()
        val headScale = PdfGrowthCurve.headScale(lengthUnitType).toInt()

        val graphHeadHeight = 24.0f
        val labelGap = 10.0f
        val labelHeight = size.height() / gridRows

        val color = context.getColor(R.color.pdf_growth_curve_head)

        // Steps 1 to 8 give eight labels: 4·step+24 in centimetres (28, 32 … 56), or 2·step+10 in
        // inches (12, 14 … 26).
        for (step in 1 until 9) {
            val label = String.format("%d", headScale * step + headOffset)
            // Each 24-high box is centred on grid line step, counted up from the bottom; with a
            // height of 300 and step 2 the line is at 260 and the box spans 248 to 272.
            val top = size.height() - step * labelHeight - graphHeadHeight / 2
            val left = size.width() - 40.0f - labelGap
            val rect = RectF(left, top, left + 40.0f, top + graphHeadHeight)
            PdfDrawer.drawWrappedText(label, offsetRect(rect), textSize, color, PdfDrawer.TextAlign.RIGHT)
        }
    }

    private fun drawHeadBackground() {
        val gridHeight = size.height() / gridRows
        val top = size.height() - gridHeight
        val bottom = size.height() - gridHeight * 8
        val left = size.width() - 8.0f - 4
        val rect = RectF(left, bottom - 12, left + 8.0f, top + 12)
        PdfDrawer.strokeRect(offsetRect(rect), context.getColor(R.color.pdf_growth_curve_head_bg))
    }

    private fun drawUnitLabel() {
        val labelHeight = size.height() / gridRows
        val graphHeadHeight = 24.0f
        val graphHeadPaddingBottom = 24F
        val color = context.getColor(R.color.pdf_growth_curve_head)
        // The unit label sits a further 24 above the box of the topmost label, so it reads as the
        // heading of the scale.
        val top = size.height() - labelHeight * 8 - graphHeadHeight / 2 - graphHeadPaddingBottom
        val left = size.width() - 40.0f - 4
        val rect = RectF(left, top, left + 40.0f, top + graphHeadHeight)
        val unit = if (lengthUnitType == Localizer.LengthUnit.CM) "(cm)" else "(in.)"
        PdfDrawer.drawWrappedText(unit, offsetRect(rect), textSize, color, PdfDrawer.TextAlign.RIGHT)
    }
}
