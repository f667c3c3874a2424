/*
 * Drives a home-screen widget that shows one baby's name, age and colours, five quick-input
 * buttons and up to three rows, each with the latest event of a configured category, and keeps it
 * refreshed. Every layout goes through updateWidget, which stamps the layout time, reads the
 * per-widget settings from RecentEventWidgetConfigureActivity2.WidgetPrefs, fills a RemoteViews,
 * may start a server sync, rearms a one-minute alarm and pushes the views. The alarm and the
 * settings button come back as broadcasts to this provider, and onReceive routes them by action; a
 * successful sync lays the widget out again. Per-widget timestamps in SharedPreferences limit
 * system-driven updates to one per 100 ms and sync requests to one per 30 s. The companion keeps
 * the last alarm PendingIntent per widget id in memory so it can be cancelled before a new one is
 * set, and onDeleted removes the stored settings of each removed widget.
 */
package jp.co.mivavio.piyolog.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import app.common.DateUtils
import app.common.IconThemeManager
import app.image.SyncApiClient
import app.input.InputType
import app.model.Baby
import app.model.DataManager
import app.widget.EventCategory
import app.widget.WidgetEvent
import jp.co.mivavio.piyolog.InitialActivity
import jp.co.mivavio.piyolog.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date
import java.util.HashMap

/**
 * Receives both the standard widget broadcasts, through AppWidgetProvider, and its own timer,
 * settings and input-button actions. The rendering logic sits in the companion, where the alarm
 * path, the sync callback and updateAllWidgets call it without a provider instance.
 */
class RecentEventWidget2 : AppWidgetProvider() {

    companion object WidgetUpdater {
        /**
         * Action of the one-shot alarm broadcast set by scheduleUpdateTimer; onReceive maps it to
         * updateFromTimer.
         */
        private const val ACTION_UPDATE_TIMER: String =
            "jp.co.mivavio.piyolog.widget.RecentEventWidget2.UPDATE_TIMER"

        /**
         * Action of the settings-button broadcast, which onReceive maps to openSettings. Because
         * it differs from ACTION_UPDATE_TIMER, the two broadcasts built with the same widget-id
         * request code stay separate PendingIntents.
         */
        private const val ACTION_SETTING_BUTTON: String =
            "jp.co.mivavio.piyolog.widget.RecentEventWidget2.WIDGET_SETTING_BUTTON"

        /**
         * Last alarm PendingIntent for each widget id, held only in process memory; after a
         * process restart the map starts empty.
         */
        private val alarmIntents = HashMap<Int, PendingIntent?>()

        /**
         * Returns the live map itself, not a copy, so any change a caller makes alters what
         * scheduleUpdateTimer will cancel.
         */
        fun getAlarmIntents(): HashMap<Int, PendingIntent?> {
            return alarmIntents
        }

        /**
         * Clears stored event data for the three fixed categories MEAL, SLEEP and NAPKIN of one
         * widget, whatever categories its rows are set to; onDeleted calls it.
         */
        fun clearEventData(mContext: Context, appWidgetId: Int) {
            WidgetEvent.clear(mContext, appWidgetId, EventCategory.MEAL)
            WidgetEvent.clear(mContext, appWidgetId, EventCategory.SLEEP)
            WidgetEvent.clear(mContext, appWidgetId, EventCategory.NAPKIN)
        }

        /**
         * Entry used by onUpdate: it checks the 100 ms layout stamp on Dispatchers.Default and,
         * unless a layout just ran, builds and pushes the views on the main thread. Example: with
         * a layout stamped at t, an onUpdate at t+40 ms is skipped and one at t+150 ms runs.
         */
        fun updateWidgetAsync(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            CoroutineScope(Dispatchers.Default).launch {
                if (isLayoutRecentlyUpdated(context, appWidgetId)) return@launch

                // The views are built on the main thread, the same thread the broadcast paths
                // through onReceive use.
                withContext(Dispatchers.Main) {
                    updateWidget(context, appWidgetManager, appWidgetId)
                }
            }
        }

        /**
         * Keeps at most one pending refresh per widget known to this process. It cancels the alarm
         * remembered for the id, sets a one-shot alarm 60 000 ms from now and remembers that one
         * instead.
         */
        fun scheduleUpdateTimer(context: Context, appWidgetId: Int) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val currentAlarmPendingIntent = alarmIntents[appWidgetId]
            if (currentAlarmPendingIntent != null) {
                alarmManager.cancel(currentAlarmPendingIntent)
            }

            val newAlarmPendingIntent =
                createWidgetBroadcast(context, ACTION_UPDATE_TIMER, appWidgetId)
            // RTC rather than RTC_WAKEUP, so a sleeping device is not woken for the refresh. The
            // alarm is one-shot, so each layout must call this again to keep refreshes going.
            alarmManager.set(
                AlarmManager.RTC,
                System.currentTimeMillis() + (60 * 1000L),
                newAlarmPendingIntent
            )
            alarmIntents[appWidgetId] = newAlarmPendingIntent
        }

        /**
         * Age text for the header, measured against the current time. When birthdayValue is 0 it
         * returns an empty string, so the age label is blanked instead of formatted.
         */
        private fun formatBabyAge(baby: Baby): String {
            val date = Date()
            if (baby.birthdayValue != 0) {
                return DateUtils.formatAge(baby.birthdayDate, date)
            }
            return ""
        }

        /**
         * Handles the alarm broadcast by laying out at once. It skips the 100 ms check of
         * updateWidgetAsync and, through updateWidget, rearms the next alarm.
         */
        fun updateFromTimer(context: Context, appWidgetId: Int) {
            Log.d("widget", "update from timer")
            val appWidgetManager = AppWidgetManager.getInstance(context)
            updateWidget(context, appWidgetManager, appWidgetId)
        }

        /**
         * Starts a server sync only when both a baby profile and a selected baby exist; otherwise
         * it returns without syncing. Only success lays the widget out again. Start and failure do
         * nothing, so the retry waits for the alarm that updateWidget sets.
         */
        fun fetchRecentEvents(context: Context, appWidgetId: Int) {
            Log.d("widget", "load recent event from server")

            if (DataManager.getInstance().babyProfile == null) return
            if (DataManager.getInstance().getSelectedBaby(context) == null) return

            SyncApiClient.getInstance().syncNow(object : SyncApiClient.SyncListener {
                override fun onSyncStarted() {
                }

                // The re-layout reads the synced data and evaluates needsUpdate again. Whether it
                // syncs once more therefore depends on isLastSyncStale and the 30 s request stamp.
                override fun onSyncSucceeded() {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    updateWidget(context, appWidgetManager, appWidgetId)
                }

                override fun onSyncFailed() {
                }
            })
        }

        /**
         * True when this widget asked for a sync less than 30 000 ms ago. A missing stamp reads as
         * 0, which gives a huge diff and false. Example: stamp 1 000 000 and now 1 020 000 give a
         * diff of 20 000, so true; at now 1 031 000 the diff is 31 000, so false. A clock set
         * backwards gives a negative diff, which also counts as recent.
         */
        private fun isRequestRecentlySent(context: Context, appWidgetId: Int): Boolean {
            val prefs = context.getSharedPreferences(
                "jp.co.mivavio.piyolog.widget.RecentEventWidget",
                Context.MODE_PRIVATE
            )
            // Each key carries the widget id, so every widget keeps its own stamp in the shared
            // preferences file.
            val key = "widget_request_date_" + appWidgetId
            val previous = prefs.getLong(key, 0)
            Log.d("widget", "previous req : $previous")

            val now = Date().time
            Log.d("widget", "now req : $now")

            val diff = now - previous
            Log.d("widget", "diff req : $diff")

            return diff < 30 * 1000L
        }

        /**
         * True when this widget was laid out less than 100 ms ago, based on the stamp
         * saveLayoutTime writes; only updateWidgetAsync consults it. Example: stamp 5 000 and now
         * 5 060 give a diff of 60, so the update is dropped; at 5 120 the diff is 120, so it runs.
         */
        private fun isLayoutRecentlyUpdated(context: Context, appWidgetId: Int): Boolean {
            val prefs = context.getSharedPreferences(
                "jp.co.mivavio.piyolog.widget.RecentEventWidget",
                Context.MODE_PRIVATE
            )
            val key = "widget_layout_date_" + appWidgetId
            val previous = prefs.getLong(key, 0)
            Log.d("widget", "previous : $previous")

            val now = Date().time
            Log.d("widget", "now : $now")

            val diff = now - previous
            Log.d("widget", "diff : $diff")

            return diff < 100
        }

        /**
         * Called at the start of updateWidget, before the method can return for a missing baby, so
         * even a widget that shows nothing holds off onUpdate for 100 ms. apply updates the
         * in-memory preferences at once and writes to disk in the background, so the next check in
         * this process sees the new value.
         */
        private fun saveLayoutTime(context: Context, appWidgetId: Int) {
            context.getSharedPreferences(
                "jp.co.mivavio.piyolog.widget.RecentEventWidget",
                Context.MODE_PRIVATE
            ).edit().putLong("widget_layout_date_" + appWidgetId, Date().time).apply()
        }

        /**
         * updateWidget calls this right after fetchRecentEvents returns, even when that call
         * exited early without syncing, so each attempt holds off the next one for 30 s.
         */
        private fun saveRequestTime(context: Context, appWidgetId: Int) {
            context.getSharedPreferences(
                "jp.co.mivavio.piyolog.widget.RecentEventWidget",
                Context.MODE_PRIVATE
            ).edit().putLong("widget_request_date_" + appWidgetId, Date().time).apply()
        }

        /**
         * Builds the activity PendingIntent behind one input button: InitialActivity receives the
         * input type id and the baby id as extras, with NEW_TASK and CLEAR_TOP. Extras do not make
         * PendingIntents distinct, so the request code appWidgetId * 1000 + requestCode.id keeps
         * them apart; for example, widget 42 with type id 7 gives 42007. Two buttons set to the
         * same type share one PendingIntent with identical extras. FLAG_UPDATE_CURRENT writes the
         * latest baby id into it on each layout.
         */
        private fun createInputPendingIntent(
            context: Context,
            appWidgetId: Int,
            babyId: String,
            requestCode: InputType
        ): PendingIntent {
            val intent = Intent(context, InitialActivity::class.java)
            intent.putExtra("RequestInputType", requestCode.id)
            intent.putExtra("SelectBabyId", babyId)
            intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            return PendingIntent.getActivity(
                context,
                appWidgetId * 1000 + requestCode.id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        }

        /**
         * Broadcast PendingIntent aimed explicitly at this provider, carrying the action and
         * widget id that onReceive reads back. The request code is the widget id alone, so the
         * timer and settings broadcasts of one widget differ only by their actions.
         */
        private fun createWidgetBroadcast(
            context: Context, action: String, appWidgetId: Int
        ): PendingIntent {
            val buttonIntent = Intent(context, RecentEventWidget2::class.java)
            buttonIntent.setAction(action)
            buttonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            return PendingIntent.getBroadcast(
                context,
                appWidgetId,
                buttonIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        }

        /**
         * Full layout of one widget. It builds a fresh RemoteViews on each call, so any view this
         * layout should change must be set here or it keeps the layout's default. When no baby is
         * stored for the widget, it returns without pushing views or arming the timer.
         */
        fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
        ) {
            Log.d("Widget", "update widget:${appWidgetId}")

            saveLayoutTime(context, appWidgetId)

            val remoteViews = RemoteViews(context.packageName, R.layout.recent_event_widget2)

            // baby
            val prefs = RecentEventWidgetConfigureActivity2.WidgetPrefs
            // With no baby, the widget keeps whatever it showed before and no new alarm is set, so
            // timer refreshes stop until something else calls updateWidget.
            val baby = prefs.loadBaby(context, appWidgetId) ?: return

            remoteViews.setTextViewText(
                R.id.baby_name_label,
                baby.nicknameValue
            )

            val ageLabel = formatBabyAge(baby)
            remoteViews.setTextViewText(R.id.baby_age_label, ageLabel)

            val iconManager = IconThemeManager.instance
            remoteViews.setImageViewResource(
                R.id.baby_sex_image_view,
                iconManager.getSexDrawableId(context, baby.sexEnum)
            )

            // The top bar and the border backgrounds both follow the baby's stored colour set.
            remoteViews.setInt(
                R.id.top_bar,
                "setBackgroundResource",
                baby.loadBabyColor(context).getTopBarDrawable()
            )
            remoteViews.setInt(
                R.id.root_layout,
                "setBackgroundResource",
                baby.loadBabyColor(context).getBorderDrawable()
            )

            // 入力ボタンの種別
            val widgetInputType0 = prefs.loadInputType(
                context, appWidgetId, 0,
                InputType.SLEEP_END
            )

            // The default type for each slot matches the when table in handleInputButton, so a
            // slot with no stored type shows and launches the same input on either path.
            val widgetInputType1 = prefs.loadInputType(
                context, appWidgetId, 1,
                InputType.SLEEP_BEGIN
            )

            val widgetInputType2 = prefs.loadInputType(
                context, appWidgetId, 2,
                InputType.PEE
            )

            val widgetInputType3 = prefs.loadInputType(
                context, appWidgetId, 3,
                InputType.POO
            )

            val widgetInputType4 = prefs.loadInputType(
                context, appWidgetId, 4,
                InputType.PEE_POO
            )

            // 入力ボタン
            remoteViews.setImageViewResource(
                R.id.input_button0,
                iconManager.getMenuDrawableId(context, widgetInputType0)
            )
            remoteViews.setImageViewResource(
                R.id.input_button1,
                iconManager.getMenuDrawableId(context, widgetInputType1)
            )
            remoteViews.setImageViewResource(
                R.id.input_button2,
                iconManager.getMenuDrawableId(context, widgetInputType2)
            )
            remoteViews.setImageViewResource(
                R.id.input_button3,
                iconManager.getMenuDrawableId(context, widgetInputType3)
            )
            remoteViews.setImageViewResource(
                R.id.input_button4,
                iconManager.getMenuDrawableId(context, widgetInputType4)
            )

            // 最近イベントの設定を取得
            // イベント種別1
            val eventType0 = prefs.loadEventCategory(
                context, appWidgetId,
                0, EventCategory.MEAL
            )

            // イベント種別2
            val eventType1 = prefs.loadEventCategory(
                context, appWidgetId,
                1, EventCategory.SLEEP
            )

            // イベント種別3
            val eventType2 = prefs.loadEventCategory(
                context, appWidgetId,
                2, EventCategory.NAPKIN
            )

            // 前回イベント1
            val latestEvent0 = DataManager.getInstance().getLatestEvent(baby, eventType0)

            // 前回イベント2
            val latestEvent1 = DataManager.getInstance().getLatestEvent(baby, eventType1)

            // 前回イベント3
            val latestEvent2 = DataManager.getInstance().getLatestEvent(baby, eventType2)

            // 背景設定
            remoteViews.setInt(
                R.id.meal_left_bar,
                "setBackgroundResource",
                eventType0.getColorRes()
            )
            // The summary text takes the same category colour as the bar above it. The view ids
            // named meal, sleep and napkin only mean rows 0, 1 and 2, and each row shows whatever
            // category it is configured for.
            remoteViews.setTextColor(
                R.id.meal_summary_label,
                context.getColor(eventType0.getColorRes())
            )

            remoteViews.setInt(
                R.id.sleep_left_bar,
                "setBackgroundResource",
                eventType1.getColorRes()
            )
            remoteViews.setTextColor(
                R.id.sleep_summary_label,
                context.getColor(eventType1.getColorRes())
            )
            remoteViews.setInt(
                R.id.napkin_left_bar,
                "setBackgroundResource",
                eventType2.getColorRes()
            )
            remoteViews.setTextColor(
                R.id.napkin_summary_label,
                context.getColor(eventType2.getColorRes())
            )

            // イベント1
            if (eventType0 != EventCategory.NONE) {
                // A row is shown for any category other than NONE; otherwise it is set to GONE, so
                // the layout closes up around it.
                remoteViews.setViewVisibility(R.id.recent_view0, View.VISIBLE)
                // The category's own icon is the fallback when there is no recent event; a recent
                // event swaps in the icon for its event type.
                var iconRes: Int = eventType0.getIconRes()

                // Placeholders appear both when no event exists and when the latest one is not
                // isRecent, so an old event never fills the row.
                if (latestEvent0 != null && latestEvent0.isRecent) {
                    remoteViews.setTextViewText(R.id.meal_time_label, latestEvent0.getTimeText())
                    remoteViews.setTextViewText(
                        R.id.meal_before_time_label, latestEvent0.getTimeAgo()
                    )
                    remoteViews.setTextViewText(
                        R.id.meal_summary_label, latestEvent0.getDescription()
                    )

                    iconRes = iconManager.getEventDrawableId(context, latestEvent0.type)
                } else {
                    // The placeholders are set explicitly so the row never keeps the layout's
                    // default text.
                    remoteViews.setTextViewText(R.id.meal_time_label, "--:--")
                    remoteViews.setTextViewText(R.id.meal_before_time_label, "--")
                    remoteViews.setTextViewText(R.id.meal_summary_label, "---")
                }
                remoteViews.setImageViewResource(
                    R.id.meal_icon_image_view, iconRes
                )
            } else {
                remoteViews.setViewVisibility(R.id.recent_view0, View.GONE)
            }

            // イベント2
            if (eventType1 != EventCategory.NONE) {
                remoteViews.setViewVisibility(R.id.recent_view1, View.VISIBLE)
                var iconRes: Int = eventType1.getIconRes()

                // Row 1 follows the same rules as row 0, applied to its own views.
                if (latestEvent1 != null && latestEvent1.isRecent) {
                    remoteViews.setTextViewText(R.id.sleep_time_label, latestEvent1.getTimeText())
                    remoteViews.setTextViewText(
                        R.id.sleep_before_time_label, latestEvent1.getTimeAgo()
                    )
                    remoteViews.setTextViewText(
                        R.id.sleep_summary_label, latestEvent1.getDescription()
                    )

                    iconRes = iconManager.getEventDrawableId(context, latestEvent1.type)
                } else {
                    remoteViews.setTextViewText(R.id.sleep_time_label, "--:--")
                    remoteViews.setTextViewText(R.id.sleep_before_time_label, "--")
                    remoteViews.setTextViewText(R.id.sleep_summary_label, "---")
                }
                remoteViews.setImageViewResource(
                    R.id.sleep_icon_image_view, iconRes
                )
            } else {
                remoteViews.setViewVisibility(R.id.recent_view1, View.GONE)
            }

            // Row 2 follows the row 0 rules, except for the icon choice below.
            if (eventType2 != EventCategory.NONE) {
                remoteViews.setViewVisibility(R.id.recent_view2, View.VISIBLE)
                var iconRes: Int = eventType2.getIconRes()

                if (latestEvent2 != null && latestEvent2.isRecent) {
                    remoteViews.setTextViewText(R.id.napkin_time_label, latestEvent2.getTimeText())
                    remoteViews.setTextViewText(
                        R.id.napkin_before_time_label, latestEvent2.getTimeAgo()
                    )
                    remoteViews.setTextViewText(
                        R.id.napkin_summary_label, latestEvent2.getDescription()
                    )

                    // With a recent event, a rightTime above 0 selects the pee icon whatever the
                    // event type; 0 or less uses the icon for the event's type.
                    iconRes = if (latestEvent2.rightTime > 0) {
                        iconManager.getPeeDrawableId(context)
                    } else {
                        iconManager.getEventDrawableId(context, latestEvent2.type)
                    }
                } else {
                    remoteViews.setTextViewText(R.id.napkin_time_label, "--:--")
                    remoteViews.setTextViewText(R.id.napkin_before_time_label, "--")
                    remoteViews.setTextViewText(R.id.napkin_summary_label, "---")
                }
                remoteViews.setImageViewResource(
                    R.id.napkin_icon_image_view, iconRes
                )
            } else {
                remoteViews.setViewVisibility(R.id.recent_view2, View.GONE)
            }

            // 入力ボタン
            val pendingIntent0 = createInputPendingIntent(
                context, appWidgetId, baby.babyIdValue, widgetInputType0
            )
            val pendingIntent1 = createInputPendingIntent(
                context, appWidgetId, baby.babyIdValue, widgetInputType1
            )
            val pendingIntent2 = createInputPendingIntent(
                context, appWidgetId, baby.babyIdValue, widgetInputType2
            )
            val pendingIntent3 = createInputPendingIntent(
                context, appWidgetId, baby.babyIdValue, widgetInputType3
            )
            val pendingIntent4 = createInputPendingIntent(
                context, appWidgetId, baby.babyIdValue, widgetInputType4
            )
            // Button taps open the input screen directly through activity PendingIntents and do
            // not pass through the input-button actions in onReceive.
            remoteViews.setOnClickPendingIntent(R.id.input_button0, pendingIntent0)
            remoteViews.setOnClickPendingIntent(R.id.input_button1, pendingIntent1)
            remoteViews.setOnClickPendingIntent(R.id.input_button2, pendingIntent2)
            remoteViews.setOnClickPendingIntent(R.id.input_button3, pendingIntent3)
            remoteViews.setOnClickPendingIntent(R.id.input_button4, pendingIntent4)

            // The settings button goes through a broadcast to this provider, which onReceive turns
            // into openSettings.
            val pendingIntent = createWidgetBroadcast(context, ACTION_SETTING_BUTTON, appWidgetId)
            remoteViews.setOnClickPendingIntent(R.id.setting_button, pendingIntent)

            val mainActivityIntent = Intent(context, InitialActivity::class.java)
            // Tapping the event list opens InitialActivity with no extras. Its request code equals
            // that of the settings broadcast, but an activity PendingIntent and a broadcast
            // PendingIntent never match each other.
            val operation = PendingIntent.getActivity(
                context,
                appWidgetId,
                mainActivityIntent,
                PendingIntent.FLAG_MUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.recent_events_layout, operation)

            // 最新イベントを取得
            val needsUpdate = SyncApiClient.getInstance().isLastSyncStale() &&
                    !isRequestRecentlySent(context, appWidgetId)

            // The timer is scheduled in both branches, so a fetch that cannot start or fails still
            // leaves the next refresh; a successful one lays the widget out again through
            // onSyncSucceeded, which replaces this timer.
            if (needsUpdate) {
                // Both conditions are needed: if the last sync is fresh, or this widget made a
                // request within the last 30 s, the fetch is skipped.
                fetchRecentEvents(context, appWidgetId)
                saveRequestTime(context, appWidgetId)
            } else {
                Log.d("widget", "not need remote update")
            }
            scheduleUpdateTimer(context, appWidgetId)

            // updateAppWidget sends the whole RemoteViews, replacing everything the widget showed
            // before.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        }

        /**
         * Lays out every placed instance of this provider on the caller's thread, without the 100
         * ms check. Each instance also gets its timer rearmed and may start a sync.
         */
        fun updateAllWidgets(context: Context) {
            Log.d("Widget", "update widgets")

            val appWidgetManager = AppWidgetManager.getInstance(context)

            val appWidgetIds =
                appWidgetManager.getAppWidgetIds(
                    ComponentName(
                        context,
                        RecentEventWidget2::class.java
                    )
                )

            val N = appWidgetIds.size
            for (i in 0 until N) {
                updateWidget(context, appWidgetManager, appWidgetIds[i])
            }
        }
    }

    /**
     * Handles an input-button broadcast. The index picks the same default as updateWidget, or
     * OTHER for any index outside 0 to 4, and a stored type for that slot overrides it. Nothing
     * starts when the widget has no stored baby.
     */
    private fun handleInputButton(context: Context, appWidgetId: Int, buttonIndex: Int) {
        val default = when (buttonIndex) {
            0 -> InputType.SLEEP_END
            1 -> InputType.SLEEP_BEGIN
            2 -> InputType.PEE
            3 -> InputType.POO
            4 -> InputType.PEE_POO
            else -> InputType.OTHER
        }
        val widgetInputType = RecentEventWidgetConfigureActivity2.WidgetPrefs.loadInputType(
            context, appWidgetId, buttonIndex,
            default
        )

        val baby = RecentEventWidgetConfigureActivity2.WidgetPrefs.loadBaby(context, appWidgetId)
        baby?.let {
            launchInputActivity(context, it.babyIdValue, widgetInputType)
        }
    }

    /**
     * Uses the same extras as createInputPendingIntent but only NEW_TASK, which startActivity
     * needs when called from a receiver context.
     */
    private fun launchInputActivity(context: Context, babyId: String, requestCode: InputType) {
        val intent = Intent(context, InitialActivity::class.java)
        intent.putExtra("RequestInputType", requestCode.id)
        intent.putExtra("SelectBabyId", babyId)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Opens the configuration screen for this widget id; NEW_TASK is needed because a receiver is
     * not an activity.
     */
    private fun openSettings(context: Context, appWidgetId: Int) {
        val intent = Intent(context, RecentEventWidgetConfigureActivity2::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            appWidgetId
        )
        context.startActivity(intent)
    }

    /**
     * Runs when the first instance of this provider is placed and loads the IconThemeManager icon
     * theme.
     */
    override fun onEnabled(context: Context) {
        IconThemeManager.instance.loadTheme(context)
    }

    /**
     * System-driven updates take the throttled async path, so updates arriving within 100 ms of a
     * layout collapse into that one.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        val N = appWidgetIds.size
        for (i in 0 until N) {
            updateWidgetAsync(context, appWidgetManager, appWidgetIds[i])
        }
    }

    /**
     * Removes everything stored for each deleted widget: the baby id, the five input slots 0 to 4,
     * the event data of the three fixed categories and the three row categories. The slot counts
     * here must match the ones updateWidget reads, or leftover keys remain.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val N = appWidgetIds.size
        for (i in 0 until N) {
            val appWidgetId = appWidgetIds[i]

            RecentEventWidgetConfigureActivity2.WidgetPrefs.removeBabyId(context, appWidgetId)
            RecentEventWidgetConfigureActivity2.WidgetPrefs.removeInputType(
                context, appWidgetId, 0
            )
            RecentEventWidgetConfigureActivity2.WidgetPrefs.removeInputType(
                context, appWidgetId, 1
            )
            RecentEventWidgetConfigureActivity2.WidgetPrefs.removeInputType(
                context, appWidgetId, 2
            )
            RecentEventWidgetConfigureActivity2.WidgetPrefs.removeInputType(
                context, appWidgetId, 3
            )
            RecentEventWidgetConfigureActivity2.WidgetPrefs.removeInputType(
                context, appWidgetId, 4
            )

            clearEventData(context, appWidgetId)
            RecentEventWidgetConfigureActivity2.WidgetPrefs.removeEventCategory(
                context,
                appWidgetId, 0
            )
            RecentEventWidgetConfigureActivity2.WidgetPrefs.removeEventCategory(
                context,
                appWidgetId, 1
            )
            RecentEventWidgetConfigureActivity2.WidgetPrefs.removeEventCategory(
                context,
                appWidgetId, 2
            )
        }
    }

    override fun onDisabled(context: Context) {
    }

    /**
     * Calling super.onReceive first lets AppWidgetProvider dispatch the standard widget actions to
     * onUpdate, onDeleted, onEnabled and the rest; only this provider's own actions are handled
     * below. A missing widget id extra reads as 0.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)

        if (intent == null) return

        val action = intent.action
        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            0
        )

        Log.d("widget", action ?: "no action")
        Log.d("widget", "id = $appWidgetId")

        if (action == null) {
            return
        }

        // The input-button actions are matched as literal strings, and each one maps to
        // handleInputButton with its slot index.
        when (action) {
            ACTION_UPDATE_TIMER -> updateFromTimer(context!!, appWidgetId)

            ACTION_SETTING_BUTTON -> openSettings(context!!, appWidgetId)

            "jp.co.mivavio.piyolog.widget.RecentEventWidget2.WIDGET_INPUT_BUTTON0" ->
                handleInputButton(context!!, appWidgetId, 0)

            "jp.co.mivavio.piyolog.widget.RecentEventWidget2.WIDGET_INPUT_BUTTON1" ->
                handleInputButton(context!!, appWidgetId, 1)

            "jp.co.mivavio.piyolog.widget.RecentEventWidget2.WIDGET_INPUT_BUTTON2" ->
                handleInputButton(context!!, appWidgetId, 2)

            "jp.co.mivavio.piyolog.widget.RecentEventWidget2.WIDGET_INPUT_BUTTON3" ->
                handleInputButton(context!!, appWidgetId, 3)

            "jp.co.mivavio.piyolog.widget.RecentEventWidget2.WIDGET_INPUT_BUTTON4" ->
                handleInputButton(context!!, appWidgetId, 4)
        }
    }
}
