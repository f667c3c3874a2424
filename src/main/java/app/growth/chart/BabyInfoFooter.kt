/*
 * Draws a header band for one baby: a thin rounded strip along the bottom 6 units of the bounds,
 * and a title on the left and the formatted birthday on the right. The title and birthday share a
 * row that ends 4 units above that strip, and an optional nickname goes at the top right. Title
 * and birthday are measured with PdfDrawer.measureText before their boxes are sized, so each box
 * fits its text. The 16-unit side margins keep both inside the strip's ends.
 */
package app.growth.chart

import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import app.chart.ChartElement
import app.model.Baby
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer

class BabyInfoFooter(
        context: Context,
        frame: RectF,
        private val baby: Baby,
        private val type: GrowthCurvePage3.CurveType,
        private val showNickname: Boolean
) : ChartElement(context, frame) {

    companion object FooterCompanion {
    }

    override fun onDraw() {
        drawRoundedFrame()
        drawTitle()
        if (showNickname) {
            drawNickname()
        }
        drawBirthday()
    }

    private fun drawBirthday() {
        val stringBirthday = context.getString(R.string.fragment_menu_format_birthday, baby.birthdayText)
        val frame = PdfDrawer.measureText(stringBirthday, 0f, 12f)
        // The birthday is right-aligned, and its box ends 16 units from the right edge. With a
        // bounds height of 40 and a text height of 14, the box spans y 16 to 30, the same row as
        // the title.
        val left = bounds.width() - 16f - frame.width
        val frame2 = offsetRect(
                RectF(
                left,
                bounds.height() - 6f - 4f - frame.height,
                bounds.width() - 16f, bounds.height() - 6f - 4f))
        PdfDrawer.drawWrappedText(stringBirthday, frame2, 12f, Color.BLACK, PdfDrawer.TextAlign.RIGHT)
    }

    private fun drawTitle() {
        val title = context.getString(R.string.fragment_growth_curve_title)
        val frame = PdfDrawer.measureText(title, 0f, 12f)
        val frame2 = offsetRect(
                RectF(
                16f,
                bounds.height() - 6f - 4f - frame.height,
                frame.width + 16f,
                bounds.height() - 6f - 4f
        ))
        PdfDrawer.drawWrappedText(title, frame2, 12f, Color.BLACK, PdfDrawer.TextAlign.LEFT)
    }

    private fun drawNickname() {
        // A blank nickname draws nothing, even when showNickname is true.
        if (baby.nickname.isBlank()) {
            return
        }
        val frame = PdfDrawer.measureText(baby.nickname, 0f, 10f)
        val left = bounds.width() - 16f - frame.width
        val frame2 = offsetRect(
                RectF(
                left, 0f,
                frame.width + left, frame.height + 0f
        ))
        PdfDrawer.drawWrappedText(baby.nickname, frame2, 10f, color, PdfDrawer.TextAlign.RIGHT)
    }

    private fun drawRoundedFrame() {
        val frame = offsetRect(
                RectF(
                0f, bounds.height() - 6f,
                bounds.width(), bounds.height()
        ))
        PdfDrawer.strokeRoundRect(frame, 3f, 3f, 3f, 3f, color)
    }

    private val color = pdf2Color
}
