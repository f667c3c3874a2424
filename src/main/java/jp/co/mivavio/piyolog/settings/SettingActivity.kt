/*
 * Shows the top settings list and starts the screen of the tapped row. The adapter rows and the
 * click lookup are both built from one list, so their positions line up. A nested dialog fragment
 * offers a single-choice list; its caller must set the title, items, checked row and listener
 * before it is shown, because the dialog reads them only when it is built.
 */
package jp.co.mivavio.piyolog.settings

import alexa.SettingsActivity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.DialogFragment
import jp.co.mivavio.piyolog.R

/**
 * Settings top screen (opened from the menu tab). Each row opens one settings screen; the row
 * order of [rows] is the order shown.
 */
class SettingActivity : SettingsActivity() {

    /**
     * Pairs a title string resource with the activity class that is started for that row.
     */
    private class Row(val titleRes: Int, val screen: Class<*>)

    private val rows = listOf(
        Row(R.string.fragment_setting_general_title, CustomizeGeneralActivity::class.java),
        Row(R.string.tab_home_name, CustomizeRecordActivity::class.java),
        Row(R.string.order_action_button_title, OrderActionButtonActivity::class.java),
        Row(R.string.tab_summary_name, CustomizeSummaryActivity::class.java),
        Row(R.string.tab_curve_name, CustomizeGrowthActivity::class.java),
        Row(R.string.fragment_setting_select_theme_color, BabyColorListActivity::class.java),
        Row(R.string.icon_theme, IconThemeActivity::class.java),
        Row(R.string.other_setting_options_title, OtherSettingActivity::class.java),
        Row(R.string.fragment_setting_alexa_settings, AlexaSettingActivity::class.java),
        Row(R.string.fragment_setting_google_assistant_settings, GoogleAssistantSettingActivity::class.java),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.tab_settings_name)

        /**
         * The clicked position indexes rows directly. This holds because the adapter items below
         * are mapped from rows in the same order, so adding a row needs no other change.
         */
        listView.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(applicationContext, rows[position].screen))
        }

        /**
         * Each row becomes a map with the keys the inherited adapter reads, and the subtitle is
         * always empty here. If adapter is null, no rows are set.
         */
        adapter?.setItems(rows.map { mapOf("Title" to getString(it.titleRes), "SubTitle" to "") })
        adapter?.notifyDataSetChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's home (up) button closes this screen instead of being passed on.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Single-choice list dialog: [dialogTitle], the items, the checked row and a listener that
     * gets the tapped row (the listener dismisses the dialog itself).
     */
    class SelectionDialogFragment : DialogFragment() {
        var dialogTitle: String = ""
        private var items: List<String> = emptyList()
        /**
         * -1 leaves no row checked in the dialog.
         */
        private var selectedIndex = -1
        private var itemClickListener: DialogInterface.OnClickListener? = null

        fun setItems(items: List<String>) {
            this.items = items
        }

        fun setSelectedIndex(index: Int) {
            selectedIndex = index
        }

        fun setItemClickListener(listener: DialogInterface.OnClickListener) {
            itemClickListener = listener
        }

        override fun onDestroy() {
            super.onDestroy()
            // The listener is dropped on destroy so the fragment no longer holds the caller's
            // callback.
            itemClickListener = null
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(activity)
                .setTitle(dialogTitle)
                .setSingleChoiceItems(items.toTypedArray<CharSequence>(), selectedIndex, itemClickListener)
                .setNegativeButton(R.string.cancel, null)
                .create()
        }
    }
}
