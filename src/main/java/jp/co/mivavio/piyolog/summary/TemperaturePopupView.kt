/*
 * Popup showing a temperature reading's time and value, with a filled triangle pointing from the
 * view's center toward the event's point. bindPopupEvent stores the event and fills both texts.
 * onDraw moves the event coordinates into this view's space by subtracting originX and originY,
 * which the caller sets.
 */
package jp.co.mivavio.piyolog.summary

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.common.Localizer
import app.summary.PopupEvent
import jp.co.mivavio.piyolog.R

class TemperaturePopupView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    var popupEvent: PopupEvent? = null

    /**
     * This view's offset in the same coordinate space as popupEvent.x and y; wrong values misplace
     * the arrow tip.
     */
    var originX = 0
    var originY = 0

    /**
     * Path and Paint are reused across draws; the path is reset on each draw.
     */
    private val path = Path()
    private val paint = Paint()

    private fun updateValueText() {
        val textView = findViewById<TextView>(R.id.value_text_view)
        // The !! relies on bindPopupEvent assigning popupEvent before calling this.
        popupEvent!!.apply {
            textView.text = Localizer.getInstance().formatTemperature(value)
        }
    }

    private fun updateTimeText() {
        val textView = findViewById<TextView>(R.id.time_text_view)
        popupEvent!!.apply {
            textView.text = Localizer.getInstance().formatTime(hour, minute)
        }
    }

    fun bindPopupEvent(popupEvent: PopupEvent) {
        this.popupEvent = popupEvent

        updateTimeText()
        updateValueText()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val popupEvent = popupEvent ?: return

        val metrics: DisplayMetrics = resources.displayMetrics
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()

        val x = (popupEvent.x - originX).toFloat()
        val y = (popupEvent.y - originY).toFloat()
        // 40 dp in pixels. At density 2.0 the base is 80 px, so in a 300 px wide view it runs from
        // x=110 to x=190 at half height, and the tip sits at (x, y).
        val arrowWidth = 40 * metrics.density

        Log.d("Popup", "x:$x")
        Log.d("Popup", "y:$y")

        path.reset()
        path.moveTo(viewWidth / 2 - arrowWidth / 2, viewHeight / 2)
        path.lineTo(viewWidth / 2 + arrowWidth / 2, viewHeight / 2)
        path.lineTo(x, y)
        path.close()

        paint.color = ContextCompat.getColor(context, R.color.temperature_graph)
        paint.isAntiAlias = true

        canvas.drawPath(path, paint)
    }


}
