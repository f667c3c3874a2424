/*
 * Shows one week of summaries as seven all-event day views and seven sleep day views. The real
 * layout is inflated asynchronously into a loading container, and bindViews runs only when that
 * inflation finishes. Until then dayViews and sleepDayViews stay null, so updateDates, toggleSleep
 * and onSelectionConfirmed simply return. Each row gets the seven consecutive dates starting at
 * the start of the week that holds selectedDate. The chosen event-type filters are loaded from
 * AppSettings when views are bound, saved back on confirmation and pushed to the all-event views,
 * while sleepEnabled drives both the switch's look and the sleep views.
 */
package app.summary

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.core.content.ContextCompat
import app.common.AppSettings
import app.common.DateUtils
import app.model.EventType
import java.util.Date
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.summary.SummaryAllDayView
import jp.co.mivavio.piyolog.summary.SummaryAllSleepDayView

class SummaryAllFragment : BaseSummaryFragment(), SummaryFilterDialogFragment.FilterListener {
    private lateinit var dayView0: SummaryAllDayView
    private lateinit var dayView1: SummaryAllDayView
    private lateinit var dayView2: SummaryAllDayView
    private lateinit var dayView3: SummaryAllDayView
    private lateinit var dayView4: SummaryAllDayView
    private lateinit var dayView5: SummaryAllDayView
    private lateinit var dayView6: SummaryAllDayView
    /**
     * A null value means the layout is not bound yet, and the update methods check it before
     * touching the views.
     */
    private var dayViews: Array<SummaryAllDayView>? = null

    private lateinit var sleepDayView0: SummaryAllSleepDayView
    private lateinit var sleepDayView1: SummaryAllSleepDayView
    private lateinit var sleepDayView2: SummaryAllSleepDayView
    private lateinit var sleepDayView3: SummaryAllSleepDayView
    private lateinit var sleepDayView4: SummaryAllSleepDayView
    private lateinit var sleepDayView5: SummaryAllSleepDayView
    private lateinit var sleepDayView6: SummaryAllSleepDayView
    private var sleepDayViews: Array<SummaryAllSleepDayView>? = null

    private lateinit var sleepSwitchButton: ImageButton
    private lateinit var filterButton: Button

    private var viewsBound = false

    /**
     * Emptied by clearCache whenever the fragment's view is destroyed.
     */
    var cache: MutableMap<Any, Any> = mutableMapOf()

    private var sleepEnabled = true
    private var filterEventTypes: ArrayList<EventType> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val containerView = inflater.inflate(R.layout.view_loading_summary, container, false)
        // If the loading root is not a ViewGroup, the inflated summary is never attached and
        // onCreateView returns null.
        val parent = if (containerView is ViewGroup) containerView else null
        // The summary layout is inflated off the main thread into the loading container
        context?.let {
            // The callback runs on the main thread once inflation is done: the view is attached
            // first, then bound.
            AsyncLayoutInflater(it).inflate(R.layout.fragment_summary_all, parent) { view, resid, _ ->
                parent?.addView(view)
                bindViews(view)
            }
        }
        return parent
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    private fun bindViews(view: View) {
        dayView0 = view.findViewById(R.id.day_view0)
        dayView1 = view.findViewById(R.id.day_view1)
        dayView2 = view.findViewById(R.id.day_view2)
        dayView3 = view.findViewById(R.id.day_view3)
        dayView4 = view.findViewById(R.id.day_view4)
        dayView5 = view.findViewById(R.id.day_view5)
        dayView6 = view.findViewById(R.id.day_view6)
        dayViews = arrayOf(dayView0, dayView1, dayView2, dayView3, dayView4, dayView5, dayView6)

        sleepDayView0 = view.findViewById(R.id.sleep_day_view0)
        sleepDayView1 = view.findViewById(R.id.sleep_day_view1)
        sleepDayView2 = view.findViewById(R.id.sleep_day_view2)
        sleepDayView3 = view.findViewById(R.id.sleep_day_view3)
        sleepDayView4 = view.findViewById(R.id.sleep_day_view4)
        sleepDayView5 = view.findViewById(R.id.sleep_day_view5)
        sleepDayView6 = view.findViewById(R.id.sleep_day_view6)
        sleepDayViews = arrayOf(sleepDayView0, sleepDayView1, sleepDayView2, sleepDayView3, sleepDayView4, sleepDayView5, sleepDayView6)

        sleepSwitchButton = view.findViewById(R.id.sleep_switch)
        sleepSwitchButton.setOnClickListener { toggleSleep() }

        filterButton = view.findViewById(R.id.filter_button)
        filterButton.setOnClickListener { showFilterDialog() }

        // Applies the sleepEnabled value held by this instance, so the toggle state carries over
        // when the view is rebuilt.
        sleepDayViews!!.forEach { it.setEnableSleep(sleepEnabled) }

        viewsBound = true

        // Filters must be loaded before updateDates, because that method hands them to every day
        // view.
        context?.let { filterEventTypes = AppSettings.getSummaryFilters(it) }

        updateDates()
        updateSleepSwitch()
    }

    override fun onDateChanged(date: Date?) {
        super.onDateChanged(date)
        updateDates()
    }

    private fun updateDates() {
        val dayViews = this.dayViews ?: return
        val sleepDayViews = this.sleepDayViews ?: return
        // With no selection, today is used and stored back into selectedDate.
        val d = selectedDate ?: Date().also { selectedDate = it }
        val activity = activity ?: return

        // Each view gets a date one day after the previous one. If the week starts on a Monday,
        // view 0 shows Monday and view 6 shows Sunday.
        var day = DateUtils.startOfWeek(activity, d)
        dayViews.forEach {
            it.filterEventTypes = filterEventTypes
            it.date = day
            day = DateUtils.addDays(day, 1)
        }

        // The first loop left day seven days past the start, so it is reset for the sleep row.
        day = DateUtils.startOfWeek(activity, d)
        sleepDayViews.forEach {
            it.setDate(day)
            day = DateUtils.addDays(day, 1)
        }
    }

    private fun updateSleepSwitch() {
        context?.let {
            val colorId: Int
            // Multiplying by white leaves the icon's colors as they are when it is selected. When
            // it is off, the icon is tinted with the sleep color.
            if (sleepEnabled) {
                sleepSwitchButton.isSelected = true
                colorId = Color.WHITE
            } else {
                sleepSwitchButton.isSelected = false
                colorId = ContextCompat.getColor(it, R.color.sleep)
            }
            sleepSwitchButton.setColorFilter(colorId, PorterDuff.Mode.MULTIPLY)
        }
    }

    private fun toggleSleep() {
        // Each sleep view reloads its data after the flag changes, so the new setting takes effect
        // right away.
        sleepEnabled = !sleepEnabled
        updateSleepSwitch()
        val sleepDayViews = this.sleepDayViews ?: return
        sleepDayViews.forEach {
            it.setEnableSleep(sleepEnabled)
            it.loadSleepData()
        }
    }

    private fun showFilterDialog() {
        val fragment = SummaryFilterDialogFragment.newInstance(filterEventTypes)
        fragment.setListener(this)
        // If the fragment has no FragmentManager, the dialog is not shown.
        val fm = fragmentManager ?: return
        fragment.show(fm, "filter_dialog")
    }

    override fun onSelectionConfirmed(selectedEventTypes: ArrayList<EventType>?) {
        // A null selection keeps the current filters.
        if (selectedEventTypes == null) {
            return
        }
        filterEventTypes = selectedEventTypes
        // Without a context, the new filters are kept in memory but are neither saved nor pushed
        // to the views.
        val context = context ?: return
        AppSettings.setSummaryFilters(context, filterEventTypes)
        val dayViews = this.dayViews ?: return
        dayViews.forEach {
            it.filterEventTypes = filterEventTypes
            // Each view is refreshed after its filter changes, so it redraws with the new event
            // types.
            it.refresh()
        }
    }

    fun clearCache() {
        cache.clear()
    }

    companion object {
        @JvmStatic
        fun newInstance() = SummaryAllFragment()
    }
}
