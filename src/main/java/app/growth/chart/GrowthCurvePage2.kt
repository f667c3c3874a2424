/*
 * Draws a growth-chart page as a ChartElement: shaded head and chest circumference bands on a
 * 48-step by 15-row scale, a 12 by 15 grid on top, and two text labels. onDraw fixes the order:
 * bands first, then interior grid lines, then the thicker border lines, then labels, so each later
 * layer paints over the earlier ones. Every drawing call goes through the shared PdfDrawer, so the
 * stroke colour and render mode set by one step stay in force until the next step changes or
 * resets them. All positions are worked out inside bounds and moved to page coordinates with
 * offsetPoint or offsetRect.
 */
package app.growth.chart

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import androidx.core.content.ContextCompat
import app.chart.ChartElement
import app.common.Localizer
import app.growth.GrowthSource
import app.growth.LookupTables
import app.model.Sex
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer

/**
 * The sex and source choose which lower and upper lookup tables outline each band, and lengthUnit
 * sets both the value scaling and the axis offset and scale taken from PdfGrowthCurve.
 */
class GrowthCurvePage2(
    context: Context,
    frame: RectF,
    private val sex: Sex,
    private val source: GrowthSource,
    private val lengthUnit: Localizer.LengthUnit
) : ChartElement(context, frame) {

    companion object {
    }

    private fun drawBottomBand() {
        // Strokes a 20-unit strip just below the bottom of bounds, using -1, the ARGB int for
        // opaque white.
        PdfDrawer.strokeRect(
            offsetRect(RectF(0.0F, bounds.height(), bounds.width(), bounds.height() + 20.0F)),
            -1
        )
    }

    private fun drawChestArea(rect: RectF) {
        // The WHO source gets no chest band; only the head band is drawn for it.
        if (source == GrowthSource.WHO) return
        val stepWidth = rect.width() / 48
        // One vertical step is one unit of the chest axis, so chestScale times 15 units fill the
        // whole height.
        val stepHeight = rect.height() / (
                PdfGrowthCurve.chestScale(lengthUnit) * 15).toFloat()

        val lmsArray = if (sex == Sex.MAN) LookupTables.chestBoyLower else LookupTables.chestGirlLower
        val dataArray = if (sex == Sex.MAN) LookupTables.chestBoyUpper else LookupTables.chestGirlUpper

        val ratio = if (lengthUnit == Localizer.LengthUnit.CM) 1.0
            else Localizer.getInstance().cmToInches

        // Caps the curve at 50 points, or fewer if the lower table is shorter; the upper table is
        // read at the same indices.
        val max = Math.min(49, lmsArray.size - 1)

        // Low line
        val lowPoints = (0..max).map { i ->
            val data = lmsArray[i]
            // The first two points sit on whole steps and later ones are shifted back half a step,
            // e.g. i = 2 gives x = 1.5 steps.
            val x = if (i < 2) i * stepWidth else (i - 0.5F) * stepWidth
            // A value equal to chestOffset lands on the bottom edge, and each unit above it moves
            // up by stepHeight; inches are converted from centimetres first.
            val y = rect.height() - ((data * ratio - PdfGrowthCurve.chestOffset(lengthUnit)).toFloat() * stepHeight)
            offsetPoint(PointF(x, y))
        }.toMutableList()

        // High line
        val highPoints = (0..max).map { i ->
            val data = dataArray[i]
            val x = if (i < 2) i * stepWidth else (i - 0.5F) * stepWidth
            val y = rect.height() - ((data * ratio - PdfGrowthCurve.chestOffset(lengthUnit)).toFloat() * stepHeight)
            offsetPoint(PointF(x, y))
        }.toMutableList()

        PdfDrawer.setStrokeColor(ContextCompat.getColor(context, R.color.pdf_growth_curve_chest_bg))

        // Outlines a closed band: from the first upper point down to the first lower point, along
        // the lower curve, across to the last upper point, then back along the upper curve. Kotlin
        // evaluates removeAt(0) before passing the list, so each curve starts at the removed point
        // and continues through the rest.
        PdfDrawer.moveTo(highPoints[0])
        PdfDrawer.lineTo(lowPoints[0])
        PdfDrawer.drawSmoothCurve(lowPoints.removeAt(0), lowPoints, stepWidth / 3)
        // Reversing must come before lineTo so that the jump goes to the last upper point and the
        // upper curve runs right to left.
        highPoints.reverse()
        PdfDrawer.lineTo(highPoints[0])
        PdfDrawer.drawSmoothCurve(highPoints.removeAt(0), highPoints, stepWidth / 3)
        PdfDrawer.strokePath()
    }

    private fun drawChestLabel() {
        val label = context.getString(R.string.chest_short)
        val labelPos = PointF(
            1.0F + bounds.width() / 6 * 1.0F,
            1.0F + bounds.height() / 15 * 1.0F
        )
        val textSize = PdfDrawer.measureText(label, 0.0F, 20.0F)
        PdfDrawer.drawWrappedText(label, offsetRect(RectF(
                labelPos.x,
                labelPos.y,
                labelPos.x + textSize.width,
                labelPos.y + textSize.height)), 20.0F, context.getColor(R.color.pdf_growth_curve_chest), PdfDrawer.TextAlign.LEFT)
    }

    private fun drawGrowthAreas() {
        drawHeadArea(bounds)
        drawChestArea(bounds)
        drawBottomBand()
    }

    private fun drawHorizontalLine(index: Int) {
        // Index 0 is the bottom edge and 15 the top; e.g. with a height of 300, index 5 gives y =
        // 20 × 10 = 200.
        var yPos = bounds.height() / 15 * (15 - index)
        val lineWidth: Float

        if (yPos == 0.0F) {
            // The top and bottom borders are moved in by 0.25, half their 0.5 width, so the whole
            // stroke stays inside bounds.
            yPos = 0.25F
            lineWidth = 0.5F
        } else if (index == 0) {
            yPos = bounds.height() - 0.25F
            lineWidth = 0.5F
        } else {
            // Interior lines are thinner and drawn in render mode 6; resetRenderMode below runs
            // after every line, even border lines that never set a mode.
            PdfDrawer.setRenderMode(6)
            lineWidth = 0.25F
        }

        val start = PointF(-0.25F, yPos)
        val end = PointF(bounds.width(), yPos)
        PdfDrawer.drawLine(offsetPoint(start), offsetPoint(end), Color.BLACK, lineWidth)
        PdfDrawer.resetRenderMode()
    }

    private fun drawHeadArea(rect: RectF) {
        val stepWidth = rect.width() / 48
        val stepHeight = rect.height() / (
                PdfGrowthCurve.headScale(lengthUnit) * 15).toFloat()

        // The three Japanese sources share one pair of head tables, and WHO uses its own.
        val lmsArray = when (source) {
            GrowthSource.JAPAN, GrowthSource.JAPAN_TWINS, GrowthSource.JAPAN_TRIPLETS -> {
                if (sex == Sex.MAN) LookupTables.headBoyLower else LookupTables.headGirlLower
            }
            GrowthSource.WHO -> {
                if (sex == Sex.MAN) LookupTables.whoHeadBoyLower else LookupTables.whoHeadGirlLower
            }
        }
        val dataArray = when (source) {
            GrowthSource.JAPAN, GrowthSource.JAPAN_TWINS, GrowthSource.JAPAN_TRIPLETS -> {
                if (sex == Sex.MAN) LookupTables.headBoyUpper else LookupTables.headGirlUpper
            }
            GrowthSource.WHO -> {
                if (sex == Sex.MAN) LookupTables.whoHeadBoyUpper else LookupTables.whoHeadGirlUpper
            }
        }

        val ratio = if (lengthUnit == Localizer.LengthUnit.CM) 1.0
        else Localizer.getInstance().cmToInches

        val max = Math.min(49, lmsArray.size - 1)

        // Low line
        val lowPoints = (0..max).map { i ->
            val data = lmsArray[i]
            val x = if (i < 2) i * stepWidth else (i - 0.5F) * stepWidth
            val y = rect.height() - ((data * ratio - PdfGrowthCurve.headOffset(lengthUnit)).toFloat() * stepHeight)
            offsetPoint(PointF(x, y))
        }.toMutableList()

        // High line
        val highPoints = (0..max).map { i ->
            val data = dataArray[i]
            val x = if (i < 2) i * stepWidth else (i - 0.5F) * stepWidth
            val y = rect.height() - ((data * ratio - PdfGrowthCurve.headOffset(lengthUnit)).toFloat() * stepHeight)
            offsetPoint(PointF(x, y))
        }.toMutableList()

        PdfDrawer.setStrokeColor(ContextCompat.getColor(context, R.color.pdf_growth_curve_head_bg))

        PdfDrawer.moveTo(highPoints[0])
        PdfDrawer.lineTo(lowPoints[0])
        PdfDrawer.drawSmoothCurve(lowPoints.removeAt(0), lowPoints, stepWidth / 3)
        highPoints.reverse()
        PdfDrawer.lineTo(highPoints[0])
        PdfDrawer.drawSmoothCurve(highPoints.removeAt(0), highPoints, stepWidth / 3)
        PdfDrawer.strokePath()
    }

    private fun drawHeadLabel() {
        val label = context.getString(R.string.head_short)
        // Head label sits half-way across and 12 rows down, while the chest label sits a sixth
        // across and one row down.
        val labelPos = PointF(
            1.0F + bounds.width() / 6 * 3,
            1.0F + bounds.height() / 15 * 12.0F
        )
        // The target rect is sized to the measured text at size 20, so the label is drawn on one
        // line from its top-left point.
        val textSize = PdfDrawer.measureText(label, 0.0F, 20.0F)
        PdfDrawer.drawWrappedText(label, offsetRect(RectF(
            labelPos.x,
            labelPos.y,
            labelPos.x + textSize.width,
            labelPos.y + textSize.height)), 20.0F, context.getColor(R.color.pdf_growth_curve_head), PdfDrawer.TextAlign.LEFT)
    }

    private fun drawLabels() {
        drawHeadLabel()
        drawChestLabel()
    }

    private fun drawVerticalLine(index: Int) {
        // Index 0 is the left edge and 12 the right; only the right edge is inset by 0.25.
        var xPos: Float = bounds.width() / 12 * index.toFloat()
        val lineWidth: Float

        if (xPos == 0.0F) {
            // Left edge
            lineWidth = 0.5F
        } else if (index == 12) {
            // Right edge
            xPos = bounds.width() - 0.25F
            lineWidth = 0.5F
        } else {
            PdfDrawer.setRenderMode(6)
            lineWidth = 0.25F
        }

        val start = PointF(xPos, 0.0F)
        val end = PointF(xPos, bounds.height())
        PdfDrawer.drawLine(offsetPoint(start), offsetPoint(end), Color.BLACK, lineWidth)
        PdfDrawer.resetRenderMode()
    }

    override fun onDraw() {
        drawGrowthAreas()

        (1..<15).forEach { i ->
            drawHorizontalLine(i)
        }
        (1..<12).forEach { i ->
            drawVerticalLine(i)
        }
        drawHorizontalLine(0)
        drawHorizontalLine(15)
        drawVerticalLine(0)
        drawVerticalLine(12)
        drawLabels()
    }
}
