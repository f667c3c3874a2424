/*
 * Configures one home-screen widget, identified by appWidgetId: the user picks a baby and
 * customizes three event-category slots and five input-type slots. Each choice is stored in a
 * private SharedPreferences file under keys built from the widget id and, for slots, the slot
 * index. Tapping a slot starts a selector activity for result. onActivityResult saves the returned
 * index and value, then rebuilds that list. The activity result starts as RESULT_CANCELED and
 * becomes RESULT_OK with the widget id only after RecentEventWidget2.WidgetUpdater.updateWidget
 * has run. That happens on the add button, or at once when no baby id was stored for the widget
 * yet.
 */
package jp.co.mivavio.piyolog.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import app.input.InputType
import io.realm.RealmResults
import jp.co.mivavio.piyolog.R
import app.model.Baby
import app.model.DataManager
import app.widget.EventCategory

class RecentEventWidgetConfigureActivity2 : Activity() {

    /**
     * Live Realm results of non-deleted babies sorted by createdAt. Baby list rows map to it by
     * position, so the click handler indexes into it, and it is reassigned whenever the adapter is
     * refilled.
     */
    private lateinit var babies: RealmResults<Baby>
    private lateinit var mBabyListView: ListView
    private lateinit var selectBabyAdapter: ArrayAdapter<String?>
    private lateinit var mInputTypeListView: ListView
    private lateinit var selectInputTypeAdapter: ArrayAdapter<String?>
    private lateinit var mEventCategoryListView: ListView
    private lateinit var selectEventCategoryAdapter: ArrayAdapter<String?>
    /**
     * Every preference key embeds this id, so it must be read from the launch intent before any
     * preference access.
     */
    private var appWidgetId = 0

    /**
     * These codes let onActivityResult tell which selector returned. Each selector echoes back the
     * slot index it was given.
     */
    private val inputTypeRequestCode = 5234
    private val eventCategoryRequestCode = 9872

    /**
     * Slot keys join prefix, widget id, "_" and slot index. For example, widget 17, input-type
     * slot 2 becomes "appwidget_input_type_17_2". The baby key has no index.
     */
    companion object WidgetPrefs {
        private const val PREFS_NAME = "jp.co.mivavio.piyolog.widget.RecentEventWidget"
        private val babyIdKeyPrefix = "appwidget_baby_id_"
        private val inputTypeKeyPrefix = "appwidget_input_type_"
        private val eventCategoryKeyPrefix = "appwidget_event_category_"

        /**
         * A widget counts as new only while no baby id is stored for it. Stored slot values do not
         * affect the answer.
         */
        fun isNewWidget(context: Context, appWidgetId: Int): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val babyId = prefs.getString(babyIdKeyPrefix + appWidgetId, null)
            return (babyId == null)
        }

        /**
         * apply() writes to disk asynchronously, but later reads in the same process see the new
         * value at once.
         */
        fun saveBaby(context: Context, appWidgetId: Int, baby: Baby) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            prefs.putString(babyIdKeyPrefix + appWidgetId, baby.babyId)
            Log.d("widget", "save baby pref:" + baby.babyId)
            prefs.apply()
        }

        /**
         * The stored id, which may be null when nothing was saved, is handed straight to
         * DataManager.getBaby, which decides the result.
         */
        fun loadBaby(context: Context, appWidgetId: Int): Baby? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val babyId = prefs.getString(babyIdKeyPrefix + appWidgetId, null)
            Log.d("widget", "load baby pref:" + babyId)
            return DataManager.getInstance().getBaby(context, babyId)
        }

        fun removeBabyId(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            prefs.remove(babyIdKeyPrefix + appWidgetId)
            prefs.apply()
        }

        fun saveInputType(context: Context, appWidgetId: Int, index: Int, inputType: InputType) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            prefs.putInt(inputTypeKeyPrefix + appWidgetId + "_" + index, inputType.id)
            prefs.apply()
        }

        /**
         * An unset slot falls back to defaultType's id, which is mapped back through
         * InputType.fromId. So defaults and saved values take the same path.
         */
        fun loadInputType(context: Context, appWidgetId: Int, index: Int, defaultType: InputType): InputType {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return InputType.fromId(prefs.getInt(inputTypeKeyPrefix + appWidgetId + "_" + index, defaultType.id))
        }

        fun removeInputType(context: Context, appWidgetId: Int, index: Int) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            prefs.remove(inputTypeKeyPrefix + appWidgetId + "_" + index)
            prefs.apply()
        }

        fun saveEventCategory(context: Context, appWidgetId: Int, index: Int, eventCategory: EventCategory) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            prefs.putInt(eventCategoryKeyPrefix + appWidgetId + "_" + index, eventCategory.code)
            prefs.apply()
        }

        /**
         * Same fallback scheme as loadInputType, using the category code and
         * EventCategory.fromCode.
         */
        fun loadEventCategory(context: Context, appWidgetId: Int, index: Int, defaultCategory: EventCategory): EventCategory {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return EventCategory.fromCode(prefs.getInt(eventCategoryKeyPrefix + appWidgetId + "_" + index, defaultCategory.code))
        }

        fun removeEventCategory(context: Context, appWidgetId: Int, index: Int) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            prefs.remove(eventCategoryKeyPrefix + appWidgetId + "_" + index)
            prefs.apply()
        }
    }

    /**
     * Refreshes the widget before reporting RESULT_OK with the id, so the host gets an already
     * drawn widget. finish() then closes the screen.
     */
    private var addClickListener = View.OnClickListener {

        Log.d("widget", "setup clicked:" + appWidgetId)
        val context = this@RecentEventWidgetConfigureActivity2
        val appWidgetManager = AppWidgetManager.getInstance(context)
        RecentEventWidget2.WidgetUpdater.updateWidget(context, appWidgetManager, appWidgetId)
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(Activity.RESULT_OK, resultValue)
        Log.d("widget", "set result:" + appWidgetId)
        finish()
    }

    /**
     * Only indexes 0 to 2 are requested by updateEventCategoryAdapter. Any other index falls back
     * to MEAL.
     */
    private fun defaultCategoryForIndex(index: Int): EventCategory {
        return when (index) {
            0 -> EventCategory.MEAL
            1 -> EventCategory.SLEEP
            2 -> EventCategory.NAPKIN
            else -> EventCategory.MEAL
        }
    }

    /**
     * Covers the five slots 0 to 4 filled by updateInputTypeAdapter. Other indexes get OTHER.
     */
    private fun defaultInputTypeForIndex(index: Int): InputType {
        return when (index) {
            0 -> InputType.SLEEP_END
            1 -> InputType.SLEEP_BEGIN
            2 -> InputType.PEE
            3 -> InputType.POO
            4 -> InputType.PEE_POO
            else -> InputType.OTHER
        }
    }

    /**
     * Rebuilds the rows in slot order, so a row's position equals the slot index that its click
     * passes to the selector.
     */
    private fun updateEventCategoryAdapter() {
        selectEventCategoryAdapter.clear()

        val indexes = 0 until 3
        for (i in indexes) {
            val defaultCategory = defaultCategoryForIndex(i)
            val eventCategory = WidgetPrefs.loadEventCategory(this, appWidgetId, i, defaultCategory)
            val widgetEventCategory = eventCategory.getLabel(this)
            selectEventCategoryAdapter.add(widgetEventCategory)
        }
        selectEventCategoryAdapter.notifyDataSetChanged()
    }

    /**
     * Five rows, one per slot. Unsaved slots show the default label for their index.
     */
    private fun updateInputTypeAdapter() {
        selectInputTypeAdapter.clear()

        val indexes = 0 until 5
        for (i in indexes) {
            val defaultInputType = defaultInputTypeForIndex(i)
            val inputType = WidgetPrefs.loadInputType(this, appWidgetId, i, defaultInputType)
            selectInputTypeAdapter.add(inputType.getLabel())
        }
        selectInputTypeAdapter.notifyDataSetChanged()
    }

    /**
     * Re-queries the babies, refills the names in the same order, then checks the row whose babyId
     * matches the stored one. For example, if the stored baby is third by createdAt,
     * checkedPosition becomes 2. If nothing matches, the value stays -1 and no row is checked
     * here.
     */
    private fun reloadBabies() {
        babies = DataManager.getInstance().realm.where(Baby::class.java)
                .equalTo("deleted", false)
                .findAll().sort("createdAt")
        selectBabyAdapter.clear()

        val selectedBaby = WidgetPrefs.loadBaby(this, appWidgetId)
        run {
            var checkedPosition = -1
            for (i in babies.indices) {
                // The non-null assertion relies on every result row being present.
                babies[i]!!.let { baby ->
                    selectBabyAdapter.add(baby.nickname)
                    if (selectedBaby != null && baby.babyId == selectedBaby.babyId) {
                        checkedPosition = i
                    }
                }
            }
            selectBabyAdapter.notifyDataSetChanged()
            if (checkedPosition >= 0) {
                mBabyListView.setItemChecked(checkedPosition, true)
            }
        }
    }

    /**
     * Canceled results are ignored. A missing intent or a missing "index" extra returns without
     * saving. A missing value extra defaults to 0 before it is mapped back to a type or category.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == inputTypeRequestCode) {

                data?:return

                if (data?.hasExtra("index") == false) return

                val index = data.getIntExtra("index", 0)
                val rawValue = data.getIntExtra("inputType", 0)
                val inputType = InputType.fromId(rawValue)
                WidgetPrefs.saveInputType(this, appWidgetId, index, inputType)
                updateInputTypeAdapter()
            }
            if (requestCode == eventCategoryRequestCode) {

                data?:return

                if (data?.hasExtra("index") == false) return

                val index = data.getIntExtra("index", 0)
                val code = data.getIntExtra("eventCategory", 0)
                val eventCategory = EventCategory.fromCode(code)
                WidgetPrefs.saveEventCategory(this, appWidgetId, index, eventCategory)
                updateEventCategoryAdapter()
            }
        }
    }

    public override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        // Setting CANCELED first means that backing out, or the early finish below, reports the
        // widget as not configured.
        setResult(Activity.RESULT_CANCELED)
        setContentView(R.layout.recent_event_widget_configure2)

        mBabyListView = findViewById(R.id.appwidget_baby_list)
        mInputTypeListView = findViewById(R.id.appwidget_input_type_list)
        mEventCategoryListView = findViewById(R.id.appwidget_event_category_list)
        findViewById<View>(R.id.add_button).setOnClickListener(addClickListener)

        val extras = intent.extras
        if (extras != null) {
            // INVALID_APPWIDGET_ID is 0, so a missing extra and no extras at all both leave 0 and
            // reach the finish below.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // Read before the baby is re-saved below, so it reflects the stored state at launch.
        val isNew = WidgetPrefs.isNewWidget(this, appWidgetId)

        mBabyListView.choiceMode = ListView.CHOICE_MODE_SINGLE
        selectBabyAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_checked, mutableListOf<String?>())
        mBabyListView.adapter = selectBabyAdapter
        // Saving and then reloading moves the check mark to the tapped baby's row.
        mBabyListView.setOnItemClickListener { parent, view, position, id ->
            babies[position]!!.let { baby ->
                WidgetPrefs.saveBaby(this, appWidgetId, baby)
            }
            reloadBabies()
        }

        selectInputTypeAdapter = ArrayAdapter<String?>(this, android.R.layout.simple_list_item_1, mutableListOf<String?>())
        mInputTypeListView.adapter = selectInputTypeAdapter
        // The tapped position is the slot index sent as "index" and returned unchanged with the
        // result.
        mInputTypeListView.setOnItemClickListener { parent, view, position, id ->
            val intent = Intent(this, SelectWidgetInputTypeActivity::class.java)
            intent.putExtra("index", position)
            startActivityForResult(intent, inputTypeRequestCode)
        }

        selectEventCategoryAdapter = ArrayAdapter<String?>(this, android.R.layout.simple_list_item_1, mutableListOf<String?>())
        mEventCategoryListView.adapter = selectEventCategoryAdapter
        mEventCategoryListView.setOnItemClickListener { parent, view, position, id ->
            val intent = Intent(this, SelectWidgetEventCategoryActivity::class.java)
            intent.putExtra("index", position)
            startActivityForResult(intent, eventCategoryRequestCode)
        }

        // Stores the babyId of whatever baby DataManager returns for the saved id. Nothing happens
        // when it returns null.
        WidgetPrefs.loadBaby(this, appWidgetId)?.let { baby ->
            WidgetPrefs.saveBaby(this, appWidgetId, baby)
        }

        // These must run after the three adapters above are created, because each one clears and
        // fills its adapter.
        reloadBabies()
        updateInputTypeAdapter()
        updateEventCategoryAdapter()

        // 최초 생성 시 그냥 추가
        if (isNew) {
            // A new widget skips the configuration screen and follows the same
            // update-then-RESULT_OK steps as the add button.
            Log.d("widget", "initial setup")
            val context = this@RecentEventWidgetConfigureActivity2
            val appWidgetManager = AppWidgetManager.getInstance(context)
            RecentEventWidget2.WidgetUpdater.updateWidget(context, appWidgetManager, appWidgetId)
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(Activity.RESULT_OK, resultValue)
            Log.d("widget", "set result:" + appWidgetId)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
