/*
 * A dialog that lets the user pick a from/to date range and reports it to the host activity
 * through PeriodSelectionListener. The initial range comes from fragment arguments. When those
 * bounds are 0, it falls back to the selected baby's first and last daily records, or to today.
 * All edits go into one DateSelection, which stores 1-based months and packs dates as yyyyMMdd
 * integers. Search reports the current selection, and reset reports a disabled, zero range. Both
 * then dismiss the dialog.
 */
package app.search

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import app.common.Localizer
import app.common.RealmQueries
import jp.co.mivavio.piyolog.R
import app.model.DataManager
import java.util.Calendar

class PeriodSearchDialogFragment : DialogFragment() {

    /**
     * Set in onAttach from the host context and cleared in onDetach, so reports made while
     * detached are dropped by the safe calls.
     */
    private var listener: PeriodSelectionListener? = null
    private var enablePeriod = false
    /**
     * A value of 0 means no bound was supplied, which makes loadInitialDates use the daily-record
     * or today fallback instead.
     */
    private var periodStart = 0
    private var periodEnd = 0

    lateinit var fromButton: Button
    lateinit var toButton: Button
    lateinit var resetButton: Button
    lateinit var searchButton: Button

    /**
     * The single mutable range that the pickers edit, the labels show and search reports.
     */
    private var selection = DateSelection()

    interface PeriodSelectionListener {
        fun onPeriodSelected(enabled: Boolean, from: Int, to: Int)
    }

    // Dates are packed as yyyyMMdd integers.
    private class DateSelection {
        var fromYear: Int = 0
        var fromMonth: Int = 0
        var fromDay: Int = 0

        var toYear: Int = 0
        var toMonth: Int = 0
        var toDay: Int = 0

        var enabled: Boolean = false

        /**
         * Example: year Y, month 2 and day 9 give Y*10000 + 209.
         */
        fun getFromDate(): Int = fromYear * 10000 + fromMonth * 100 + fromDay

        fun getToDate(): Int = toYear * 10000 + toMonth * 100 + toDay

        fun setFromDate(date: Int) {
            // Unpacks with integer division and modulo, for example 10203 becomes year 1, month 2,
            // day 3. There is no range check, so any int is split this way.
            fromYear = date / 10000
            fromMonth = date / 100 % 100
            fromDay = date % 100
        }

        fun setToDate(date: Int) {
            toYear = date / 10000
            toMonth = date / 100 % 100
            toDay = date % 100
        }
    }

    companion object {
        /**
         * These argument keys must match the ones read back in onCreate.
         */
        fun newInstance(enablePeriod: Boolean, periodStart: Int, periodEnd: Int): PeriodSearchDialogFragment {
            val fragment = PeriodSearchDialogFragment()
            val args = Bundle()
            args.putBoolean("enable_period", enablePeriod)
            args.putInt("period_start", periodStart)
            args.putInt("period_end", periodEnd)
            fragment.arguments = args
            return fragment
        }
    }

    private fun showFromDatePicker(view: View) {
        val sharedPreferences = requireContext().getSharedPreferences(
            "PiyoLogData",
            Context.MODE_PRIVATE
        )
        // Week start is read from the same preferences file on every open, with Sunday as the
        // default.
        val weekStartAt = sharedPreferences.getInt("week_start_at", Calendar.SUNDAY)

        // The month is passed as minus 1 because DatePickerDialog counts months from 0.
        // onFromDateSet adds the 1 back.
        val datePicker = DatePickerDialog(
            requireContext(),
            { datePicker2, yearFrom, monthOfYearFrom, dayOfMonthFrom ->
                onFromDateSet(datePicker2, yearFrom, monthOfYearFrom, dayOfMonthFrom)
            },
            selection.fromYear,
            selection.fromMonth - 1,
            selection.fromDay
        )
        datePicker.datePicker.firstDayOfWeek = weekStartAt
        // Limits picks to the current moment, so no future date can be chosen.
        datePicker.datePicker.maxDate = System.currentTimeMillis()
        datePicker.show()
    }

    private fun onFromDateSet(view: DatePicker, yearFrom: Int, monthOfYearFrom: Int, dayOfMonthFrom: Int) {
        // Picking either date turns the filter on. The from and to dates are not compared, so from
        // can end up later than to.
        selection.enabled = true
        selection.fromYear = yearFrom
        selection.fromMonth = monthOfYearFrom + 1
        selection.fromDay = dayOfMonthFrom
        updateButtonLabels()
    }

    private fun showToDatePicker(view: View) {
        val sharedPreferences = requireContext().getSharedPreferences(
            "PiyoLogData",
            Context.MODE_PRIVATE
        )
        val weekStartAt = sharedPreferences.getInt("week_start_at", Calendar.SUNDAY)

        val datePicker = DatePickerDialog(
            requireContext(),
            { datePicker2, yearTo, monthOfYearTo, dayOfMonthTo ->
                onToDateSet(datePicker2, yearTo, monthOfYearTo, dayOfMonthTo)
            },
            selection.toYear,
            selection.toMonth - 1,
            selection.toDay
        )
        datePicker.datePicker.firstDayOfWeek = weekStartAt
        datePicker.datePicker.maxDate = System.currentTimeMillis()
        datePicker.show()
    }

    private fun onToDateSet(view: DatePicker, yearTo: Int, monthOfYearTo: Int, dayOfMonthTo: Int) {
        selection.enabled = true
        selection.toYear = yearTo
        selection.toMonth = monthOfYearTo + 1
        selection.toDay = dayOfMonthTo
        updateButtonLabels()
    }

    /**
     * The argument-derived fields are cleared first, so that loadInitialDates takes its fallback
     * branches instead of restoring the original range.
     */
    private fun onResetClicked(view: View) {
        enablePeriod = false
        periodStart = 0
        periodEnd = 0
        loadInitialDates()
        listener?.onPeriodSelected(false, 0, 0)
        dismiss()
    }

    private fun onSearchClicked(view: View) {
        // Reports the enabled flag as it stands, together with both packed dates, even when no
        // date was picked.
        listener?.onPeriodSelected(selection.enabled, selection.getFromDate(), selection.getToDate())
        dismiss()
    }

    private fun updateButtonLabels() {
        fromButton.text = Localizer.getInstance().formatFullDate(selection.fromYear, selection.fromMonth, selection.fromDay)
        toButton.text = Localizer.getInstance().formatFullDate(selection.toYear, selection.toMonth, selection.toDay)
    }

    private fun loadInitialDates() {
        // The start comes from the first entry of dailyRecordList and the end from the last. With
        // an empty list, both fall back to today's date as converted by toDateInt.
        val baby = DataManager.getInstance().getSelectedBaby(requireContext())

        selection.enabled = enablePeriod

        if (periodStart > 0) {
            selection.setFromDate(periodStart)
        } else {
            val oldestLog = baby.dailyRecordList.firstOrNull()
            if (oldestLog == null) {
                selection.setFromDate(RealmQueries.getInstance().toDateInt(System.currentTimeMillis()))
            } else {
                selection.setFromDate(oldestLog.date)
            }
        }

        if (periodEnd > 0) {
            selection.setToDate(periodEnd)
        } else {
            val newestLog = baby.dailyRecordList.lastOrNull()
            if (newestLog != null) {
                selection.setToDate(newestLog.date)
            } else {
                selection.setToDate(RealmQueries.getInstance().toDateInt(System.currentTimeMillis()))
            }
        }

        // This needs the buttons bound in onCreateView. Calling it earlier would touch
        // uninitialized lateinit properties and throw.
        updateButtonLabels()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement PeriodSelectionListener, otherwise attaching fails with a
        // RuntimeException.
        if (context is PeriodSelectionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            // Missing arguments keep the defaults of disabled and 0, which later select the record
            // or today fallbacks.
            enablePeriod = args.getBoolean("enable_period", false)
            periodStart = args.getInt("period_start", 0)
            periodEnd = args.getInt("period_end", 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_search_period_dialog, container, false)

        fromButton = view.findViewById(R.id.from_button)
        toButton = view.findViewById(R.id.to_button)
        resetButton = view.findViewById(R.id.period_reset_button)
        searchButton = view.findViewById(R.id.search_button)

        fromButton.setOnClickListener { showFromDatePicker(it) }
        toButton.setOnClickListener { showToDatePicker(it) }
        resetButton.setOnClickListener { onResetClicked(it) }
        searchButton.setOnClickListener { onSearchClicked(it) }

        // This runs after every button is found, because updateButtonLabels writes to all of them.
        loadInitialDates()

        return view
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Returns the default dialog unchanged. The content comes entirely from onCreateView.
        val dialog = super.onCreateDialog(savedInstanceState)
        return dialog
    }
}
