/*
 * Draws a filled, anti-aliased triangle on a RelativeLayout. The triangle points down from the
 * view's vertical middle to its bottom edge, and its base is 40 dp wide. The Path and Paint fields
 * are reused and reset on each draw.
 */
package jp.co.mivavio.piyolog.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import jp.co.mivavio.piyolog.R

class TutorialBalloonView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    private val path = Path()
    private val paint = Paint()
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        val left = 0f * density
        val viewWidth = width
        val bottom = height.toFloat()
        val right = 40f * density
        // Example: with height 100 px and density 2, right is 80 and center is 50, so the points
        // are (0,50), (80,50) and (40,100).
        val center = bottom / 2f
        path.reset()
        path.moveTo(left, center)
        path.lineTo(left + right, center)
        path.lineTo(right / 2f + left, bottom)
        path.close()
        paint.color = ContextCompat.getColor(context, R.color.tutorial_balloon)
        paint.isAntiAlias = true
        canvas.drawPath(path, paint)
    }
}
