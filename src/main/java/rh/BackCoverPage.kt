package rh

import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import app.common.Localizer
import app.model.Baby
import app.pdf.BasePageRenderer
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer
import java.util.Date

/**
 * Last page of the report: a band in the theme colour across the lower part of the page with the
 * baby's name, and the app name and printing date under it.
 */
class BackCoverPage(context: Context, private val baby: Baby) : BasePageRenderer(context) {

    override fun draw() {
        super.draw()
        val rect = contentRect
        val band = RectF(rect.left, rect.bottom - 160f, rect.right, rect.bottom - 100f)
        PdfDrawer.fillAndStrokeRoundRect(band, 6f, 6f, 6f, 6f, pdfMainColor, 1f)
        PdfDrawer.drawWrappedText(baby.nicknameValue, band, 18f, Color.WHITE, PdfDrawer.TextAlign.CENTER)

        val footer = RectF(rect.left, rect.bottom - 90f, rect.right, rect.bottom - 70f)
        val text = context.getString(R.string.app_name) + "  " + Localizer.getInstance().formatDate(Date(), false)
        PdfDrawer.drawWrappedText(text, footer, 10f, Color.DKGRAY, PdfDrawer.TextAlign.CENTER)
    }
}
