/*
 * Shows one row holding a remove-ad button, under a shortened header and above an empty footer.
 * The row itself cannot be selected. Only the button reacts, forwarding to the listener set
 * through setListener.
 */
package app.brabetia

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import jp.co.mivavio.piyolog.R

class RemoveAdSection : Section() {
    private val sectionType = SectionType.REMOVE_AD
    private var listener: RemoveAdListener? = null
    interface RemoveAdListener {
        fun onRemoveAd()
    }

    override fun getSectionType(): SectionType {
        return sectionType
    }

    override fun getRowCount(): Int {
        return 1
    }

    override fun createHeader(parent: ViewGroup?): View {
        val header = inflateNoSeparatorHeader(parent)
        val lp = header.layoutParams
        val density = header.resources.displayMetrics.density
        // The inflated header height is replaced by 8 dp in pixels. At density 2.0 that is 16 px,
        // and toInt drops any fraction.
        lp.height = (density * 8f).toInt()
        return header
    }

    override fun getRowView(position: Int, cellView: View?, parent: ViewGroup?): View {
        // A new cell and click listener are made on every call, ignoring cellView.
        val cell = inflateRemoveAdCell(parent)
        val button = cell.findViewById<Button>(R.id.remove_ad_button)
        button.setOnClickListener { v: View -> onRemoveAdClick(v) }
        return cell
    }

    override fun createFooter(parent: ViewGroup?): View {
        return createEmptyView(parent)
    }

    override fun isRowEnabled(position: Int): Boolean {
        return false
    }

    fun setListener(listener: RemoveAdListener?) {
        this.listener = listener
    }

    /**
     * Does nothing when no listener is set.
     */
    private fun onRemoveAdClick(view: View) {
        if (listener != null) {
            listener!!.onRemoveAd()
        }
    }

    private fun inflateRemoveAdCell(parent: ViewGroup?): View {
        if (parent == null) return View(null)
        val inflater = LayoutInflater.from(parent.context)
        return inflater.inflate(R.layout.cell_feed_remove_ad, parent, false)
    }
}
