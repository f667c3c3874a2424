/*
 * Lets the user pick which non-deleted baby a recent-event widget instance shows, and stores that
 * choice in shared preferences keyed by the widget id. onCreate reads the widget id from the
 * launching intent and fills a single-choice list of nicknames through refreshBabyList. Tapping a
 * row saves that baby's id and redraws the list, so the checkmark follows the stored value. The
 * setup button, or a first setup detected by isUnset, loads recent events, updates the widget and
 * returns the widget id with RESULT_OK. The companion helpers share one preferences file and are
 * the only readers and writers of the per-widget key here.
 */
package jp.co.mivavio.piyolog.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import io.realm.RealmResults
import jp.co.mivavio.piyolog.R
import app.model.Baby
import app.model.DataManager

/**
 * The configuration screen for the [RecentEventWidget] AppWidget.
 */
class RecentEventWidgetConfigureActivity : Activity() {

    /**
     * Stays invalid unless the launching intent carries the widget id, which makes onCreate finish
     * early.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Replaced on every refresh, so a row position in onBabySelected indexes the same query that
     * filled the adapter.
     */
    private lateinit var babies: RealmResults<Baby>
    lateinit var mBabyListView: ListView
    private lateinit var selectBabyAdapter: ArrayAdapter<String>

    private fun onSetupClicked(view: View) {
        Log.d("widget", "setup clicked:" + appWidgetId)

        // It is the responsibility of the configuration activity to update the app widget
        val appWidgetManager = AppWidgetManager.getInstance(this@RecentEventWidgetConfigureActivity)
        // Events are loaded before updateWidget draws them, and only then is the result set and
        // the activity finished.
        RecentEventWidget.loadRecentEvents(this, appWidgetId!!)
        RecentEventWidget.updateWidget(this, appWidgetManager, appWidgetId)

        // Make sure we pass back the original appWidgetId
        val resultValue = Intent().also {
            it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        setResult(RESULT_OK, resultValue)
        Log.d("widget", "set result:" + appWidgetId)

        finish()
    }

    private fun onBabySelected(av: AdapterView<*>?, ui: View?, position: Int, selectedId: Long) {
        // The position matches babies because refreshBabyList adds nicknames in query order.
        val baby = babies[position]
        saveBaby(this@RecentEventWidgetConfigureActivity, appWidgetId, baby!!)
        refreshBabyList()
    }

    private fun refreshBabyList() {
        babies = DataManager.getInstance().realm
            .where(Baby::class.java)
            .equalTo("deleted", false)
            .findAll().sort("createdAt")

        selectBabyAdapter.clear()

        // A null here, meaning no stored baby, matches no row, so selected stays -1 and nothing is
        // checked.
        val selectedBabyId = loadBaby(this@RecentEventWidgetConfigureActivity, appWidgetId)?.babyIdValue
        var selected = -1

        // If the stored id belongs to the third baby in createdAt order, selected ends at 2 and
        // that row is checked.
        for(i in 0 until babies.size){
            val b = babies[i]
            selectBabyAdapter.add(b!!.nicknameValue)
            if(b.babyIdValue == selectedBabyId)
                selected = i
        }

        selectBabyAdapter.notifyDataSetChanged()
        if(selected >= 0)
            mBabyListView.setItemChecked(selected, true)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set the result to CANCELED.
        setResult(RESULT_CANCELED)

        // The cancelled result was set first, so a finish or back press before setup reports
        // failure to the widget host.
        setContentView(R.layout.recent_event_widget_configure)
        mBabyListView = findViewById<View>(R.id.appwidget_baby_list) as ListView
        findViewById<View>(R.id.add_button).setOnClickListener { onSetupClicked(it) }

        // Find the widget id from the intent.
        (intent?.extras)?.let {
            appWidgetId = it.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // Whether this is the first setup of this widget id
        val isFirstSetup = isUnset(this@RecentEventWidgetConfigureActivity, appWidgetId)

        // Single choice with the checked row layout shows one checkmark, which setItemChecked
        // moves in refreshBabyList.
        mBabyListView.choiceMode = ListView.CHOICE_MODE_SINGLE
        val list = mutableListOf<String>()
        selectBabyAdapter = ArrayAdapter<String>(
            this, android.R.layout.simple_list_item_checked, list)
        mBabyListView.setAdapter(selectBabyAdapter)
        mBabyListView.setOnItemClickListener { av, ui, position, selectedId ->
            onBabySelected(av, ui, position, selectedId)
        }

        // When a baby is already stored for this widget, its id is written back under the same
        // key.
        val b = loadBaby(this@RecentEventWidgetConfigureActivity, appWidgetId)
        if(b != null){
            saveBaby(this@RecentEventWidgetConfigureActivity, appWidgetId, b)
        }

        refreshBabyList()

        // Only for a new setup (when the widget is first created)
        if(isFirstSetup) {
            Log.d("widget", "initial setup")
            val appWidgetManager =
                AppWidgetManager.getInstance(this@RecentEventWidgetConfigureActivity)
            RecentEventWidget.loadRecentEvents(this, appWidgetId!!)
            RecentEventWidget.updateWidget(this, appWidgetManager, appWidgetId)

            // Make sure we pass back the original appWidgetId
            val resultValue = Intent().also {
                it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            setResult(RESULT_OK, resultValue)
            Log.d("widget", "set result:" + appWidgetId)

            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        /**
         * The full key is this prefix plus the widget id, so widget 17 uses appwidget_baby_id_17.
         */
        private val babyIdKeyPrefix = "appwidget_baby_id_"

        // Write the baby id to the SharedPreferences object for this widget
        internal fun saveBaby(context: Context, appWidgetId: Int, baby: Baby) {
            val prefs = context.getSharedPreferences("jp.co.mivavio.piyolog.widget.RecentEventWidget", Context.MODE_PRIVATE).edit()
            prefs.putString(babyIdKeyPrefix + appWidgetId, baby.babyIdValue)
            Log.d("widget", "save baby pref:" + baby.babyIdValue)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so an immediate loadBaby sees the new id.
            prefs.apply()
        }

        // Read the baby id from the SharedPreferences object for this widget
        internal fun loadBaby(context: Context, appWidgetId: Int): Baby? {
            val prefs = context.getSharedPreferences("jp.co.mivavio.piyolog.widget.RecentEventWidget", Context.MODE_PRIVATE)
            val babyId = prefs.getString(babyIdKeyPrefix + appWidgetId, null)
            Log.d("widget", "load baby pref:" + babyId)
            return DataManager.getInstance().getBaby(context, babyId)
        }

        // Indicate not initialized
        internal fun isUnset(context: Context, appWidgetId: Int): Boolean {
            val prefs = context.getSharedPreferences("jp.co.mivavio.piyolog.widget.RecentEventWidget", Context.MODE_PRIVATE)
            // True only while no id is stored for this widget; saveBaby makes it false and
            // removeBabyId makes it true again.
            return prefs.getString(babyIdKeyPrefix + appWidgetId, null) == null
        }

        internal fun removeBabyId(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences("jp.co.mivavio.piyolog.widget.RecentEventWidget", Context.MODE_PRIVATE).edit()
            prefs.remove(babyIdKeyPrefix + appWidgetId)
            prefs.apply()
        }

    }


}
