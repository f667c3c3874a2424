/*
 * Base class for PDF page renderers. render() resets the drawing state, increments a counter and
 * calls the subclass's draw(), while contentRect and pdfMainColor give subclasses the margin box
 * and the theme colour.
 */
package app.pdf

import android.content.Context
import android.graphics.RectF
import android.util.TypedValue

import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer

abstract class BasePageRenderer(
    val context: Context
) {
    val pageBounds: RectF = PdfReport.pageRect
    val topMargin = 30f
    private val headerSpacing = 30f
    private val footerSpacing = 30f
    private val bottomMargin = 30f
    val leftMargin = 70f
    var drawCount = 0
    var lastPage = false
        private set

    fun render(): Int {
        PdfDrawer.resetGraphicsState()
        // The counter is incremented before draw(), so draw() sees the one-based number of this
        // render.
        drawCount++
        draw()
        return drawCount
    }

    fun renderLast(): Int {
        lastPage = true
        return render()
    }

    open fun draw() {
    }

    /**
     * Each read builds a fresh RectF, so a caller may offset it without side effects.
     */
    val contentRect: RectF
        get() = RectF(
            leftMargin,
            topMargin,
            pageBounds.width() - leftMargin,
            pageBounds.height() - bottomMargin
        )

    val pdfMainColor: Int
        get() {
            val typedValue = TypedValue()
            val theme = context.theme
            theme.resolveAttribute(R.attr.pdf2Color, typedValue, true)
            return typedValue.data
        }

}
