/*
 * Renders one article text block as a TextView whose size, weight and margins depend on its
 * BlockType. Every style gets the same themed color, full width and a 16 dp bottom margin.
 */
package app.article

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import jp.co.mivavio.piyolog.R

class TextBlock(
    private val style: BlockType,
    private val text: String?
) : ContentBlock() {

    override fun buildViews(context: Context): ArrayList<View> {
        val views = ArrayList<View>()

        val label = TextView(context)
        label.text = text
        val c = ContextCompat.getColor(context, R.color.black_white)
        label.setTextColor(c)

        val csp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val d = context.resources.displayMetrics.density
        csp.bottomMargin = (16 * d).toInt()

        // Sizes are in scaled pixels: 28 for H1, 20 for H2 and 16 for P. H2 also gets a 16 dp top
        // margin to set it apart from the text above. Any other type keeps the TextView defaults.
        when (style) {
            BlockType.H1 -> {
                label.textSize = 28f
                label.setTypeface(Typeface.DEFAULT_BOLD)
            }
            BlockType.H2 -> {
                label.textSize = 20f
                label.setTypeface(Typeface.DEFAULT_BOLD)
                csp.topMargin = (16 * d).toInt()
            }
            BlockType.P -> {
                label.textSize = 16f
            }
            else -> {}
        }

        label.layoutParams = csp
        views.add(label)
        return views
    }
}
