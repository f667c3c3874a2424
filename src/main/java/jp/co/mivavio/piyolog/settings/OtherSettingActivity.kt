package jp.co.mivavio.piyolog.settings

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import jp.co.mivavio.piyolog.R
import unnamed.CalendarFormatterHolder
import unnamed.EventLogger
import unnamed.SettingItemClickListener
import unnamed.SettingListActivity
import unnamed.SettingsListView

class OtherSettingActivity : SettingListActivity() {

    private var settingsListView: SettingsListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.other_setting_options_title)

        EventLogger.instance().logEvent("enable_research_opt_out")
        // Taps on rows are handled by SettingItemClickListener rather than by this activity.
        listView().onItemClickListener = SettingItemClickListener(this, 18)
        buildSettingItems()
    }

    fun buildSettingItems() {
        // This is the same "PiyoLogData" preferences file that ClientList uses.
        val preferences = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        val settingItems = ArrayList<HashMap<String, String>>()
        val titles = ArrayList<String>()
        val subtitles = ArrayList<String>()

        titles.add(getString(R.string.setting_feeding_bar_visibility))
        titles.add(getString(R.string.setting_option_predict_next_time))
        titles.add(getString(R.string.setting_option_progress_bar))
        // The childcare support row is added to titles and subtitles under the same flag check.
        // That keeps both lists the same length and in the same order.
        if (CalendarFormatterHolder.current().showChildcareSupportTab) {
            titles.add("子育て支援タブの表示")
        }

        // This key stores "hidden", so true shows the hidden subtitle. When unset, the bar counts
        // as visible.
        if (preferences.getBoolean("time_bar_is_hidden", false)) {
            subtitles.add(getString(R.string.setting_feeding_bar_is_hidden))
        } else {
            subtitles.add(getString(R.string.setting_feeding_bar_is_visible))
        }
        subtitles.add(getString(R.string.setting_option_predict_next_time_description))
        subtitles.add(getString(R.string.setting_option_progress_bar_subtitle))
        if (CalendarFormatterHolder.current().showChildcareSupportTab) {
            subtitles.add(
                if (preferences.getBoolean("enable_childcare_support_tab", true)) {
                    getString(R.string.setting_feeding_bar_is_visible)
                } else {
                    getString(R.string.setting_feeding_bar_is_hidden)
                },
            )
        }

        // Titles and subtitles are parallel lists. A title added without its subtitle would pair
        // rows wrongly or make subtitles[index] throw.
        for (index in titles.indices) {
            val settingItem = HashMap<String, String>()
            settingItem["Title"] = titles[index]
            settingItem["SubTitle"] = subtitles[index]
            settingItems.add(settingItem)
        }

        // If there is no adapter, nothing is shown or refreshed.
        adapter?.items = settingItems
        adapter?.notifyDataSetChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
