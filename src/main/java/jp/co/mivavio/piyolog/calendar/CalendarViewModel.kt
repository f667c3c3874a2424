package jp.co.mivavio.piyolog.calendar

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.viewpager2.widget.ViewPager2
import app.common.DateUtils
import app.model.CalendarEvent
import app.model.DataManager
import io.realm.Realm
import io.realm.RealmChangeListener
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date
import jp.co.mivavio.piyolog.calendar.lib.HolidayEntry
import unnamed.ItemEditor
import unnamed.RecurrenceRule

/** An item on one day: its occurrence starting at start. */
class CalendarOccurrence(val event: CalendarEvent, val start: Date)

/** The day chosen in the month view. */
data class CalendarSelection(val date: LocalDate)

/**
 * The calendar's items, read from the store; changes counts the store's commits so that the pages
 * can show them again.
 */
class CalendarViewModel : ViewModel() {
    private val realm: Realm = DataManager.getInstance().realm
    val changes = MutableLiveData(0)
    private val listener = RealmChangeListener<Realm> { changes.value = (changes.value ?: 0) + 1 }

    init {
        realm.addChangeListener(listener)
    }

    override fun onCleared() {
        realm.removeChangeListener(listener)
    }

    /** The items on day, by start time: an item lasting several days is on each of them. */
    fun occurrences(day: LocalDate): List<CalendarOccurrence> {
        val events = realm.where(CalendarEvent::class.java).equalTo("deleted", false).findAll()
        return events.mapNotNull { event ->
            val start = RecurrenceRule.localDate(Date(event.startDate))
            val span = if (event.endDate == 0L) 0 else ChronoUnit.DAYS.between(start, RecurrenceRule.localDate(Date(event.endDate)))
            (0..span.coerceAtLeast(0)).map { day.minusDays(it) }.firstOrNull { ItemEditor.startsOn(event, it) }
                ?.let { CalendarOccurrence(event, ItemEditor.occurrenceStart(event, it)) }
        }.sortedBy { if (it.event.allDay) 0 else it.start.time }
    }

    fun holiday(day: LocalDate): HolidayEntry? {
        val date = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant())
        return if (DateUtils.isHoliday(date)) HolidayEntry(isHoliday = true) else null
    }

    fun delete(context: Context, event: CalendarEvent) = ItemEditor.delete(context, event)
}

/** Keeps the month title and the today button in step with the month page shown. */
class MonthPageCallback(private val activity: CalendarActivity) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        activity.updateMonthTitle(position)
        activity.updateTodayButton(position)
    }
}

/** Keeps the selection in step with the day page shown. */
class DayPageCallback(private val activity: CalendarActivity) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        activity.selectionIndex = position
        activity.selection = CalendarSelection(unnamed.DayPagerAdapter.dayAt(position))
    }
}
