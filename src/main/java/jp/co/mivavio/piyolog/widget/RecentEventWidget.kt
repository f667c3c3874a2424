/*
 * Runs a home-screen widget that shows the latest meal, sleep and napkin events for the baby
 * chosen for each widget instance, and lets the user log sleep or napkin events from its buttons.
 * Button taps come back as broadcasts to onReceive, which routes by action string: a type button
 * opens a modal of four time choices, and a time choice sends the event through WidgetApi, then
 * fetches recent events and redraws. updateWidget draws the whole widget from the stored
 * WidgetState and cached events, binds every button to a PendingIntent, and may start a server
 * fetch whose callbacks save state and call updateWidget again. Per-widget timestamps in shared
 * preferences throttle redraws and server requests. An alarm whose PendingIntent is kept in a
 * static map triggers the next redraw.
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
import android.widget.Toast

import app.input.InputType

import app.common.DateUtils
import app.common.IconThemeManager
import app.common.Localizer
import app.common.RealmQueries

import app.model.Baby
import app.model.DataManager
import app.model.EventType

import app.widget.EventCategory
import app.widget.WidgetApi
import app.widget.WidgetEvent
import app.widget.WidgetState

import jp.co.mivavio.piyolog.InitialActivity
import jp.co.mivavio.piyolog.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.Date

/**
 * Implementation of App Widget functionality.
 */
class RecentEventWidget : AppWidgetProvider() {
    /**
     * Builds a RemoteViews that holds only this visibility change and applies it with
     * partiallyUpdateAppWidget, so the rest of the widget keeps what it already shows; called when
     * a record attempt ends, whether it succeeded or failed.
     */
    private fun hideLoadingLayout(context: Context, appWidgetId: Int) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val views = RemoteViews(context.packageName, R.layout.recent_event_widget)
        views.setViewVisibility(R.id.widget_loading_layout, View.INVISIBLE)
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
    }

    /**
     * Uses the same partial-update approach as hideLoadingLayout, but closes the time-choice
     * modal; reached from the cancel button's broadcast.
     */
    private fun hideModalLayout(context: Context, appWidgetId: Int) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val views = RemoteViews(context.packageName, R.layout.recent_event_widget)
        views.setViewVisibility(R.id.widget_modal_layout, View.INVISIBLE)
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
    }

    /**
     * Turns a time-button broadcast into one or two WidgetEvents and sends them to the server. It
     * returns without showing anything when the intent has no "time" extra, when DataManager has
     * no measurement or profile, or when no baby is stored for this widget id. On success it hides
     * the loading overlay, reloads the WidgetState and fetches recent events, and the fetch
     * callback redraws the widget; on error it shows a toast.
     */
    private fun recordEventFromIntent(context: Context, appWidgetId: Int, intent: Intent) {
        // The epoch-millisecond time comes from createInputIntent; getLongExtra returns the
        // default 0 when the extra is absent, so 0 is treated as "no time given".
        val timeStamp = intent.getLongExtra("time", 0)
        if (timeStamp == 0L) return
        val measurement = DataManager.getInstance().measurement ?: return
        val userInfo = DataManager.getInstance().babyProfile ?: return

        val baby = RecentEventWidgetConfigureActivity.loadBaby(context, appWidgetId) ?: return

        // The loading overlay is shown only after every early return, so a rejected tap leaves the
        // modal open as it was.
        showLoading(context, appWidgetId)
        // The id comes from createInputIntent. A missing extra reads as 0 and goes to
        // InputType.fromId unchanged.
        val inputType = InputType.fromId(intent.getIntExtra("inputType", 0))
        val events = ArrayList<WidgetEvent>()
        // The combined choice creates two events with the same time: the PEE event is added to the
        // list here and the POO event is returned, so after the add below the list is [PEE, POO].
        // Every other type yields a single event whose type comes from inputType.toEventType().
        val newEvent = if (inputType == InputType.PEE_POO) {
            val pee = WidgetEvent()
            pee.userId = userInfo.name
            pee.babyId = baby.babyId
            pee.eventId = pee.generateId()
            pee.date = timeStamp
            pee.type = EventType.PEE
            events.add(pee)
            val poo = WidgetEvent()
            poo.userId = userInfo.name
            poo.babyId = baby.babyId
            poo.eventId = pee.generateId()
            poo.date = timeStamp
            poo.type = EventType.POO
            poo
        } else {
            val newEvent = WidgetEvent()
            newEvent.userId = userInfo.name
            newEvent.babyId = baby.babyId
            newEvent.eventId = newEvent.generateId()
            newEvent.date = timeStamp
            newEvent.type = inputType.toEventType()
            newEvent
        }
        // Adds the single event or the POO half, so the list holds one or two entries.
        events.add(newEvent)
        // All events go in one request. The listener runs later and uses the context and
        // appWidgetId captured from this call.
        WidgetApi.getInstance().recordEvent(userInfo.name, measurement, baby.babyId, events, object : WidgetApi.RecordEventListener{
            override fun onError() {
                showFailure(context, appWidgetId)
            }

            // The versions passed in are not used here. The state is reloaded from storage
            // instead, and fetchRecentEvents sends its stored versions; that fetch's callbacks
            // decide between the unchanged and the updated paths.
            override fun onSuccess(mainVersion: Int, minorVersion: Int) {
                finishLoading(context, appWidgetId)
                val state = WidgetState()
                state.load(context, appWidgetId, "jp.co.mivavio.piyolog.widget.RecentEventWidget")
                fetchRecentEvents(context, appWidgetId, baby, state)
            }
        })
    }

    /**
     * showLoading already hid the modal, so hiding the loading overlay here returns the widget to
     * its normal view, with the toast as the only sign of the failure.
     */
    private fun showFailure(context: Context, appWidgetId: Int) {
        Toast.makeText(context, R.string.widget_failed, Toast.LENGTH_LONG).show()
        hideLoadingLayout(context, appWidgetId)
    }

    /**
     * Hides the modal and shows the loading overlay in a single partial update, so both changes
     * appear together.
     */
    private fun showLoading(context: Context, appWidgetId: Int) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val views = RemoteViews(context.packageName, R.layout.recent_event_widget)
        views.setViewVisibility(R.id.widget_modal_layout, View.INVISIBLE)
        views.setViewVisibility(R.id.widget_loading_layout, View.VISIBLE)
        views.setTextViewText(R.id.loading_label, context.getText(R.string.widget_loading))
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because this runs from a broadcast receiver's context,
     * which is not an activity. The widget id extra tells the configure activity which instance to
     * edit.
     */
    private fun openConfigure(context: Context, appWidgetId: Int) {
        val configIntent = Intent(context, RecentEventWidgetConfigureActivity::class.java)
        configIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        context.startActivity(configIntent)
    }

    /**
     * Only hides the loading overlay; the redraw comes later from the fetch callback.
     */
    private fun finishLoading(context: Context, appWidgetId: Int) {
        hideLoadingLayout(context, appWidgetId)
    }

    /**
     * Each id goes through updateWidgetAsync, which skips the redraw when that widget was laid out
     * less than 100 ms earlier.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            updateWidgetAsync(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Loads the icon theme when the first instance of this widget is added, before any drawable
     * lookup through IconThemeManager.
     */
    override fun onEnabled(context: Context) {
        IconThemeManager.instance.loadTheme(context)
    }

    override fun onDisabled(context: Context) {
    }

    /**
     * For each removed id, drops the stored baby selection and the cached meal, sleep and napkin
     * events.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            RecentEventWidgetConfigureActivity.removeBabyId(context, appWidgetId)
            clearCachedEvents(context, appWidgetId)
        }
    }

    /**
     * super.onReceive comes first so AppWidgetProvider can still dispatch the standard widget
     * broadcasts to onUpdate, onDeleted, onEnabled and onDisabled. After that, the custom actions
     * are matched. A missing widget id extra reads as 0, and an action not listed here falls
     * through the when and does nothing.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        if (intent == null) {
            return
        }
        val action: String? = intent.action
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        Log.d("widget", action ?: "no action")
        Log.d("widget", "id = $appWidgetId")
        when (action) {
            CANCEL_BUTTON -> {
                hideModalLayout(context!!, appWidgetId)
            }

            // This action comes from the alarm set by scheduleUpdateTimer.
            UPDATE_TIMER -> {
                updateFromTimer(context!!, appWidgetId)
            }

            SETTING_BUTTON -> {
                openConfigure(context!!, appWidgetId)
            }

            // Each type button only opens the modal for its InputType; nothing is recorded until a
            // time is picked.
            SLEEP_BEGIN_BUTTON -> {
                showInputModal(context!!, InputType.SLEEP_BEGIN, appWidgetId)
            }

            SLEEP_END_BUTTON -> {
                showInputModal(context!!, InputType.SLEEP_END, appWidgetId)
            }

            NAPKIN_PEE_BUTTON -> {
                showInputModal(context!!, InputType.PEE, appWidgetId)
            }

            NAPKIN_POO_BUTTON -> {
                showInputModal(context!!, InputType.POO, appWidgetId)
            }

            NAPKIN_PEE_POO_BUTTON -> {
                showInputModal(context!!, InputType.PEE_POO, appWidgetId)
            }

            // All four time buttons take the same path. The chosen time travels in the intent's
            // "time" extra, so the action only tells which button sent it.
            TIME_NOW_BUTTON -> {
                recordEventFromIntent(context!!, appWidgetId, intent)
            }

            TIME_FIVE_BUTTON -> {
                recordEventFromIntent(context!!, appWidgetId, intent)
            }

            TIME_TEN_BUTTON -> {
                recordEventFromIntent(context!!, appWidgetId, intent)
            }

            TIME_FIFTEEN_BUTTON -> {
                recordEventFromIntent(context!!, appWidgetId, intent)
            }
        }
    }

    /**
     * Shows the modal and binds its four time buttons to baseDate and to 5, 10 and 15 minutes
     * before it. For example, if baseDate comes out as 10:07, the buttons carry 10:07, 10:02, 9:57
     * and 9:52 as epoch milliseconds, and the labels show the same clock times through
     * formatClockTime.
     */
    private fun showInputModal(context: Context, inputType: InputType, appWidgetId: Int) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val views = RemoteViews(context.packageName, R.layout.recent_event_widget)
        views.setViewVisibility(R.id.widget_modal_layout, View.VISIBLE)
        val baseDate = DateUtils.roundToMinute(Date())
        val fiveDate = DateUtils.addMinutes(baseDate, -5)
        val tenDate = DateUtils.addMinutes(baseDate, -10)
        val fifteenDate = DateUtils.addMinutes(baseDate, -15)
        // All four PendingIntents share the widget id as request code but have different actions,
        // so they are distinct. FLAG_UPDATE_CURRENT replaces the extras of an existing one with
        // the same action, so opening the modal again for another type or at a later minute
        // updates what each button sends.
        views.setOnClickPendingIntent(R.id.time_now_button, createInputIntent(context, TIME_NOW_BUTTON, inputType, baseDate.time, appWidgetId))
        views.setOnClickPendingIntent(R.id.time_five_button, createInputIntent(context, TIME_FIVE_BUTTON, inputType, fiveDate.time, appWidgetId))
        views.setOnClickPendingIntent(R.id.time_ten_button, createInputIntent(context, TIME_TEN_BUTTON, inputType, tenDate.time, appWidgetId))
        views.setOnClickPendingIntent(R.id.time_fifteen_button, createInputIntent(context, TIME_FIFTEEN_BUTTON, inputType, fifteenDate.time, appWidgetId))
        views.setTextViewText(R.id.time_now_label, Localizer.getInstance().formatClockTime(RealmQueries.getInstance().hourOf(baseDate.time), RealmQueries.getInstance().minuteOf(baseDate.time)))
        views.setTextViewText(R.id.time_five_label, Localizer.getInstance().formatClockTime(RealmQueries.getInstance().hourOf(fiveDate.time), RealmQueries.getInstance().minuteOf(fiveDate.time)))
        views.setTextViewText(R.id.time_ten_label, Localizer.getInstance().formatClockTime(RealmQueries.getInstance().hourOf(tenDate.time), RealmQueries.getInstance().minuteOf(tenDate.time)))
        views.setTextViewText(R.id.time_fifteen_label, Localizer.getInstance().formatClockTime(RealmQueries.getInstance().hourOf(fifteenDate.time), RealmQueries.getInstance().minuteOf(fifteenDate.time)))
        // The modal icon shows which type the chosen time will be recorded as.
        views.setImageViewResource(R.id.input_icon, IconThemeManager.instance.getMenuDrawableId(context, inputType))
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
    }

    /**
     * AppWidgetProvider instances are created for each broadcast, so state that must last between
     * broadcasts, such as alarmIntents, lives here. The public functions give other code a way to
     * redraw or refresh widgets without an instance.
     */
    companion object {
        /**
         * onReceive matches intents against these action strings. createActionIntent and
         * createInputIntent put them on the intents they build.
         */
        private const val UPDATE_TIMER = "jp.co.mivavio.piyolog.widget.RecentEventWidget.UPDATE_TIMER"
        private const val CANCEL_BUTTON = "jp.co.mivavio.piyolog.widget.RecentEventWidget.WIDGET_CANCEL_BUTTON"
        private const val SETTING_BUTTON = "jp.co.mivavio.piyolog.widget.RecentEventWidget.WIDGET_SETTING_BUTTON"
        private const val SLEEP_BEGIN_BUTTON = "jp.co.mivavio.piyolog.widget.RecentEventWidget.WIDGET_SLEEP_BEGIN_BUTTON"
        private const val SLEEP_END_BUTTON = "jp.co.mivavio.piyolog.widget.RecentEventWidget.WIDGET_SLEEP_END_BUTTON"
        private const val NAPKIN_PEE_BUTTON = "jp.co.mivavio.piyolog.widget.RecentEventWidget.WIDGET_NAPKIN_PEE_BUTTON"
        private const val NAPKIN_POO_BUTTON = "jp.co.mivavio.piyolog.widget.RecentEventWidget.WIDGET_NAPKIN_POO_BUTTON"
        private const val NAPKIN_PEE_POO_BUTTON = "jp.co.mivavio.piyolog.widget.RecentEventWidget.WIDGET_NAPKIN_PEE_POO_BUTTON"
        private const val TIME_NOW_BUTTON = "jp.co.mivavio.piyolog.widget.RecentEventWidget.WIDGET_TIME_NOW_BUTTON"
        private const val TIME_FIVE_BUTTON = "jp.co.mivavio.piyolog.widget.RecentEventWidget.WIDGET_TIME_FIVE_BUTTON"
        private const val TIME_TEN_BUTTON = "jp.co.mivavio.piyolog.widget.RecentEventWidget.WIDGET_TIME_TEN_BUTTON"
        private const val TIME_FIFTEEN_BUTTON = "jp.co.mivavio.piyolog.widget.RecentEventWidget.WIDGET_TIME_FIFTEEN_BUTTON"

        /**
         * Maps each widget id to its latest alarm PendingIntent so scheduleUpdateTimer can cancel
         * the previous one. The map lives only in memory, so it is empty again after the process
         * restarts.
         */
        private val alarmIntents = HashMap<Int, PendingIntent>()

        /**
         * Returns the map itself, so callers can change what this class sees.
         */
        fun getAlarmIntents(): HashMap<Int, PendingIntent> {
            return alarmIntents
        }

        /**
         * Clears the three event categories cached for one widget id. The stored WidgetState is
         * not touched here.
         */
        fun clearCachedEvents(context: Context, appWidgetId: Int) {
            val helper = WidgetEvent.EventStore
            helper.clear(context, appWidgetId, EventCategory.MEAL)
            helper.clear(context, appWidgetId, EventCategory.SLEEP)
            helper.clear(context, appWidgetId, EventCategory.NAPKIN)
        }

        /**
         * Returns true when saveLayoutDate ran for this widget less than 100 ms ago. A missing key
         * reads as 0, which makes diff the full current epoch time and the result false, so a
         * first draw is never skipped. Example: saved at 1,000 and read at 1,050 gives diff 50, so
         * the result is true and the redraw is skipped.
         */
        private fun isLayoutRecent(context: Context, appWidgetId: Int): Boolean {
            val prefs = context.getSharedPreferences("jp.co.mivavio.piyolog.widget.RecentEventWidget", Context.MODE_PRIVATE)
            val previous = prefs.getLong("widget_layout_date_${appWidgetId}", 0)
            Log.d("widget", "previous : $previous")
            val now = Date().time
            Log.d("widget", "now : $now")
            val diff = now - previous
            Log.d("widget", "diff : $diff")
            return diff < 100
        }

        /**
         * Uses the same pattern as isLayoutRecent with a 30,000 ms window. Example: a request
         * saved at t reads as recent at t + 20,000 and no longer recent at t + 31,000. A missing
         * key reads as 0, so the first request is always allowed.
         */
        private fun isRequestRecent(context: Context, appWidgetId: Int): Boolean {
            val prefs = context.getSharedPreferences("jp.co.mivavio.piyolog.widget.RecentEventWidget", Context.MODE_PRIVATE)
            val previous = prefs.getLong("widget_request_date_${appWidgetId}", 0)
            Log.d("widget", "previous req : $previous")
            val now = Date().time
            Log.d("widget", "now req : $now")
            val diff = now - previous
            Log.d("widget", "diff req : $diff")
            return diff < 30 * 1000
        }

        /**
         * A birthdayValue of 0 means no birthday is set, and the age label is left empty.
         */
        private fun formatBabyAge(baby: Baby): String {
            val now = Date()
            return if (baby.birthdayValue != 0) {
                DateUtils.formatAge(baby.birthdayDate, now)
            } else {
                ""
            }
        }

        /**
         * Builds an explicit broadcast back to this provider carrying the action and widget id.
         * Using the widget id as request code keeps the PendingIntents of different widget
         * instances apart. FLAG_UPDATE_CURRENT refreshes the extras when a matching PendingIntent
         * already exists.
         */
        private fun createActionIntent(context: Context, action: String, appWidgetId: Int): PendingIntent {
            val intent = Intent(context, RecentEventWidget::class.java)
            intent.action = action
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            return PendingIntent.getBroadcast(context, appWidgetId, intent, flags)
        }

        /**
         * Adds the input type id and the chosen time to the action intent. Intent matching ignores
         * extras, so a button keeps one PendingIntent per action and widget id, and each call
         * overwrites its extras with the new type and time.
         */
        private fun createInputIntent(context: Context, action: String, inputType: InputType, time: Long, appWidgetId: Int): PendingIntent {
            val intent = Intent(context, RecentEventWidget::class.java)
            intent.action = action
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            intent.putExtra("inputType", inputType.id)
            intent.putExtra("time", time)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            return PendingIntent.getBroadcast(context, appWidgetId, intent, flags)
        }

        /**
         * apply() writes to disk in the background, but later reads from the same preferences
         * object already see the new value; isLayoutRecent depends on that.
         */
        private fun saveLayoutDate(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences("jp.co.mivavio.piyolog.widget.RecentEventWidget", Context.MODE_PRIVATE)
            prefs.edit().putLong("widget_layout_date_$appWidgetId", Date().time).apply()
        }


        /**
         * Read by isRequestRecent. updateWidget saves it right after starting a fetch.
         */
        private fun saveRequestDate(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences("jp.co.mivavio.piyolog.widget.RecentEventWidget", Context.MODE_PRIVATE)
            prefs.edit().putLong("widget_request_date_$appWidgetId", Date().time).apply()
        }

        /**
         * Builds a WidgetState from DataManager's latest local event in each category. refresh()
         * runs before the events are set, and the result is saved under this widget id. The baby
         * may be null here and is passed on as it is.
         */
        fun loadRecentEvents(context: Context, appWidgetId: Int) {
            Log.d("widget", "load recent event")
            val baby = RecentEventWidgetConfigureActivity.loadBaby(context, appWidgetId)
            val mealEvent = DataManager.getInstance().getLatestEvent(baby, EventCategory.MEAL)
            val sleepEvent = DataManager.getInstance().getLatestEvent(baby, EventCategory.SLEEP)
            val napkinEvent = DataManager.getInstance().getLatestEvent(baby, EventCategory.NAPKIN)
            val info = WidgetState()
            info.refresh()
            info.mealEvent = mealEvent
            info.sleepEvent = sleepEvent
            info.napkinEvent = napkinEvent
            info.save(context, appWidgetId)
        }

        /**
         * Asks the server for the recent events of one baby, sending the versions held in
         * recentInfo. It returns without a request when the profile or the measurement is missing.
         * The error path only logs, so the widget keeps what it shows until the next timer redraw.
         */
        fun fetchRecentEvents(context: Context, appWidgetId: Int, baby: Baby, recentInfo: WidgetState) {
            Log.d("widget", "load recent event from server")
            val userInfo = DataManager.getInstance().babyProfile ?: return
            val measurement = DataManager.getInstance().measurement ?: return
            WidgetApi.getInstance().requestRecentEvent(userInfo.name, measurement, baby.babyId, recentInfo.mainVersion, recentInfo.minorVersion, object : WidgetApi.RecentEventListener {
                override fun onError() {
                    Log.d("widget", "failed: request recent event")
                }

                // Reloads the state and cached events from storage, stamps lastUpdated so the
                // footer clock shows the time of this check, saves, and redraws.
                override fun onUnchanged() {
                    Log.d("widget", "no update: request recent event")
                    recentInfo.load(context, appWidgetId, "jp.co.mivavio.piyolog.widget.RecentEventWidget")
                    val helper = WidgetEvent.EventStore
                    recentInfo.mealEvent = helper.load(context, appWidgetId, EventCategory.MEAL)
                    recentInfo.sleepEvent = helper.load(context, appWidgetId, EventCategory.SLEEP)
                    recentInfo.napkinEvent = helper.load(context, appWidgetId, EventCategory.NAPKIN)
                    recentInfo.lastUpdated = Date().time
                    recentInfo.save(context, appWidgetId)
                    val appWidgetManager = AppWidgetManager.getInstance(context);
                    // This redraw runs isStale and isRequestRecent again. The request date was
                    // saved right after the fetch started, so a reply that arrives within 30
                    // seconds cannot trigger another fetch.
                    updateWidget(context, appWidgetManager, appWidgetId)
                }

                // Keeps the versions and the three events returned by the server in recentInfo,
                // stamps lastUpdated, saves, and redraws.
                override fun onUpdated(mainVersion: Int, minorVersion: Int, mealEvent: WidgetEvent?, sleepEvent: WidgetEvent?, napkinEvent: WidgetEvent?) {
                    Log.d("widget", "updated: request recent event")
                    recentInfo.mainVersion = mainVersion;
                    recentInfo.minorVersion = minorVersion;
                    recentInfo.mealEvent = mealEvent;
                    recentInfo.sleepEvent = sleepEvent;
                    recentInfo.napkinEvent = napkinEvent;
                    recentInfo.lastUpdated = Date().time
                    recentInfo.save(context, appWidgetId)
                    val appWidgetManager = AppWidgetManager.getInstance(context);
                    updateWidget(context, appWidgetManager, appWidgetId)
                }
            });
        }

        /**
         * Cancels this widget's previous alarm, if one is in the map, then sets a new one for 60
         * seconds from now. Every updateWidget call ends here, and the timer broadcast calls
         * updateWidget again, so the widget keeps redrawing about once a minute while the process
         * holds the map.
         */
        fun scheduleUpdateTimer(context: Context, appWidgetId: Int) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            getAlarmIntents()[appWidgetId]?.let {
                alarmManager.cancel(it)
            }
            val pendingIntent = createActionIntent(context, UPDATE_TIMER, appWidgetId)
            // An RTC alarm does not wake the device, and set() lets the system delay delivery, so
            // the 60 seconds is a lower bound.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 60 * 1000, pendingIntent)
            getAlarmIntents()[appWidgetId] = pendingIntent
        }

        /**
         * Draws the whole widget. The layout date is saved before the baby lookup, so even a call
         * that returns early because no baby is stored still stops updateWidgetAsync for the next
         * 100 ms. When no baby is found, updateAppWidget is never reached and the widget keeps its
         * previous content.
         */
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            Log.d("Widget", "update widget:$appWidgetId")
            // save recent layout date
            saveLayoutDate(context, appWidgetId);

            // updateAppWidget at the end applies this full RemoteViews. It replaces what the
            // earlier partial updates set, so the modal and loading overlays return to whatever
            // the layout declares.
            val views = RemoteViews(context.packageName, R.layout.recent_event_widget)
            val baby = RecentEventWidgetConfigureActivity.loadBaby(context, appWidgetId) ?: return
            views.setTextViewText(R.id.baby_name_label, baby.nicknameValue)
            views.setTextViewText(R.id.baby_age_label, formatBabyAge(baby))
            views.setImageViewResource(R.id.baby_sex_image_view, IconThemeManager.instance.getSexDrawableId(context, baby.sexEnum))
            // setInt calls setBackgroundResource on the remote view with the drawable ids from the
            // baby's colour.
            views.setInt(R.id.top_bar, "setBackgroundResource", baby.loadBabyColor(context).getTopBarDrawable())
            views.setInt(R.id.root_layout, "setBackgroundResource", baby.loadBabyColor(context).getBorderDrawable())
            views.setImageViewResource(R.id.sleep_begin_button, IconThemeManager.instance.getMenuDrawableId(context, InputType.SLEEP_BEGIN))
            views.setImageViewResource(R.id.sleep_end_button, IconThemeManager.instance.getMenuDrawableId(context, InputType.SLEEP_END))
            views.setImageViewResource(R.id.napkin_pee_button, IconThemeManager.instance.getMenuDrawableId(context, InputType.PEE))
            views.setImageViewResource(R.id.napkin_poo_button, IconThemeManager.instance.getMenuDrawableId(context, InputType.POO))
            views.setImageViewResource(R.id.napkin_pee_poo_button, IconThemeManager.instance.getMenuDrawableId(context, InputType.PEE_POO))

            // The stored state supplies the versions and lastUpdated. Its three events are then
            // replaced by those cached in WidgetEvent.EventStore for this widget.
            val recentInfo = WidgetState()
            recentInfo.load(context, appWidgetId, "jp.co.mivavio.piyolog.widget.RecentEventWidget")
            val helper = WidgetEvent.EventStore
            recentInfo.mealEvent = helper.load(context, appWidgetId, EventCategory.MEAL)
            recentInfo.sleepEvent = helper.load(context, appWidgetId, EventCategory.SLEEP)
            recentInfo.napkinEvent = helper.load(context, appWidgetId, EventCategory.NAPKIN)

            // A category shows its details only when its event is non-null and isRecent. Otherwise
            // the detail views are hidden and the "no event" label is shown. The sleep and napkin
            // blocks below follow the same pattern.
            val mealInfo = recentInfo.mealEvent
            if (mealInfo != null && mealInfo.isRecent) {
                views.setTextViewText(R.id.meal_time_label, mealInfo.getTimeText())
                views.setTextViewText(R.id.meal_before_time_label, mealInfo.getTimeAgo())
                views.setTextViewText(R.id.meal_summary_label, mealInfo.getDescription())
                views.setImageViewResource(R.id.meal_icon_image_view, IconThemeManager.instance.getEventDrawableId(context, mealInfo.type))
                views.setViewVisibility(R.id.meal_time_label, View.VISIBLE)
                views.setViewVisibility(R.id.meal_before_time_label, View.VISIBLE)
                views.setViewVisibility(R.id.meal_icon_image_view, View.VISIBLE)
                views.setViewVisibility(R.id.meal_summary_label, View.VISIBLE)
                views.setViewVisibility(R.id.meal_no_event_label, View.INVISIBLE)
            } else {
                views.setViewVisibility(R.id.meal_time_label, View.INVISIBLE)
                views.setViewVisibility(R.id.meal_before_time_label, View.INVISIBLE)
                views.setViewVisibility(R.id.meal_icon_image_view, View.INVISIBLE)
                views.setViewVisibility(R.id.meal_summary_label, View.INVISIBLE)
                views.setViewVisibility(R.id.meal_no_event_label, View.VISIBLE)
            }

            val sleepInfo = recentInfo.sleepEvent
            if (sleepInfo != null && sleepInfo.isRecent) {
                views.setTextViewText(R.id.sleep_time_label, sleepInfo.getTimeText())
                views.setTextViewText(R.id.sleep_before_time_label, sleepInfo.getTimeAgo())
                views.setTextViewText(R.id.sleep_summary_label, sleepInfo.getDescription())
                views.setImageViewResource(R.id.sleep_icon_image_view, IconThemeManager.instance.getEventDrawableId(context, sleepInfo.type))
                views.setViewVisibility(R.id.sleep_time_label, View.VISIBLE)
                views.setViewVisibility(R.id.sleep_before_time_label, View.VISIBLE)
                views.setViewVisibility(R.id.sleep_summary_label, View.VISIBLE)
                views.setViewVisibility(R.id.sleep_icon_image_view, View.VISIBLE)
                views.setViewVisibility(R.id.sleep_no_event_label, View.INVISIBLE)
            } else {
                views.setViewVisibility(R.id.sleep_time_label, View.INVISIBLE)
                views.setViewVisibility(R.id.sleep_before_time_label, View.INVISIBLE)
                views.setViewVisibility(R.id.sleep_summary_label, View.INVISIBLE)
                views.setViewVisibility(R.id.sleep_icon_image_view, View.INVISIBLE)
                views.setViewVisibility(R.id.sleep_no_event_label, View.VISIBLE)
            }

            val napkinInfo = recentInfo.napkinEvent
            if (napkinInfo != null && napkinInfo.isRecent) {
                views.setTextViewText(R.id.napkin_time_label, napkinInfo.getTimeText())
                views.setTextViewText(R.id.napkin_before_time_label, napkinInfo.getTimeAgo())
                views.setTextViewText(R.id.napkin_summary_label, napkinInfo.getDescription())
                // A positive rightTime picks the pee drawable; otherwise the icon follows the
                // event type.
                views.setImageViewResource(R.id.napkin_icon_image_view, if (napkinInfo.rightTime > 0) {
                    IconThemeManager.instance.getPeeDrawableId(context)
                }else {
                    IconThemeManager.instance.getEventDrawableId(context, napkinInfo.type)
                })
                views.setViewVisibility(R.id.napkin_time_label, View.VISIBLE)
                views.setViewVisibility(R.id.napkin_before_time_label, View.VISIBLE)
                views.setViewVisibility(R.id.napkin_summary_label, View.VISIBLE)
                views.setViewVisibility(R.id.napkin_icon_image_view, View.VISIBLE)
                views.setViewVisibility(R.id.napkin_no_event_label, View.INVISIBLE)
            } else {
                views.setViewVisibility(R.id.napkin_time_label, View.INVISIBLE)
                views.setViewVisibility(R.id.napkin_before_time_label, View.INVISIBLE)
                views.setViewVisibility(R.id.napkin_summary_label, View.INVISIBLE)
                views.setViewVisibility(R.id.napkin_icon_image_view, View.INVISIBLE)
                views.setViewVisibility(R.id.napkin_no_event_label, View.VISIBLE)
            }

            // The footer shows the hour and minute of lastUpdated, which the fetch callbacks set.
            views.setTextViewText(R.id.date_text_view, Localizer.getInstance().formatClockTime(RealmQueries.getInstance().hourOf(recentInfo.lastUpdated), RealmQueries.getInstance().minuteOf(recentInfo.lastUpdated)))

            views.setOnClickPendingIntent(R.id.sleep_end_button, createActionIntent(context, SLEEP_END_BUTTON, appWidgetId))
            views.setOnClickPendingIntent(R.id.sleep_begin_button, createActionIntent(context, SLEEP_BEGIN_BUTTON, appWidgetId))
            views.setOnClickPendingIntent(R.id.napkin_pee_button, createActionIntent(context, NAPKIN_PEE_BUTTON, appWidgetId))
            views.setOnClickPendingIntent(R.id.napkin_poo_button, createActionIntent(context, NAPKIN_POO_BUTTON, appWidgetId))
            views.setOnClickPendingIntent(R.id.napkin_pee_poo_button, createActionIntent(context, NAPKIN_PEE_POO_BUTTON, appWidgetId))

            views.setOnClickPendingIntent(R.id.cancel_button, createActionIntent(context, CANCEL_BUTTON, appWidgetId))
            views.setOnClickPendingIntent(R.id.setting_button, createActionIntent(context, SETTING_BUTTON, appWidgetId))

            // A tap on the events area opens InitialActivity, using the widget id as request code.
            views.setOnClickPendingIntent(R.id.recent_events_layout, PendingIntent.getActivity(context, appWidgetId,
                Intent(context, InitialActivity::class.java),
                PendingIntent.FLAG_MUTABLE
            ))

            // A server fetch runs only when the stored state is stale and no request went out in
            // the last 30 seconds. This branch also schedules the timer, so the widget keeps
            // redrawing even when the fetch callback never calls updateWidget again.
            if (recentInfo.isStale() && !isRequestRecent(context, appWidgetId)) {
                // The loading label stays visible until a later updateWidget decides no fetch is
                // needed.
                views.setViewVisibility(R.id.loading_text_view, View.VISIBLE)
                scheduleUpdateTimer(context, appWidgetId)
                fetchRecentEvents(context, appWidgetId, baby, recentInfo)
                saveRequestDate(context, appWidgetId)
            } else {
                Log.d("widget", "not need remote update")
                views.setViewVisibility(R.id.loading_text_view, View.INVISIBLE)
                scheduleUpdateTimer(context, appWidgetId)
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * The isLayoutRecent check runs on the IO dispatcher, then the redraw switches to the main
         * dispatcher. Example: after a redraw at time t, a call at t + 50 ms is dropped. Each call
         * starts a new CoroutineScope that is not tied to any lifecycle.
         */
        fun updateWidgetAsync(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            CoroutineScope(Dispatchers.IO).launch {
                if (!isLayoutRecent(context, appWidgetId)) {
                    withContext(Dispatchers.Main) {
                        updateWidget(context, appWidgetManager, appWidgetId)
                    }
                }
            }
        }

        /**
         * Calls updateWidget directly, so the 100 ms layout check does not apply to timer redraws.
         */
        fun updateFromTimer(context: Context, appWidgetId: Int) {
            Log.d("widget", "update from timer")
            // update layout
            val appWidgetManager = AppWidgetManager.getInstance(context);
            updateWidget(context, appWidgetManager, appWidgetId)
        }
        /**
         * For each instance of this provider, rebuilds the state from local data and then redraws,
         * on the calling thread.
         */
        fun updateAllWidgets(context: Context) {
            Log.d("Widget", "update widgets")
            val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
            val ids: IntArray = appWidgetManager.getAppWidgetIds(ComponentName(context, RecentEventWidget::class.java))
            for (appWidgetId in ids) {
                loadRecentEvents(context, appWidgetId)
                updateWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }
}
