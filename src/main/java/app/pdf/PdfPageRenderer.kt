/*
 * Renders report pages to bitmaps. generatePages picks a font by app language, copies bundled
 * assets into internal storage and sets PdfDrawer up for an A4 canvas-image page with that font.
 * It then lets the supplied BasePageRenderer draw and returns PdfDrawer's output. Font selection
 * must run before setFont, because the font path is built from selectedFont.
 */
package app.pdf

import android.content.Context
import android.graphics.Bitmap
import app.common.Language
import app.common.Localizer
import app.chart.FontExtractor
import jp.co.mivavio.piyolog.pdf.PdfDrawer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PdfPageRenderer(private val context: Context, private val pdf2Page: BasePageRenderer) {
    private val gothicFont = "HigashiOme-Gothic"
    private val roundFont = "NanumSquareRoundR"
    private var selectedFont = gothicFont

    /**
     * Korean uses the round font; every other language uses the gothic one.
     */
    private fun selectFont() {
        selectedFont = when (Localizer.getInstance().getLanguage(context)) {
            Language.KOREAN -> roundFont
            else -> gothicFont
        }
        FontExtractor().extractFont(context, selectedFont)
    }

    // Copies the bundled "resources" assets into the app's files directory.
    private fun copyResources() {
        // Files are overwritten, not appended, in 1 KB chunks; an IOException stops the loop,
        // leaving later assets uncopied, and is only printed.
        try {
            val am = context.resources.assets
            val names = am.list("resources")
            // A null or empty asset list returns before any directory is created.
            if (names == null || names.isEmpty()) return

            val path = File(context.filesDir, "resources")
            if (!path.exists()) path.mkdir()

            for (name in names) {
                am.open("resources/$name").use { fis ->
                    val fileName = context.filesDir.toString() + "/resources/" + name
                    FileOutputStream(fileName, false).use { fos ->
                        val b = ByteArray(1024)
                        while (true) {
                            val rs = fis.read(b, 0, b.size)
                            if (rs <= -1) break
                            fos.write(b, 0, rs)
                        }
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun generatePages(isLastPage: Boolean = false): ArrayList<Bitmap> {
        selectFont()
        copyResources()

        PdfDrawer.setEngine(context, PdfDrawer.PdfEngine.CANVAS_IMAGE)
        PdfDrawer.beginPage(PdfDrawer.PageSize.A4)
        // Expects the font file at filesDir/<selectedFont>.ttf.
        PdfDrawer.setFont(context.filesDir.absolutePath + "/" + selectedFont + ".ttf")

        // isLastPage switches between renderLast and render.
        if (isLastPage) pdf2Page.renderLast() else pdf2Page.render()

        @Suppress("UNCHECKED_CAST")
        return PdfDrawer.getOutput() as ArrayList<Bitmap>
    }
}
