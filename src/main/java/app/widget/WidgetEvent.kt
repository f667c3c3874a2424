/*
 * Holds one event as shown in a widget and moves it between three forms: SharedPreferences entries
 * keyed per widget and category, a JSONObject, and display strings. save writes an existence flag
 * plus the fields, load returns null until that flag is true, and clear only resets the flag,
 * leaving the old values in place. toJson and readFromJson carry the id fields and the event time
 * in milliseconds under datetime2, while hour, minute and the formatting methods rely on the
 * shared RealmQueries, Localizer and AppController instances.
 */
package app.widget

import android.content.Context
import app.common.HashUtil
import app.common.Localizer
import app.common.RealmQueries
import app.input.InputType
import app.model.EventType
import jp.co.mivavio.piyolog.AppController
import jp.co.mivavio.piyolog.R
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

/**
 * ウィジェット表示用イベント
 */

class WidgetEvent {

    companion object EventStore {

        /**
         * Builds a fresh instance, so fields absent from json keep their defaults; for example,
         * date stays 0 when datetime2 is missing.
         */
        fun fromJson(json: JSONObject) : WidgetEvent {
            val event = WidgetEvent()
            event.readFromJson(json)
            return event
        }

        /**
         * Joins the category name, the field tag and the widget id, so each widget and category
         * gets its own slots; tag "_type_", widget 5 and MEAL give "MEAL_type_5".
         */
        private fun buildKey(key: String, widgetId: Int, category: EventCategory): String {
            return "${category.name}$key$widgetId"
        }

        /**
         * Reads the fields back only when the _exists_ flag is true; floats written by save come
         * back widened to Double, and any missing entry falls back to zero.
         */
        fun load(context: Context, widgetId: Int, category: EventCategory) : WidgetEvent? {
            val pref = context.getSharedPreferences("jp.co.mivavio.piyolog.widget.RecentEventWidget", Context.MODE_PRIVATE)

            // まだ保存されてない
            if (!pref.getBoolean(buildKey("_exists_", widgetId, category), false)){
                return null;
            }

            // 保存されている
            val event = WidgetEvent()
            event.type = EventType.fromRawValue(pref.getInt(buildKey("_type_", widgetId, category), 0))
            event.leftTime = pref.getFloat(buildKey("_left_time_", widgetId, category), 0.0f).toDouble()
            event.rightTime = pref.getFloat(buildKey("_right_time_", widgetId, category), 0.0f).toDouble()
            event.amount = pref.getInt(buildKey("_amount_", widgetId, category), 0)
            event.value = pref.getFloat(buildKey("_value_", widgetId, category), 0.0f).toDouble()
            event.date = pref.getLong(buildKey("_date_", widgetId, category), 0)
            return event;
        }

        /**
         * Resets only the existence flag so that load reports nothing; the field entries stay in
         * the file until the next save overwrites them.
         */
        fun clear(context: Context, widgetId: Int, category: EventCategory) {
            val pref = context.getSharedPreferences("jp.co.mivavio.piyolog.widget.RecentEventWidget", Context.MODE_PRIVATE)
            pref.edit().putBoolean(buildKey("_exists_", widgetId, category), false).apply()
        }
    }

    /**
     * The defaults describe an empty event; date 0 means no time is set, which isRecent treats as
     * not recent.
     */
    var type = EventType.OTHER

    /**
     * Left and right durations; getDescription divides them by 60 to show whole minutes.
     */
    var leftTime = 0.0
    var rightTime = 0.0

    var amount = 0
    var value = 0.0

    var date = 0L

    var userId: String? = null
    var babyId: String? = null
    var eventId: String? = null

    /**
     * Hashes the type code, the date and a random integer below Int.MAX_VALUE with MD5, so two
     * calls for the same event normally give different ids; the result is not stored in eventId
     * here.
     */
    fun generateId() : String {
        val id = (Math.random() * Int.MAX_VALUE).toInt()
        val str = String.format("%d%d%d", type.rawValue, date, id)
        return HashUtil.md5(str)
    }

    /**
     * Both hour and minute derive from date through RealmQueries and are recomputed on every
     * access.
     */
    val hour: Int get() {
        return RealmQueries.getInstance().hourOf(date)
    }
    val minute: Int get() {
        return RealmQueries.getInstance().minuteOf(date)
    }

    /**
     * True when date is set and no more than 12 hours old: 1 * 86400 / 2 * 1000 is 43,200,000 ms;
     * a date in the future gives a negative difference and so also counts as recent.
     */
    val isRecent: Boolean get() {
        if (date == 0L) {
            return false
        }
        val now = Date()
        return (now.time - date) <= 1 * (60 * 60 * 24) / 2 * 1000
    }

    /**
     * Stores the fields under the keys from buildKey and sets the existence flag in one edit.
     * apply writes asynchronously, and the doubles are narrowed to Float, so load may return
     * slightly different values.
     */
    fun save(context: Context, widgetId: Int, category: EventCategory) {
        val pref = context.getSharedPreferences("jp.co.mivavio.piyolog.widget.RecentEventWidget", Context.MODE_PRIVATE)
        pref.edit()
                .putBoolean(buildKey("_exists_", widgetId, category), true)
                .putInt(buildKey("_type_", widgetId, category), type.rawValue)
                .putFloat(buildKey("_left_time_", widgetId, category), leftTime.toFloat())
                .putFloat(buildKey("_right_time_", widgetId, category), rightTime.toFloat())
                .putInt(buildKey("_amount_", widgetId, category), amount)
                .putFloat(buildKey("_value_", widgetId, category), value.toFloat())
                .putLong(buildKey("_date_", widgetId, category), date)
                .apply()
    }

    /**
     * Chooses text by type: durations for breast milk, formatted capacity for MILK, MILKING and
     * DRINK, a plain or combined label for POO, formatted measurements for temperature, height and
     * weight, and the type label otherwise.
     */
    fun getDescription(): String {
        when (type) {
            EventType.MOTHERS_MILK -> {
                // 母乳
                var options = mutableListOf<String>()
                if (leftTime > 0) {
                    // Rounds seconds to whole minutes; for example, 330 seconds gives 5.5 and
                    // shows as 6.
                    val minutes = Math.round(leftTime / 60).toInt()
                    options.add(AppController.getInstance().wrappedContext.getString(R.string.format_time_duration_left_minute, minutes))
                }
                if (rightTime > 0) {
                    val minutes = Math.round(rightTime / 60).toInt()
                    options.add(AppController.getInstance().wrappedContext.getString(R.string.format_time_duration_right_minute, minutes))
                }
                var text = ""
                for (option in options) {
                    // A separator goes only between two parts, with the left text always first;
                    // value 1.0 picks ▶, 2.0 picks ◀, and any other value a slash.
                    if (text.isNotEmpty()) {
                        text += when (value) {
                            1.0 -> " ▶ "
                            2.0 -> " ◀ "
                            else -> " / "
                        }
                    }
                    text += option
                }
                return text
            }
            EventType.MILK -> {
                return Localizer.getInstance().formatCapacity(amount)
            }
            EventType.MILKING -> {
                return Localizer.getInstance().formatCapacity(amount)
            }
            EventType.DRINK -> {
                return Localizer.getInstance().formatCapacity(amount)
            }
            EventType.POO -> {
                // A zero rightTime shows the POO label alone; any other value switches to the
                // combined PEE_POO input label.
                if (rightTime == 0.0) {
                    return type.label
                }
                return InputType.PEE_POO.label
            }
            EventType.BODY_TEMPERATURE -> {
                return Localizer.getInstance().formatTemperature(value)
            }
            EventType.BODY_HEIGHT -> {
                return Localizer.getInstance().formatLength(value)
            }
            EventType.BODY_WEIGHT -> {
                return Localizer.getInstance().formatWeight(value)
            }
            else -> {
                // その他は通常のタイトルを表示する
                return type.label
            }
        }
    }

    fun getTimeAgo(): String {
        val now = Date()
        val distance = now.time - date
        // Splits elapsed time into whole hours and minutes rounded down to a multiple of 5. For
        // example, 2 h 17 min gives hour 2 and minute 15, while 3 min gives hour 0 and minute 0,
        // which falls into the just-before text.
        val hour = (distance / (60 * 60 * 1000)).toInt()
        val minute = (distance - hour * (60 * 60 * 1000L)).toInt() / (60 * 1000) / 5 * 5
        val context = AppController.getInstance().wrappedContext
        if (hour > 0) {
            // An exact hour after rounding, such as 2 h 3 min, uses the hour-only format.
            if (minute == 0) {
                return context.getString(R.string.format_hour_before, hour)
            }
            return context.getString(R.string.format_time_before, hour, minute)
        } else if (minute < 5) {
            // 前後5分以内
            return context.getString(R.string.just_before)
        }
        return context.getString(R.string.format_minute_before, minute)
    }

    fun getTimeText(): String {
        val localizer = Localizer.getInstance()
        return localizer.formatTimeLocale(hour, minute)
    }

    /**
     * Fills date, time and combined datetime strings from date, an empty memo and image_url, zero
     * versions and deleted false; on a JSONException the trace is printed and the partly filled
     * object is returned.
     */
    fun toJson() : JSONObject {
        val obj = JSONObject()
        try {
            obj.put("user_id", userId)
            obj.put("baby_id", babyId)
            obj.put("event_id", eventId)

            // 年月日
            val date = RealmQueries.getInstance().toDateInt(this.date)
            val hour = RealmQueries.getInstance().hourOf(this.date)
            val minute = RealmQueries.getInstance().minuteOf(this.date)
            val hourMinute = String.format("%02d:%02d", hour, minute)
            val mergedDate = "$date $hourMinute"
            obj.put("date", date)
            obj.put("time", hourMinute)
            obj.put("datetime", mergedDate)

            obj.put("memo", "")
            obj.put("left_time", leftTime)
            obj.put("right_time", rightTime)
            obj.put("amount", amount)
            obj.put("value", value)
            obj.put("image_url", "")
            obj.put("type", type.rawValue)

            // created_at and modified_at use the current clock, not the event time; datetime2
            // below carries the event time itself.
            var currentDate = Date().time
            if (type == EventType.POO) {
                // うんちは作成日時を1ミリ秒後にする
                currentDate++
            }
            obj.put("created_at", currentDate)
            obj.put("modified_at", currentDate)
            obj.put("deleted", false)

            obj.put("main_version", 0)
            obj.put("minor_version", 0)

            // 発生日時(ミリ秒)
            obj.put("datetime2", this.date)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return obj
    }

    /**
     * Overwrites the fields in place. getString and getDouble throw on a missing key, so the catch
     * keeps fields set before the failing key and resets date to 0. userId is never read here.
     */
    fun readFromJson(json: JSONObject) {
        try {
            // baby_id
            this.babyId = json.getString("baby_id")
            // event_id
            this.eventId = json.getString("event_id")

            this.leftTime = json.getDouble("left_time")
            this.rightTime = json.getDouble("right_time")
            this.amount = json.getInt("amount")
            this.value = json.getDouble("value")
            this.type = EventType.fromRawValue(json.getInt("type"))

            // A missing or null datetime2 leaves date as it was, which is 0 for an instance from
            // fromJson.
            if (json.has("datetime2") && !json.isNull("datetime2")) {
                this.date = json.getLong("datetime2")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            this.date = 0L
        }
    }
}
