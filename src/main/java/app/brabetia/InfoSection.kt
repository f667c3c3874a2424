/*
 * Lists the unread info items for the current language as a feed section, one row per item, with
 * its own header and the basic footer. The list is read once when the section is built, so later
 * changes to what is unread do not show until a new section is created. Selecting a row hands that
 * row's item to the registered listener.
 */
package app.brabetia

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.common.InfoHistory
import app.common.Localizer
import app.common.ScheduleEvent
import jp.co.mivavio.piyolog.R

class InfoSection(private val context: Context) : Section() {
    private val sectionType = SectionType.INFO
    private val infos: List<ScheduleEvent> =
        InfoHistory.instance.getUnreadForLang(Localizer.getInstance().getLanguage(context))
    private var listener: InfoClickListener? = null
    interface InfoClickListener {
        fun onInfoClick(info: ScheduleEvent?)
    }

    override fun getSectionType(): SectionType {
        return sectionType
    }

    override fun getRowCount(): Int {
        return infos.size
    }

    override fun createHeader(parent: ViewGroup?): View {
        if (parent == null) return View(null)
        val inflater = LayoutInflater.from(parent.context)
        return inflater.inflate(R.layout.view_info_feed_header, parent, false)
    }

    /**
     * The position indexes straight into infos, so it must be below getRowCount; each call
     * inflates a new cell.
     */
    override fun getRowView(position: Int, cellView: View?, parent: ViewGroup?): View {
        val inflater = LayoutInflater.from(parent?.context)
        val cell = inflater.inflate(R.layout.cell_feed_info, parent, false)
        val textView = cell.findViewById<TextView>(R.id.text_view)
        val info = infos[position]
        textView.text = info.title
        return cell
    }

    override fun createFooter(parent: ViewGroup?): View {
        return inflateBasicFooter(parent)
    }

    override fun onRowSelected(position: Int) {
        super.onRowSelected(position)
        listener?.onInfoClick(infos[position])
    }

    fun setListener(listener: InfoClickListener?) {
        this.listener = listener
    }
}
