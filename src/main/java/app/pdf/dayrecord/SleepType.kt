package app.pdf.dayrecord

import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import app.chart.ChartElement
import app.model.Vaccination
import jp.co.mivavio.piyolog.pdf.PdfDrawer

/**
 * One vaccine cell of an event row: the group's mark (routine or voluntary, level 1 or 2) at the
 * left of the 7-tall frame and the vaccine name with its dose number beside it.
 */
class SleepType(context: Context, frame: RectF, private val vaccination: Vaccination) : ChartElement(context, frame) {

    override fun onDraw() {
        val h = bounds.height()
        PdfDrawer.drawTextBox(vaccination.group.getPdfPath(context), offsetRect(RectF(0f, 0f, h, h)))
        val name = vaccination.group.displayName
        val text = if (vaccination.times > 0) "$name (${vaccination.times})" else name
        PdfDrawer.drawWrappedText(text, offsetRect(RectF(h + 2f, 0f, bounds.width(), h)), 5f,
                Color.BLACK, PdfDrawer.TextAlign.LEFT)
    }
}
