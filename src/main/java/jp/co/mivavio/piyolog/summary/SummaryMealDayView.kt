/*
 * Shows one day's feeding summary: refresh queries the selected baby's non-deleted milk, meal,
 * drink and snack events for the day and hands them to a MealGraphView. updateView sets the
 * weekday-colored date header, then counts each enabled time type for the day on its own and shows
 * the two most frequent types, with their counts, through MealMarkView. A future day clears the
 * result and hides both counts. Assigning date does not redraw, so callers set it and then call
 * refresh.
 */
package jp.co.mivavio.piyolog.summary

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.common.DateUtils
import app.common.Localizer
import app.input.DisplayType
import app.model.DataManager
import app.model.BabyEvent
import app.model.EventType
import io.realm.RealmResults
import jp.co.mivavio.piyolog.R
import java.util.Calendar
import java.util.Date

class SummaryMealDayView : RelativeLayout {

    /**
     * Plain property: changing it alone leaves header, counts and graph on the previous day until
     * refresh runs.
     */
    var date: Date = Date()

    /**
     * updateView only checks this for null; its counts come from separate per-type queries.
     */
    private var events: RealmResults<BabyEvent>? = null

    private lateinit var dateTextView: TextView
    private lateinit var summaryFirstView: TextView
    private lateinit var summarySecondView: TextView
    private lateinit var graphView: MealGraphView
    private lateinit var mealMarkView: MealMarkView

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Start time for the debug log below, which reports inflate-and-lookup time in
        // milliseconds.
        val started = Date().time
        val inflater = LayoutInflater.from(context)
        val root = inflater.inflate(R.layout.view_summary_meal_day, this)
        dateTextView = root.findViewById(R.id.date_text_view)
        summaryFirstView = root.findViewById(R.id.summary_first_text_view)
        summarySecondView = root.findViewById(R.id.summary_second_text_view)
        graphView = root.findViewById(R.id.meal_graph_view)
        mealMarkView = root.findViewById(R.id.summary_meal_mark_view)

        Log.d("SummaryFragment", "meal day view layout:" + (Date().time - started))

    }

    private fun updateView() {

        val cal = Calendar.getInstance().apply { time = date }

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


        // With no selected baby the header is already updated, but marks and counts keep their
        // previous state.
        val baby = DataManager.getInstance().getSelectedBaby(context) ?: return
        // A future day, or a refresh that skipped the query, clears both marks and hides both
        // count labels.
        if (events == null || DateUtils.isFuture(date)) {
            mealMarkView.firstEventType = null
            mealMarkView.secondEventType = null
            summaryFirstView.visibility = View.INVISIBLE
            summarySecondView.visibility = View.INVISIBLE
        } else {
            // Counts cover the enabled time display types, which need not match the seven types
            // refresh fetches for the graph.
            val types = DisplayType.getEnabledTimeTypes(context).map { it.eventType }
            val eventCountMap: Map<EventType, Int> = types
                    .map { eventType ->
                        val start = DateUtils.startOfDay(date)
                        val end = DateUtils.addDays(start, 1)
                        eventType to baby.getEventList()
                                .where()
                                .greaterThanOrEqualTo("datetime2", start.time)
                                .lessThan("datetime2", end.time)
                                .equalTo("typeRawValue", eventType.rawValue)
                                .equalTo("deleted", false)
                                .count()
                                .toInt()
                    }
                    .fold(HashMap<EventType, Int>()) { m, eventCount ->
                        m[eventCount.first] = eventCount.second; m
                    }

            // Pick the two event types with the most entries of the day
            var max: Pair<EventType, Int>? = null
            var nextMax: Pair<EventType, Int>? = null
            // Single pass over the counts. Zeros are skipped, a count above max pushes the old max
            // down to nextMax, and otherwise the entry fills or beats nextMax. Example, visiting
            // A=3, B=5, C=4: max=A3; then B gives max=B5 and nextMax=A3; then C beats nextMax,
            // giving C4. Ties keep whichever entry was visited first, and HashMap order is not
            // defined.
            eventCountMap.forEach { e ->
                if (e.value == 0) {
                    return@forEach
                }
                if (max == null) {
                    max = Pair(e.key, e.value)
                    return@forEach
                }
                // A count equal to max falls through to the nextMax checks.
                if (e.value > max!!.second) {
                    nextMax = max
                    max = Pair(e.key, e.value)
                    return@forEach
                }
                if (nextMax == null) {
                    nextMax = Pair(e.key, e.value)
                    return@forEach
                }
                if (e.value > nextMax!!.second) {
                    nextMax = Pair(e.key, e.value)
                    return@forEach
                }
            }

            // The run branch is taken when every count was zero.
            max?.let {
                mealMarkView.firstEventType = it.first
                summaryFirstView.text =
                        context.getString(R.string.format_times, it.second)
                summaryFirstView.visibility = View.VISIBLE
            } ?: run {
                mealMarkView.firstEventType = null
                summaryFirstView.visibility = View.INVISIBLE
            }

            // nextMax is only set once max exists and a second nonzero count arrives, so at least
            // two types must be present.
            nextMax?.let {
                mealMarkView.secondEventType = it.first
                summarySecondView.text = context.getString(R.string.format_times, it.second)
                summarySecondView.visibility = View.VISIBLE
            } ?: run {
                mealMarkView.secondEventType = null
                summarySecondView.visibility = View.INVISIBLE
            }
        }

        // Redrawn in both branches, so cleared types disappear too.
        mealMarkView.invalidate()
    }

    fun refresh() {
        val baby = DataManager.getInstance().getSelectedBaby(context) ?: return

        if (DateUtils.toDateInt(date) > DateUtils.toDateInt(Date())) {
            events = null
        } else {
            val start = DateUtils.startOfDay(date)
            val end = DateUtils.addDays(start, 1).time
            // Only the seven feeding types listed, sorted by datetime2 ascending; this is what the
            // graph draws.
            events = baby.getEventList()
                    .where()
                    .greaterThanOrEqualTo("datetime2", start.time)
                    .lessThan("datetime2", end)
                    .beginGroup()
                    .equalTo("typeRawValue", EventType.MOTHERS_MILK.rawValue)
                    .or()
                    .equalTo("typeRawValue", EventType.MILK.rawValue)
                    .or()
                    .equalTo("typeRawValue", EventType.MILKING.rawValue)
                    .or()
                    .equalTo("typeRawValue", EventType.MEAL.rawValue)
                    .or()
                    .equalTo("typeRawValue", EventType.DRINK.rawValue)
                    .or()
                    .equalTo("typeRawValue", EventType.MEAL2.rawValue)
                    .or()
                    .equalTo("typeRawValue", EventType.SNACK.rawValue)
                    .endGroup()
                    .equalTo("deleted", false)
                    .sort("datetime2")
                    .findAll()
            graphView.alpha = 1.0f
        }

        updateView()

        // The header and counts are set before the graph receives its data and the redraw request.
        graphView.date = date
        graphView.events = events
        graphView.invalidate()
    }

}
