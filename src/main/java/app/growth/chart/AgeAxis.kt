/*
 * Draws the horizontal age scale under a growth chart. onDraw first writes thirteen tick numbers,
 * one every 30 units across a 360-wide span centred in the bounds, and then a unit title at the
 * span's right end chosen by curve type. Every frame is built from bounds and passed through
 * offsetRect before drawing.
 */
package app.growth.chart

import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import app.chart.ChartElement
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer

class AgeAxis(
    context: Context,
    frame: RectF,
    private val type: GrowthCurvePage3.CurveType
) : ChartElement(context, frame) {

    override fun onDraw() {
        drawTickNumbers()
        drawTitle()
    }

    private fun drawTitle() {
        val width = pageWidth / 12f
        val startX = (bounds.width() - pageWidth) / 2f
        val centerX = startX + 12f * width
        // centerX is the last tick (startX + 360). The 60-wide right-aligned box runs from 45
        // before that tick to 15 past it, on the row below the numbers.
        val left = centerX - width * 1.5f
        val frame = RectF(
            left, 12f,
            width * 2f + left, 24f
        )
        val title =
            if (type == GrowthCurvePage3.CurveType.HEIGHT_WEIGHT12) {
                context.getString(R.string.view_growth_curve_years)
            } else {
                context.getString(R.string.view_growth_curve_month)
            }
        PdfDrawer.drawWrappedText(title, offsetRect(frame), textSize, Color.BLACK,  PdfDrawer.TextAlign.RIGHT)
    }

    private fun drawTickNumbers() {
        val width = pageWidth / 12f
        val startX = (bounds.width() - pageWidth) / 2f
        // This when is exhaustive over CurveType, so a new constant needs a step here. Labels are
        // i * step: HEIGHT_WEIGHT4 and HEAD give 0, 4, … 48, HEIGHT_WEIGHT2 gives 0 to 24, and
        // HEIGHT_WEIGHT1 and HEIGHT_WEIGHT12 give 0 to 12.
        val step = when (type) {
            GrowthCurvePage3.CurveType.HEIGHT_WEIGHT1 -> 1
            GrowthCurvePage3.CurveType.HEIGHT_WEIGHT2 -> 2
            GrowthCurvePage3.CurveType.HEIGHT_WEIGHT4 -> 4
            GrowthCurvePage3.CurveType.HEIGHT_WEIGHT12 -> 1
            GrowthCurvePage3.CurveType.HEAD -> 4
        }
        val count = 13
        for (i in 0 until count) {
            val token = i * step
            val tickX = startX + i * width
            val frame = RectF(
                tickX - width / 2f, 0f,
                tickX + width / 2f, 12f
            )
            PdfDrawer.drawWrappedText(String.format("%d", token), offsetRect(frame), textSize, Color.BLACK, PdfDrawer.TextAlign.CENTER)
        }
    }

    private val textSize = 10f
    private val pageWidth = 360f
}
