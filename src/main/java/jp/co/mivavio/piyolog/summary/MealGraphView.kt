/*
 * Draws a day as 24 hour rows of colored dots, with the same row sizing, centering and overflow
 * plus sign as AllGraphView. onDraw keeps only events whose type belongs to a DisplayType from
 * getEnabledTimeTypes and sorts them into rows by hourPart. drawRow then places them, and every
 * kept event becomes a circle filled with its typeCategory color and outlined with its typeGroup
 * color.
 */
package jp.co.mivavio.piyolog.summary

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import app.input.DisplayType
import app.model.BabyEvent
import app.model.EventType
import io.realm.RealmResults
import java.util.Date
import jp.co.mivavio.piyolog.R
import kotlin.math.floor
import kotlin.math.min

/**
 * events must be set before drawing; while it is null onDraw draws nothing.
 */
class MealGraphView(context: Context, attributes: AttributeSet?, defStyle: Int) : View(context, attributes, defStyle) {

    private val paint = Paint()
    var events: RealmResults<BabyEvent>? = null
    var date = Date()

    constructor(context: Context, attributes: AttributeSet?) : this(context, attributes, 0)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val events = events ?: return
        // The allowed types are looked up on every onDraw rather than stored in the view.
        val dispTypes = DisplayType.getEnabledTimeTypes(context)
        val evTypes = mutableListOf<EventType>()
        dispTypes.forEach { dt-> evTypes.add(dt.eventType) }

        // 24 bins: index = calendar hour (0-23 within the day)
        val eventsInRows: MutableList<MutableList<BabyEvent>> = mutableListOf()
        repeat(24) {
            eventsInRows.add(mutableListOf())
        }
        // hourPart must be 0 to 23, since it indexes the 24-element list directly.
        events.forEach {
            if (evTypes.contains(it.eventType)) {
                val bin = it.hourPart
                eventsInRows[bin].add(it)
            }
        }

        for (i in 0 until 24) {
            drawRow(canvas, eventsInRows[i], i)
        }
    }

    /**
     * Marks are squares sized from the row height and capped at a quarter of the width minus
     * margins, then centered as a group. When there are more events than slots, the last slot gets
     * a plus sign and the rest are skipped.
     */
    private fun drawRow(canvas: Canvas?, events: List<BabyEvent> ,rowIndex: Int) {
        val displayMetrics = resources.displayMetrics
        val w = width.toFloat()
        val square = height.toFloat() / 24f

        val dp01 = 2 * 1f * displayMetrics.density
        var eventSquareSize = square - dp01 * 2f - 2f
        // the mark size is limited by the view width as well
        eventSquareSize = min(eventSquareSize, ( w - dp01 * 2f) / 4f - dp01 * 2f)

        val areaFullWidth  = w - dp01 * 2f
        val groupWidth = eventSquareSize + dp01 * 2f
        val maxEvents = floor(areaFullWidth / groupWidth).toInt()

        val eventCount = events.count()
        if (eventCount == 0) return

        val eventCountScaled = minOf(eventCount, maxEvents)

        val lineStartX = (w - dp01 * 2f - groupWidth * eventCountScaled) / 2f + dp01
        events.forEachIndexed { index, event ->
            val left = lineStartX  + groupWidth * index + dp01
            val top =  square * rowIndex + (square - eventSquareSize) / 2f
            // This return leaves drawRow itself, because forEachIndexed is inline.
            if (eventCount > maxEvents  && index == maxEvents - 1) {
                drawOverflowMark(canvas, RectF(left, top, left + eventSquareSize, top + eventSquareSize))
                return
            } else {
                drawEvent(canvas, RectF(left, top, left + eventSquareSize , top + eventSquareSize), event)
            }
        }
    }

    /**
     * Fills and then strokes the oval so the 1dp outline stays on top of the fill.
     */
    private fun drawDot(canvas: Canvas?, rect: RectF, fillColor: Int, strokeColor: Int) {
        val displayMetrics = resources.displayMetrics

        paint.isAntiAlias = true
        paint.strokeWidth = 1 * displayMetrics.density

        paint.color = fillColor
        paint.style = Paint.Style.FILL
        canvas?.drawOval(rect, paint)

        paint.color = strokeColor
        paint.style = Paint.Style.STROKE
        canvas?.drawOval(rect, paint)
    }

    /**
     * typeCategory and typeGroup are color resource ids resolved against the view's context.
     */
    private fun drawEvent(canvas: Canvas?, rect: RectF, event: BabyEvent) {
        drawDot(canvas, rect,
            ContextCompat.getColor(context, event.typeCategory),
            ContextCompat.getColor(context, event.typeGroup))
    }

    /**
     * Plus sign across rect in R.color.black_white, 2 raw pixels wide.
     */
    private fun drawOverflowMark(canvas: Canvas?, rect: RectF ) {
        paint.color = ContextCompat.getColor(context, R.color.black_white)
        paint.isAntiAlias = true
        paint.strokeWidth = 2f
        canvas?.drawLine(rect.left,  rect.top + rect.height() / 2f, rect.right, rect.top + rect.height() / 2f, paint)
        canvas?.drawLine(rect.left + rect.width() / 2f, rect.top, rect.left + rect.width() / 2f, rect.bottom, paint)
    }
}
