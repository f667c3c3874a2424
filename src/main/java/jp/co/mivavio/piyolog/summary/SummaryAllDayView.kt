/*
 * Shows one day's date header above an all-event graph, and redraws whenever date is assigned.
 * refresh looks up the selected baby and queries that day's non-deleted events, leaving out sleep
 * and memo types and ordering by datetime2 then createdAt. It then writes the header and passes
 * the filter, the date and the query result to AllGraphView before asking it to redraw. Japanese
 * locales get the short month-day format and others the full one, and the header text takes its
 * weekday's color.
 */
package jp.co.mivavio.piyolog.summary

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import app.common.DateUtils
import app.common.Localizer
import app.model.DataManager
import app.model.BabyEvent
import app.model.EventType
import io.realm.RealmResults
import io.realm.Sort
import jp.co.mivavio.piyolog.R
import java.util.Calendar
import java.util.Date

class SummaryAllDayView : RelativeLayout {

    /**
     * Live query result for the shown day; it stays null for a future day and is passed to the
     * graph as is.
     */
    private var events: RealmResults<BabyEvent>? = null
    /**
     * Only copied to the graph inside refresh, so a new list shows after the next refresh or date
     * assignment.
     */
    var filterEventTypes: List<EventType> = mutableListOf()

    var date: Date = Date()
        set(value) {
            // Each assignment re-queries and redraws right away; the initializer skips the setter,
            // and the constructor inflates the child views before outside code can assign.
            field = value
            refresh()
        }

    private lateinit var dateTextView: TextView
    private lateinit var graphView: AllGraphView

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context,
            attrs,
            defStyle) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        val inflater = LayoutInflater.from(context)
        val root = inflater.inflate(R.layout.view_summary_all_day, this)
        dateTextView = root.findViewById(R.id.date_text_view)
        graphView = root.findViewById(R.id.all_graph_view)
    }

    private fun updateDateHeader() {
        val cal = Calendar.getInstance().also { it.time = date }
        // Calendar months start at 0, so January becomes 1 for the formatter.
        val month = cal.get(Calendar.MONTH) + 1
        val mday = cal.get(Calendar.DAY_OF_MONTH)
        val weekday = DateUtils.Weekday.fromCalendarDay(cal.get(Calendar.DAY_OF_WEEK))

        var text = if (Localizer.getInstance().isJapanese) {
            Localizer.getInstance().formatMonthDayShort(month, mday)
        } else {
            Localizer.getInstance().formatMonthDay(month, mday)
        }
        dateTextView.text = text
        dateTextView.setTextColor(weekday.getColor(context))
    }

    fun refresh() {
        // With no selected baby nothing is updated, the header included.
        val baby = DataManager.getInstance().getSelectedBaby(context) ?: return

        if (DateUtils.isFuture(date)) {
            events = null
        } else {
            // The window is half-open from midnight to the next midnight, so an event at exactly
            // 00:00 of the next day belongs to that day.
            DateUtils.startOfDay(date)
                    .let { start ->
                        val end = DateUtils.addDays(start, 1)
                        // Everything of the day except sleep and memo entries
                        events = baby.getEventList()
                                .where()
                                .greaterThanOrEqualTo("datetime2", start.time)
                                .lessThan("datetime2", end.time)
                                .beginGroup()
                                .notEqualTo("typeRawValue",
                                        EventType.SLEEP_BEGIN.rawValue)
                                .and()
                                .notEqualTo("typeRawValue", EventType.SLEEP_END.rawValue)
                                .and()
                                .notEqualTo("typeRawValue", EventType.MEMO.rawValue)
                                .endGroup()
                                .equalTo("deleted", false)
                                .sort(arrayOf("datetime2", "createdAt"),
                                        arrayOf(Sort.ASCENDING, Sort.ASCENDING))
                                .findAll()
                    }
            graphView.alpha = 1.0f
        }

        updateDateHeader()

        graphView.filterEventTypes = filterEventTypes
        graphView.date = date
        graphView.events = events
        graphView.invalidate()
    }

}
