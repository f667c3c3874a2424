/*
 * Row types for the calendar editor and its recurrence screens, each building its view in
 * createView and filling it in bind, so a reused view can be rebound when the list is refreshed.
 * Rows hold their current value in their own fields and report user input through an ItemListener
 * whose receiver casts the Any? value. Private helpers build a standard row with the label on the
 * left and value views on the right, tagged with fixed ids so bind can find them again.
 * SelectableItem keeps its choice only in its own field, where a save can read it.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import app.common.DateUtils
import app.common.Localizer
import app.image.ImageFiles
import app.model.Baby
import java.util.Date
import jp.co.mivavio.piyolog.R

/**
 * Gets a row's new value or tap argument; the receiver decides how to cast it.
 */
typealias ItemListener = (Any?) -> Unit

/**
 * Converts dp to pixels with the screen's density.
 */
private fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()

private fun formatDate(date: Date) = Localizer.getInstance().formatDate(date, true)

private fun formatTime(date: Date) = Localizer.getInstance().formatClockTime(DateUtils.getHour(date), DateUtils.getMinute(date))

/** A row with a label on the left and value views on the right. */
private fun row(parent: ViewGroup, labelRes: Int, vararg values: View): LinearLayout =
    LinearLayout(parent.context).apply {
        // Full width, wrapped height; the label takes weight 1 so the value views keep their own
        // width at the right end.
        layoutParams = RecyclerViewParams.match()
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12))
        setBackgroundColor(Color.WHITE)
        addView(TextView(context).apply { setText(labelRes) }, LinearLayout.LayoutParams(0, -2, 1f))
        values.forEach { addView(it) }
    }

private object RecyclerViewParams {
    /**
     * −1 and −2 are MATCH_PARENT and WRAP_CONTENT; a list child needs RecyclerView's own
     * LayoutParams.
     */
    fun match() = androidx.recyclerview.widget.RecyclerView.LayoutParams(-1, -2)
}

private fun valueText(context: Context, id: Int) = TextView(context).apply {
    // The id lets bind find this view again in a reused row.
    this.id = id
    setPadding(dp(context, 8), 0, 0, 0)
}

/** A row that shows one value and reports taps. */
abstract class ValueItem(private val labelRes: Int, val listener: ItemListener) : RuleItem() {
    abstract fun value(context: Context): String
    /**
     * What a tap passes to listener: null unless a subclass overrides it.
     */
    open fun tapValue(): Any? = null

    override fun createView(parent: ViewGroup): View =
        row(parent, labelRes, valueText(parent.context, R.id.calendar_row_value)).apply { setOnClickListener { listener(tapValue()) } }

    override fun bind(view: View) {
        // Set on every bind so a reused row shows this item's value.
        view.findViewById<TextView>(R.id.calendar_row_value).text = value(view.context)
    }
}

/** A row with a switch that reports its new state. */
abstract class SwitchItem(private val labelRes: Int, var checked: Boolean, val listener: ItemListener) : RuleItem() {
    override fun createView(parent: ViewGroup): View = row(parent, labelRes, Switch(parent.context).apply { id = R.id.calendar_row_switch })

    override fun bind(view: View) {
        val switch = view.findViewById<Switch>(R.id.calendar_row_switch)
        // The old listener goes first: setting isChecked on a reused switch would otherwise report
        // a change the user did not make.
        switch.setOnCheckedChangeListener(null)
        switch.isChecked = checked
        // checked is updated before the listener runs, so a rebuild during the listener sees the
        // new state.
        switch.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean -> checked = isChecked; listener(isChecked) }
    }
}

/** A row to type text into; each change is reported. */
abstract class TextItem(private val hintRes: Int, var text: String, val listener: ItemListener, private val lines: Int) : RuleItem() {
    override fun createView(parent: ViewGroup): View = EditText(parent.context).apply {
        id = R.id.calendar_row_edit
        layoutParams = RecyclerViewParams.match()
        setHint(hintRes)
        minLines = lines
        if (lines > 1) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        setBackgroundColor(Color.WHITE)
        setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Only real changes are reported: when bind sets text that equals text, nothing is
                // reported again.
                if (s.toString() != this@TextItem.text) {
                    this@TextItem.text = s.toString()
                    listener(s.toString())
                }
            }
        })
    }

    override fun bind(view: View) {
        val edit = view as EditText
        // setText only when the text differs, so typing does not reset the cursor.
        if (edit.text.toString() != text) edit.setText(text)
    }
}

/**
 * Title and location are one line; memo takes three and allows line breaks.
 */
class TitleItem(title: String, listener: ItemListener) : TextItem(R.string.calendar_title_hint, title, listener, 1)

class LocationItem(location: String, listener: ItemListener) : TextItem(R.string.calendar_location_hint, location, listener, 1)

class MemoItem(memo: String, listener: ItemListener) : TextItem(R.string.memo, memo, listener, 3)

class BabyItem(var baby: Baby, listener: ItemListener) : ValueItem(R.string.calendar_baby, listener) {
    override fun value(context: Context): String = baby.nickname
}

class AllDayItem(allDay: Boolean, listener: ItemListener) : SwitchItem(R.string.calendar_all_day, allDay, listener)

class RecurrenceEndItem(enabled: Boolean, listener: ItemListener) : SwitchItem(R.string.calendar_recurrence_end, enabled, listener) {
    /**
     * Another name for the switch's checked state.
     */
    var enabled: Boolean
        get() = checked
        set(value) { checked = value }
}

/** A date row; a timed one also shows the time, and each reports its own taps. */
abstract class DateTimeItem(private val labelRes: Int, val allDay: Boolean, val date: Date, val dateListener: ItemListener, val timeListener: ItemListener) : RuleItem() {
    /**
     * Both value views are always created and the time one is only hidden for all-day; both
     * listeners get null.
     */
    override fun createView(parent: ViewGroup): View = row(
        parent, labelRes,
        valueText(parent.context, R.id.calendar_row_value).apply { setOnClickListener { dateListener(null) } },
        valueText(parent.context, R.id.calendar_row_time).apply { setOnClickListener { timeListener(null) } }
    )

    override fun bind(view: View) {
        view.findViewById<TextView>(R.id.calendar_row_value).text = formatDate(date)
        view.findViewById<TextView>(R.id.calendar_row_time).apply {
            // GONE takes the time out of the layout instead of leaving a blank gap.
            visibility = if (allDay) View.GONE else View.VISIBLE
            text = formatTime(date)
        }
    }
}

class StartDateItem(allDay: Boolean, date: Date, dateListener: ItemListener, timeListener: ItemListener) :
    DateTimeItem(R.string.calendar_start, allDay, date, dateListener, timeListener)

class EndDateItem(allDay: Boolean, date: Date, dateListener: ItemListener, timeListener: ItemListener) :
    DateTimeItem(R.string.calendar_end, allDay, date, dateListener, timeListener)

class ReminderDateItem(val date: Date, listener: ItemListener) : ValueItem(R.string.calendar_date, listener) {
    override fun value(context: Context): String = formatDate(date)
}

class ReminderTimeItem(val date: Date, listener: ItemListener) : ValueItem(R.string.calendar_time, listener) {
    override fun value(context: Context): String = formatTime(date)
}

/** Alarm slot index (1 to 3); an empty slot offers to add one. */
class AlarmSlot(var option: AlarmOption?, var allDay: Boolean, var type: ItemType, val index: Int, listener: ItemListener) :
    ValueItem(R.string.calendar_alarm, listener) {
    fun isSet(): Boolean = option != null

    /**
     * A tap reports the slot index instead of null.
     */
    override fun tapValue(): Any = index

    /**
     * An empty slot shows the default string.
     */
    override fun value(context: Context): String = option?.label(context, allDay, type, true) ?: context.getString(R.string.default_string)
}

class RecurrenceItem(var rule: RecurrenceRule?, listener: ItemListener) : ValueItem(R.string.calendar_recurrence, listener) {
    override fun value(context: Context): String = rule?.describe(context) ?: context.getString(R.string.default_string)
}

class RecurrenceEndDateItem(var date: Date?, listener: ItemListener) : ValueItem(R.string.calendar_recurrence_end_date, listener) {
    /**
     * No date shows an empty value.
     */
    override fun value(context: Context): String = date?.let { formatDate(it) } ?: ""
}

class PhotoItem(var photo: String?, val listener: ItemListener) : RuleItem() {
    override fun createView(parent: ViewGroup): View = row(
        parent, R.string.calendar_photo,
        valueText(parent.context, R.id.calendar_row_value),
        ImageView(parent.context).apply { id = R.id.calendar_row_image; layoutParams = LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)) }
    ).apply { setOnClickListener { listener(null) } }

    override fun bind(view: View) {
        // When no bitmap comes back the row shows its add-photo text; otherwise the image with no
        // text.
        val bitmap = ImageFiles.loadBitmap(view.context, photo)
        view.findViewById<ImageView>(R.id.calendar_row_image).setImageBitmap(bitmap)
        view.findViewById<TextView>(R.id.calendar_row_value).text = if (bitmap == null) view.context.getString(R.string.calendar_add_photo) else ""
    }
}

class UnitItem(val rule: RecurrenceRule, listener: ItemListener) : ValueItem(R.string.calendar_frequency, listener) {
    override fun value(context: Context): String = context.getString(rule.frequency.unitRes)
}

class IntervalItem(val rule: RecurrenceRule, listener: ItemListener) : ValueItem(R.string.calendar_interval, listener) {
    override fun value(context: Context): String = rule.interval.toString()
}

/** A choice in a list; a tap reports its index. */
class WeekItem(val index: Int, val label: String, var isSelected: Boolean, val listener: ItemListener) : RuleItem() {
    /**
     * Built with an empty label; bind writes the label into child 0, the TextView row adds first.
     */
    override fun createView(parent: ViewGroup): View = row(parent, R.string.empty, valueText(parent.context, R.id.calendar_row_value))
        .apply { setOnClickListener { listener(index) } }

    override fun bind(view: View) {
        ((view as ViewGroup).getChildAt(0) as TextView).text = label
        // A selected row shows a check mark; others show nothing.
        view.findViewById<TextView>(R.id.calendar_row_value).text = if (isSelected) "✓" else ""
    }
}

class MonthYearItem(val index: Int, val title: String, var value: String, val listener: ItemListener) : RuleItem() {
    override fun createView(parent: ViewGroup): View = row(parent, R.string.empty, valueText(parent.context, R.id.calendar_row_value))
        .apply { setOnClickListener { listener(index) } }

    /**
     * Same layout as WeekItem: title in child 0, value at the right.
     */
    override fun bind(view: View) {
        ((view as ViewGroup).getChildAt(0) as TextView).text = title
        view.findViewById<TextView>(R.id.calendar_row_value).text = value
    }
}

/** A grid cell that a tap selects or clears. */
class SelectableItem(val label: String, var isSelected: Boolean) : RuleItem() {
    override fun createView(parent: ViewGroup): View = TextView(parent.context).apply {
        gravity = Gravity.CENTER
        setPadding(0, dp(context, 12), 0, dp(context, 12))
    }

    override fun bind(view: View) {
        val text = view as TextView
        text.text = label
        text.setBackgroundColor(if (isSelected) Color.rgb(255, 167, 38) else Color.WHITE)
        // A tap flips isSelected and rebinds this view; no listener is told, so the choice lives
        // only in isSelected until it is read.
        text.setOnClickListener { isSelected = !isSelected; bind(view) }
    }
}
