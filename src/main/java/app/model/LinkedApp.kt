/*
 * Describes a linked application and turns its permission JSON into a newline-separated,
 * human-readable list of access rights.
 */
package app.model

import org.json.JSONException
import org.json.JSONObject

class LinkedApp(
    val applicationId: String,
    val iconUrl: String,
    val appNameJp: String,
    val permission: String,
    val packageName: String,
    val cert: String,
    val devCert: String
) {
    private enum class AccessLevel {
        NONE,
        READ,
        WRITE;

        companion object {
            fun fromOrdinal(code: Int) : AccessLevel {
                // Maps 0 to NONE, 1 to READ and 2 to WRITE; any other value, negative ones
                // included, falls back to NONE.
                return values().firstOrNull { it.ordinal == code } ?: NONE
            }
        }
    }

    /**
     * Returns null when permission is not JSON or lacks an integer baby_event or day_log. The
     * first line is always the baby-information read entry; for {"baby_event":2,"day_log":0} there
     * are two lines, that entry and the read-write record entry.
     */
    fun describeAccess() : String? {
        val babyEvent: Int
        val dayLog: Int

        try {
            val json = JSONObject(this.permission)
            babyEvent = json.getInt("baby_event")
            dayLog = json.getInt("day_log")
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }

        val babyEventAccess = AccessLevel.fromOrdinal(babyEvent)
        val dayLogAccess = AccessLevel.fromOrdinal(dayLog)

        val permissions = mutableListOf<String>()
        permissions.add("赤ちゃん情報の読み取り")
        when (babyEventAccess) {
            AccessLevel.READ -> permissions.add("育児記録の読み取り")
            AccessLevel.WRITE -> permissions.add("育児記録の読み書き")
            else -> { /* NONE */}
        }
        when (dayLogAccess) {
            AccessLevel.READ -> permissions.add("育児日記の読み取り")
            AccessLevel.WRITE -> permissions.add("育児日記の読み書き")
            else -> { /* NONE */}
        }

        return permissions.joinToString("\n")
    }
}
