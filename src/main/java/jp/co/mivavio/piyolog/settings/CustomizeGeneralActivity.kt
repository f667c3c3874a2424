/*
 * Builds the general settings list and edits each row's stored choice through single-choice
 * dialogs backed by the PiyoLogData preferences. onCreate routes list taps to handleItemClick and
 * then fills the list. A tap either opens another activity or shows one of the nested dialog
 * fragments, pre-set to the stored value. When an item is picked, the fragment's listener calls
 * back here; the activity writes the value, rebuilds the list and dismisses the dialog. Night mode
 * is the exception: it goes to AppController and the activity is recreated.
 */
package jp.co.mivavio.piyolog.settings

import alexa.SettingsActivity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import app.common.Localizer
import jp.co.mivavio.piyolog.AppController
import jp.co.mivavio.piyolog.R

class CustomizeGeneralActivity : SettingsActivity() {
    /**
     * Request code sent with the language screen launch so that its result can be told apart from
     * other activity results.
     */
    private val languageRequestCode = 8712

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(R.string.fragment_setting_general_title)
        }
        listView.setOnItemClickListener { parent, view, i, l -> handleItemClick(parent, view, i, l) }
        // The list is filled only after the click listener is set; refreshSettingList also runs
        // again after each stored choice changes.
        refreshSettingList()
    }

    /**
     * i is the row position built in refreshSettingList: 0 is night mode, 1 unit system, 2
     * language and 3 age notation. 4 is the extra row added only when Localizer reports Japanese.
     * Any other position falls through to the empty branch.
     */
    private fun handleItemClick(parent: AdapterView<*>?, view: View?, i: Int, l: Long) {
        when (i) {
            0 -> showNightModeDialog()
            1 -> {
                val unitSystemActivity = Intent(
                    applicationContext, UnitSystemActivity::class.java
                )
                startActivity(unitSystemActivity)
            }
            2 -> openLanguageScreen()
            3 -> showAgeNotationDialog()
            4 -> showAfterBirthDaysDialog()
            else -> {}
        }
    }

    /**
     * Pre-checks the label at the stored after_birth_days_mode index, or 0 when the key is unset,
     * because the stored value is the label position itself.
     */
    private fun showAfterBirthDaysDialog() {
        val dialog = AfterBirthDaysModeDialogFragment()
        val userValues = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        val index = userValues.getInt("after_birth_days_mode", 0)
        dialog.setSelectedIndex(index)
        dialog.setChoiceListener(
            DialogInterface.OnClickListener { dialogInterface, i ->
                onAfterBirthDaysSelected(dialogInterface, i)
            }
        )

        dialog.show(supportFragmentManager, "AfterBirthDaysMode")
    }

    /**
     * which is the tapped label position and is saved as is. The list is refreshed before
     * dismissing so the row's subtitle, which reads the same key, shows the new choice at once.
     */
    private fun onAfterBirthDaysSelected(dialogInterface: DialogInterface, which: Int) {
        val saveFile = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        saveFile.edit().putInt("after_birth_days_mode", which).apply()

        refreshSettingList()
        dialogInterface.dismiss()
    }

    /**
     * Same flow as the after-birth-days dialog, but for age_notation: 0 selects the first (year)
     * label and 1 the second (week) label.
     */
    private fun showAgeNotationDialog() {
        val dialog = AgeNotationDialogFragment()
        val userValues = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        val index = userValues.getInt("age_notation", 0)
        dialog.setSelectedIndex(index)
        dialog.setChoiceListener(
            DialogInterface.OnClickListener { dialogInterface, i ->
                onAgeNotationSelected(dialogInterface, i)
            }
        )

        dialog.show(supportFragmentManager, "AfterBirthDaysMode")
    }

    private fun onAgeNotationSelected(dialogInterface: DialogInterface, which: Int) {
        val saveFile = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        saveFile.edit().putInt("age_notation", which).apply()
        refreshSettingList()
        dialogInterface.dismiss()
    }

    /**
     * Opened for a result, tagged with languageRequestCode.
     */
    private fun openLanguageScreen() {
        val intent = Intent(applicationContext, LanguageActivity::class.java)
        startActivityForResult(intent, languageRequestCode)
    }

    /**
     * The stored night_mode is an AppCompatDelegate constant used directly as the label index.
     * This works because MODE_NIGHT_NO is 1 and MODE_NIGHT_YES is 2, matching the off and on
     * labels. A stored MODE_NIGHT_FOLLOW_SYSTEM (-1) is mapped to 0 by setSelectedIndex.
     */
    private fun showNightModeDialog() {
        val dialog = NightModeDialogFragment()
        val userValues = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        val index = userValues.getInt("night_mode", AppCompatDelegate.MODE_NIGHT_NO)
        dialog.setSelectedIndex(index)
        dialog.setChoiceListener(
            DialogInterface.OnClickListener { dialogInterface, i ->
                onNightModeSelected(dialogInterface, i)
            }
        )

        dialog.show(supportFragmentManager, "NightMode")
    }

    /**
     * The label position equals an AppCompatDelegate mode: 0 is MODE_NIGHT_AUTO_TIME, 1 is
     * MODE_NIGHT_NO and 2 is MODE_NIGHT_YES. From API level Q on, position 0 becomes
     * MODE_NIGHT_FOLLOW_SYSTEM, so tapping the first label there passes -1 instead of 0.
     */
    private fun onNightModeSelected(dialogInterface: DialogInterface, which: Int) {

        var nightMode = which
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && which == 0) {
            nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }

        AppController.getInstance().setNightMode(nightMode)

        // Recreating applies the new theme and rebuilds the list. The dialog is not dismissed
        // here; the fragment's own onPause closes it while the activity is torn down.
        recreate()
    }

    private fun refreshSettingList() {
        // Each entry is a map with Title and SubTitle keys for the adapter. Titles and subtitles
        // are built as parallel lists, so every title needs exactly one subtitle at the same
        // position, or the indexed loop below fails.
        val data = ArrayList<Map<String, Any>>()

        val generalTitles = ArrayList<String>()
        generalTitles.add(getString(R.string.fragment_setting_general_night_mode))
        generalTitles.add(getString(R.string.fragment_setting_unit_system_title))
        generalTitles.add(getString(R.string.activity_language_title))
        generalTitles.add(getString(R.string.fragment_setting_customize_age_notation))
        // The fifth row exists only for Japanese. Its subtitle is added under the same check
        // further down so the two lists stay aligned.
        if (Localizer.getInstance().isJapanese) {
            generalTitles.add("生後日数")
        }

        val generalSubTitles = ArrayList<String>()
        val userValues1 = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        when (userValues1.getInt(
            "night_mode",
            AppCompatDelegate.MODE_NIGHT_NO
        )) {
            // Both automatic modes show one shared label, chosen by OS version the same way as the
            // dialog's first label, so a stored 0 or -1 reads the same.
            AppCompatDelegate.MODE_NIGHT_AUTO_TIME, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> {
                generalSubTitles.add(
                    getString(
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) R.string.night_mode_auto
                        else R.string.night_mode_follow_system
                    )
                )
            }
            AppCompatDelegate.MODE_NIGHT_YES -> {
                generalSubTitles.add(getString(R.string.night_mode_on))
            }
            AppCompatDelegate.MODE_NIGHT_NO -> {
                generalSubTitles.add(getString(R.string.night_mode_off))
            }
            else -> {
                // Any other stored value shows an empty subtitle instead of failing.
                generalSubTitles.add("")
            }
        }

        // The unit system and language rows have no subtitle, but each still needs an empty entry
        // to keep positions aligned.
        generalSubTitles.add("")

        generalSubTitles.add("")

        val userValues2 = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        // Stored 0 and 1 map to the two age notation labels; any other value leaves the subtitle
        // blank.
        when (userValues2.getInt("age_notation", 0)) {
            0 -> {
                generalSubTitles.add(getString(R.string.age_notation_year))
            }
            1 -> {
                generalSubTitles.add(getString(R.string.age_notation_week))
            }
            else -> {
                generalSubTitles.add("")
            }
        }
        if (Localizer.getInstance().isJapanese) {
            val userValues3 = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            // A stored 0 shows the same text as the dialog's first label; any other value shows
            // the second.
            generalSubTitles.add(if (userValues3.getInt("after_birth_days_mode", 0) == 0) "満日数" else "数え日数")
        }

        for (i in generalTitles.indices) {
            val item = HashMap<String, Any>()
            item["Title"] = generalTitles[i]
            item["SubTitle"] = generalSubTitles[i]
            data.add(item)
        }

        // adapter comes from SettingsActivity; if it is null, the built list is dropped and
        // nothing is shown.
        if (adapter != null) {
            adapter!!.setItems(data)
        }
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * The caller must call setSelectedIndex and setChoiceListener before show, because
     * onCreateDialog reads those fields when it builds the dialog.
     */
    class AfterBirthDaysModeDialogFragment : DialogFragment() {

        private var selectedIndex = 0

        private var choiceListener: DialogInterface.OnClickListener? = null

        private val labels = arrayOf<CharSequence>("満日数", "数え日数")

        fun setSelectedIndex(index: Int) {
            this.selectedIndex = index
        }

        fun setChoiceListener(dialogInterface: DialogInterface.OnClickListener) {
            this.choiceListener = dialogInterface
        }

        /**
         * Dropping the listener releases the callback that refers back to the activity.
         */
        override fun onDestroy() {
            super.onDestroy()
            choiceListener = null
        }

        /**
         * The listener and index are plain fields, not saved in the Bundle, so the dialog is
         * closed on pause rather than restored later without a listener.
         */
        override fun onPause() {
            super.onPause()
            dismiss()
        }

        /**
         * Tapping an item calls choiceListener with the item's position. Cancel has no listener,
         * so it only closes the dialog and leaves the preference unchanged.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(activity)
                .setTitle("生後日数")
                .setSingleChoiceItems(labels, selectedIndex, choiceListener)
                .setNegativeButton(R.string.cancel, null)
                .create()
        }
    }

    /**
     * Same shape as AfterBirthDaysModeDialogFragment. The labels are read through AppController
     * when the fragment is constructed.
     */
    class AgeNotationDialogFragment : DialogFragment() {

        private var selectedIndex = 0

        private var choiceListener: DialogInterface.OnClickListener? = null

        private val labels = arrayOf<CharSequence>(
            AppController.getInstance().getString(R.string.age_notation_year),
            AppController.getInstance().getString(R.string.age_notation_week)
        )

        fun setSelectedIndex(index: Int) {
            this.selectedIndex = index
        }

        fun setChoiceListener(dialogInterface: DialogInterface.OnClickListener) {
            this.choiceListener = dialogInterface
        }

        override fun onDestroy() {
            super.onDestroy()
            choiceListener = null
        }

        override fun onPause() {
            super.onPause()
            dismiss()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(activity)
                .setTitle(activity?.getString(R.string.fragment_setting_customize_age_notation))
                .setSingleChoiceItems(labels, selectedIndex, choiceListener)
                .setNegativeButton(R.string.cancel, null)
                .create()
        }
    }

    /**
     * Label order follows the AppCompatDelegate values: 0 is automatic or follow-system, 1 is off
     * and 2 is on.
     */
    class NightModeDialogFragment : DialogFragment() {

        private var selectedIndex = 1

        private var choiceListener: DialogInterface.OnClickListener? = null

        private val labels = arrayOf<CharSequence>(
            AppController.getInstance().getString(
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) R.string.night_mode_auto
                else R.string.night_mode_follow_system),
            AppController.getInstance().getString(R.string.night_mode_off),
            AppController.getInstance().getString(R.string.night_mode_on))

        fun setSelectedIndex(index: Int) {
            // MODE_NIGHT_FOLLOW_SYSTEM is stored as -1, which is not a valid list position, so it
            // is shown as the first label.
            this.selectedIndex = if (index == -1) 0 else index
        }

        fun setChoiceListener(dialogInterface: DialogInterface.OnClickListener) {
            this.choiceListener = dialogInterface
        }

        override fun onDestroy() {
            super.onDestroy()
            choiceListener = null
        }

        override fun onPause() {
            super.onPause()
            dismiss()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(activity)
                .setTitle(R.string.fragment_setting_general_night_mode)
                .setSingleChoiceItems(labels, selectedIndex, choiceListener)
                .setNegativeButton(R.string.cancel, null)
                .create()
        }
    }
}
