/*
 * Tracks the widget's latest meal, sleep and napkin events together with version numbers and the
 * time of the last refresh. refresh copies the versions from the current baby profile and stamps
 * the time, and isStale checks that stamp against a three-minute window. save persists the three
 * events and this metadata per widget id, while load restores only the versions and timestamp, not
 * the events.
 */
package app.widget

import android.content.Context
import app.model.DataManager
import java.util.Date

/**
 * 最新のイベント情報を管理する
 */
class WidgetState {
    var mainVersion = 0
    var minorVersion = 0

    var lastUpdated: Long = 0

    var mealEvent: WidgetEvent? = null
    var sleepEvent: WidgetEvent? = null
    var napkinEvent: WidgetEvent? = null

    fun refresh() {
        val babyProfile = DataManager.getInstance().babyProfile ?: return
        // mainVersion takes secondVersion and minorVersion takes firstVersion; with no profile the
        // method returns before changing anything.
        this.mainVersion = babyProfile.secondVersion
        this.minorVersion = babyProfile.firstVersion
        lastUpdated = Date().time
    }

    /**
     * Reads from the file named by prefName, whereas save always writes the fixed widget file. The
     * versions default to 1 and the timestamp to 0, which makes isStale true.
     */
    fun load(context: Context, appWidgetId: Int, prefName: String) {
        val pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        mainVersion = pref.getInt("widget_main_version_" + appWidgetId, 1)
        minorVersion = pref.getInt("widget_minor_version_" + appWidgetId, 1)
        lastUpdated = pref.getLong("widget_date_" + appWidgetId, 0)
    }
    
    /**
     * 60 * 3 * 1000 is 180,000 ms, or three minutes.
     */
    fun isStale(): Boolean {
        // 前回の履歴取得から一定時間経過しているか
        return (Date().time - lastUpdated) > 60 * 3 * 1000
    }

    /**
     * Each null event is cleared rather than skipped, so a later WidgetEvent.load for that
     * category returns null instead of an older stored event.
     */
    fun save(context: Context, appWidgetId: Int) {
        // イベントの保存
        if (mealEvent != null) {
            mealEvent!!.save(context, appWidgetId, EventCategory.MEAL)
        } else {
            WidgetEvent.clear(context, appWidgetId, EventCategory.MEAL)
        }
        if (sleepEvent != null) {
            sleepEvent!!.save(context, appWidgetId, EventCategory.SLEEP)
        } else {
            WidgetEvent.clear(context, appWidgetId, EventCategory.SLEEP)
        }
        if (napkinEvent != null) {
            napkinEvent!!.save(context, appWidgetId, EventCategory.NAPKIN)
        } else {
            WidgetEvent.clear(context, appWidgetId, EventCategory.NAPKIN)
        }

        val pref = context.getSharedPreferences("jp.co.mivavio.piyolog.widget.RecentEventWidget", Context.MODE_PRIVATE)
        pref.edit()
                .putInt("widget_main_version_" + appWidgetId, mainVersion)
                .putInt("widget_minor_version_" + appWidgetId, minorVersion)
                .putLong("widget_date_" + appWidgetId, lastUpdated)
                .apply()
    }
}
