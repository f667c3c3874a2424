/*
 * Draws a half-transparent black overlay with a clear, white-outlined 320×240 dp rectangle centred
 * in the view. The layer setup and paints match the circular mask. Only the window shape and its
 * size calculation differ.
 */
package jp.co.mivavio.piyolog.pdf.pdf2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Size
import android.view.View

class PhotoSquareDesignMaskView(context: Context, attrs: AttributeSet) : View(context, attrs) {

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

    init {
        setLayerType(LAYER_TYPE_HARDWARE, null)
        isEnabled = false
    }

    private fun drawRectMask(canvas: Canvas) {
        canvas.drawPaint(dimPaint)

        val density = context.resources.displayMetrics.density
        // Sizes are truncated to whole pixels. At density 3 this gives 960×720 px.
        val scaleSize = Size(
            (320 * density).toInt(),
            (240 * density).toInt()
        )
        // Centring: a 1080 px wide view gives (1080 - 960) / 2 = 60 for the left edge. If the view
        // is smaller than the window, the start becomes negative and the rectangle extends past
        // the edges.
        val scaleStartX = (width - scaleSize.width) / 2
        val scaleStartY = (height - scaleSize.height) / 2
        val rect = Rect(
            scaleStartX,
            scaleStartY,
            scaleStartX + scaleSize.width,
            scaleStartY + scaleSize.height
        )
        // The rectangle is cleared first and then stroked, so the border remains on top of the
        // cleared area.
        canvas.drawRect(rect, clearPaint)
        canvas.drawRect(rect, borderPaint)
    }

    override fun onDraw(canvas: Canvas) {
        drawRectMask(canvas)
    }
}
