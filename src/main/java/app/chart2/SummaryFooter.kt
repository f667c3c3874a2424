/*
 * Draws the footer strip of a PDF chart page: a colored bar along the bottom edge, the covered
 * date range above it on the left, the chart's segment name above it on the right and, optionally,
 * the baby's nickname at the top right. onDraw runs these steps. Each step builds a rectangle in
 * local coordinates from bounds and maps it onto the page with offsetRect before drawing.
 */
package app.chart2

import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import app.chart.ChartElement
import app.common.Language
import app.model.Baby
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer
import jp.co.mivavio.piyolog.pdf.PdfDrawer.TextAlign
import app.chart2.DayChartPage.ChartType
import java.util.Date

class SummaryFooter(context: Context, frame: RectF,
                    private val from: Date, private val to: Date,
                    private val baby: Baby, private val type: DayChartPage.ChartType,
                    private val showNickname: Boolean):
        ChartElement(context, frame) {

    private val textColor = pdfMainColor

    companion object {
    }

    private fun drawDateRange() {
        val str = formatDateRange()
        val size = PdfDrawer.measureText(str, 0f, 12f)
        // The text box's bottom edge sits 4 units above the 6-unit bottom bar, at bounds.height()
        // - 10, and its left edge is 16 units in.
        val dst = RectF(16f, bounds.height() - 6f - 4f - size.height,
                16f + size.width, bounds.height() - 6f - 4f)
        PdfDrawer.drawWrappedText(str, offsetRect(dst), 12f, Color.BLACK, TextAlign.LEFT)
    }

    private fun drawBottomBar() {
        // The bar fills the bottom 6 units across the full width, with corner radii of 3 and a
        // stroke width of 0.
        PdfDrawer.fillAndStrokeRoundRect(offsetRect(RectF(0f, bounds.height() - 6f, bounds.width(), bounds.height())),
                3f, 3f, 3f, 3f, textColor, 0f)
    }

    private fun drawBabyName() {
        // A blank nickname draws nothing, which leaves the top row empty.
        if (baby.nickname.isBlank()) {
            return
        }
        val rightMargin = 16f
        val size = PdfDrawer.measureText(baby.nickname, 0f, 10f)
        // The text is measured first so that the box's right edge lands 16 units from the footer's
        // right edge.
        val left = bounds.width() - rightMargin - size.width
        val dst = RectF(left, 0f, left + size.width, size.height + 0f)
        PdfDrawer.drawWrappedText(baby.nickname, offsetRect(dst), 10f, textColor, TextAlign.RIGHT)
    }

    private fun drawSegmentLabel() {
        val str = context.getString(when (type) {
            ChartType.MEAL -> R.string.fragment_summary_segment_meal
            ChartType.SLEEP -> R.string.fragment_summary_segment_sleep
            ChartType.NAPKIN -> R.string.fragment_summary_segment_napkin
            ChartType.TEMPERATURE -> R.string.fragment_summary_segment_temperature
            ChartType.ALL -> R.string.fragment_summary_segment_all
        })
        val rightMargin = 16f
        val size = PdfDrawer.measureText(str, 0f, 12f)
        val left = bounds.width() - rightMargin - size.width
        val top = bounds.height() - 6f - 4f - size.height
        val dst = RectF(left, top, left + size.width, top + size.height)
        PdfDrawer.drawWrappedText(str, offsetRect(dst), 12f, textColor, TextAlign.RIGHT)
    }

    private fun formatDateRange(): String {
        val sb = StringBuilder()
        // Builds "from~to" by inserting the start date before the separator string and appending
        // the end date after it.
        sb.append(context.getString(R.string.summary_tilde))
        // The skeleton gives the year, abbreviated month and day in the order used by the
        // Language.DEFAULT locale.
        val pattern = android.text.format.DateFormat.getBestDateTimePattern(Language.DEFAULT.locale,
                "yyyyMMMd")
        sb.insert(0, android.text.format.DateFormat.format(pattern, from).toString())
        sb.append(android.text.format.DateFormat.format(pattern, to).toString())
        return sb.toString()
    }

    override fun onDraw() {
        drawBottomBar()
        drawDateRange()
        if (showNickname) {
            drawBabyName()
        }
        drawSegmentLabel()
    }
}
