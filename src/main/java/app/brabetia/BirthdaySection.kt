/*
 * Builds a one-row feed section showing how far today is from a fixed due date, plus the current
 * pregnancy week and day, with a button that reports a birth. The adapter asks this section for a
 * basic header, the row and an empty footer. getRowView works out both texts on every call from
 * the start of today, so the figures follow the clock rather than any stored state. The button
 * forwards to the listener registered through setListener, and the row itself cannot be selected.
 */
package app.brabetia

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.common.DateUtils
import app.common.Localizer
import app.common.coloredDigits
import java.util.Date
import jp.co.mivavio.piyolog.R

class BirthdaySection(private val dueDate: Date) : Section() {
    private val sectionType = SectionType.REGISTER_BIRTHDAY
    private var listener: BirthdayListener? = null
    interface BirthdayListener {
        fun onBorn()
    }

    override fun getSectionType(): SectionType {
        return sectionType
    }

    override fun getRowCount(): Int {
        return 1
    }

    override fun createHeader(parent: ViewGroup?): View {
        return inflateBasicHeader(parent)
    }

    /**
     * A fresh cell is inflated on every call and cellView is not reused. With no parent there is
     * no context, so the cell is returned without any text filled in.
     */
    override fun getRowView(position: Int, cellView: View?, parent: ViewGroup?): View {
        val cell = inflateBirthdayCell(parent)
        val context = parent?.context ?: return cell
        val textDate = cell.findViewById<TextView>(R.id.remain_date_text_view)
        val textPreg = cell.findViewById<TextView>(R.id.pregnancy_text_view)
        val bornButton = cell.findViewById<Button>(R.id.born_button)
        bornButton.setOnClickListener { v: View -> onBornClick(v) }
        val localizer = Localizer.getInstance()

        val today = DateUtils.startOfDay(Date())
        val daysBetween = DateUtils.daysBetween(dueDate, today)
        val typedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.labelColor, typedValue, true)
        val labelColor = typedValue.data
        // A count of zero or less is negated for the to-due-date text, so -3 is shown as 3. A
        // positive count goes to the from-due-date text unchanged.
        val dateText = if (daysBetween <= 0) {
            context.getString(R.string.to_due_date_format, daysBetween * -1)
        } else {
            context.getString(R.string.from_due_date_format, daysBetween)
        }
        textDate.text = dateText.coloredDigits(1.25f, labelColor)
        // Pregnancy started 280 days before the due date
        val pregnantDays = DateUtils.daysBetween(DateUtils.addDays(dueDate, -280), today)
        // Example: 100 pregnant days give nWeek 14 and nDay 2, and nMonth is 14 / 4 + 1 = 4;
        // months are counted as four-week blocks starting at one.
        val nWeek = pregnantDays / 7
        val nDay = pregnantDays - nWeek * 7
        val nMonth = nWeek / 4 + 1
        val pregnantText = if (localizer.isJapanese) {
            String.format("\u598a\u5a20%d\u304b\u6708\u3000%d\u9031%d\u65e5", nMonth, nWeek, nDay)
        } else {
            context.getString(R.string.pregnant_days_format, nWeek, nDay)
        }
        textPreg.text = pregnantText
        return cell
    }

    override fun createFooter(parent: ViewGroup?): View {
        return createEmptyView(parent)
    }

    override fun isRowEnabled(position: Int): Boolean {
        return false
    }

    fun setListener(listener: BirthdayListener?) {
        this.listener = listener
    }

    /**
     * With no listener set, a click does nothing.
     */
    private fun onBornClick(view: View) {
        if (listener != null) {
            listener!!.onBorn()
        }
    }

    private fun inflateBirthdayCell(parent: ViewGroup?): View {
        if (parent == null) return View(null)
        val inflater = LayoutInflater.from(parent.context)
        return inflater.inflate(R.layout.cell_register_birthday, parent, false)
    }
}
