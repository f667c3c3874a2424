package app.model

import java.util.Date
import java.util.UUID

import io.realm.RealmObject
import org.json.JSONObject

/**
 * A calendar item: an event (type 0, from startDate to endDate, possibly all day) or a reminder
 * (type 1, at startDate). alarms holds the alarm offsets in minutes before the start, comma
 * separated; rules holds the recurrence rules as a JSON array. Deleted items stay with deleted set.
 * minorVersion 0 marks an item not yet synced; the sync stamps both versions from the server's copy.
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
    var mainVersion: Int = 0
    var minorVersion: Int = 0

    fun eventType(): Int = type

    fun toJson(): JSONObject = JSONObject().put("event_id", eventId).put("baby_id", babyId).put("type", type)
        .put("title", title).put("all_day", allDay).put("start_date", startDate).put("end_date", endDate)
        .put("alarms", alarms).put("rules", rules).put("memo", memo).put("location", location)
        .put("image_url", imageUrl).put("created_at", createdAt).put("modified_at", modifiedAt)
        .put("deleted", deleted).put("main_version", mainVersion).put("minor_version", minorVersion)

    /**
     * Takes the server's copy, unless this one was modified later: then only mainVersion is taken and
     * the item is marked unsynced again. True when the server's copy was modified at another time.
     */
    fun updateFromJson(json: JSONObject): Boolean {
        mainVersion = json.getInt("main_version")
        val serverModifiedAt = json.getLong("modified_at")
        if (modifiedAt > serverModifiedAt) {
            minorVersion = 0
            return false
        }
        val changed = modifiedAt != serverModifiedAt
        minorVersion = json.getInt("minor_version")
        eventId = json.getString("event_id")
        babyId = json.getString("baby_id")
        type = json.getInt("type")
        title = json.getString("title")
        allDay = json.getBoolean("all_day")
        startDate = json.getLong("start_date")
        endDate = json.getLong("end_date")
        alarms = json.getString("alarms")
        rules = json.getString("rules")
        memo = json.getString("memo")
        location = json.getString("location")
        imageUrl = json.getString("image_url")
        createdAt = json.getLong("created_at")
        modifiedAt = serverModifiedAt
        deleted = json.getBoolean("deleted")
        return changed
    }

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): CalendarEvent = CalendarEvent().apply { modifiedAt = 0; updateFromJson(json) }
    }
}
