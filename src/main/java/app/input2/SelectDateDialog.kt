/*
 * Shows a month calendar dialog for picking a day, optionally marking the days on which a baby has
 * records. onCreateView returns a loading layout at once, and the real layout is inflated in the
 * background. When that finishes, bindViews wires the buttons, the 42 day cells, the weekday
 * labels and the month list, then calls refreshCalendar. refreshCalendar lays out the current year
 * and month in the grid, then starts a background coroutine that queries Realm and marks cells
 * with records on the main thread. A tapped cell is passed to the listener and the dialog closes.
 */
package app.input2

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.common.DateUtils
import app.common.Localizer
import app.model.Baby
import app.model.DataManager
import app.model.RecordCategory
import io.realm.Realm
import java.util.Calendar
import java.util.Date
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.dialog.SelectDateDayView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class SelectDateDialog : DialogFragment() {

    /**
     * The three lateinit views are assigned only in bindViews, so refreshCalendar and the click
     * handlers must not run before the async inflation completes.
     */
    lateinit var monthButton: Button
    lateinit var listView: ListView
    lateinit var monthAgeTextView: TextView
    /**
     * One-based month (1..12); the prev/next handlers wrap it into the neighbouring year.
     */
    private var month = 1
    private var year = 2021
    private var babyId: String? = null
    private var category = RecordCategory.ALL
    private var canSelectFuture = false

    /**
     * Filled in bindViews with exactly 42 cells (six rows of seven), which refreshCalendar indexes
     * 0..41 directly.
     */
    private val dayViews = ArrayList<SelectDateDayView>()
    /**
     * Set automatically in onAttach when the host context implements the interface; otherwise a
     * caller may assign it.
     */
    var listener: OnDateSelectedListener? = null

    private var baby: Baby? = null

    /**
     * The running record-marking coroutine, kept so the next refreshCalendar can cancel it before
     * it marks cells for a month no longer shown.
     */
    private var loadJob: Job? = null

    companion object {
        @JvmStatic
        fun newInstance(year: Int, month: Int, babyId: String?, canSelectFuture: Boolean, category: RecordCategory) = SelectDateDialog().apply {
            arguments = Bundle().apply {
                putInt("year", year)
                putInt("month", month)
                putString("baby_id", babyId)
                putBoolean("can_select_future", canSelectFuture)
                putInt("category", category.code)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnDateSelectedListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("SelectDateDialog", "OnCreate")
        // The defaults only matter for missing keys; with no arguments at all the field
        // initialisers stay in effect and baby remains null.
        arguments?.let {
            month = it.getInt("month", 1)
            year = it.getInt("year", 2021)
            babyId = it.getString("baby_id")
            canSelectFuture = it.getBoolean("can_select_future", false)
            baby = DataManager.getInstance().getBaby(context, babyId)
            category = RecordCategory.fromCode(it.getInt("category", 0))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d("SelectDateDialog", "OnCreateView")
        // The loading layout is returned at once, and the heavier calendar layout is added to it
        // later, so the dialog appears before the grid is built.
        val return_view: View =
            inflater.inflate(R.layout.view_loading, container, false)
        val vg: ViewGroup? = return_view as? ViewGroup

        val ctx = context
        if (ctx != null) {
            val inflater =
                AsyncLayoutInflater(ctx)
            // The callback adds the inflated calendar into the loading ViewGroup and only then
            // binds it, so every view lookup in bindViews runs against the finished layout.
            inflater.inflate(R.layout.fragment_select_date_dialog, vg) { view, _, _ ->
                vg?.addView(view)
                bindViews(view)
            }
        }
        return vg
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A plain Dialog with the title bar removed, so only the inflated content is shown.
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    private fun bindViews(view: View) {
        Log.d("SelectDateDialog", "inflate Complete")
        // The async inflation can finish after the fragment has been removed; binding then would
        // reach for a context and resources that are gone.
        if (!isAdded) {
            return
        }
        view.findViewById<Button>(R.id.cancel_button).setOnClickListener {
            dismiss()
        }
        view.findViewById<ImageButton>(R.id.back_to_today_button).setOnClickListener {
            // Only year and month are taken from today's date, so this jumps to the current month
            // and does not select a day.
            setDisplayDate(Date())
            refreshCalendar()
            listView.visibility = View.INVISIBLE
        }
        view.findViewById<ImageButton>(R.id.prev_month_button).setOnClickListener {
            month --
            if (month == 0) {
                month = 12
                year --
            }
            refreshCalendar()
            listView.visibility = View.INVISIBLE
        }
        view.findViewById<ImageButton>(R.id.next_month_button).setOnClickListener {
            month ++
            if (month == 13) {
                month = 1
                year ++
            }
            refreshCalendar()
            listView.visibility = View.INVISIBLE
        }

        monthButton = view.findViewById<Button>(R.id.month_button)
        monthButton.setOnClickListener {
            if (listView.visibility == View.VISIBLE) {
                listView.visibility = View.INVISIBLE
            } else {
                // Scrolls so the current month sits about three rows below the top, clamped at 0;
                // for March 2021 the index is 854 and the selection is 851.
                listView.setSelection(Math.max(0, monthIndex(year, month)-3))
                listView.visibility = View.VISIBLE
            }
        }

        monthAgeTextView = view.findViewById(R.id.month_age_text_view)

        dayViews.add(view.findViewById(R.id.day_view0))
        dayViews.add(view.findViewById(R.id.day_view1))
        dayViews.add(view.findViewById(R.id.day_view2))
        dayViews.add(view.findViewById(R.id.day_view3))
        dayViews.add(view.findViewById(R.id.day_view4))
        dayViews.add(view.findViewById(R.id.day_view5))
        dayViews.add(view.findViewById(R.id.day_view6))
        dayViews.add(view.findViewById(R.id.day_view7))
        dayViews.add(view.findViewById(R.id.day_view8))
        dayViews.add(view.findViewById(R.id.day_view9))
        dayViews.add(view.findViewById(R.id.day_view10))
        dayViews.add(view.findViewById(R.id.day_view11))
        dayViews.add(view.findViewById(R.id.day_view12))
        dayViews.add(view.findViewById(R.id.day_view13))
        dayViews.add(view.findViewById(R.id.day_view14))
        dayViews.add(view.findViewById(R.id.day_view15))
        dayViews.add(view.findViewById(R.id.day_view16))
        dayViews.add(view.findViewById(R.id.day_view17))
        dayViews.add(view.findViewById(R.id.day_view18))
        dayViews.add(view.findViewById(R.id.day_view19))
        dayViews.add(view.findViewById(R.id.day_view20))
        dayViews.add(view.findViewById(R.id.day_view21))
        dayViews.add(view.findViewById(R.id.day_view22))
        dayViews.add(view.findViewById(R.id.day_view23))
        dayViews.add(view.findViewById(R.id.day_view24))
        dayViews.add(view.findViewById(R.id.day_view25))
        dayViews.add(view.findViewById(R.id.day_view26))
        dayViews.add(view.findViewById(R.id.day_view27))
        dayViews.add(view.findViewById(R.id.day_view28))
        dayViews.add(view.findViewById(R.id.day_view29))
        dayViews.add(view.findViewById(R.id.day_view30))
        dayViews.add(view.findViewById(R.id.day_view31))
        dayViews.add(view.findViewById(R.id.day_view32))
        dayViews.add(view.findViewById(R.id.day_view33))
        dayViews.add(view.findViewById(R.id.day_view34))
        dayViews.add(view.findViewById(R.id.day_view35))
        dayViews.add(view.findViewById(R.id.day_view36))
        dayViews.add(view.findViewById(R.id.day_view37))
        dayViews.add(view.findViewById(R.id.day_view38))
        dayViews.add(view.findViewById(R.id.day_view39))
        dayViews.add(view.findViewById(R.id.day_view40))
        dayViews.add(view.findViewById(R.id.day_view41))

        // A tap is ignored when futures are disallowed and the cell's date is after the current
        // moment; otherwise the date goes to the listener before dismissing.
        for(dayView in dayViews) {
            dayView.setOnClickListener {
                val date = dayView.date
                if (!canSelectFuture && date.after(Date())) {
                    return@setOnClickListener
                }
                listener?.onDateSelected(date)
                dismiss()
            }
        }

        val weekday_labels = ArrayList<TextView>()
        weekday_labels.add(view.findViewById<TextView>(R.id.weekday_label0))
        weekday_labels.add(view.findViewById<TextView>(R.id.weekday_label1))
        weekday_labels.add(view.findViewById<TextView>(R.id.weekday_label2))
        weekday_labels.add(view.findViewById<TextView>(R.id.weekday_label3))
        weekday_labels.add(view.findViewById<TextView>(R.id.weekday_label4))
        weekday_labels.add(view.findViewById<TextView>(R.id.weekday_label5))
        weekday_labels.add(view.findViewById<TextView>(R.id.weekday_label6))

        // The preference value is treated as a Calendar day constant (default 1, Calendar.SUNDAY);
        // an unrecognised value, or no context, falls back to SUNDAY.
        val ctx = context
        val prefs = ctx?.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        var startDate: DateUtils.Weekday = (if (ctx != null && prefs != null) {
            val startDay = prefs.getInt("week_start_at", 1)
            DateUtils.Weekday.fromCalendarDay(startDay)
        } else {
            null
        }) ?: DateUtils.Weekday.SUNDAY

        // Labels are filled from the chosen first weekday onward, so starting on Monday puts
        // SUNDAY's label in the seventh slot.
        for (label in weekday_labels) {
            label.text = getString(startDate.getLabelRes())
            label.setTextColor(startDate.getColor(context))
            startDate = startDate.next()
        }

        listView = view.findViewById<ListView>(R.id.list_view)
        listView.setOnItemClickListener{ _, _, position, _ ->
            setMonthFromIndex(position)
            listView.visibility = View.INVISIBLE
        }
        // Needs listView to be assigned first, because it sets the adapter directly on it.
        populateMonthList()
        Log.d("SelectDateDialog", "ready list Complete")
        refreshCalendar()
        Log.d("SelectDateDialog", "OnCreateView Complete")
    }


    /**
     * Inverse of monthIndex, valid for list positions 0..1199: index 854 gives year 1950 + 71 =
     * 2021 and month 1 + 2 = 3.
     */
    private fun setMonthFromIndex(index: Int) {
        year = 1950 + index/12
        month = 1 + index % 12
        refreshCalendar()
    }

    /**
     * Position of a month in the list built by populateMonthList, which starts at January 1950
     * with index 0.
     */
    private fun monthIndex(year: Int, month: Int): Int {
        return (year-1950)*12 + (month-1)
    }

    private fun firstDayOfMonth(): Date {
        return DateUtils.createDate(year, month, 1, 0, 0)
    }

    private fun setDisplayDate(date: Date) {
        year = DateUtils.getYear(date)
        month = DateUtils.getMonth(date)
    }

    /**
     * With after_birth_days_mode set to 1 the count is shifted up by one, so the birth day itself
     * shows as 1 rather than 0.
     */
    private fun countDaysFromBirth(babyBirthday: Date, date: Date): Int {
        val diff = DateUtils.daysBetween(babyBirthday, date)
        val ctx = context
        val prefs = ctx?.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        val afterBirth = prefs != null && prefs.getInt("after_birth_days_mode", 0) == 1
        return if (afterBirth) diff + 1 else diff
    }

    /**
     * Compares only year and month and ignores the day of the month. For a November 2020 birthday
     * and March 2021, y = 1 and m = -8, which becomes (0, 4). Any month before the birth month
     * returns null.
     */
    private fun getMonthAge(birthday: Date, year: Int, month: Int): Pair<Int, Int>? {
        val cal = Calendar.getInstance()
        cal.time = birthday
        val babyYear = cal.get(Calendar.YEAR)
        val babyMonth = cal.get(Calendar.MONTH) + 1

        if (year < babyYear) {
            return null
        } else if (year == babyYear && month < babyMonth) {
            return null
        } else {
            var y = year - babyYear
            var m = month - babyMonth
            if (m < 0) {
                y--
                m += 12
            }
            return Pair(y, m)
        }
    }

    private fun populateMonthList() {
        Log.d("SelectDateDialog", "ready list")
        val list = ArrayList<Map<String, String>>()
        // Builds 1,200 rows covering January 1950 through December 2049, in the same order
        // monthIndex assumes.
        val userBirthday = baby?.getBirthdayDate()
        val babyBirthYear = DateUtils.getYear(userBirthday)
        // The title format is the locale's best pattern for a year plus an abbreviated month name,
        // taken from the Localizer language rather than the device default.
        val pattern = DateFormat.getBestDateTimePattern(Localizer.getInstance().language.getLocale(), "yyyyMMM")
        val c = Calendar.getInstance()
        for (y in 1950 until 2050) {
            for (m in 1 until 13) {
                // Calendar months are zero-based, hence m-1; one Calendar instance is reused for
                // every row.
                c.set(y, m-1, 1)
                val key =
                    DateFormat.format(pattern, c).toString()
                var value = ""

                // The month age is only computed for the ten years starting at the birth year, and
                // getMonthAge still returns null for months before birth, so those rows keep an
                // empty detail.
                val age = if (userBirthday != null && y >= babyBirthYear && y < babyBirthYear+10) {
                    getMonthAge(userBirthday, y, m)
                } else {
                    null
                }
                if (age != null) {
                    value = getString(R.string.format_date_util_age_month, age.first, age.second)
                }

                val item = mapOf(
                    "title" to key,
                    "detail" to value
                )
                list.add(item)
            }
        }
        Log.d("SelectDateDialog", "make adapter")

        val adapter = DateListAdapter(
            list,
            this,
            context,
            arrayOf("title", "detail"),
            intArrayOf(android.R.id.text1, android.R.id.text2)
        )

        listView.adapter = adapter
    }

    /**
     * Maps "title" to text1 and "detail" to text2 of the two-line list item, and recolours the
     * detail text gray on every getView, including recycled rows.
     */
    class DateListAdapter(
        list: MutableList<out Map<String, *>>,
        private val fragment: SelectDateDialog,
        context: Context?,
        from: Array<out String>,
        to: IntArray
    ): SimpleAdapter(
        context,
        list,
        android.R.layout.simple_list_item_2,
        from,
        to
    ) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = super.getView(position, convertView, parent)
            view.findViewById<TextView>(android.R.id.text2).setTextColor(
                fragment.resources.getColor(R.color.gray, null))
            return view
        }
    }

    private fun refreshCalendar() {
        // Cancelling first stops an earlier month's coroutine from marking the reused cells after
        // they show a different month.
        loadJob?.cancel()

        val date = firstDayOfMonth()
        val prefs = context?.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        val startDate = (if (context != null && prefs != null) {
            val startDay = prefs.getInt("week_start_at", 1)
            DateUtils.Weekday.fromCalendarDay(startDay)
        } else {
            null
        }) ?: DateUtils.Weekday.SUNDAY
        val firstDayWeekday = DateUtils.Weekday.fromDate(date)
        val firstDate = DateUtils.getDayOfMonth(date)
        // Number of empty cells before day 1. If the first day's index is 2 and the start's index
        // is 5, -3 is wrapped to 4.
        var preBlankCount = firstDayWeekday.getIndex() - startDate.getIndex()
        if (preBlankCount < 0) {
            preBlankCount += 7
        }

        // Exclusive end of the visible cells: a 31-day month with 4 leading blanks shows cells
        // 4..34 and hides 35..41.
        val lastDate = Calendar.getInstance().apply { time = date }.getActualMaximum(Calendar.DAY_OF_MONTH) + preBlankCount

        val babyBirthday = baby?.getBirthdayDate()

        var dateIndex = -1
        val cal = Calendar.getInstance()
        for(i in 0 until 42) {
            val dayView = dayViews[i]
            if (i < preBlankCount || i >= lastDate) {
                // 前後の空き
                dayView.visibility = View.INVISIBLE
            } else {
                dayView.visibility = View.VISIBLE
                val currentDate = DateUtils.addDays(date, i-preBlankCount)
                cal.time = currentDate
                val currentDay = cal.get(Calendar.DAY_OF_MONTH)
                val currentWeekday = DateUtils.Weekday.fromCalendarDay(cal.get(Calendar.DAY_OF_WEEK))

                // Days since birth are computed once, at the first visible cell, and then counted
                // up by one per cell. Without a birthday, or while the count is negative, each
                // cell recomputes and no number is shown.
                if (dateIndex < 0) {
                    if (babyBirthday != null) {
                        dateIndex = countDaysFromBirth(babyBirthday, currentDate)
                    }
                } else {
                    dateIndex += 1
                }
                // Only every hundredth day (0, 100, 200, ...) gets its count shown; -1 means no
                // count.
                val showDate = if (dateIndex >= 0 && dateIndex % 100 == 0) {
                    dateIndex
                } else {
                    -1
                }
                dayView.date = currentDate
                dayView.bindDay(currentWeekday, currentDay, showDate)
                // When futures are disallowed, cells after the current moment are dimmed to match
                // the tap guard above.
                if (!canSelectFuture) {
                    dayView.alpha = if (currentDate.after(Date())) {
                        0.25f
                    } else {
                        1.0f
                    }
                }
                // Every visible cell is first reset to no event; the background job below only
                // ever sets markers to true.
                dayView.updateHasEvent(false)
            }
        }

        // The month age line follows a three-way rule: a formatted age, null before the birth
        // month, or an empty string when there is no birthday.
        monthButton.text = Localizer.getInstance().formatYearMonth(year, month)
        if (babyBirthday != null) {
            val monthAge = getMonthAge(babyBirthday, year, month)
            if (monthAge != null) {
                monthAgeTextView.text = getString(R.string.format_date_util_age_month, monthAge.first, monthAge.second)
            } else {
                monthAgeTextView.text = null
            }
        } else {
            monthAgeTextView.text = ""
        }

        val id = baby
        if (id != null) {
            val babyId = id.getBabyIdValue()
            // Runs on the view lifecycle scope, so the job also ends when the view is destroyed.
            loadJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
                // The background thread opens its own Realm instance and queries the baby again by
                // id rather than reusing the baby field, since Realm objects are tied to the
                // thread that loaded them.
                val realm = Realm.getDefaultInstance()
                val baby = realm.where(Baby::class.java).beginGroup().equalTo("babyId", babyId).and().equalTo("deleted", false).endGroup().findFirst() ?: run {
                    realm.close()
                    // An unknown or deleted baby ends the job with no markers, and the instance is
                    // closed first because the finally below is not reached yet.
                    return@launch
                }
                try {
                    for (i in 0 until 42) {
                        // Checked for each cell so a cancelled job stops before its next query.
                        ensureActive()
                        if (i < preBlankCount || i >= lastDate) {
                            continue
                        }
                        if (baby.hasRecordOn(DateUtils.addDays(date, i - preBlankCount), category)) {
                            Log.d("SelectDate", "Has event: $i")
                            ensureActive()
                            val dayView = dayViews[i]
                            // Cell views may only be changed on the main thread, so each hit is
                            // posted there as a child coroutine of this job.
                            launch(Dispatchers.Main) {
                                dayView.updateHasEvent(true)
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    Log.d("Job", "Cancelled")
                } finally {
                    // The instance opened for this job is closed on every path through the try:
                    // completion, cancellation or error.
                    realm.close()
                }
            }
        }
    }

    /**
     * Receives only the chosen date; the dialog dismisses itself right after the call.
     */
    public interface OnDateSelectedListener {
        fun onDateSelected(date: Date)
    }

}
