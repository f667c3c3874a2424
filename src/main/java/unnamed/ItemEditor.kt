package unnamed

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import app.image.ImageFiles
import app.model.CalendarEvent
import app.model.DataManager
import java.text.DateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.calendar.edit.EditCalendarItemActivity
import jp.co.mivavio.piyolog.calendar.notification.CalendarAlarmBroadcastReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

enum class ItemType(val code: Int) { PIYOLOG_EVENT(0), PIYOLOG_REMINDER(1) }

/** The stored item that an edit screen changes. */
abstract class EditTarget(val event: CalendarEvent) {
    fun eventId(): String = event.eventId
}

/** An event, opened from its occurrence at date (null when no occurrence was chosen). */
class CalendarEventTarget(event: CalendarEvent, val date: Date?) : EditTarget(event)

class ReminderTarget(event: CalendarEvent) : EditTarget(event)

enum class PhotoSource { PIYOLOG }

/** A picked photo that is still being saved. */
class PendingPhoto(val source: PhotoSource, val bitmap: Bitmap, val name: String?)

/** Saves a picked photo under a new file name and hands the name to the edit screen. */
class LoadPhotoTask(
    private val activity: EditCalendarItemActivity,
    private val context: Context,
    private val babyId: String?,
    private val name: String?,
    private val id: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val photo = activity.pendingPhoto ?: return
        val fileName = name ?: ImageFiles.createFileName()
        val saved = withContext(Dispatchers.IO) { ImageFiles.saveImage(context, photo.bitmap, fileName) }
        activity.pendingPhoto = null
        if (saved) {
            activity.editor.photo = fileName
            activity.photoItem.photo = fileName
            activity.photoSection.refresh()
            activity.edited = true
        }
        activity.updateDoneButton()
    }
}

/** The values of a calendar item while its edit screen is open; save() writes them to the store. */
class ItemEditor(private val context: Context, val target: EditTarget?, var type: ItemType, var babyId: String) {
    var title: String = ""
    var allDay = false
    var startDate: Date? = null
    var endDate: Date? = null
    var rules: MutableList<RecurrenceRule> = mutableListOf()
    var photo: String? = null
    var location: String = ""
    var memo: String = ""
    private var alarms: MutableList<AlarmOption> = mutableListOf()

    constructor(context: Context, type: ItemType, babyId: String) : this(context, null, type, babyId) {
        startDate = AppUtil.currentDate()
    }

    constructor(context: Context, target: EditTarget) : this(
        context, target, if (target.event.type == 0) ItemType.PIYOLOG_EVENT else ItemType.PIYOLOG_REMINDER, target.event.babyId
    ) {
        val event = target.event
        title = event.title
        allDay = event.allDay
        startDate = Date(event.startDate)
        endDate = if (event.endDate == 0L) null else Date(event.endDate)
        rules = RecurrenceRule.listFromJson(event.rules)
        photo = event.imageUrl.ifEmpty { null }
        location = event.location
        memo = event.memo
        alarms = alarmsOf(event).toMutableList()
    }

    /** A new item with the same values. */
    fun duplicate(): ItemEditor = ItemEditor(context, null, type, babyId).also {
        it.title = title; it.allDay = allDay; it.startDate = startDate; it.endDate = endDate
        it.rules = rules.map { rule -> RecurrenceRule.fromJson(rule.toJson()) }.toMutableList()
        it.photo = photo; it.location = location; it.memo = memo; it.alarms = alarms.toMutableList()
    }

    /** Moves the start to that day (month from 0), keeping its time of day. */
    fun setDate(year: Int, month: Int, day: Int) {
        val calendar = Calendar.getInstance()
        calendar.time = startDate ?: AppUtil.currentDate()
        calendar.set(year, month, day)
        startDate = calendar.time
    }

    fun alarmOptions(@Suppress("UNUSED_PARAMETER") weekStart: Int): List<AlarmOption> = alarms.toList()

    /** Sets alarm slot index (1 to 3); null clears it, and the slots after it move up. */
    fun setAlarm(index: Int, option: AlarmOption?) {
        if (option == null) {
            if (index - 1 < alarms.size) alarms.removeAt(index - 1)
        } else if (index - 1 < alarms.size) {
            alarms[index - 1] = option
        } else {
            alarms.add(option)
        }
    }

    /** Writes the item (a new one for a new or copied item), schedules its alarms and returns its target. */
    fun save(): EditTarget? {
        val realm = DataManager.getInstance().realm
        realm.beginTransaction()
        val event = target?.event ?: realm.copyToRealm(CalendarEvent())
        event.babyId = babyId
        event.type = type.code
        event.title = title
        event.allDay = allDay
        event.startDate = (startDate ?: AppUtil.currentDate()).time
        event.endDate = endDate?.time ?: 0L
        event.alarms = alarms.joinToString(",") { it.minutesBefore.toString() }
        event.rules = if (rules.isEmpty()) "" else JSONArray(rules.map { it.toJson() }).toString()
        event.memo = memo
        event.location = location
        event.imageUrl = photo ?: ""
        event.modifiedAt = Date().time
        event.minorVersion = 0
        realm.commitTransaction()
        scheduleAlarms(context, event)
        return target
    }

    companion object {
        private const val SLOTS = 3

        fun alarmsOf(event: CalendarEvent): List<AlarmOption> =
            event.alarms.split(",").filter { it.isNotEmpty() }.map { AlarmOption(it.toInt()) }

        private fun localDate(millis: Long): LocalDate = RecurrenceRule.localDate(Date(millis))

        /** Whether the item starts on day: its start day, or a day its first rule repeats it on. */
        fun startsOn(event: CalendarEvent, day: LocalDate): Boolean {
            val start = localDate(event.startDate)
            val rule = RecurrenceRule.listFromJson(event.rules).firstOrNull()
            return if (rule == null) start == day else rule.occurs(start, day)
        }

        /** The start of the item's occurrence on day. */
        fun occurrenceStart(event: CalendarEvent, day: LocalDate): Date {
            val start = Date(event.startDate).toInstant().atZone(ZoneId.systemDefault())
            return Date.from(day.atTime(start.toLocalTime()).atZone(ZoneId.systemDefault()).toInstant())
        }

        /** The first alarm time after now of option, over the item's occurrences in the coming year. */
        fun nextAlarm(event: CalendarEvent, option: AlarmOption, now: Date): Date? {
            val today = localDate(now.time)
            var day = maxOf(localDate(event.startDate), today.minusDays(8))
            while (day.isBefore(today.plusDays(400))) {
                if (startsOn(event, day)) {
                    val time = option.alarmDate(occurrenceStart(event, day), event.allDay)
                    if (time.after(now)) return time
                }
                day = day.plusDays(1)
            }
            return null
        }

        private fun alarmIntent(context: Context, event: CalendarEvent, slot: Int, flags: Int): PendingIntent? {
            val code = event.eventId.hashCode() * SLOTS + slot
            val intent = Intent(context, CalendarAlarmBroadcastReceiver::class.java)
                .putExtra("title", event.title.ifEmpty { context.getString(R.string.calendar_no_title) })
                .putExtra("body", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(event.startDate)))
                .putExtra("event_id", event.eventId)
                .putExtra("code", code)
            return PendingIntent.getBroadcast(context, code, intent, flags or PendingIntent.FLAG_IMMUTABLE)
        }

        /** Cancels the item's alarms, then sets the next one of each alarm unless it was deleted. */
        fun scheduleAlarms(context: Context, event: CalendarEvent) {
            val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            for (slot in 0 until SLOTS) {
                alarmIntent(context, event, slot, PendingIntent.FLAG_NO_CREATE)?.let { manager.cancel(it) }
            }
            if (event.deleted) return
            alarmsOf(event).take(SLOTS).forEachIndexed { slot, option ->
                val time = nextAlarm(event, option, Date()) ?: return@forEachIndexed
                val operation = alarmIntent(context, event, slot, PendingIntent.FLAG_UPDATE_CURRENT)!!
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
                    manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time.time, operation)
                } else {
                    manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time.time, operation)
                }
            }
        }

        /** Marks the item deleted and cancels its alarms. */
        fun delete(context: Context, event: CalendarEvent) {
            val realm = DataManager.getInstance().realm
            realm.beginTransaction()
            event.deleted = true
            event.modifiedAt = Date().time
            event.minorVersion = 0
            realm.commitTransaction()
            scheduleAlarms(context, event)
        }
    }
}

object AppUtil {
    /** Now, to the minute. */
    fun currentDate(): Date = app.common.DateUtils.roundToMinute(Date())
}
