/*
 * Keeps the in-app notices taken from the "info" JSON in Firebase Remote Config and tracks which
 * ones the user has read. load must run first. It saves the context and rebuilds the list, keeping
 * the Android notices whose display window contains the current time, newest begin first. It then
 * calls the listener when the user's language has unread notices. Read state is stored through
 * AppSettings as a timestamp per notice id, so it persists across loads while the list itself is
 * rebuilt each time.
 */
package app.common

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

class InfoHistory {

    companion object {
        private val sharedInstance = InfoHistory()

        @JvmStatic
        val instance: InfoHistory
            get() = sharedInstance
    }

    //region Properties

    private val items: ArrayList<ScheduleEvent> = ArrayList<ScheduleEvent>()

    /**
     * This stays null until load runs, and until then markRead does nothing and isRead returns
     * false.
     */
    private var context: Context? = null
    private var listener: Listener? = null

    //endregion

    //region Lifecycle

    fun load(applicationContext: Context) {
        this.context = applicationContext
        this.items.clear()

        val frc = FirebaseRemoteConfig.getInstance()

        try {
            val array = JSONArray(frc.getString("info"))
            parseItems(array)

            val language = Localizer.getInstance().getLanguage(applicationContext)
            val unreads = getUnreadForLang(language)
            // The listener is called only here, so it must be registered before load to hear about
            // unread notices.
            if (unreads.size > 0) {
                this.listener?.onChanged()
            }
        } catch (e: JSONException) {
            // A missing key or a wrong type in any entry aborts the parse. Entries added before
            // that point stay in the list unsorted, and the listener is not called.
            e.printStackTrace()
        }
    }

    @Throws(JSONException::class)
    private fun parseItems(array: JSONArray) {
        val count = array.length()

        for (i in 0..count - 1) {
            val param = array[i]
            val json = (param as? JSONObject) ?: null
            if (json == null || json.getInt("android") == 0) {
                // AndroidではないInfoは除外
                continue
            }
            val eventId = json.getInt("id")
            val lang = json.getString("lang")
            val title = json.getString("title")
            val subTitle = json.getString("sub_title")
            // Date treats these values as milliseconds since the epoch.
            val begin = json.getLong("begin")
            val end = json.getLong("end")
            val link = json.getString("link")
            val type = json.getInt("type")

            val event = ScheduleEvent(
                    eventId = eventId,
                    lang = Language.fromCode(lang),
                    title = title,
                    description = subTitle,
                    begin = Date(begin),
                    end = Date(end),
                    link = link,
                    type = when (type) {
                        0 -> ScheduleEvent.LinkType.EMBED
                        else -> ScheduleEvent.LinkType.BROWSER
                    }
            )

            // Infoの表示期間かどうかを調べる
            val now = Date().time
            val beginTime = event.begin.time
            val endTime = event.end.time

            // Both bounds are strict, so a notice is dropped at exactly its begin or end time.
            if (beginTime < now && now < endTime) {
                this.items.add(event)
            }
        }

        if (this.items.size > 1) {
            this.items.sortWith(ReverseComparator())
        }
    }

    //endregion

    //region Utilities

    fun getItemsForLang(language: Language): ArrayList<ScheduleEvent> {
        return this.items.filter { it.lang == language } as ArrayList<ScheduleEvent>
    }

    fun getUnreadForLang(language: Language): ArrayList<ScheduleEvent> {
        return this.getItemsForLang(language).filter { this.isRead(it.eventId) == false } as ArrayList<ScheduleEvent>
    }

    //endregion

    //region Listener

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    interface Listener {
        fun onChanged()
    }

    //endregion

    //region Read

    private val historyKeyPrefix = "info_history_"

    fun markRead(eventId: Int) {
        if (isRead(eventId) == true) {
            return
        }
        val key = "${historyKeyPrefix}${eventId}"
        // The stored value is the read time in milliseconds, and isRead treats any positive value
        // as read.
        AppSettings.putLong(this.context ?: return, key, Date().time)
    }

    fun isRead(eventId: Int) : Boolean {
        val key = "${historyKeyPrefix}${eventId}"
        val value = AppSettings.getLong(this.context ?: return false, key, 0)
        return value > 0
    }

    //endregion

    //region Comparator

    // Newest begin date first
    class ReverseComparator : Comparator<ScheduleEvent> {
        override fun compare(lhs: ScheduleEvent, rhs: ScheduleEvent): Int {
            // The arguments are swapped to sort in descending order, so begins of 100 and 200 come
            // out as 200, then 100.
            return compareValues(rhs.begin, lhs.begin)
        }
    }

    //endregion
}
