/*
 * Draws up to two 9dp circles stacked vertically, the upper for firstEventType and the lower for
 * secondEventType. Each is filled and outlined with colors from the type's own resources. A null
 * type leaves its slot empty while the other circle keeps its position.
 */
package jp.co.mivavio.piyolog.summary

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import app.model.EventType

class MealMarkView(context: Context, attributes: AttributeSet?, defStyle: Int) : View(context, attributes, defStyle) {

    var firstEventType: EventType? = null
    var secondEventType: EventType? = null

    constructor(context: Context, attributes: AttributeSet?) : this(context, attributes, 0)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        val markGap = 3f * density   // vertical gap between the two marks
        val markSize = 9f * density  // 9dp diameter
        val topMargin = 0.5f * density
        // Example at density 2: markSize is 18, topMargin 1 and the gap 6. The top circle spans y
        // 2 to 20 and the bottom one y 27 to 45, both from x 1 to 19.
        val topDot = RectF(0.5f * density, topMargin * 2,  markSize + 0.5f * density,  markSize + topMargin * 2)
        drawMark(canvas, topDot, firstEventType)
        val bottomDot = RectF(0.5f * density, 3 * topMargin + markSize + markGap,  markSize + 0.5f * density,  3 * topMargin + 2 * markSize + markGap)
        drawMark(canvas, bottomDot, secondEventType)
    }

    private fun drawMark(canvas: Canvas?, rect: RectF, eventType: EventType?) {
            // A null type draws nothing in that slot.
            eventType ?: return
            val displayMetrics = resources.displayMetrics
            val fillColor = ContextCompat.getColor(context, eventType.fillColorRes)
            val strokeColor = ContextCompat.getColor(context, eventType.strokeColorRes)
            // A fresh Paint per call, so no settings carry over between the two marks.
            val paint = Paint()

            paint.isAntiAlias = true
            paint.strokeWidth = 1 * displayMetrics.density

            paint.color = fillColor
            paint.style = Paint.Style.FILL
            canvas?.drawOval(rect, paint)

            paint.color = strokeColor
            paint.style = Paint.Style.STROKE
            canvas?.drawOval(rect, paint)
    }
}
