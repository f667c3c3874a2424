/*
 * Shows a two-row settings list for customizing the summary: a meal summary entry and the
 * week-start weekday. Rows are rebuilt in both onCreate and onResume. Tapping row 0 or 1 opens its
 * settings screen, and any other position does nothing. Each row is a map with "Title" and
 * "SubTitle" keys, handed to the inherited adapter.
 */
package jp.co.mivavio.piyolog.settings

import alexa.SettingsActivity
import android.content.Context
import app.common.DateUtils
import jp.co.mivavio.piyolog.R
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView

class CustomizeSummaryActivity : SettingsActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.tab_summary_name)
        listView.setOnItemClickListener { parent, view, position, id ->
            onSummaryItemClick(this@CustomizeSummaryActivity, parent, view, position, id)
        }
        // setup items
        buildSummaryItems()
    }

    /**
     * Rebuilds the rows on return, so that subtitles pick up any preference changes made while the
     * activity was in the background.
     */
    override fun onResume() {
        super.onResume()
        buildSummaryItems()
    }

    /**
     * Summary(記録設定) の各項目をタップ
     */
    private fun onSummaryItemClick(
        parent: CustomizeSummaryActivity,
        adapterView: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Positions follow the order in which buildSummaryItems adds rows, so reordering those
        // rows requires changing this mapping too.
        val nextActivity = when (position) {
            0 -> MealSettingActivity::class.java
            1 -> WeekdayActivity::class.java
            else -> return
        }
        val intent = Intent(parent.applicationContext, nextActivity)
        parent.startActivity(intent)
    }

    /**
     * サマリ項目を構築
     */
    private fun buildSummaryItems() {

        val items = mutableListOf<Map<String, Any>>()

        val titles = java.util.ArrayList<String>()
        val details = java.util.ArrayList<String>()

        // ごはんの集計項目
        titles.add(getString(R.string.fragment_setting_record_setting_meal_summary))
        // The empty subtitle keeps details aligned index-for-index with titles.
        details.add("")

        // 週の始まり曜日
        titles.add(getString(R.string.activity_weekday_title))
        val pref = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        // If the preference is missing, the default 1 is passed to fromCalendarDay.
        val dayOfWeek = DateUtils.Weekday.fromCalendarDay(
            pref.getInt(
                "week_start_at",
                1
            )
        )
        details.add(getString(dayOfWeek.titleResId))

        val count = titles.size
        for (i in 0 until count) {
            val item = HashMap<String, Any>().apply {
                this["Title"] = titles[i]
                this["SubTitle"] = details[i]
            }
            items.add(item)
        }
        adapter?.setItems(items)
        adapter?.notifyDataSetChanged()
    }
}
