package app.pdf.dayrecord

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import app.chart.ChartElement
import app.common.DateUtils
import app.common.Localizer
import app.model.Baby
import jp.co.mivavio.piyolog.pdf.PdfDrawer
import java.util.Date

/**
 * Header row of a day record page: the date at the left, the baby's name and age at the right,
 * "page/pages" when the day takes more than one page, and a rule under it.
 */
class DayHeaderPage(
    context: Context,
    frame: RectF,
    private val date: Date,
    private val baby: Baby,
    private val pageIndex: Int,
    private val pageCount: Int,
    private val showWeekday: Boolean
) : ChartElement(context, frame) {

    override fun onDraw() {
        val width = bounds.width()
        val height = bounds.height()
        val dateText = Localizer.getInstance().formatDate(date, showWeekday)
        PdfDrawer.drawWrappedText(dateText, offsetRect(RectF(0f, 0f, width / 2, height - 4f)), 14f,
                pdf2Color, PdfDrawer.TextAlign.LEFT)

        val birthday = baby.birthdayDate
        val age = if (birthday != null) DateUtils.formatAge(birthday, date) else ""
        var right = baby.nicknameValue + "  " + age
        if (pageCount > 1) {
            right += "  (" + (pageIndex + 1) + "/" + pageCount + ")"
        }
        PdfDrawer.drawWrappedText(right, offsetRect(RectF(width / 2, 0f, width, height - 4f)), 9f,
                Color.BLACK, PdfDrawer.TextAlign.RIGHT)

        PdfDrawer.drawLine(offsetPoint(PointF(0f, height - 1f)), offsetPoint(PointF(width, height - 1f)),
                pdf2Color, 1f)
    }
}
