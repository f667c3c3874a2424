/*
 * Shows the growth chart settings as a two-row list and edits them through single-choice dialogs
 * backed by the PiyoLogData preferences. A tap on row 0 or 1 opens the matching nested dialog
 * fragment, pre-set to the stored value. When an item is tapped, the fragment calls back into this
 * activity. The callback writes the value, rebuilds the list so the subtitle changes, and
 * dismisses the dialog. growth_curve_source is stored as an int label index, while
 * enable_adjusted_graph is a boolean converted to and from the on/off label positions.
 */
package jp.co.mivavio.piyolog.settings

import alexa.SettingsActivity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import androidx.fragment.app.DialogFragment
import jp.co.mivavio.piyolog.AppController
import jp.co.mivavio.piyolog.R

class CustomizeGrowthActivity : SettingsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val actionBar = supportActionBar
        if(actionBar != null) {
            actionBar.setTitle(R.string.tab_curve_name)
        }

        listView.setOnItemClickListener { parent, view, i, l -> handleItemClick(parent, view, i, l) }
        refreshSettingList()
    }

    /**
     * Positions follow the row order in refreshSettingList; taps at any other position are
     * ignored.
     */
    private fun handleItemClick(parent: AdapterView<*>?, view: View?, i: Int, l: Long) {
        when(i) {
            0 -> showGrowthCurveDialog()
            1 -> showAdjustedGraphDialog()
        }
    }

    /**
     * The stored flag defaults to false, which setChecked turns into index 1, the off label.
     */
    private fun showAdjustedGraphDialog() {
        val dialog: AdjustedGraphDialogFragment =
            AdjustedGraphDialogFragment()
        dialog.setChecked(
            getSharedPreferences(
                "PiyoLogData",
                Context.MODE_PRIVATE
            ).getBoolean("enable_adjusted_graph", false)
        )
        dialog.setChoiceListener(
            DialogInterface.OnClickListener { dialogInterface, i ->
                onAdjustedGraphSelected(
                    dialogInterface,
                    i
                )
            })

        dialog.show(supportFragmentManager, "EnableAdjustedGraph")
    }

    /**
     * Label 0 is on, so which == 0 stores true and which == 1 stores false.
     */
    private fun onAdjustedGraphSelected(dialogInterface: DialogInterface, which: Int) {
        val saveFile =
            getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        saveFile.edit().putBoolean("enable_adjusted_graph", which == 0).apply()
        refreshSettingList()
        dialogInterface.dismiss()
    }


    /**
     * growth_curve_source defaults to 1 when unset, so the second label is preselected.
     * refreshSettingList uses the same default, so the row and the dialog agree.
     */
    private fun showGrowthCurveDialog() {
        val dialog: GrowthCurveSourceDialogFragment =
            GrowthCurveSourceDialogFragment()
        val growthCurveSource = getSharedPreferences(
            "PiyoLogData",
            Context.MODE_PRIVATE
        ).getInt("growth_curve_source", 1)
        dialog.setSelectedIndex(growthCurveSource)
        dialog.setChoiceListener(
            DialogInterface.OnClickListener { dialogInterface, i ->
                onGrowthCurveSelected(
                    dialogInterface,
                    i
                )
            })

        dialog.show(supportFragmentManager, "GrowthCurveSourceData")
    }

    /**
     * The tapped position is stored directly as the source index.
     */
    private fun onGrowthCurveSelected(dialogInterface: DialogInterface, which: Int) {
        val saveFile =
            getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        saveFile.edit().putInt("growth_curve_source", which).apply()
        refreshSettingList()
        dialogInterface.dismiss()
    }

    private fun refreshSettingList() {
        val data = ArrayList<Map<String, Any>>()
        val inputItemTitles = ArrayList<String>()
        inputItemTitles.add(getString(R.string.fragment_setting_growth_curve_source_title))
        inputItemTitles.add(getString(R.string.fragment_setting_enable_adjusted_graph_title))

        val inputItemSubTitles = ArrayList<String>()
        val growthCurveSource = getSharedPreferences(
            "PiyoLogData",
            Context.MODE_PRIVATE
        ).getInt("growth_curve_source", 1)
        // Only 0 shows the first source label; 1, or any other value, shows the second, which
        // matches the default of 1.
        if(growthCurveSource == 0) {
            inputItemSubTitles.add(getString(R.string.fragment_setting_growth_curve_source_who))
        } else {
            inputItemSubTitles.add(getString(R.string.fragment_setting_growth_curve_source_jp))
        }
        val enableAdjustedGraph = getSharedPreferences(
            "PiyoLogData",
            Context.MODE_PRIVATE
        ).getBoolean("enable_adjusted_graph", false)
        if(enableAdjustedGraph) {
            inputItemSubTitles.add(getString(R.string.fragment_setting_on))
        } else {
            inputItemSubTitles.add(getString(R.string.fragment_setting_off))
        }

        // リストアイテムの作成
        for (i in inputItemTitles.indices) {
            val item = HashMap<String, Any>()
            item["Title"] = inputItemTitles[i]
            item["SubTitle"] = inputItemSubTitles[i]
            data.add(item)
        }

        // If SettingsActivity provides no adapter, the built list is dropped.
        if(adapter != null) {
            adapter!!.setItems(data)
        }

        if(adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * The position of each label is the value stored in growth_curve_source.
     */
    class GrowthCurveSourceDialogFragment : DialogFragment() {

        /**
         * Preselects the second label if setSelectedIndex is never called.
         */
        private var selectedIndex = 1

        private var choiceListener: DialogInterface.OnClickListener? = null

        private val labels = arrayOf<CharSequence>(
            AppController.getInstance().getString(R.string.fragment_setting_growth_curve_source_who),
            AppController.getInstance().getString(R.string.fragment_setting_growth_curve_source_jp))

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

        /**
         * Closed on pause because the listener and index are not saved in the Bundle and would be
         * lost on restore.
         */
        override fun onPause() {
            super.onPause()
            dismiss()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(activity)
                .setTitle(R.string.fragment_setting_growth_curve_source_title)
                .setSingleChoiceItems(labels, selectedIndex, choiceListener)
                .setNegativeButton(R.string.cancel, null)
                .create()
        }
    }

    /**
     * On/off picker where position 0 means on and 1 means off.
     */
    class AdjustedGraphDialogFragment : DialogFragment() {

        private var selectedIndex = 0

        private var choiceListener: DialogInterface.OnClickListener? = null

        private val labels = arrayOf<CharSequence>(
            AppController.getInstance().getString(R.string.fragment_setting_on),
            AppController.getInstance().getString(R.string.fragment_setting_off))

        /**
         * Maps true to 0 and false to 1, the reverse of the conversion in onAdjustedGraphSelected.
         */
        fun setChecked(isChecked: Boolean) {
            this.selectedIndex = if(isChecked) 0 else 1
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

        /**
         * Cancel has no listener, so it closes the dialog without writing anything.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(activity)
                .setTitle(R.string.fragment_setting_enable_adjusted_graph_title)
                .setSingleChoiceItems(labels, selectedIndex, choiceListener)
                .setNegativeButton(R.string.cancel, null)
                .create()
        }
    }
}
