/*
 * Draws the height and weight section of a growth chart. It shades two bands from reference
 * tables, adds a white strip under the plot, a grid of 15 rows by 12 columns and two coloured
 * captions. onDraw orders these steps so the bands lie beneath the grid and labels. Each band
 * method picks a 25 and a 75 table by source and sex and converts units. It maps each entry to a
 * point using the step for the curve type and traces one closed outline along the 25 table forward
 * and the 75 table back.
 */
package app.growth.chart

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import androidx.core.content.ContextCompat
import app.chart.ChartElement
import app.common.Localizer
import app.growth.GrowthSource
import app.growth.LookupTables
import app.model.Sex
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer

/**
 * 身長・体重曲線のグラフ。
 */
class HeightWeightChart(
    context: Context,
    frame: RectF,
    private val sex: Sex,
    private val type: GrowthCurvePage3.CurveType,
    private val source: GrowthSource,
    private val weightUnitType: Localizer.WeightUnit,
    private val lengthUnitType: Localizer.LengthUnit
) : ChartElement(context, frame) {

    companion object {
        // 題字のフォントサイズ
        private val BaseFontSize: Float = 20f

        // 罫線の色
        private val BaseColor: Int = Color.BLACK

        // 罫線の幅
        private val LineWidth: Float = 0.5f

        // 罫線の幅（内側の線）
        private val SecondLineWidth: Float = 0.25f

        // 題字と罫線の間のスペース
        private val FirstSpaceX: Float = 1f

        /**
         * The X and Y gaps are added to each caption's grid position.
         */
        private val FirstSpaceY: Float = 1f

        /**
         * Height of the white strip drawn just below the plot area.
         */
        private val BandHeight: Float = 20f
    }

    override fun onDraw() {
        // Curves are drawn first so the grid lines and captions drawn afterward sit on top of the
        // bands.
        drawCurves()

        // 水平線
        for (i in 1 until 15) {
            drawHorizontalLine(i)
        }
        for (i in 1 until 12) {
            drawVerticalLine(i)
        }

        // 始点・終点
        drawHorizontalLine(0)
        // The edges, rows 0 and 15 and columns 0 and 12, keep the full line width instead of the
        // thinner inner style.
        drawHorizontalLine(15)
        drawVerticalLine(0)
        drawVerticalLine(12)

        drawLabels()
    }

    /**
     * グラフ下端の帯を白で塗る。
     */
    private fun drawBottomBand() {
        // Starts at the bottom of bounds and extends BandHeight below it, outside the plot area.
        val baseFrame = RectF(
            0f, bounds.height(), bounds.width(), bounds.height() + BandHeight
        )
        PdfDrawer.strokeRect(offsetRect(baseFrame) , Color.WHITE)
    }

    private fun drawCurves() {
        drawHeightCurves(bounds)
        drawWeightCurves(bounds)

        // 下端の帯
        drawBottomBand()
    }

    private fun drawHorizontalLine(count: Int) {
        // Count is measured from the bottom: count 0 gives y = height and count 15 gives y = 0.
        // Both edge lines are moved inward by half the line width so the whole stroke stays inside
        // bounds.
        var y = bounds.height() / 15 * (15 - count).toFloat()
        var width = LineWidth

        val startX = -LineWidth / 2
        val endX = bounds.width()

        if (y == 0f) {
            y = LineWidth / 2
        } else if (count == 0) {
            y = bounds.height() - LineWidth / 2
        } else {
            // Inner lines change render mode and use the thinner width; resetRenderMode below runs
            // for every line, so the next drawing starts from the default.
            PdfDrawer.setRenderMode(6)
            width = SecondLineWidth
        }

        PdfDrawer.drawLine(
            offsetPoint(PointF(startX, y)),
            offsetPoint(PointF(endX, y)), BaseColor,
            width
        )
        PdfDrawer.resetRenderMode()
    }

    private fun drawVerticalLine(month: Int) {
        // Example: width 240 gives 20 per month, so month 3 is at x = 60. Month 0 stays at x = 0
        // and month 12 is pulled in by half the line width.
        var x = bounds.width() / 12 * month.toFloat()
        var width = LineWidth

        if (x == 0f) {
            // OK
        } else if (month == 12) {
            x = bounds.width() - LineWidth / 2
        } else {
            PdfDrawer.setRenderMode(6)
            width = SecondLineWidth
        }

        PdfDrawer.drawLine(
            offsetPoint(PointF(x, 0f)),
            offsetPoint(PointF(x, bounds.height())), BaseColor,
            width
        )
        PdfDrawer.resetRenderMode()
    }

    private fun drawHeightCurves(frame: RectF) {
        // Horizontal slots across the frame: 24, 48 or 144 for the three longer types, and 12 for
        // any other type.
        val count: Int = when (type) {
            GrowthCurvePage3.CurveType.HEIGHT_WEIGHT2 -> 12 * 2 // 2歳
            GrowthCurvePage3.CurveType.HEIGHT_WEIGHT4 -> 12 * 4 // 4歳
            GrowthCurvePage3.CurveType.HEIGHT_WEIGHT12 -> 12 * 12 // 12歳
            else -> 12
        }

        val StepX = frame.width() / count

        val stepHeight = GrowthCurvePage.lengthStep(lengthUnitType, type)
        val minHeight = GrowthCurvePage.lengthMin(lengthUnitType, type)
        // Fifteen rows of stepHeight units fill the height. Example: height 300 and step 5 give 4
        // points per unit, so a value 10 above minHeight plots at y = 300 - 40 = 260.
        val scale = frame.height() / (stepHeight * 15).toFloat()
        // Table values are multiplied by this factor, so they are used unchanged for CM.
        val unittable =
            if (lengthUnitType == Localizer.LengthUnit.CM) 1.0
            else Localizer.getInstance().cmToInches

        // 表のテーブルが異なる
        val tableL = when (source) {
            GrowthSource.JAPAN_TWINS ->
                if (sex == Sex.MAN) LookupTables.twinsManHeight25 else LookupTables.twinsWomanHeight25
            GrowthSource.JAPAN_TRIPLETS ->
                if (sex == Sex.MAN) LookupTables.tripletsManHeight25 else LookupTables.tripletsWomanHeight25
            GrowthSource.JAPAN ->
                if (sex == Sex.MAN) LookupTables.japanManHeight25 else LookupTables.japanWomanHeight25
            GrowthSource.WHO ->
                if (sex == Sex.MAN) LookupTables.whoManHeight25 else LookupTables.whoWomanHeight25
        }

        // 表のテーブルが異なる
        val tableH = when (source) {
            GrowthSource.JAPAN_TWINS ->
                if (sex == Sex.MAN) LookupTables.twinsManHeight75 else LookupTables.twinsWomanHeight75
            GrowthSource.JAPAN_TRIPLETS ->
                if (sex == Sex.MAN) LookupTables.tripletsManHeight75 else LookupTables.tripletsWomanHeight75
            GrowthSource.JAPAN ->
                if (sex == Sex.MAN) LookupTables.japanManHeight75 else LookupTables.japanWomanHeight75
            GrowthSource.WHO ->
                if (sex == Sex.MAN) LookupTables.whoManHeight75 else LookupTables.whoWomanHeight75
        }

        // 描画する最後の点の添字（下側の表の長さで制限）
        val lastCount = Math.min(count + 1, tableL.size - 1)

        // tableH is read over the same index range, so it must hold at least lastCount + 1
        // entries.
        val pointsL: MutableList<PointF> = mutableListOf()
        for (i in 0..lastCount) {
            val data = tableL[i] * unittable
            val x = StepX * (if (i < 2) (i.toFloat()) else (i.toFloat() - 0.5f))
            val y = frame.height() - (data - minHeight).toFloat() * scale
            pointsL.add(offsetPoint(PointF(x, y)))
        }

        val pointsH: MutableList<PointF> = mutableListOf()
        for (i in 0..lastCount) {
            val data = tableH[i] * unittable
            val x = StepX * (if (i < 2) (i.toFloat()) else (i.toFloat() - 0.5f))
            val y = frame.height() - (data - minHeight).toFloat() * scale
            pointsH.add(offsetPoint(PointF(x, y)))
        }

        // debug
        pointsL.forEach { point ->
            Log.d("Pdf2Growth","L ${point.x} , ${point.y}")
        }
        pointsH.forEach { point ->
            Log.d("Pdf2Growth", "H ${point.x} , ${point.y}")
        }

        PdfDrawer.setStrokeColor(
            ContextCompat.getColor(context, R.color.pdf_growth_curve_blue_bg)
        )
        // Starts at the first upper point and drops to the first lower point, then follows the
        // lower curve forward. After the reverse it joins the last upper point and runs back along
        // the upper curve, giving one outline around the band.
        PdfDrawer.moveTo(pointsH[0])
        PdfDrawer.lineTo(pointsL[0])
        // removeAt(0) is evaluated before the list argument, so the curve starts at the removed
        // first point and continues through the points left in the list.
        PdfDrawer.drawSmoothCurve(pointsL.removeAt(0), pointsL, StepX / 3)

        pointsH.reverse()
        PdfDrawer.lineTo(pointsH[0])
        PdfDrawer.drawSmoothCurve(pointsH.removeAt(0), pointsH, StepX / 3)
        PdfDrawer.strokePath()
    }

    private fun drawWeightCurves(frame: RectF) {
        val count: Int = when (type) {
            GrowthCurvePage3.CurveType.HEIGHT_WEIGHT2 -> 12 * 2 // 2歳
            GrowthCurvePage3.CurveType.HEIGHT_WEIGHT4 -> 12 * 4 // 4歳
            GrowthCurvePage3.CurveType.HEIGHT_WEIGHT12 -> 12 * 12 // 12歳
            else -> 12
        }

        val StepX = frame.width() / count

        val stepWeight = GrowthCurvePage.weightStep(weightUnitType, type)
        val minWeight = GrowthCurvePage.weightMin(weightUnitType, type)
        val scale = frame.height() / (stepWeight * 15).toFloat()
        val unittable =
            if (weightUnitType == Localizer.WeightUnit.KG) 1.0
            else Localizer.getInstance().kgToLbs

        // 表のテーブルが異なる
        val tableW = when (source) {
            GrowthSource.JAPAN_TWINS ->
                if (sex == Sex.MAN) LookupTables.twinsManWeight25 else LookupTables.twinsWomanWeight25
            GrowthSource.JAPAN_TRIPLETS ->
                if (sex == Sex.MAN) LookupTables.tripletsManWeight25 else LookupTables.tripletsWomanWeight25
            GrowthSource.JAPAN ->
                if (sex == Sex.MAN) LookupTables.japanManWeight25 else LookupTables.japanWomanWeight25
            GrowthSource.WHO ->
                if (sex == Sex.MAN) LookupTables.whoManWeight25 else LookupTables.whoWomanWeight25
        }

        // 表のテーブルが異なる
        val tableX = when (source) {
            GrowthSource.JAPAN_TWINS ->
                if (sex == Sex.MAN) LookupTables.twinsManWeight75 else LookupTables.twinsWomanWeight75
            GrowthSource.JAPAN_TRIPLETS ->
                if (sex == Sex.MAN) LookupTables.tripletsManWeight75 else LookupTables.tripletsWomanWeight75
            GrowthSource.JAPAN ->
                if (sex == Sex.MAN) LookupTables.japanManWeight75 else LookupTables.japanWomanWeight75
            GrowthSource.WHO ->
                if (sex == Sex.MAN) LookupTables.whoManWeight75 else LookupTables.whoWomanWeight75
        }

        // 描画する最後の点の添字（下側の表の長さで制限）
        val lastCount = Math.min(count + 6, tableW.size - 1)

        // Weight uses up to six more points than count because its first entries are packed close
        // to the left edge.
        val pointsW: MutableList<PointF> = mutableListOf()
        for (i in 0..lastCount) {
            val data = tableW[i] * unittable
            // Indexes 0 to 5 fall in thirtieths of a step, up to StepX / 6; index 6 sits on the
            // first grid line and later ones at (i - 5.5) * StepX. Example with StepX 10: i = 3
            // gives 1, i = 6 gives 10, i = 7 gives 15.
            val x = if (i < 6) (i.toFloat() / 30 * StepX) else (if (i == 6) StepX else ((i - 5.5f) * StepX))
            val y = frame.height() - (data - minWeight).toFloat() * scale
            pointsW.add(offsetPoint(PointF(x, y)))
        }

        val pointsX: MutableList<PointF> = mutableListOf()
        for (i in 0..lastCount) {
            val data = tableX[i] * unittable
            val x = if (i < 6) (i.toFloat() / 30 * StepX) else (if (i == 6) StepX else ((i - 5.5f) * StepX))
            val y = frame.height() - (data - minWeight).toFloat() * scale
            pointsX.add(offsetPoint(PointF(x, y)))
        }

        PdfDrawer.setStrokeColor(
            ContextCompat.getColor(context, R.color.pdf_growth_curve_green_bg)
        )
        PdfDrawer.moveTo(pointsX[0])
        PdfDrawer.lineTo(pointsW[0])
        PdfDrawer.drawSmoothCurve(pointsW.removeAt(0), pointsW, StepX / 3)
        pointsX.reverse()
        PdfDrawer.lineTo(pointsX[0])
        PdfDrawer.drawSmoothCurve(pointsX.removeAt(0), pointsX, StepX / 3)
        PdfDrawer.strokePath()
    }

    private fun drawHeightLabel() {
        val text = context.getString(R.string.height)
        // Row for the caption's top edge: 3 for the two-year type, 2 or 1 for the four-year type
        // depending on the length unit, and 1 otherwise.
        val count = when (type) {
            GrowthCurvePage3.CurveType.HEIGHT_WEIGHT2 -> 3 // 2歳
            GrowthCurvePage3.CurveType.HEIGHT_WEIGHT4 ->
                if (lengthUnitType == Localizer.LengthUnit.CM) 2 else 1 // 4歳
            else -> 1
        }
        // Placed at 2/6 of the width; the measured text size sets the rectangle so it fits the
        // string.
        val x = bounds.width() / 6 * 2 + FirstSpaceX
        val y = bounds.height() / 15 * count + FirstSpaceY

        val stringSize =
            PdfDrawer.measureText(text, 0f, BaseFontSize)

        PdfDrawer.drawWrappedText(
            text, offsetRect(RectF(
                x, y, x + stringSize.width, y + stringSize.height)),
            BaseFontSize, Color.rgb(0, 0, 128), PdfDrawer.TextAlign.LEFT
        )
    }

    private fun drawWeightLabel() {
        val text = context.getString(R.string.weight)
        // The weight caption sits at 3/6 of the width and 12/15 of the height from the top.
        val x = bounds.width() / 6 * 3 + FirstSpaceX
        val y = bounds.height() / 15 * 12 + FirstSpaceY

        val stringSize = PdfDrawer.measureText(text, 0f, BaseFontSize)
        PdfDrawer.drawWrappedText(
            text, offsetRect(RectF(
                x, y, x + stringSize.width, y + stringSize.height)),
            BaseFontSize, Color.rgb(0, 128, 0), PdfDrawer.TextAlign.LEFT
        )
    }

    private fun drawLabels() {
        drawHeightLabel()
        drawWeightLabel()
    }
}
