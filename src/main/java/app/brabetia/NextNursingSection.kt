/*
 * Shows a single tappable row with the next scheduled nursing time for one baby and how long
 * remains until it, between a header without a separator and an empty footer. getRowView reads the
 * schedule from the shared timer manager each time the row is drawn. Selecting the row calls the
 * registered listener, if there is one.
 */
package app.brabetia

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.model.Baby
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.timer.MilkSpanManager

class NextNursingSection(private val baby: Baby) : Section() {
    private val sectionType = SectionType.NEXT_NURSING
    private var listener: NextNursingListener? = null
    interface NextNursingListener {
        fun onNextNursing()
    }

    override fun getSectionType(): SectionType {
        return sectionType
    }

    override fun getRowCount(): Int {
        return 1
    }

    override fun createHeader(parent: ViewGroup?): View {
        return inflateNoSeparatorHeader(parent)
    }

    override fun getRowView(position: Int, cellView: View?, parent: ViewGroup?): View {
        val cell = inflateNextNursingCell(parent)
        val timeTextView = cell.findViewById<TextView>(R.id.next_nursing_time_text_view)
        val afterTextView = cell.findViewById<TextView>(R.id.next_nursing_after_text_view)
        val milkSpanManager = MilkSpanManager.getInstance()
        // When nothing is scheduled for this baby, the two text views keep whatever text the
        // layout gives them.
        if (milkSpanManager.isScheduled(baby)) {
            val formattedTime = milkSpanManager.formatFireTime(baby)
            val formattedAfter = milkSpanManager.formatTimeUntil(baby)
            timeTextView.text = formattedTime
            afterTextView.text = formattedAfter
        }
        return cell
    }

    /**
     * Unlike the birthday and remove-ad rows, this row is enabled, which lets the adapter route
     * taps on it to onRowSelected.
     */
    override fun isRowEnabled(position: Int): Boolean {
        return true
    }

    fun setListener(listener: NextNursingListener?) {
        this.listener = listener
    }

    private fun inflateNextNursingCell(parent: ViewGroup?): View {
        if (parent == null) return View(null)
        val inflater = LayoutInflater.from(parent.context)
        return inflater.inflate(R.layout.cell_feed_next_nursing, parent, false)
    }

    /**
     * The base call does nothing; the listener is optional and skipped when null.
     */
    override fun onRowSelected(position: Int) {
        super.onRowSelected(position)
        listener?.onNextNursing()
    }

    override fun createFooter(parent: ViewGroup?): View {
        return createEmptyView(parent)
    }
}
