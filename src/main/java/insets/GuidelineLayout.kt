package insets

import androidx.constraintlayout.widget.Guideline
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Keeps a ConstraintLayout guideline at the edge of the system bars of an edge-to-edge screen: a
 * Top guideline sits below the status bar, a Bottom guideline above the navigation bar.
 */
object GuidelineLayout {

    enum class GuidelineEdge { Top, Bottom }

    @JvmStatic
    fun setPosition(guideline: Guideline, edge: GuidelineEdge) {
        ViewCompat.setOnApplyWindowInsetsListener(guideline) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            when (edge) {
                GuidelineEdge.Top -> guideline.setGuidelineBegin(bars.top)
                GuidelineEdge.Bottom -> guideline.setGuidelineEnd(bars.bottom)
            }
            insets
        }
        ViewCompat.requestApplyInsets(guideline)
    }
}
