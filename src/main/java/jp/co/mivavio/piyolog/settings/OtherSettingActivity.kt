/*
 * Settings screen listing display options: feeding time bar visibility, next-feed prediction and
 * progress bar, plus an optional childcare support tab row. Rows are built from two parallel lists
 * of titles and subtitles read against shared preferences, then handed to the inherited adapter.
 * Tapping row 0 opens a choice dialog that writes the preference and rebuilds the list; row 1
 * opens another screen.
 */
package jp.co.mivavio.piyolog.settings

import alexa.SettingsActivity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ListView
import jp.co.mivavio.piyolog.AppController
import jp.co.mivavio.piyolog.R

class OtherSettingActivity : SettingsActivity() {

    private var settingsListView: ListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.other_setting_options_title)

        // Logs an analytics event each time this screen is created.
        AppController.getInstance().logEvent("enable_research_opt_out")
        // Only the row position is used to pick the action.
        listView.setOnItemClickListener { _, _, position, _ -> onSettingItemClick(position) }
        buildSettingItems()
    }

    /**
     * Rebuilds every row from current preferences; called on create and again after the time bar
     * dialog saves a choice.
     */
    fun buildSettingItems() {
        val preferences = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        val settingItems = ArrayList<HashMap<String, String>>()
        val titles = ArrayList<String>()
        val subtitles = ArrayList<String>()

        // Titles and subtitles must be added in the same order and number, since rows pair them by
        // index.
        titles.add(getString(R.string.setting_feeding_bar_visibility))
        titles.add(getString(R.string.setting_option_predict_next_time))
        titles.add(getString(R.string.setting_option_progress_bar))
        if (SHOW_CHILDCARE_SUPPORT_TAB) {
            titles.add("子育て支援タブの表示")
        }

        // A missing key counts as visible, since the default is false.
        if (preferences.getBoolean("time_bar_is_hidden", false)) {
            subtitles.add(getString(R.string.setting_feeding_bar_is_hidden))
        } else {
            subtitles.add(getString(R.string.setting_feeding_bar_is_visible))
        }
        subtitles.add(getString(R.string.setting_option_predict_next_time_description))
        subtitles.add(getString(R.string.setting_option_progress_bar_subtitle))
        if (SHOW_CHILDCARE_SUPPORT_TAB) {
            subtitles.add(
                if (preferences.getBoolean("enable_childcare_support_tab", true)) {
                    getString(R.string.setting_feeding_bar_is_visible)
                } else {
                    getString(R.string.setting_feeding_bar_is_hidden)
                },
            )
        }

        // Each row is a map with "Title" and "SubTitle" keys.
        for (index in titles.indices) {
            val settingItem = HashMap<String, String>()
            settingItem["Title"] = titles[index]
            settingItem["SubTitle"] = subtitles[index]
            settingItems.add(settingItem)
        }

        // If the adapter is null, nothing is shown or refreshed.
        adapter?.setItems(settingItems)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Row 0 picks whether the feeding time bar is shown ("time_bar_is_hidden"), row 1 opens the
     * next-feed prediction settings. The progress bar row has no screen in this version.
     */
    private fun onSettingItemClick(position: Int) {
        when (position) {
            0 -> {
                val preferences = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
                // The current choice is preselected: hidden maps to index 1, visible to 0.
                val hidden = preferences.getBoolean("time_bar_is_hidden", false)
                val labels = arrayOf<CharSequence>(
                    getString(R.string.setting_feeding_bar_is_visible),
                    getString(R.string.setting_feeding_bar_is_hidden)
                )
                AlertDialog.Builder(this)
                    .setTitle(R.string.setting_feeding_bar_visibility)
                    .setSingleChoiceItems(labels, if (hidden) 1 else 0) { dialog, which ->
                        preferences.edit().putBoolean("time_bar_is_hidden", which == 1).apply()
                        buildSettingItems()
                        dialog.dismiss()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
            // Any other position, such as the progress bar row at 2, does nothing.
            1 -> startActivity(Intent(applicationContext, NextNursingSettingActivity::class.java))
        }
    }

    companion object {
        /** This version of the app has no childcare support tab, so its row stays out. */
        private const val SHOW_CHILDCARE_SUPPORT_TAB = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar up arrow closes this screen.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
