/*
 * Extends the zoomage library's ZoomageView so zoom is permitted for every touch event. It also
 * forwards scale-end and touch down/up events to private hooks after the base class has handled
 * them. The value returned for touch handling is always the base class's own result.
 */
package jp.co.mivavio.piyolog.pdf.pdf2

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector

class ZoomageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : com.jsibbold.zoomage.ZoomageView(context, attrs, defStyleAttr) {

    interface ScaleEndListener

    interface ScrollListener

    var onScaleEndListener: ScaleEndListener?
        get() = null
        set(value) {}
    var onScrollListener: ScrollListener?
        get() = null
        set(value) {}

    private fun onScaleDone() {
    }

    /**
     * The base class finishes its scale handling before the local hook runs.
     */
    override fun onScaleEnd(detector: ScaleGestureDetector) {
        super.onScaleEnd(detector)
        onScaleDone()
    }

    private fun onPressDown() {
    }

    private fun onPressUp() {
    }

    override fun allowZoom(event: MotionEvent): Boolean {
        return true
    }

    /**
     * Calling super first keeps the base class's gesture tracking intact. Only ACTION_DOWN and
     * ACTION_UP reach a hook, and the base result is returned unchanged.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val eventResult = super.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> onPressDown()
            MotionEvent.ACTION_UP -> onPressUp()
        }
        return eventResult
    }
}
