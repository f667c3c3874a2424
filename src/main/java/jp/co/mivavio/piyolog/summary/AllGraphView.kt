/*
 * Draws a day as 24 horizontal rows, one per hour, with a small mark for each event in that hour
 * whose type is in filterEventTypes. onDraw sorts events into rows by hourPart, and drawRow sizes
 * and centers that row's marks. drawRow hands each mark to drawEvent, which picks a shape from the
 * event type. When a row holds more events than fit, the last visible slot gets a plus sign
 * instead. All shape methods share one Paint and one Path, filling each shape with the event's
 * typeCategory color and then outlining it with its typeGroup color.
 */
package jp.co.mivavio.piyolog.summary

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import app.model.BabyEvent
import app.model.EventType
import io.realm.RealmResults
import java.util.Date
import jp.co.mivavio.piyolog.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

/**
 * Callers set events and filterEventTypes before the view draws; while events is null onDraw draws
 * nothing, and assigning these fields does not itself request a redraw.
 */
class AllGraphView(context: Context, attributes: AttributeSet?, defStyle: Int) : View(context, attributes, defStyle) {

    /**
     * Shared by every draw method; each one overwrites color, style and stroke width before use
     * instead of allocating a Paint per mark.
     */
    private val paint = Paint()
    /**
     * Reset and rebuilt by each polygon method before it adds points.
     */
    private val path = Path()
    var events: RealmResults<BabyEvent>? = null
    var date = Date()
    /**
     * Only events whose type is in this list are drawn; with the default empty list nothing is
     * drawn.
     */
    var filterEventTypes: List<EventType> = mutableListOf()

    constructor(context: Context, attributes: AttributeSet?) : this(context, attributes, 0)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Local non-null copy of the property for the rest of the method.
        val events = events ?: return
        // 24 bins: index = calendar hour (0-23 within the day)
        val eventsInRows: MutableList<MutableList<BabyEvent>> = mutableListOf()
        repeat(24) {
            eventsInRows.add(mutableListOf())
        }
        // hourPart indexes the 24-element list directly, so it must be 0 to 23 or the add throws
        // IndexOutOfBoundsException.
        events.forEach {
            if (filterEventTypes.contains(it.eventType)) {
                val bin = it.hourPart
                eventsInRows[bin].add(it)
            }
        }

        // Row i covers the band from i/24 to (i+1)/24 of the view height.
        for (i in 0 until 24) {
            drawRow(canvas, eventsInRows[i], i)
        }
    }

    /**
     * Sizes a square mark from the row height, caps it by the width, and centers the row's marks.
     * Example at density 2 with a 200 x 960 view: square is 40 and dp01 is 4. The mark is 30
     * (width cap 40), groupWidth is 38 and maxEvents is 5. Seven events then draw four marks and a
     * plus sign in slot 5, with the group starting at x 5.
     */
    private fun drawRow(canvas: Canvas?, events: List<BabyEvent> ,rowIndex: Int) {
        val displayMetrics = resources.displayMetrics
        val w = width.toFloat()
        val square = height.toFloat() / 24f

        // dp01 is 2dp in pixels, the margin on each side of every mark and of the row.
        val dp01 = 2 * 1f * displayMetrics.density
        // Leaves dp01 above and below the mark plus 2 px so marks in neighbouring rows do not
        // touch.
        var eventSquareSize = square - dp01 * 2f - 2f
        // the mark size is limited by the view width as well
        eventSquareSize = min(eventSquareSize, ( w - dp01 * 2f) / 4f - dp01 * 2f)

        val areaFullWidth  = w - dp01 * 2f
        val groupWidth = eventSquareSize + dp01 * 2f
        // Number of whole slots across the row, each slot being a mark plus dp01 on both sides.
        val maxEvents = floor(areaFullWidth / groupWidth).toInt()

        val eventCount = events.count()
        // Empty rows draw nothing; the layout math above does not depend on the events.
        if (eventCount == 0) return

            // Centering uses the clipped count, so an overflowing row is centered as if it held
            // exactly maxEvents marks.
            val eventCountScaled = minOf(eventCount, maxEvents)

        // Half the leftover width goes on each side to center the group; the added dp01 is the
        // outer row margin.
        val lineStartX = (w - dp01 * 2f - groupWidth * eventCountScaled) / 2f + dp01
        // Each mark sits dp01 into its slot, and top centers the square vertically within its hour
        // band.
        events.forEachIndexed { index, event ->
            val left = lineStartX  + groupWidth * index + dp01
            val top =  square * rowIndex + (square - eventSquareSize) / 2f
            // In an overflowing row the last slot that fits shows a plus sign, and the return,
            // being non-local from the inline forEachIndexed, ends drawRow so later events are
            // skipped.
            if (eventCount > maxEvents  && index == maxEvents - 1) {
                drawOverflowMark(canvas, RectF(left, top, left + eventSquareSize, top + eventSquareSize))
                return
            } else {
                drawEvent(canvas, RectF(left, top, left + eventSquareSize , top + eventSquareSize), event)
            }
        }
    }

    /**
     * Ovals for feeding and drinking types, rounded squares for pee and poo, and other shapes for
     * measurements, symptoms, the ten custom types and medical types. Any other type gets a
     * diamond. A null canvas draws nothing.
     */
    private fun drawEvent(canvas: Canvas?, rect: RectF, event: BabyEvent) {
        canvas ?: return
        when (event.eventType) {
            EventType.MOTHERS_MILK, EventType.MILK, EventType.MILKING,
            EventType.MEAL, EventType.SNACK, EventType.MEAL2, EventType.DRINK -> drawOvalMark(canvas, rect, event)

            EventType.PEE, EventType.POO -> drawRoundRect(canvas, rect, event)

            EventType.BODY_TEMPERATURE, EventType.BODY_HEIGHT,
            EventType.BODY_WEIGHT, EventType.HEAD, EventType.CHEST -> drawInvertedTriangle(canvas, rect, event)

            EventType.COUGH, EventType.VOMITING, EventType.RASH, EventType.INJURY -> drawTriangle(canvas, rect, event)

            EventType.CUSTOM1, EventType.CUSTOM2, EventType.CUSTOM3, EventType.CUSTOM4,
            EventType.CUSTOM5, EventType.CUSTOM6, EventType.CUSTOM7, EventType.CUSTOM8, EventType.CUSTOM9, EventType.CUSTOM10 ->
                drawStar(canvas, rect, event)
            EventType.MEDICINE, EventType.HOSPITAL, EventType.VACCINE -> drawCross(canvas, rect, event)
            else -> drawDiamond(canvas, rect, event)
        }
    }

    /**
     * Plus sign spanning the rectangle in R.color.black_white; its stroke width is 2 raw pixels,
     * not scaled by density.
     */
    private fun drawOverflowMark(canvas: Canvas?, rect: RectF ) {
        paint.color = ContextCompat.getColor(context, R.color.black_white)
        paint.isAntiAlias = true
        paint.strokeWidth = 2f
        canvas?.drawLine(rect.left,  rect.top + rect.height() / 2f, rect.right, rect.top + rect.height() / 2f, paint)
        canvas?.drawLine(rect.left + rect.width() / 2f, rect.top, rect.left + rect.width() / 2f, rect.bottom, paint)
    }

    /**
     * Fills and then strokes the same oval so the typeGroup outline sits on top of the
     * typeCategory fill; both are color resource ids.
     */
    private fun drawOvalMark(canvas: Canvas?, rect: RectF, event: BabyEvent) {
        val displayMetrics = resources.displayMetrics
        val fillColor = ContextCompat.getColor(context, event.typeCategory)
        val strokeColor = ContextCompat.getColor(context, event.typeGroup)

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
     * Same fill-then-stroke order, with corners rounded by 1dp.
     */
    private fun drawRoundRect(canvas: Canvas?, rect: RectF, event: BabyEvent) {
        val displayMetrics = resources.displayMetrics
        val r = 1 * displayMetrics.density

        paint.isAntiAlias = true
        paint.strokeWidth = 1 * displayMetrics.density
        paint.color = ContextCompat.getColor(context, event.typeCategory)
        paint.style = Paint.Style.FILL
        canvas?.drawRoundRect(rect, r, r, paint)
        paint.color = ContextCompat.getColor(context, event.typeGroup)
        paint.style = Paint.Style.STROKE
        canvas?.drawRoundRect(rect, r, r, paint)
    }

    /**
     * The path joins the midpoints of the rectangle's four sides, starting at top center and going
     * clockwise.
     */
    private fun drawDiamond(canvas: Canvas, rect: RectF, event: BabyEvent) {
        val displayMetrics = resources.displayMetrics
        val left = rect.left
        val top = rect.top
        val w = rect.width()
        val h = rect.height()
        paint.isAntiAlias = true
        paint.strokeWidth = 1 * displayMetrics.density
        path.reset()
        paint.strokeJoin = Paint.Join.ROUND
        path.moveTo(left + w / 2f, top)
        path.lineTo(left + w, top + h / 2f)
        path.lineTo(left + w / 2f, top + h)
        path.lineTo(left, top + h / 2f)
        path.close()
        paint.color = ContextCompat.getColor(context, event.typeCategory)
        paint.style = Paint.Style.FILL

        canvas.drawPath(path, paint)

        paint.color = ContextCompat.getColor(context, event.typeGroup)
        paint.style = Paint.Style.STROKE
        canvas.drawPath(path, paint)
    }

    /**
     * Apex at top center, base along the bottom edge; round joins soften the outlined corners.
     */
    private fun drawInvertedTriangle(canvas: Canvas, rect: RectF, event: BabyEvent) {
        val displayMetrics = resources.displayMetrics
        paint.isAntiAlias = true
        paint.strokeWidth = 1 * displayMetrics.density
        paint.strokeJoin = Paint.Join.ROUND
        path.reset()
        path.moveTo(rect.left + rect.width() / 2, rect.top)
        path.lineTo(rect.left + rect.width(), rect.top + rect.height())
        path.lineTo(rect.left, rect.top + rect.height())
        path.close()
        paint.color = ContextCompat.getColor(context, event.typeCategory)
        paint.style = Paint.Style.FILL
        canvas.drawPath(path, paint)
        paint.color = ContextCompat.getColor(context, event.typeGroup)
        paint.style = Paint.Style.STROKE
        canvas.drawPath(path, paint)
    }

    /**
     * Apex at bottom center, base along the top edge.
     */
    private fun drawTriangle(canvas: Canvas, rect: RectF, event: BabyEvent) {
        val displayMetrics = resources.displayMetrics

        val left = rect.left
        val top = rect.top
        val w = rect.width()
        val h = rect.height()
        paint.isAntiAlias = true
        paint.strokeWidth = 1 * displayMetrics.density
        path.reset()
        paint.strokeJoin = Paint.Join.ROUND
        path.moveTo(left + w / 2, top + h)
        path.lineTo(left + w, top)
        path.lineTo(left, top)
        path.close()
        paint.color = ContextCompat.getColor(context, event.typeCategory)
        paint.style = Paint.Style.FILL
        canvas.drawPath(path, paint)
        paint.color = ContextCompat.getColor(context, event.typeGroup)
        paint.style = Paint.Style.STROKE
        canvas.drawPath(path, paint)
    }

    /**
     * Builds a ten-vertex star whose vertices alternate between the outer radius (half the width)
     * and an inner radius half that. The path starts at the top point and steps 36 degrees
     * clockwise.
     */
    private fun drawStar(canvas: Canvas, rect: RectF, event: BabyEvent) {
        val displayMetrics = resources.displayMetrics
        val left = rect.left
        val top = rect.top
        val w = rect.width()
        val h = rect.height()
        paint.isAntiAlias = true
        paint.strokeWidth = 1 * displayMetrics.density
        val points = 5
        val radiusOuter = w / 2f
        val radiusInner = radiusOuter / 2f

        val angleRad = PI / 2f
        val center = PointF(left + radiusOuter, top + h / 2f)
        val angleBeta = 2f * PI / points
        path.reset()
        paint.strokeJoin = Paint.Join.ROUND
        path.moveTo(center.x, center.y - radiusOuter)
        // Odd i use the inner radius and even i the outer: i = 1 lies at 54 degrees on the inner
        // circle, i = 2 at 18 degrees on the outer, and close() returns to the start at 90
        // degrees.
        for (i in 1 until points * 2 ) {
            val r = if (i % 2 == 0)  radiusOuter else radiusInner
            val alpha = angleRad - i * angleBeta / 2f
            val _x = (center.x + r * cos(alpha)).toFloat()
            // The sine is subtracted because canvas y grows downward.
            val _y = (center.y - r * sin(alpha)).toFloat()
            path.lineTo(_x, _y)
        }
        path.close()
        paint.color = ContextCompat.getColor(context, event.typeCategory)
        paint.style = Paint.Style.FILL
        canvas.drawPath(path, paint)
        paint.color = ContextCompat.getColor(context, event.typeGroup)
        paint.style = Paint.Style.STROKE
        canvas.drawPath(path, paint)
    }

    /**
     * Traces a 12-corner plus-shaped outline, each edge inset by half the stroke width so the
     * stroke stays inside rect.
     */
    private fun drawCross(canvas: Canvas, rect: RectF, event: BabyEvent) {
        val displayMetrics = resources.displayMetrics
        val left = rect.left
        val top = rect.top
        val w = rect.width()
        val h = rect.height()
        paint.isAntiAlias = true
        val lineWidth = 1 * displayMetrics.density
        paint.strokeWidth = lineWidth
        // the arms are half as wide as the mark
        val crossMargin = (w - 0.5f * w) / 2f
        // Example with w 30 at density 2: crossMargin is 7.5 and halfLine is 1, so the vertical
        // arm runs from x 8.5 to 21.5 relative to left.
        val halfLine = lineWidth / 2
        val leftC   = left + crossMargin + halfLine
        val rightC  = left + w - crossMargin - halfLine
        val topC    = top + crossMargin + halfLine
        val bottomC = top + h - crossMargin - halfLine
        path.reset()
        // Starts at the top-left corner of the upper arm and goes clockwise around the plus.
        path.moveTo(leftC, top + halfLine)
        path.lineTo(rightC, top + halfLine)
        path.lineTo(rightC, topC)
        path.lineTo(left + w - halfLine, topC)
        path.lineTo(left + w - halfLine, bottomC)
        path.lineTo(rightC, bottomC)
        path.lineTo(rightC, top + h - halfLine)
        path.lineTo(leftC, top + h - halfLine)
        path.lineTo(leftC, bottomC)
        path.lineTo(left + halfLine, bottomC)
        path.lineTo(left + halfLine, topC)
        path.lineTo(leftC, topC)
        path.close()
        paint.color = ContextCompat.getColor(context, event.typeCategory)
        paint.style = Paint.Style.FILL
        canvas.drawPath(path, paint)
        paint.color = ContextCompat.getColor(context, event.typeGroup)
        paint.style = Paint.Style.STROKE
        canvas.drawPath(path, paint)
    }
}
