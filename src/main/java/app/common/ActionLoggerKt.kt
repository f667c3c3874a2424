/*
 * Keeps per-action usage counters and timestamps in shared preferences, plus first-use and
 * last-use stamps, all as static helpers. logAction and logActionWithTime increment the
 * action_log_ counter for an action name, and the latter also stamps action_time_; getActionCount
 * and getActionTime read them back with 0 as the default. shouldHesitateAds combines these: it
 * returns true only within the first 24 hours after first use and only if neither shared_baby nor
 * take_over_baby has been logged.
 */
package app.common

import android.content.Context
import android.util.Log
import java.util.Date

/**
 * ユーザーの行動を記録
 */
abstract class ActionLogger {

    companion object {

        @JvmStatic
        fun shouldHesitateAds(context: Context?): Boolean {
            if (context == null) return false

            // This call stamps first_time when it is missing, so the very first ads check itself
            // starts the 24-hour window.
            val daysSinceFirstUse = getDaysSinceFirstUse(context)
            if (daysSinceFirstUse != 0) return false
            val countShare = getActionCount(context, "shared_baby")
            val countTransfer = getActionCount(context, "take_over_baby")
            if (countShare == 0 && countTransfer == 0) {
                Log.d("ActionLogger", "hesitate ads")
                return true
            }
            return false
        }

        @JvmStatic
        fun getDaysSinceFirstUse(context: Context?): Int {
            if (context == null) return 0

            val prefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            val firstTime = prefs.getLong("first_time", 0L)
            val now = Date().time

            // A missing first_time is stamped with now and reported as day 0.
            if (firstTime == 0L) {
                prefs.edit().putLong("first_time", now).apply()
                return 0
            }

            // Whole days by integer division by 86,400,000 ms: 129,600,000 ms elapsed (1.5 days)
            // gives 1.
            val daysDiff = (now - firstTime) / (24 * 60 * 60 * 1000)
            return daysDiff.toInt()
        }

        @JvmStatic
        fun getDaysSinceLastUse(context: Context?): Int {
            if (context == null) return 0

            val prefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            val firstTime = prefs.getLong("first_time", 0L)
            val lastTime = prefs.getLong("last_time", 0L)
            val now = Date().time

            if (lastTime == 0L) {
                prefs.edit().putLong("last_time", now).apply()
                return 0
            }

            // last_time is overwritten with now on every call after it has been read, so each call
            // sees the stamp written by the previous one.
            prefs.edit().putLong("last_time", now).apply()
            val daysDiff = (lastTime - firstTime) / (24 * 60 * 60 * 1000)
            return daysDiff.toInt()
        }

        @JvmStatic
        fun getActionCount(context: Context?, action: String): Int {
            if (context == null) return 0
            val prefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE) ?: return 0
            return prefs.getInt("action_log_$action", 0)
        }

        @JvmStatic
        fun getActionTime(context: Context?, action: String): Long {
            if (context == null) return 0L
            val prefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE) ?: return 0L
            return prefs.getLong("action_time_$action", 0L)
        }

        @JvmStatic
        fun logAction(context: Context?, action: String) {
            if (context == null) return
            val prefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            // A missing counter starts at 0, so the first logged action stores 1.
            val count = prefs.getInt("action_log_$action", 0) + 1
            prefs.edit().putInt("action_log_$action", count).apply()
        }

        @JvmStatic
        fun logActionWithTime(context: Context?, action: String) {
            if (context == null) return
            val prefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            // Shares the counter key with logAction, so mixing both for one action name keeps a
            // single count; the time is replaced by the latest call.
            val count = prefs.getInt("action_log_$action", 0) + 1
            val time = Date().time
            prefs.edit()
                .putInt("action_log_$action", count)
                .putLong("action_time_$action", time)
                .apply()
        }
    }
}
