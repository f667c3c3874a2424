/*
 * Draws a half-transparent black overlay across the whole view, with a clear circular window
 * outlined in white at its centre. onDraw repaints the mask on each draw from the current width,
 * height and screen density.
 */
package jp.co.mivavio.piyolog.pdf.pdf2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.View

class PhotoCircleDesignMaskView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val dimPaint = Paint().apply {
        color = Color.argb(128, 0, 0, 0) // 50%透明な黒
        style = Paint.Style.FILL
    }
    private val clearPaint = Paint().apply {
        color = Color.TRANSPARENT
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        isAntiAlias = true
    }
    private val borderPaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 1f * context.resources.displayMetrics.density // 白枠線
    }

    /**
     * A hardware layer makes the CLEAR xfermode erase pixels within this view's own layer, so the
     * circle shows through to the content beneath.
     */
    init {
        setLayerType(LAYER_TYPE_HARDWARE, null)
        isEnabled = false
    }

    private fun drawCircleMask(canvas: Canvas) {
        canvas.drawPaint(dimPaint)

        // The diameter is 320 dp, so the radius is 160 dp. At density 2 that is 320 px.
        val radius = 320 * context.resources.displayMetrics.density / 2f
        val cx = width / 2f
        val cy = height / 2f

        // The circle is cleared first and then stroked, so the white border is drawn over the
        // hole's edge and stays visible.
        canvas.drawCircle(cx, cy, radius, clearPaint)
        canvas.drawCircle(cx, cy, radius, borderPaint)
    }

    override fun onDraw(canvas: Canvas) {
        drawCircleMask(canvas)
    }
}
