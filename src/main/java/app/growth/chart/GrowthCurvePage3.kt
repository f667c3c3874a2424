/*
 * Lays out one growth-curve PDF page. draw() runs super.draw(), puts the baby header in the top 40
 * units of contentRect, then follows one of two drawing sequences depending on whether curveType
 * is HEAD. Every chart shares a 360 by 450 box, centred horizontally in contentRect, with its top
 * at y 150. The axis panels fill the leftover width on each side, the age axis takes the 60 units
 * below the box, and the caption sits 20 units below the box. Later calls in a sequence are drawn
 * after earlier ones, so the order decides what lies on top.
 */
package app.growth.chart

import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import android.util.SizeF
import app.common.Localizer
import app.growth.GrowthSource
import app.model.Baby
import app.pdf.BasePageRenderer
import io.realm.RealmResults
import app.model.BabyEvent
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer

/**
 * Growth curve page: baby info footer, curve chart, axes and source caption.
 */
class GrowthCurvePage3(
        context: Context,
        private val baby: Baby,
        private val events: RealmResults<BabyEvent>,
        private val curveType: CurveType,
        private val source: GrowthSource,
        private val weightUnitType: Localizer.WeightUnit,
        private val lengthUnitType: Localizer.LengthUnit,
        private val showNickname: Boolean
) : BasePageRenderer(context) {

    companion object PageCompanion {
        /**
         * This is the fixed chart box. AgeAxis uses the same 360 width, and LengthAxis and
         * WeightAxis split this 450 height into 15 rows of 30.
         */
        private val chartSize = SizeF(360f, 450f)
    }

    enum class CurveType {
        HEIGHT_WEIGHT1,
        HEIGHT_WEIGHT2,
        HEIGHT_WEIGHT4,
        HEIGHT_WEIGHT12,
        HEAD
    }

    override fun draw() {
        super.draw()

        drawInfoFooter()

        if (curveType == CurveType.HEAD) {
            drawHeadPage()
        } else {
            drawPage()
        }
    }

    private fun drawInfoFooter() {
        val frame = RectF(
                contentRect.left, contentRect.top,
                contentRect.right, contentRect.top + 40f
        )
        BabyInfoFooter(context, frame, baby, curveType, showNickname).draw()
    }

    /**
     * For head curves, both chart layers share the centre box. After them come the bands, then
     * PdfGrowthAxes in the left panel and ChestCircumferenceChart in the right panel, then the age
     * axis and the caption.
     */
    private fun drawHeadPage() {
        drawHeadChart()
        drawEventChart()
        drawBands()
        drawHeightChart()
        drawLengthChart()
        drawAgeAxis()
        drawCaption()
    }

    /**
     * For height and weight curves, HeightWeightChart is drawn first and GrowthCurvePage, the one
     * that gets the events, second, both in the same box. After them come the bands, then
     * WeightAxis on the left and LengthAxis on the right.
     */
    private fun drawPage() {
        drawWeightHeightChart()
        drawWeightChart()
        drawBands()
        drawWeightAxis()
        drawLengthAxis()
        drawAgeAxis()
        drawCaption()
    }

    private fun drawBands() {
        // white strip above the chart
        run {
            // This strip spans the full page width from y 90 to 150, measured from pageBounds
            // rather than contentRect.
            val frame = RectF(
                    0f, 90f,
                    pageBounds.width(), 150f
            )
            PdfDrawer.strokeRect(frame, Color.WHITE)
        }
        // white strip right of the chart
        run {
            // The strip's left edge mirrors chartLeft from the page's right edge. For example,
            // with a page 595 wide and contentRect left 20, width 555: chartLeft is 97.5 + 20 =
            // 117.5, so the strip starts at 477.5. That is the chart's right edge, as long as
            // contentRect is centred on the page.
            val chartLeft = (contentRect.width() - chartSize.width) / 2 + contentRect.left
            val frame = RectF(
                    pageBounds.width() - chartLeft, 150f,
                    pageBounds.width(), chartSize.height + 150f
            )
            PdfDrawer.strokeRect(frame, Color.WHITE)
        }
    }

    private fun drawCaption() {
        // Only WHO has a head-specific caption. For HEAD, the twin and triplet sources use the
        // general caption. The when is exhaustive over GrowthSource.
        val caption = when (source) {
            GrowthSource.JAPAN -> context.getString(R.string.fragment_growth_curve_graph_caption)
            GrowthSource.JAPAN_TWINS -> {
                if (curveType == CurveType.HEAD) {
                    context.getString(R.string.fragment_growth_curve_graph_caption)
                } else {
                    context.getString(R.string.fragment_growth_curve_graph_caption_japan_twins)
                }
            }
            GrowthSource.JAPAN_TRIPLETS -> {
                if (curveType == CurveType.HEAD) {
                    context.getString(R.string.fragment_growth_curve_graph_caption)
                } else {
                    context.getString(R.string.fragment_growth_curve_graph_caption_japan_triplets)
                }
            }
            GrowthSource.WHO -> {
                if (curveType == CurveType.HEAD) {
                    context.getString(R.string.fragment_growth_curve_graph_caption_who_head)
                } else {
                    context.getString(R.string.fragment_growth_curve_graph_caption_who)
                }
            }
        }
        val chartLeft = (contentRect.width() - chartSize.width) / 2 + contentRect.left
        // The caption box is 10 wider than the chart on each side and 40 tall, starting 20 below
        // the chart's bottom (y 620 to 660). Its text is right-aligned at size 7.
        val frame = RectF(
                chartLeft - 10f, chartSize.height + 150f + 20f,
                chartLeft + chartSize.width + 10f, chartSize.height + 150f + 20f + 40f
        )
        PdfDrawer.drawWrappedText(caption, frame, 7f, Color.BLACK, PdfDrawer.TextAlign.RIGHT)
    }

    private fun drawWeightChart() {
        val chartLeft = (contentRect.width() - chartSize.width) / 2 + contentRect.left
        val frame = RectF(chartLeft, 150f, chartSize.width + chartLeft, chartSize.height + 150f)
        GrowthCurvePage(context, frame, baby, events, curveType, source, weightUnitType, lengthUnitType).draw()
    }

    private fun drawEventChart() {
        val chartLeft = (contentRect.width() - chartSize.width) / 2 + contentRect.left
        val frame = RectF(chartLeft, 150f, chartSize.width + chartLeft, chartSize.height + 150f)
        PdfGrowthCurve(context, frame, baby, events, source, lengthUnitType).draw()
    }

    private fun drawWeightHeightChart() {
        val chartLeft = (contentRect.width() - chartSize.width) / 2 + contentRect.left
        val frame = RectF(chartLeft, 150f, chartSize.width + chartLeft, chartSize.height + 150f)
        HeightWeightChart(context, frame, baby.sexEnum, curveType, source, weightUnitType, lengthUnitType).draw()
    }

    private fun drawHeightChart() {
        // halfWidth is the margin left of the centred chart. With a contentRect width of 555 it is
        // (555 - 360) / 2 = 97.5, so the left panel ends where the chart begins.
        val halfWidth = (contentRect.width() - chartSize.width) / 2
        val frame = RectF(
                contentRect.left, 150f,
                contentRect.left + halfWidth, chartSize.height + 150f
        )
        PdfGrowthAxes(context, frame, baby.sexEnum, source, lengthUnitType).draw()
    }

    private fun drawHeadChart() {
        val chartLeft = (contentRect.width() - chartSize.width) / 2 + contentRect.left
        val frame = RectF(chartLeft, 150f, chartSize.width + chartLeft, chartSize.height + 150f)
        GrowthCurvePage2(context, frame, baby.sexEnum, source, lengthUnitType).draw()
    }

    private fun drawLengthChart() {
        val halfWidth = (contentRect.width() - chartSize.width) / 2
        // chartRight is the chart's right edge. The panel takes the same halfWidth beyond it,
        // which ends it at contentRect.right.
        val chartRight = halfWidth + chartSize.width + contentRect.left
        val frame = RectF(
                chartRight, 150f,
                halfWidth + chartRight, chartSize.height + 150f
        )
        ChestCircumferenceChart(context, frame, baby.sexEnum, source, lengthUnitType).draw()
    }

    private fun drawWeightAxis() {
        val halfWidth = (contentRect.width() - chartSize.width) / 2
        val frame = RectF(
                contentRect.left, 150f,
                contentRect.left + halfWidth, chartSize.height + 150f
        )
        WeightAxis(context, frame, baby.sexEnum, curveType, source, weightUnitType).draw()
    }

    private fun drawLengthAxis() {
        val halfWidth = (contentRect.width() - chartSize.width) / 2
        val chartRight = halfWidth + chartSize.width + contentRect.left
        val frame = RectF(
                chartRight, 150f,
                halfWidth + chartRight, chartSize.height + 150f
        )
        LengthAxis(context, frame, baby.sexEnum, curveType, source, lengthUnitType).draw()
    }

    private fun drawAgeAxis() {
        // The age axis spans the full contentRect width and is 60 tall, starting at the chart
        // bottom (y 600). AgeAxis centres its own 360-wide tick span inside this frame, which
        // lines it up with the centred chart box.
        val top = chartSize.height + 150f
        val frame = RectF(
                contentRect.left, top,
                contentRect.width() + contentRect.left, 60f + top
        )
        AgeAxis(context, frame, curveType).draw()
    }
}
