/*
 * Decides whether a repeating calendar item starts on a given day, describes the rule in words and
 * stores it as JSON. occurs checks the start and end, then the interval for the frequency, then
 * the optional filters; WeekdayItem.matches handles weekday positions inside a month. applyResult
 * fills the filters from a selection screen's Intent, using WeekdayOption to turn its "week" value
 * into weekdays. The Parcel form is the toJson string read back by fromJson, so both must keep the
 * same keys.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import app.common.DateUtils.Weekday
import java.text.DateFormatSymbols
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date
import jp.co.mivavio.piyolog.R
import org.json.JSONArray
import org.json.JSONObject

enum class Frequency(val unitRes: Int) {
    DAILY(R.string.recurrence_unit_day),
    WEEKLY(R.string.recurrence_unit_week),
    MONTHLY(R.string.recurrence_unit_month),
    YEARLY(R.string.recurrence_unit_year)
}

/**
 * A weekday in a recurrence: position 0 is every such weekday, 1 to 5 the nth of the month, -1 the
 * last and -2 the second to last.
 */
data class WeekdayItem(val weekday: Weekday, val position: Int) {
    fun matches(day: LocalDate): Boolean {
        // ISO numbering runs Monday 1 to Sunday 7; "% 7 + 1" turns it into Sunday 1 to Saturday 7,
        // e.g. Sunday gives 7 % 7 + 1 = 1 and Wednesday gives 3 % 7 + 1 = 4.
        if (Weekday.fromCalendarDay(day.dayOfWeek.value % 7 + 1) != weekday) return false
        return when {
            // Days 1 to 7 are the 1st occurrence, 8 to 14 the 2nd and so on, e.g. the 15th gives
            // 14 / 7 + 1 = 3.
            position > 0 -> (day.dayOfMonth - 1) / 7 + 1 == position
            // Counts the same way from the month's end: in a 31-day month the 31st gives 0 / 7 + 1
            // = 1 (last) and the 24th gives 7 / 7 + 1 = 2.
            position < 0 -> (day.lengthOfMonth() - day.dayOfMonth) / 7 + 1 == -position
            else -> true
        }
    }

    fun title(context: Context): String {
        val name = context.getString(weekday.labelRes)
        return if (position == 0) name else WeekdayLabels.positionString(position, context) + name
    }
}

/** The weekday choices of the week selection screen; the value is what its "week" extra holds. */
enum class WeekdayOption(val value: Int, val titleRes: Int, val days: List<Weekday>) {
    SUNDAY(1, R.string.sunday, listOf(Weekday.SUNDAY)),
    MONDAY(2, R.string.monday, listOf(Weekday.MONDAY)),
    TUESDAY(3, R.string.tuesday, listOf(Weekday.TUESDAY)),
    WEDNESDAY(4, R.string.wednesday, listOf(Weekday.WEDNESDAY)),
    THURSDAY(5, R.string.thursday, listOf(Weekday.THURSDAY)),
    FRIDAY(6, R.string.friday, listOf(Weekday.FRIDAY)),
    SATURDAY(7, R.string.saturday, listOf(Weekday.SATURDAY)),
    ALL(8, R.string.recurrence_every_weekday_all, Weekday.values().toList()),
    WEEKDAY(9, R.string.recurrence_weekdays, Weekday.values().filter { it != Weekday.SUNDAY && it != Weekday.SATURDAY }),
    WEEKEND(10, R.string.recurrence_weekend, listOf(Weekday.SUNDAY, Weekday.SATURDAY));

    fun title(context: Context): String = context.getString(titleRes)

    companion object {
        // An unknown value falls back to SUNDAY.
        fun fromValue(value: Int): WeekdayOption = values().firstOrNull { it.value == value } ?: SUNDAY
    }
}

/**
 * How a calendar item repeats: every interval days, weeks, months or years from its start,
 * optionally only on the given weekdays, days of the month or months, until endDate (inclusive).
 */
class RecurrenceRule(var frequency: Frequency) : Parcelable {
    var interval: Int = 1
    /**
     * An empty filter list means the day is taken from the start date instead.
     */
    var weekdays: List<WeekdayItem> = listOf()
    var monthDays: List<Int> = listOf()
    var months: List<Int> = listOf()
    var endDate: Date? = null

    fun hasWeekday(weekday: Weekday): Boolean = weekdays.any { it.weekday == weekday }

    /** Whether an item starting on start happens (starts) on day. */
    fun occurs(start: LocalDate, day: LocalDate): Boolean {
        if (day.isBefore(start)) return false
        // The end date becomes a local day first, so any time on that day still counts.
        endDate?.let { if (day.isAfter(localDate(it))) return false }
        // Zero or a negative interval counts as 1, which also keeps the modulo below from dividing
        // by zero.
        val step = interval.coerceAtLeast(1)
        return when (frequency) {
            // With a 3-day step from the 1st, the 4th matches and the 5th does not.
            Frequency.DAILY -> ChronoUnit.DAYS.between(start, day) % step == 0L
            Frequency.WEEKLY -> {
                // Weeks are counted between the Sundays that begin each week: a Saturday start and
                // the next day, a Sunday, are 1 week apart, so a 2-week step skips that Sunday.
                val weeks = ChronoUnit.WEEKS.between(weekStart(start), weekStart(day))
                // Only each item's weekday is compared; positions play no part in weekly rules.
                weeks % step == 0L && if (weekdays.isEmpty()) day.dayOfWeek == start.dayOfWeek else weekdays.any { it.weekday == Weekday.fromCalendarDay(day.dayOfWeek.value % 7 + 1) }
            }
            Frequency.MONTHLY -> {
                // Counts calendar months and ignores the day, e.g. November to February of the
                // next year is 12 + 2 - 11 = 3.
                val monthsBetween = (day.year - start.year) * 12 + day.monthValue - start.monthValue
                monthsBetween % step == 0 && matchesDay(start, day)
            }
            // Yearly rules read months and positioned weekdays; monthDays are not used, and
            // without weekdays the start's day of month is kept.
            Frequency.YEARLY -> {
                (day.year - start.year) % step == 0 &&
                    (if (months.isEmpty()) day.monthValue == start.monthValue else day.monthValue in months) &&
                    (if (weekdays.isEmpty()) day.dayOfMonth == start.dayOfMonth else weekdays.any { it.matches(day) })
            }
        }
    }

    private fun matchesDay(start: LocalDate, day: LocalDate): Boolean = when {
        // monthDays wins over weekdays; applyResult clears one when it sets the other.
        monthDays.isNotEmpty() -> day.dayOfMonth in monthDays
        weekdays.isNotEmpty() -> weekdays.any { it.matches(day) }
        else -> day.dayOfMonth == start.dayOfMonth
    }

    /**
     * Sunday (7) stays put since 7 % 7 = 0; Wednesday (3) goes back 3 days to the Sunday before.
     */
    private fun weekStart(day: LocalDate): LocalDate = day.minusDays((day.dayOfWeek.value % 7).toLong())

    fun weekdaysTitle(context: Context): String? =
        if (weekdays.isEmpty()) null else weekdays.joinToString(", ") { it.title(context) }

    fun monthDaysTitle(context: Context): String? =
        if (monthDays.isEmpty()) null else monthDays.sorted().joinToString(", ") { context.getString(R.string.recurrence_day_format, it) }

    /**
     * Month numbers 1 to 12 index the default locale's short names from 0, so 3 takes index 2.
     */
    fun monthsTitle(context: Context): String? =
        if (months.isEmpty()) null else months.sorted().joinToString(", ") { DateFormatSymbols.getInstance().shortMonths[it - 1] }

    fun describe(context: Context): String {
        val unit = context.getString(frequency.unitRes)
        val base = if (interval <= 1) context.getString(R.string.recurrence_every, unit)
        else context.getString(R.string.recurrence_every_n, interval, unit)
        val detail = when (frequency) {
            Frequency.DAILY -> null
            Frequency.WEEKLY -> weekdaysTitle(context)
            Frequency.MONTHLY -> monthDaysTitle(context) ?: weekdaysTitle(context)
            // Months and weekdays are joined by a space; if both are missing the empty string
            // becomes null, so no parentheses are added.
            Frequency.YEARLY -> listOfNotNull(monthsTitle(context), weekdaysTitle(context)).joinToString(" ").ifEmpty { null }
        }
        return if (detail == null) base else "$base ($detail)"
    }

    /** Takes the choice returned by a selection screen: "days", "months", or "week" and "position". */
    fun applyResult(data: Intent?) {
        // With no data the rule stays as it was.
        data ?: return
        // Clearing weekdays makes matchesDay use the new days.
        data.getIntArrayExtra("days")?.let { monthDays = it.toList(); weekdays = listOf() }
        data.getIntArrayExtra("months")?.let { months = it.toList() }
        if (data.hasExtra("week")) {
            // A missing "position" gives 1, and a missing "week" gives 1, which is SUNDAY.
            val position = data.getIntExtra("position", 1)
            // Every weekday of the option gets the same position, e.g. WEEKEND with -1 gives the
            // last Sunday and the last Saturday.
            weekdays = WeekdayOption.fromValue(data.getIntExtra("week", 1)).days.map { WeekdayItem(it, position) }
            // Otherwise monthly rules would keep matching old month days, since matchesDay checks
            // them first.
            if (frequency == Frequency.MONTHLY) monthDays = listOf()
        }
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("frequency", frequency.name)
        put("interval", interval)
        put("weekdays", JSONArray(weekdays.map { JSONObject().put("weekday", it.weekday.value).put("position", it.position) }))
        put("month_days", JSONArray(monthDays))
        put("months", JSONArray(months))
        // Stored as milliseconds since the epoch and left out when there is no end.
        endDate?.let { put("end_date", it.time) }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(toJson().toString())
    }

    companion object {
        /**
         * Uses the device's time zone, so the same Date can fall on another day under a different
         * zone.
         */
        fun localDate(date: Date): LocalDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()

        /**
         * A missing or unknown frequency throws; a missing interval gives 1, missing lists stay
         * empty and end_date is set only when present.
         */
        fun fromJson(json: JSONObject): RecurrenceRule = RecurrenceRule(Frequency.valueOf(json.getString("frequency"))).apply {
            interval = json.optInt("interval", 1)
            val days = json.optJSONArray("weekdays") ?: JSONArray()
            weekdays = (0 until days.length()).map { days.getJSONObject(it) }
                .map { WeekdayItem(Weekday.fromCalendarDay(it.getInt("weekday")), it.getInt("position")) }
            val md = json.optJSONArray("month_days") ?: JSONArray()
            monthDays = (0 until md.length()).map { md.getInt(it) }
            val ms = json.optJSONArray("months") ?: JSONArray()
            months = (0 until ms.length()).map { ms.getInt(it) }
            if (json.has("end_date")) endDate = Date(json.getLong("end_date"))
        }

        fun listFromJson(text: String): MutableList<RecurrenceRule> {
            // An empty string gives an empty list; other text that is not a JSON array throws
            // JSONException.
            if (text.isEmpty()) return mutableListOf()
            val array = JSONArray(text)
            return (0 until array.length()).mapTo(ArrayList()) { fromJson(array.getJSONObject(it)) }
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<RecurrenceRule> {
            override fun createFromParcel(source: Parcel): RecurrenceRule = fromJson(JSONObject(source.readString()!!))
            override fun newArray(size: Int): Array<RecurrenceRule?> = arrayOfNulls(size)
        }
    }
}
