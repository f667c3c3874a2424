/*
 * Listener objects for the calendar item editor and its recurrence screens, each built with an id
 * that picks its branch, so one class serves several rows or buttons. They write straight into the
 * screen's editor or recurrence rule, set the screen's edited flag, then ask the screen to rebuild
 * or refresh its sections; pickers and dialogs report back through callbacks that repeat these
 * steps. Sub-screens are started through the screen's launchers with extras and hand their choice
 * back as extras of a RESULT_OK intent set just before finish. The private helpers at the top show
 * system date and time pickers and merge the picked fields into an existing Date.
 */
package unnamed

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.common.DateUtils
import app.model.DataManager
import com.google.android.material.button.MaterialButton
import java.util.Calendar
import java.util.Date
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.calendar.edit.EditCalendarItemActivity
import jp.co.mivavio.piyolog.calendar.edit.recurrence.EditCustomRecurrenceActivity
import jp.co.mivavio.piyolog.calendar.edit.recurrence.SelectRecurrenceDateActivity
import jp.co.mivavio.piyolog.calendar.edit.recurrence.SelectRecurrenceMonthActivity
import jp.co.mivavio.piyolog.calendar.edit.recurrence.SelectRecurrenceWeekActivity

/**
 * Opens the picker at date's day; the month passed to done is zero-based as Calendar uses it, so
 * withDay can pass it on unchanged.
 */
private fun pickDate(context: Context, date: Date, done: (Int, Int, Int) -> Unit) {
    val c = Calendar.getInstance().apply { time = date }
    DatePickerDialog(context, { _, y, m, d -> done(y, m, d) }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
}

/**
 * A 24-hour picker that opens at date's hour and minute.
 */
private fun pickTime(context: Context, date: Date, done: (Int, Int) -> Unit) {
    TimePickerDialog(context, { _, h, m -> done(h, m) }, DateUtils.getHour(date), DateUtils.getMinute(date), true).show()
}

/**
 * Replaces only year, month and day, so the time of date is kept: a date at 09:30 set to the 5th
 * stays at 09:30 on the 5th.
 */
private fun withDay(date: Date, y: Int, m: Int, d: Int): Date = Calendar.getInstance().apply { time = date; set(y, m, d) }.time

/**
 * Replaces hour and minute but keeps the day, and leaves seconds and milliseconds as they were.
 */
private fun withTime(date: Date, h: Int, m: Int): Date =
    Calendar.getInstance().apply { time = date; set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m) }.time

/** Text and switch changes of the edit screen's rows, and its back press (3). */
class ChangeListener(private val activity: EditCalendarItemActivity, private val id: Int) : (Any?) -> Unit {
    /**
     * The cast of value follows id: 0, 2 and 8 get a String, 1 a Boolean, and 3 ignores it. Ids 2
     * and 3 return early; every other id, known or not, ends by setting edited.
     */
    override fun invoke(value: Any?) {
        val editor = activity.editor
        when (id) {
            0 -> editor.memo = value as String
            1 -> {
                // Turning all-day on or off changes which rows exist, so defaults are applied
                // before the list is rebuilt.
                editor.allDay = value as Boolean
                activity.applyTypeDefaults()
                activity.setupItems()
            }
            2 -> {
                // The title also decides whether done can be pressed, so the done button is
                // refreshed here.
                editor.title = value as String
                activity.edited = true
                activity.updateDoneButton()
                return
            }
            3 -> {
                // A back press leaves closing to the screen's confirmation and records no edit.
                activity.confirmClose()
                return
            }
            8 -> editor.location = value as String
        }
        activity.edited = true
    }
}

/** Taps on the edit screen's value rows: each opens the picker of its value. */
class ValueChangeListener(private val activity: EditCalendarItemActivity, private val id: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        val editor = activity.editor
        // Falls back to the current date when the item has no start, so each picker has a day to
        // open at; the fallback is only written to the editor when a pick follows.
        val start = editor.startDate ?: AppUtil.currentDate()
        when (id) {
            0 -> {
                // The list is copied once so that the tapped index which maps to the same baby
                // whose nickname was shown at that place.
                val babies = DataManager.getInstance().getBabies(activity).toList()
                AlertDialog.Builder(activity).setItems(babies.map { it.nickname }.toTypedArray()) { _, which ->
                    editor.babyId = babies[which].babyId
                    activity.babyItem.baby = babies[which]
                    activity.titleSection.refresh()
                    activity.edited = true
                }.show()
            }
            // Ids 1 and 5 both edit the start's day, and 2 and 6 its time; in each case moveStart
            // shifts the end too.
            1, 5 -> pickDate(activity, start) { y, m, d -> moveStart(withDay(start, y, m, d)) }
            2, 6 -> pickTime(activity, start) { h, m -> moveStart(withTime(start, h, m)) }
            // The end picker opens at the end, or at the start when no end is set yet; setEnd then
            // keeps the end no earlier than the start.
            3 -> pickDate(activity, editor.endDate ?: start) { y, m, d -> setEnd(withDay(editor.endDate ?: start, y, m, d)) }
            4 -> pickTime(activity, editor.endDate ?: start) { h, m -> setEnd(withTime(editor.endDate ?: start, h, m)) }
            // Alarm rows 7, 8 and 9 pass slot numbers 1, 2 and 3.
            7, 8, 9 -> activity.showAlarmPicker(id - 6, editor.allDay)
            10 -> chooseRecurrence()
            11 -> {
                // Ids 11 and 12 act on the first rule only and do nothing when there is none.
                // Switching on sets an end one month after the start, at that day's end; switching
                // off removes it.
                val rule = editor.rules.firstOrNull() ?: return
                rule.endDate = if (value == true) DateUtils.endOfDay(DateUtils.addMonths(start, 1)) else null
                activity.edited = true
                activity.refreshRecurrenceSection()
            }
            12 -> {
                val rule = editor.rules.firstOrNull() ?: return
                pickDate(activity, rule.endDate ?: start) { y, m, d ->
                    rule.endDate = DateUtils.endOfDay(withDay(start, y, m, d))
                    activity.edited = true
                    activity.refreshRecurrenceSection()
                }
            }
            13 -> {
                // Labels and actions share one list of string ids, so the tapped index maps back
                // to its action; removal is only offered, and the else branch only reachable, when
                // a photo is set.
                val actions = mutableListOf(R.string.calendar_pick_photo, R.string.calendar_take_photo)
                if (editor.photo != null) actions.add(R.string.calendar_remove_photo)
                AlertDialog.Builder(activity).setItems(actions.map { activity.getString(it) }.toTypedArray()) { _, which ->
                    when (actions[which]) {
                        R.string.calendar_pick_photo -> activity.pickImage()
                        R.string.calendar_take_photo -> activity.checkCameraPermission()
                        else -> {
                            editor.photo = null
                            activity.photoItem.photo = null
                            activity.photoSection.refresh()
                            activity.edited = true
                        }
                    }
                }.show()
            }
        }
    }

    /** A new start keeps the item's length: the end moves with it. */
    private fun moveStart(date: Date) {
        val editor = activity.editor
        // With no old start the shift is zero, so an existing end stays where it is.
        val old = editor.startDate ?: date
        // The end moves by the same amount as the start: start 10:00, end 11:30, new start 14:00
        // gives a shift of 4 h and an end at 15:30. A null end stays null.
        editor.endDate = editor.endDate?.let { Date(it.time + date.time - old.time) }
        editor.startDate = date
        activity.edited = true
        activity.setupItems()
    }

    /** An end before the start becomes the start. */
    private fun setEnd(date: Date) {
        val editor = activity.editor
        // The test is strict, so an end equal to the start is kept; with no start any end is
        // accepted.
        editor.endDate = if (editor.startDate?.after(date) == true) editor.startDate else date
        activity.edited = true
        activity.setupItems()
    }

    private fun chooseRecurrence() {
        val editor = activity.editor
        // Null leads for no recurrence, then one entry per Frequency; labels add a final custom
        // entry that has no place in choices.
        val choices = listOf(null) + Frequency.values().toList()
        val labels = choices.map { f ->
            if (f == null) activity.getString(R.string.default_string) else RecurrenceRule(f).describe(activity)
        } + activity.getString(R.string.calendar_recurrence_custom)
        AlertDialog.Builder(activity).setTitle(R.string.calendar_recurrence).setItems(labels.toTypedArray()) { _, which ->
            when {
                // With N frequencies, which 0 clears the rules, 1 to N apply a preset and N+1
                // opens the custom screen with the first rule and the start in milliseconds.
                which == 0 -> {
                    editor.rules.clear()
                    activity.edited = true
                    activity.refreshRecurrenceSection()
                }
                // choices[which] is not null here because which is at least 1.
                which < choices.size -> activity.applyRecurrenceRule(RecurrenceRule(choices[which]!!))
                else -> activity.ruleLauncher.launch(
                    Intent(activity, EditCustomRecurrenceActivity::class.java)
                        .putExtra("recurrence_rule", editor.rules.firstOrNull())
                        .putExtra("start_date", (editor.startDate ?: AppUtil.currentDate()).time)
                )
            }
        }.show()
    }
}

/** Done (0) and back (1) of the edit screen; cancel (0) and done (1) of the custom recurrence screen. */
class ButtonClickListener(private val activity: Activity, private val id: Int) : View.OnClickListener {
    /**
     * On the edit screen any id other than 1 saves: defaults are applied first, then the editor's
     * save result goes to finishWithResult. On the recurrence screen id 0 finishes without setting
     * a result.
     */
    override fun onClick(v: View?) {
        if (activity is EditCalendarItemActivity) {
            if (id == 1) {
                activity.confirmClose()
                return
            }
            activity.applyTypeDefaults()
            activity.finishWithResult(activity.editor.save())
        } else if (activity is EditCustomRecurrenceActivity) {
            if (id == 1) {
                activity.setResult(Activity.RESULT_OK, Intent().putExtra("result_rule", activity.recurrenceRule))
            }
            activity.finish()
        }
    }
}

/** Results of the edit screen's launchers: 0 recurrence, 1 picked image, 2 and 3 permissions, 4 camera. */
class ResultCallback<O>(private val activity: EditCalendarItemActivity, private val id: Int) : ActivityResultCallback<O> {
    /**
     * O differs by launcher: ids 0, 1 and 4 get an ActivityResult, 2 and 3 the Boolean of a
     * permission request, so each branch casts or compares to match. A denied permission or a
     * cancelled screen does nothing.
     */
    override fun onActivityResult(result: O) {
        when (id) {
            0 -> EditCalendarItemActivity.handleRuleResult(activity, result as ActivityResult)
            // A result without a data Uri is ignored.
            1 -> (result as ActivityResult).data?.data?.let { activity.loadPhoto(it) }
            2 -> if (result == true) activity.pickImage()
            3 -> if (result == true) activity.launchCamera()
            // The photo is read from the Uri the screen kept in cameraImageUri, and only on
            // RESULT_OK.
            4 -> if ((result as ActivityResult).resultCode == Activity.RESULT_OK) activity.cameraImageUri?.let { activity.loadPhoto(it) }
        }
    }
}

/** The notification permission's answer: alarms are kept either way, so nothing follows. */
class ActivityCallback<O>(@Suppress("unused") private val id: Int) : ActivityResultCallback<O> {
    override fun onActivityResult(result: O) {}
}

/** The event (0) and reminder (1) buttons: the checked one sets the item's type. */
class TypeToggleListener(private val activity: EditCalendarItemActivity, private val id: Int) : MaterialButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: MaterialButton?, isChecked: Boolean) {
        // Only the newly checked button acts. Unchecking the other button calls its own listener
        // with isChecked false, which returns at once, so the pair cannot loop.
        if (!isChecked) return
        val type = if (id == 0) ItemType.PIYOLOG_EVENT else ItemType.PIYOLOG_REMINDER
        (if (id == 0) activity.typeReminderButton else activity.typeEventButton).isChecked = false
        // Checking the current type again changes nothing and leaves edited as it was.
        if (activity.editor.type == type) return
        activity.editor.type = type
        // An event needs an end: without one it gets the start plus 60 minutes. Switching back to
        // a reminder leaves the end as it is.
        if (type == ItemType.PIYOLOG_EVENT && activity.editor.endDate == null) {
            activity.editor.endDate = DateUtils.addMinutes(activity.editor.startDate ?: AppUtil.currentDate(), 60)
        }
        activity.applyTypeDefaults()
        activity.setupItems()
        activity.edited = true
    }
}

/** A choice in the alarm picker of slot index; null clears the slot. */
class ItemPickListener(
    private val items: List<AlarmOption?>,
    private val activity: EditCalendarItemActivity,
    @Suppress("unused") private val weekStart: Int,
    private val index: Int,
    @Suppress("unused") private val mode: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // which indexes items in the order the dialog showed them; a null entry clears slot index.
        val option = items[which]
        activity.editor.setAlarm(index, option)
        activity.edited = true
        activity.refreshAlarmSection()
        // The notification permission is only asked for when an alarm was set, never when a slot
        // was cleared.
        if (option != null) activity.ensureNotificationPermission()
    }
}

/** The frequency (0) and interval (1) rows of the custom recurrence screen. */
class UnitChangeListener(private val activity: EditCustomRecurrenceActivity, private val id: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Id 0 offers one unit label per Frequency; any other id offers intervals 1 to 30, where
        // which 0 means 1, and rebuilds the sections itself.
        if (id == 0) {
            val units = Frequency.values()
            AlertDialog.Builder(activity).setItems(units.map { activity.getString(it.unitRes) }.toTypedArray()) { _, which ->
                activity.setFrequency(units[which])
            }.show()
            return
        }
        val counts = (1..30).toList()
        AlertDialog.Builder(activity).setItems(counts.map { it.toString() }.toTypedArray()) { _, which ->
            activity.recurrenceRule.interval = counts[which]
            activity.adapter.update(activity.buildSections())
        }.show()
    }
}

/** The weekday rows (0) and the month and year rows (1 to 4) of the custom recurrence screen. */
class ItemSelectListener2(private val activity: EditCustomRecurrenceActivity, private val id: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        val rule = activity.recurrenceRule
        // A lambda, so the extras are read from the rule only when a week row is tapped; with no
        // weekday stored the week screen opens at week 1 and position 1.
        val weekIntent = {
            val first = rule.weekdays.firstOrNull()
            Intent(activity, SelectRecurrenceWeekActivity::class.java)
                .putExtra("week", first?.weekday?.value ?: 1).putExtra("position", first?.position ?: 1)
        }
        when (id) {
            0 -> {
                // value is the tapped row's index in activity.weekdays. A weekday already in the
                // rule is removed, otherwise added with position 0, so each tap toggles it.
                val weekday = activity.weekdays[value as Int]
                rule.weekdays = if (rule.hasWeekday(weekday)) rule.weekdays.filter { it.weekday != weekday }
                else rule.weekdays + WeekdayItem(weekday, 0)
                activity.adapter.update(activity.buildSections())
            }
            // Rows 1 to 4 open sub-screens with the current choice; each result comes back through
            // its own launcher.
            1 -> activity.monthDateLauncher.launch(
                Intent(activity, SelectRecurrenceDateActivity::class.java).putExtra("days", rule.monthDays.toIntArray())
            )
            2 -> activity.monthWeekLauncher.launch(weekIntent())
            3 -> activity.yearDateLauncher.launch(
                Intent(activity, SelectRecurrenceMonthActivity::class.java).putExtra("months", rule.months.toIntArray())
            )
            4 -> activity.yearWeekLauncher.launch(weekIntent())
        }
    }
}

/** The week position rows (0) and weekday rows (1) of the week selection screen: one of each is chosen. */
class ItemSelectListener(private val activity: SelectRecurrenceWeekActivity, private val id: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // value is the tapped row's index; marking only the row with that index keeps one choice
        // per section, so tapping index 2 selects it and clears a former choice at 0.
        val index = value as Int
        if (id == 0) {
            activity.selectedPosition = activity.weekNumbers[index]
            activity.positionItems.forEach { it.isSelected = it.index == index }
            activity.positionSection.refresh()
        } else {
            activity.selectedWeek = activity.weekOptions[index]
            // With no weekday rows the choice is still stored, only no row is marked.
            activity.weekdayItems?.forEach { it.isSelected = it.index == index }
            activity.weekdaySection.refresh()
        }
    }
}

/** Back (0) and save (1) of the week selection screen. */
class WeekClickListener(private val activity: SelectRecurrenceWeekActivity, private val id: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The result uses the same extra keys the week screen is opened with; back finishes with
        // no result set.
        if (id == 1) {
            activity.setResult(
                Activity.RESULT_OK,
                Intent().putExtra("week", activity.selectedWeek.value).putExtra("position", activity.selectedPosition)
            )
        }
        activity.finish()
    }
}

/** Back (0) and save (1) of the month selection screen; months are 1 to 12. */
class MonthClickListener(private val activity: SelectRecurrenceMonthActivity, private val id: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (id == 1) {
            // Selected rows map by index to month numbers, so indexes 0 and 11 become 1 and 12;
            // rows past the twelfth are dropped and a missing list gives an empty array.
            val months = activity.monthItems.orEmpty().withIndex().filter { it.value.isSelected && it.index < 12 }.map { it.index + 1 }
            activity.setResult(Activity.RESULT_OK, Intent().putExtra("months", months.toIntArray()))
        }
        activity.finish()
    }
}

/** Back (0) and save (1) of the day-of-month selection screen. */
class SelectionClickListener(private val activity: SelectRecurrenceDateActivity, private val id: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (id == 1) {
            // Each selected cell's label is read as its day number; with nothing selected
            // RESULT_OK still returns an empty array.
            val days = activity.dayItems.orEmpty().filter { it.isSelected }.map { it.label.toInt() }
            activity.setResult(Activity.RESULT_OK, Intent().putExtra("days", days.toIntArray()))
        }
        activity.finish()
    }
}
