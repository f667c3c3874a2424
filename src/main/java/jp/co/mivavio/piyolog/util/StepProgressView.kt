/*
 * Draws a horizontal row of numberOfStep dots joined by straight lines, tinting the reached part
 * and painting the rest light gray. Position, step count and tint are read once from layout
 * attributes at construction. draw recomputes the geometry on every pass from the view width and
 * screen density. onMeasure keeps the measured width but sets the height to one dot diameter, so
 * dots and lines share one vertical centre.
 */
package jp.co.mivavio.piyolog.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import jp.co.mivavio.piyolog.R

class StepProgressView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val dotSize: Float = 5F
    private val activePaint: Paint = Paint()
    private val inactivePaint: Paint = Paint()
    private val lineWidth: Float = 2F
    var numberOfStep: Int = 2

    var position: Int = 0

    var tint: Int = 0

    init {
        loadAttributes(context, attrs)
    }

    private fun drawDot(
            canvas: Canvas?,
            centers: PointF,
            radius: Float,
            paint: Paint
    ) {
        paint.style = Paint.Style.FILL
        canvas?.drawCircle(centers.x, centers.y, radius, paint)
    }

    private fun drawConnector(
            canvas: Canvas?,
            start: PointF,
            end: PointF,
            paint: Paint
    ) {
        // Scales the 2-unit width by density so the line keeps the same physical thickness on
        // every screen.
        paint.strokeWidth = lineWidth * this.resources.displayMetrics.density
        paint.style = Paint.Style.STROKE

        canvas?.drawLine(start.x, start.y, end.x, end.y, paint)
    }

    private fun loadAttributes(context: Context, attrs: AttributeSet?) {
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.StepProgressView, 0, 0)

        this.position = attributes.getInt(R.styleable.StepProgressView_position, 0)
        this.numberOfStep = attributes.getInt(R.styleable.StepProgressView_numberOfStep, 2)
        this.tint = attributes.getColor(R.styleable.StepProgressView_tint, ContextCompat.getColor(context, R.color.main_pink))
        attributes.recycle()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        // Dot radius in pixels, also used as the first centre's x and every centre's y, so the
        // first dot touches the left and top edges.
        val size = dotSize / 2 * this.resources.displayMetrics.density
        // Gap between dot centres is the width minus one diameter, split over numberOfStep - 1
        // gaps; for example width 300, density 2 and 4 steps gives (300 - 10) / 3 ≈ 96.7.
        val space = (width - (dotSize * this.resources.displayMetrics.density)) / (numberOfStep - 1)

        activePaint.color = tint
        inactivePaint.color = ContextCompat.getColor(context, R.color.light_gray)

        for (index in 0 until numberOfStep - 1) {
            // Connector i joins dot i to dot i + 1 and is tinted only when i < position, so
            // position 2 tints connectors 0 and 1.
            drawConnector(canvas, PointF(index * space + size, size), PointF((index + 1) * space + size, size), if (index < position) activePaint else inactivePaint)
        }
        // Dots are drawn after connectors so they cover the line ends; dot i is tinted when i <=
        // position, which includes the current step.
        for (index in 0 until numberOfStep) {
            drawDot(canvas, PointF(index * space + size, size), size, if (index <= position) activePaint else inactivePaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val size = dotSize * this.resources.displayMetrics.density
        setMeasuredDimension(measuredWidth, size.toInt())
    }
}
