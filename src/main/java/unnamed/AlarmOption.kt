package unnamed

import android.content.Context
import java.util.Date
import jp.co.mivavio.piyolog.R

/**
 * One alarm of a calendar item: minutesBefore its start (for an all-day event, before the start of
 * its day, so a negative value rings on the day itself, e.g. -540 at 9:00).
 */
data class AlarmOption(val minutesBefore: Int) {
    fun alarmDate(base: Date, allDay: Boolean): Date = Date(base.time - minutesBefore * 60_000L)

    fun label(context: Context, allDay: Boolean, type: ItemType, withTime: Boolean): String {
        if (allDay && type == ItemType.PIYOLOG_EVENT) {
            val days = Math.floorDiv(minutesBefore + MINUTES_PER_DAY - 1, MINUTES_PER_DAY)
            val timeOfDay = days * MINUTES_PER_DAY - minutesBefore
            val time = if (withTime) String.format(" %d:%02d", timeOfDay / 60, timeOfDay % 60) else ""
            return (if (days == 0) context.getString(R.string.alarm_on_the_day)
            else context.getString(R.string.alarm_days_before, days)) + time
        }
        return when {
            minutesBefore == 0 -> context.getString(R.string.alarm_at_time)
            minutesBefore % MINUTES_PER_DAY == 0 -> context.getString(R.string.alarm_days_before, minutesBefore / MINUTES_PER_DAY)
            minutesBefore % 60 == 0 -> context.getString(R.string.alarm_hours_before, minutesBefore / 60)
            else -> context.getString(R.string.alarm_minutes_before, minutesBefore)
        }
    }

    companion object {
        const val MINUTES_PER_DAY = 1440
    }
}

/** The choices of the alarm and week-position pickers. */
object WeekdayLabels {
    private val OFFSETS = listOf(0, 5, 10, 15, 30, 60, 120, 1440, 2880, 10080)

    /** No alarm (null) first, then the offsets before a timed item. */
    fun options(@Suppress("UNUSED_PARAMETER") weekStart: Int): List<AlarmOption?> =
        listOf<AlarmOption?>(null) + OFFSETS.map { AlarmOption(it) }

    /** No alarm first, then hour:minute on the day, 1, 2 and 7 days before. */
    fun allDayOptions(@Suppress("UNUSED_PARAMETER") weekStart: Int, hour: Int, minute: Int): List<AlarmOption?> =
        listOf<AlarmOption?>(null) + listOf(0, 1, 2, 7).map { AlarmOption(it * AlarmOption.MINUTES_PER_DAY - hour * 60 - minute) }

    fun ordinalString(number: Int, context: Context): String =
        context.resources.getStringArray(R.array.calendar_ordinals)[number - 1]

    fun positionString(position: Int, context: Context): String = when (position) {
        -1 -> context.getString(R.string.week_last_number) + " "
        -2 -> context.getString(R.string.week_middle_number) + " "
        else -> ordinalString(position, context) + " "
    }
}
