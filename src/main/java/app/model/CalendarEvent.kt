package app.model

import java.util.Date
import java.util.UUID

import io.realm.RealmObject

/**
 * A calendar item: an event (type 0, from startDate to endDate, possibly all day) or a reminder
 * (type 1, at startDate). alarms holds the alarm offsets in minutes before the start, comma
 * separated; rules holds the recurrence rules as a JSON array. Deleted items stay with deleted set.
 */
open class CalendarEvent : RealmObject() {
    var eventId: String = UUID.randomUUID().toString()
    var babyId: String = ""
    var type: Int = 0
    var title: String = ""
    var allDay: Boolean = false
    var startDate: Long = 0
    var endDate: Long = 0
    var alarms: String = ""
    var rules: String = ""
    var memo: String = ""
    var location: String = ""
    var imageUrl: String = ""
    var createdAt: Long = Date().time
    var modifiedAt: Long = Date().time
    var deleted: Boolean = false

    fun eventType(): Int = type
}
