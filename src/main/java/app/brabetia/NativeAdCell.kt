/*
 * Shows one shared RotatingAdView as a single non-selectable row, with an empty header and a 24 dp
 * footer. Each getRowView call inflates a fresh container and moves the same ad view into it.
 */
package app.brabetia

import ads.RotatingAdView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.co.mivavio.piyolog.R

class NativeAdCell(private val nativeAdView: RotatingAdView) : Section() {

    override fun getSectionType() = SectionType.AD

    private fun inflateView(parent: ViewGroup?): View {
        if (parent != null) {
            val context = parent.context
            val inflater = LayoutInflater.from(context)
            return inflater.inflate(R.layout.cell_feed_ad2, parent, false)
        }
        return View(null)
    }

    override fun createHeader(parent: ViewGroup?): View {
        return createEmptyView(parent)
    }

    override fun createFooter(parent: ViewGroup?): View {
        val footer = inflateNoSeparatorHeader(parent)

        val displayMetrics = footer.resources.displayMetrics
        val density = displayMetrics.density

        // The height is 24 dp converted to pixels, for example 72 px at density 3.0.
        val footerHeightPx = (24 * density).toInt()
        footer.layoutParams.height = footerHeightPx
        return footer
    }

    override fun getRowCount(): Int {
        return 1
    }

    override fun getRowView(position: Int, cachedView: View?, parent: ViewGroup?): View {
        val view = inflateView(parent)

        // 以前の親ビューから外してから追加する
        val oldView = nativeAdView.parent
        // A view can have only one parent, and adding one that is still attached throws
        // IllegalStateException.
        val oldGroup = oldView as? ViewGroup
        oldGroup?.removeView(nativeAdView)

        // If the inflated root is not a ViewGroup, the ad is not added and the row stays empty.
        val group = view as? ViewGroup
        group?.addView(nativeAdView)
        return view
    }

    override fun isRowEnabled(position: Int): Boolean {
        return false
    }
}
