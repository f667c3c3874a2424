package unnamed

import android.view.View
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** The edge of an edge-to-edge screen that a guideline or a view keeps clear of the system bars. */
enum class EdgeSide { Top, Bottom }

/**
 * Keeps this ConstraintLayout guideline at the system bar of [edge]: a Top guideline sits below
 * the status bar, a Bottom guideline above the navigation bar.
 */
fun Guideline.applyGuideLineInsets(edge: EdgeSide) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        when (edge) {
            EdgeSide.Top -> setGuidelineBegin(bars.top)
            EdgeSide.Bottom -> setGuidelineEnd(bars.bottom)
        }
        insets
    }
    ViewCompat.requestApplyInsets(this)
}

/**
 * Pads a scrolling view on [side] by the system bar there plus [extra] pixels, so that its last
 * rows can scroll clear of the bar.
 */
class EdgeInsetsSpec(private val side: EdgeSide, private val extra: Int) : OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        when (side) {
            EdgeSide.Top -> view.setPadding(view.paddingLeft, bars.top + extra, view.paddingRight, view.paddingBottom)
            EdgeSide.Bottom -> view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bars.bottom + extra)
        }
        return insets
    }
}
