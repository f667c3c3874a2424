/*
 * Shows the record-customization settings as a ten-row list and lets the user change the stored
 * value behind each row. onCreate routes row taps by position: rows 0 and 1 open other activities,
 * and rows 2 to 9 open a single-choice dialog. Each show method reads the current value from the
 * PiyoLogData preferences and preselects the matching choice. It then gives the dialog a listener
 * that writes the tapped index back, calls refreshSettingList to rebuild every subtitle from the
 * same preferences, and dismisses. The row order in refreshSettingList and the position switch in
 * onCreate must stay in step.
 */
package jp.co.mivavio.piyolog.settings

import alexa.SettingsActivity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import jp.co.mivavio.piyolog.AppController
import jp.co.mivavio.piyolog.R

/**
 * カスタマイズ - 記録
 */
class CustomizeRecordActivity : SettingsActivity() {

    /**
     * Rebuilds the whole list from scratch. Titles and subtitles are collected as two parallel
     * lists, paired by index into maps keyed Title and SubTitle, and handed to the base class's
     * adapter. Both lists must have the same length, or the pairing loop reads past the end of
     * subTitleList. If adapter is null, the list is left unchanged.
     */
    private fun refreshSettingList() {
        val mapList = ArrayList<Map<String, Any>>()

        // The order of these titles is the row order, and it is what the position numbers in
        // onCreate's click switch refer to.
        val titleList = ArrayList<String>()
        titleList.add(getString(R.string.fragment_setting_record_setting_input_type))
        titleList.add(getString(R.string.fragment_setting_record_setting_custom_event))
        titleList.add(getString(R.string.fragment_setting_record_setting_cell_size))
        titleList.add(getString(R.string.fragment_setting_customize_quantity_input))
        titleList.add(getString(R.string.fragment_setting_record_setting_number_input))
        titleList.add(getString(R.string.fragment_setting_record_setting_time_input))
        titleList.add(getString(R.string.fragment_setting_record_setting_enable_nursing_timer))
        titleList.add(getString(R.string.fragment_setting_record_setting_milk_time))
        titleList.add(getString(R.string.fragment_setting_milk_timer_sound))
        titleList.add(getString(R.string.fragment_setting_record_setting_enable_search))

        val subTitleList = ArrayList<String>()
        // Rows 0 and 1 open separate screens and show no current value, so their subtitles are
        // empty strings.
        subTitleList.add("")
        subTitleList.add("")
        // Every setting on this screen lives in this private preferences file, and the dialog
        // listeners write to the same keys.
        val pref = this.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)

        val tmp = pref.getInt("event_cell_size", 0)
        // Stored cell-size codes are 0 for normal, 1 for small and anything else for large. A
        // missing key reads as 0, so the row shows normal.
        when (tmp) {
            0 -> subTitleList.add(getString(R.string.fragment_setting_record_setting_cell_size_normal))
            1 -> subTitleList.add(getString(R.string.fragment_setting_record_setting_cell_size_small))
            else -> subTitleList.add(getString(R.string.fragment_setting_record_setting_cell_size_large))
        }

        // Quantity input uses 0, or a missing key, for the selection style; any other value shows
        // the number style.
        if (pref.getInt("drink_input_mode", 0) == 0) {
            subTitleList.add(getString(R.string.fragment_setting_record_setting_number_input_selection))
        } else {
            subTitleList.add(getString(R.string.fragment_setting_record_setting_number_input_number))
        }
        // Unlike drink_input_mode, a missing number_input_mode defaults to 1 and shows the number
        // label. showNumberInputDialog uses the same default, so the list and the dialog agree.
        if (pref.getInt("number_input_mode", 1) == 0) {
            subTitleList.add(getString(R.string.fragment_setting_record_setting_number_input_selection))
        } else {
            subTitleList.add(getString(R.string.fragment_setting_record_setting_number_input_number))
        }
        // Time input code 0, or a missing key, means the clock style; any other value means the
        // spinner.
        if (pref.getInt("time_input_mode", 0) == 0) {
            subTitleList.add(getString(R.string.fragment_setting_record_settint_time_input_clock))
        } else {
            subTitleList.add(getString(R.string.fragment_setting_record_settint_time_input_spinner))
        }
        // A missing key counts as enabled, the same default that showNursingTimerDialog reads.
        if (pref.getBoolean("enable_nursing_timer", true)) {
            subTitleList.add(getString(R.string.fragment_setting_on))
        } else {
            subTitleList.add(getString(R.string.fragment_setting_off))
        }
        // Milk timer code 0, or a missing key, records the start time; any other value records the
        // end.
        if (pref.getInt("milk_timer_record_mode", 0) == 0) {
            subTitleList.add(getString(R.string.fragment_setting_record_setting_milk_time_start))
        } else {
            subTitleList.add(getString(R.string.fragment_setting_record_setting_milk_time_end))
        }
        if (pref.getBoolean("milk_timer_sound", true)) {
            subTitleList.add(getString(R.string.fragment_setting_milk_timer_sound_on))
        } else {
            subTitleList.add(getString(R.string.fragment_setting_milk_timer_sound_off))
        }

        if (pref.getBoolean("enable_search", true)) {
            subTitleList.add(getString(R.string.fragment_setting_on))
        } else {
            subTitleList.add(getString(R.string.fragment_setting_off))
        }

        // Pairs title i with subtitle i, producing one map per row in display order.
        for (i in titleList.indices) {
            val map = HashMap<String, Any>()
            map["Title"] = titleList[i]
            map["SubTitle"] = subTitleList[i]
            mapList.add(map)
        }
        adapter?.setItems(mapList)
        // Notifying after replacing the items makes the ListView redraw with the new subtitles.
        adapter?.notifyDataSetChanged()
    }

    /**
     * The boolean is shown as a two-choice dialog with On at index 0 and Off at index 1, so the
     * listener stores which == 0 as the new value.
     */
    private fun showNursingTimerDialog() {
        val dialog = NursingTimerDialog()
        val pref = this.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        dialog.setEnabled(pref.getBoolean("enable_nursing_timer", true))
        dialog.setClickListener { thisDialog, which ->
            pref.edit().putBoolean("enable_nursing_timer", which == 0).apply()
            // apply updates the in-memory preferences at once, so this refresh already reads the
            // new value even though the disk write happens asynchronously.
            refreshSettingList()
            // Tapping a single-choice item does not close an AlertDialog by itself, so the
            // listener dismisses it after saving.
            thisDialog.dismiss()
        }
        dialog.show(supportFragmentManager, "EnableNursingTimer")
    }

    /**
     * Same on/off pattern as the nursing timer, applied to the enable_search key.
     */
    private fun showSearchDialog() {
        val dialog = SearchDialog()
        val pref = this.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        dialog.setEnabled(pref.getBoolean("enable_search", true))
        dialog.setClickListener { thisDialog, which ->
            pref.edit().putBoolean("enable_search", which == 0).apply()
            refreshSettingList()
            thisDialog.dismiss()
        }
        dialog.show(supportFragmentManager, "EnableSearch")
    }

    /**
     * The dialog lists small, normal and large at indices 0, 1 and 2, which differs from the
     * stored codes, so both directions are translated. A stored 0 (normal) preselects index 1, and
     * tapping index 0 (small) stores 1. Any stored value other than 0 or 1 preselects large, and
     * tapping index 2 stores 2.
     */
    private fun showCellSizeDialog() {
        val dialog = CellSizeDialog()
        val pref = this.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        val tmp = pref.getInt("event_cell_size", 0)
        when (tmp) {
            0 -> dialog.setSelectedIndex(1)
            1 -> dialog.setSelectedIndex(0)
            else -> dialog.setSelectedIndex(2)
        }
        dialog.setClickListener { thisDialog, which ->
            when (which) {
                0 -> pref.edit().putInt("event_cell_size", 1).apply()
                1 -> pref.edit().putInt("event_cell_size", 0).apply()
                else -> pref.edit().putInt("event_cell_size", 2).apply()
            }
            refreshSettingList()
            thisDialog.dismiss()
        }
        dialog.show(supportFragmentManager, "MilkTimerRecordMode")
    }

    /**
     * The tapped index is stored unchanged: 0 records the start time and 1 the end, matching the
     * subtitle logic in refreshSettingList.
     */
    private fun showMilkTimerModeDialog() {
        val dialog = MilkTimerModeDialog()
        val pref = this.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        dialog.setSelectedIndex(pref.getInt("milk_timer_record_mode", 0))
        dialog.setClickListener { thisDialog, which ->
            pref.edit().putInt("milk_timer_record_mode", which).apply()
            refreshSettingList()
            thisDialog.dismiss()
        }
        dialog.show(supportFragmentManager, "MilkTimerRecordMode")
    }

    /**
     * Sound on is index 0, so which == 0 stores true. A missing key counts as on.
     */
    private fun showMilkTimerSoundDialog() {
        val dialog = MilkTimerSoundDialog()
        val pref = this.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        dialog.setEnabled(pref.getBoolean("milk_timer_sound", true))
        dialog.setClickListener { thisDialog, which ->
            pref.edit().putBoolean("milk_timer_sound", which == 0).apply()
            refreshSettingList()
            thisDialog.dismiss()
        }
        dialog.show(supportFragmentManager, "MilkTimerSound")
    }

    /**
     * Number input and quantity input share ChoiceModeDialog; only the title, the preselected
     * index and the key differ. Index 0 is the selection style and index 1 the number style,
     * matching the subtitles in refreshSettingList.
     */
    private fun showNumberInputDialog() {
        val dialog = ChoiceModeDialog()
        val title = getString(R.string.fragment_setting_record_setting_number_input)
        dialog.setTitle2(title)
        val pref = this.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        // The default of 1 must match the one used in refreshSettingList, or the dialog and the
        // row would disagree on a fresh install.
        dialog.setSelectedIndex(pref.getInt("number_input_mode", 1))
        dialog.setClickListener { thisDialog, which ->
            pref.edit().putInt("number_input_mode", which).apply()
            refreshSettingList()
            thisDialog.dismiss()
        }
        dialog.show(supportFragmentManager, "NumberInputMode")
    }

    /**
     * Stores into drink_input_mode, which refreshSettingList shows on row 3. Its missing-key
     * default is 0, unlike number_input_mode.
     */
    private fun showQuantityInputDialog() {
        val dialog = ChoiceModeDialog()
        val title = getString(R.string.fragment_setting_customize_quantity_input)
        dialog.setTitle2(title)
        val pref = this.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        dialog.setSelectedIndex(pref.getInt("drink_input_mode", 0))
        dialog.setClickListener { thisDialog, which ->
            pref.edit().putInt("drink_input_mode", which).apply()
            refreshSettingList()
            thisDialog.dismiss()
        }
        dialog.show(supportFragmentManager, "QuantityInputMode")
    }

    /**
     * The tapped index is stored unchanged: 0 selects the clock style and 1 the spinner.
     */
    private fun showTimeInputDialog() {
        val dialog = TimeInputModeDialog()
        val pref = this.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        dialog.setSelectedIndex(pref.getInt("time_input_mode", 0))
        dialog.setClickListener { thisDialog, which ->
            pref.edit().putInt("time_input_mode", which).apply()
            refreshSettingList()
            thisDialog.dismiss()
        }
        dialog.show(supportFragmentManager, "NumberInputMode")
    }

    /**
     * The list is filled once here and afterwards only by dialog listeners, so returning from the
     * two activity rows does not rebuild it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // actionbarの設定
        val actionBar = this.supportActionBar
        actionBar?.setTitle(R.string.tab_home_name)

        // position is the row index, so each branch must match the order in which
        // refreshSettingList adds titles.
        listView.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                // Rows 0 and 1 start other screens instead of opening a dialog, and nothing here
                // reads a result back from them.
                0 -> startActivity(Intent(applicationContext, PreInputEventTypeActivity::class.java))
                1 -> startActivity(Intent(applicationContext, EditCustomEventActivity::class.java))
                2 -> showCellSizeDialog()
                3 -> showQuantityInputDialog()
                4 -> showNumberInputDialog()
                5 -> showTimeInputDialog()
                6 -> showNursingTimerDialog()
                7 -> showMilkTimerModeDialog()
                8 -> showMilkTimerSoundDialog()
                9 -> showSearchDialog()
            }
        }
        refreshSettingList()
    }

    // 数量選択ダイアログ
    class ChoiceModeDialog : DialogFragment() {
        /**
         * Labels are resolved through AppController's instance when the fragment object is
         * constructed. Their order defines the index passed to the click listener as which.
         */
        private val CHOICES = arrayOf(
                AppController.getInstance().getString(R.string.fragment_setting_record_setting_number_input_selection),
                AppController.getInstance().getString(R.string.fragment_setting_record_setting_number_input_number)
        )

        /**
         * Set through setTitle2 before show. If it is never set, the dialog gets an empty title.
         */
        private var title = ""
        fun setTitle2(title: String) {
            this.title = title
        }

        /**
         * Index of the item shown as checked when the dialog opens.
         */
        private var selectedIndex = 0
        fun setSelectedIndex(index: Int) {
            selectedIndex = index
        }

        /**
         * Stored only as a field rather than in fragment arguments. It is cleared in onDestroy so
         * that the fragment stops holding the lambda, which captures the activity.
         */
        private var clickListener: DialogInterface.OnClickListener? = null
        fun setClickListener(listener: DialogInterface.OnClickListener) {
            this.clickListener = listener
        }

        override fun onDestroy() {
            super.onDestroy()
            clickListener = null
        }

        /**
         * Dismissing on pause keeps the dialog from outliving the foreground screen. Its title,
         * index and listener exist only in fields set before show, and a recreated fragment would
         * not have them.
         */
        override fun onPause() {
            super.onPause()
            dismiss()
        }

        /**
         * Tapping an item calls clickListener with that item's index. Cancel has no listener and
         * only closes the dialog, so nothing is saved.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setSingleChoiceItems(CHOICES, selectedIndex, clickListener)
                    .setNegativeButton(R.string.cancel, null)
                    .create()
        }
    }

    // 時刻入力方式選択ダイアログ
    class TimeInputModeDialog : DialogFragment() {
        /**
         * Index 0 is the clock style and 1 the spinner, the same codes stored under
         * time_input_mode.
         */
        private val CHOICES = arrayOf(
                AppController.getInstance().getString(R.string.fragment_setting_record_settint_time_input_clock),
                AppController.getInstance().getString(R.string.fragment_setting_record_settint_time_input_spinner)
        )

        private var selectedIndex = 0
        fun setSelectedIndex(index: Int) {
            selectedIndex = index
        }

        private var clickListener: DialogInterface.OnClickListener? = null
        fun setClickListener(listener: DialogInterface.OnClickListener) {
            this.clickListener = listener
        }

        override fun onDestroy() {
            super.onDestroy()
            clickListener = null
        }

        override fun onPause() {
            super.onPause()
            dismiss()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(activity)
                    .setTitle(R.string.fragment_setting_record_setting_time_input)
                    .setSingleChoiceItems(CHOICES, selectedIndex, clickListener)
                    .setNegativeButton(R.string.cancel, null)
                    .create()
        }
    }

    /**
     * Index 0 is start and 1 is end, the same codes stored under milk_timer_record_mode.
     */
    class MilkTimerModeDialog : DialogFragment() {
        private val CHOICES = arrayOf(
                AppController.getInstance().getString(R.string.fragment_setting_record_setting_milk_time_start),
                AppController.getInstance().getString(R.string.fragment_setting_record_setting_milk_time_end)
        )

        private var selectedIndex = 0
        fun setSelectedIndex(index: Int) {
            selectedIndex = index
        }

        private var clickListener: DialogInterface.OnClickListener? = null
        fun setClickListener(listener: DialogInterface.OnClickListener) {
            this.clickListener = listener
        }

        override fun onDestroy() {
            super.onDestroy()
            clickListener = null
        }

        override fun onPause() {
            super.onPause()
            dismiss()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(activity)
                    .setTitle(R.string.fragment_setting_record_setting_milk_time)
                    .setSingleChoiceItems(CHOICES, selectedIndex, clickListener)
                    .setNegativeButton(R.string.cancel, null)
                    .create()
        }
    }

    /**
     * Choices run small, normal, large, an order that differs from the stored event_cell_size
     * codes. showCellSizeDialog translates between the two in both directions.
     */
    class CellSizeDialog : DialogFragment() {
        private val CHOICES = arrayOf(
                AppController.getInstance().getString(R.string.fragment_setting_record_setting_cell_size_small),
                AppController.getInstance().getString(R.string.fragment_setting_record_setting_cell_size_normal),
                AppController.getInstance().getString(R.string.fragment_setting_record_setting_cell_size_large)
        )

        /**
         * Defaults to normal, index 1, until the activity calls setSelectedIndex.
         */
        private var selectedIndex = 1
        fun setSelectedIndex(index: Int) {
            selectedIndex = index
        }

        private var clickListener: DialogInterface.OnClickListener? = null
        fun setClickListener(listener: DialogInterface.OnClickListener) {
            this.clickListener = listener
        }

        override fun onDestroy() {
            super.onDestroy()
            clickListener = null
        }

        override fun onPause() {
            super.onPause()
            dismiss()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(activity)
                    .setTitle(R.string.fragment_setting_record_setting_cell_size)
                    .setSingleChoiceItems(CHOICES, selectedIndex, clickListener)
                    .setNegativeButton(R.string.cancel, null)
                    .create()
        }
    }

    /**
     * On is index 0 and Off index 1; setEnabled and the activity's which == 0 check both rely on
     * this order.
     */
    class NursingTimerDialog : DialogFragment() {
        private val CHOICES = arrayOf(
                AppController.getInstance().getString(R.string.fragment_setting_on),
                AppController.getInstance().getString(R.string.fragment_setting_off)
        )

        /**
         * Preselects Off until setEnabled is called. The activity always calls setEnabled before
         * showing the dialog.
         */
        private var selectedIndex = 1
        fun setEnabled(enabled: Boolean) {
            selectedIndex = if (enabled) 0 else 1
        }

        private var clickListener: DialogInterface.OnClickListener? = null
        fun setClickListener(listener: DialogInterface.OnClickListener) {
            this.clickListener = listener
        }

        override fun onDestroy() {
            super.onDestroy()
            clickListener = null
        }

        override fun onPause() {
            super.onPause()
            dismiss()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(activity)
                    .setTitle(R.string.fragment_setting_record_setting_enable_nursing_timer)
                    .setSingleChoiceItems(CHOICES, selectedIndex, clickListener)
                    .setNegativeButton(R.string.cancel, null)
                    .create()
        }
    }

    /**
     * On is index 0. The activity saves which == 0 as the milk_timer_sound flag.
     */
    class MilkTimerSoundDialog : DialogFragment() {
        private val CHOICES = arrayOf(
                AppController.getInstance().getString(R.string.fragment_setting_milk_timer_sound_on),
                AppController.getInstance().getString(R.string.fragment_setting_milk_timer_sound_off)
        )

        /**
         * Unlike the other two on/off dialogs, this one preselects On until setEnabled is called.
         */
        private var selectedIndex = 0
        fun setEnabled(enabled: Boolean) {
            selectedIndex = if (enabled) 0 else 1
        }

        private var clickListener: DialogInterface.OnClickListener? = null
        fun setClickListener(listener: DialogInterface.OnClickListener) {
            this.clickListener = listener
        }

        override fun onDestroy() {
            super.onDestroy()
            clickListener = null
        }

        override fun onPause() {
            super.onPause()
            dismiss()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(activity)
                    .setTitle(R.string.fragment_setting_milk_timer_sound)
                    .setSingleChoiceItems(CHOICES, selectedIndex, clickListener)
                    .setNegativeButton(R.string.cancel, null)
                    .create()
        }
    }

    /**
     * Same on/off layout as NursingTimerDialog, with Off preselected until setEnabled is called.
     */
    class SearchDialog : DialogFragment() {
        private val CHOICES = arrayOf(
                AppController.getInstance().getString(R.string.fragment_setting_on),
                AppController.getInstance().getString(R.string.fragment_setting_off)
        )

        private var selectedIndex = 1
        fun setEnabled(enabled: Boolean) {
            selectedIndex = if (enabled) 0 else 1
        }

        private var clickListener: DialogInterface.OnClickListener? = null
        fun setClickListener(listener: DialogInterface.OnClickListener) {
            this.clickListener = listener
        }

        override fun onDestroy() {
            super.onDestroy()
            clickListener = null
        }

        override fun onPause() {
            super.onPause()
            dismiss()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(activity)
                    .setTitle(R.string.fragment_setting_record_setting_enable_search)
                    .setSingleChoiceItems(CHOICES, selectedIndex, clickListener)
                    .setNegativeButton(R.string.cancel, null)
                    .create()
        }
    }

}
