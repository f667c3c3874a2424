/*
 * Draws the chest-circumference scale strip beside a growth chart. It paints a white background,
 * then a coloured band, then numeric labels and finally a unit caption. Each element is placed by
 * splitting the bound height into fifteen grid rows counted up from the bottom.
 */
package app.growth.chart

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import app.chart.ChartElement
import app.common.Localizer
import app.growth.GrowthSource
import app.model.Sex
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer

/**
 * 胸囲曲線のグラフ。
 *
 */
class ChestCircumferenceChart(
    context: Context,
    frame: RectF,
    private val sex: Sex,
    private val source: GrowthSource,
    private val lengthUnitType: Localizer.LengthUnit
) : ChartElement(context, frame) {

    private val labelSize = 10.0f
    private val gridRows  = 15.0f

    override fun onDraw() {
        drawBackground()
        drawChestBackgroundBand()
        drawChestLabels()
        drawUnitLabel()
    }

    /**
     * 胸囲の目盛りを描画する
     */
    private fun drawChestLabels() {
        // Offset and scale are truncated to Int, so every label is a whole number, and row i shows
        // scale * i + offset.
        val calcChestOffset = PdfGrowthCurve.chestOffset(lengthUnitType).toInt()
        val calcChestScale  = PdfGrowthCurve.chestScale(lengthUnitType).toInt()
        val calcGridHeight = bounds.height() / gridRows

        val chestColor = context.getColor(R.color.pdf_growth_curve_chest)
        // Rows 6 through 14 get labels, each centered on its grid line by subtracting half the
        // 24-point text height. Example: height 300 gives 20 per row, so i = 6 sits at y = 300 -
        // 120 - 12 = 168.
        for (i in 6 until 15) {
           val text = calcChestScale * i + calcChestOffset
           val point = PointF(0f, bounds.height() - (calcGridHeight * i.toFloat()) - 24f / 2)
           PdfDrawer.drawWrappedText("%d".format(text),
               offsetRect(RectF(point.x + 10f, point.y, 50f, point.y + 24f)), labelSize, chestColor, PdfDrawer.TextAlign.LEFT)
        }
    }

    /**
     * 帯の背景色を塗る。
     */
    private fun drawChestBackgroundBand() {
        val gridHeight = bounds.height() / gridRows
        // The band spans rows 6 to 14 and is widened by 12 above and below, enough to cover half
        // the height of the first and last labels.
        val y0 = bounds.height() - gridHeight * 6
        val y1 = bounds.height() - gridHeight * 14

        PdfDrawer.strokeRect(offsetRect(
            RectF(4f, y1 - 12f, 8f + 4f, y0  + 12f)), context.getColor(R.color.pdf_growth_curve_chest_bg))
    }

    private fun drawUnitLabel() {
        val gridHeight = bounds.height() / gridRows
        val color = context.getColor(R.color.pdf_growth_curve_chest)
        // Sits one text height above the row-14 label.
        val point = PointF(0f, bounds.height() - (gridHeight * 14.0f) - 24f / 2 - 24f)
        PdfDrawer.drawWrappedText(if (lengthUnitType == Localizer.LengthUnit.CM) "(cm)" else "(in.)",
            offsetRect(RectF(point.x + 6f, point.y, 46f, point.y + 24f)), labelSize, color, PdfDrawer.TextAlign.LEFT)
    }

    private fun drawBackground() {
        PdfDrawer.strokeRect(offsetRect(size), Color.WHITE)
    }
}
