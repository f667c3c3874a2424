/*
 * Shows a full-screen dialog with no title that lists the babies not marked deleted, sorted by
 * createdAt, as a single-choice list of nicknames with the current baby checked. The host context
 * must implement BabySelectionListener; onAttach stores it and onDetach clears it. Tapping a
 * different row passes that baby's id to the listener, and a tap on any row with a baby closes the
 * dialog.
 */
package app.input2

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import app.model.Baby
import app.model.DataManager
import io.realm.RealmResults
import jp.co.mivavio.piyolog.R

/**
 * 赤ちゃんを選ぶダイアログ
 */
class BabySelectionDialogFragment : DialogFragment() {

    private var listener: BabySelectionListener? = null
    lateinit var selectBabyListView: ListView
    lateinit var selectBabyAdapter: ArrayAdapter<String?>
    lateinit var babies: RealmResults<Baby>
    /**
     * This is the current baby's index within babies. It stays -1 when no listed baby matches, so
     * no row is checked and every tap counts as a change.
     */
    private var selectedPosition = -1

    interface BabySelectionListener {
        fun onBabySelected(babyId: String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throwing at attach time makes a host that lacks the listener fail right away, not on the
        // first tap.
        if (context !is BabySelectionListener) {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
        listener = context
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        babies = DataManager.getInstance().realm.where(Baby::class.java)
            .equalTo("deleted", false)
            .findAll()
            .sort("createdAt")
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fragment_baby_selection_dialog)
        // A transparent background with MATCH_PARENT size makes the window fill the screen, with
        // no default frame color behind the layout.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        selectBabyListView = dialog.findViewById(R.id.list_view)
        selectBabyListView!!.choiceMode = ListView.CHOICE_MODE_SINGLE
        val selectedBaby = DataManager.getInstance().getSelectedBaby(requireActivity().applicationContext)
        val selectedBabyId = selectedBaby?.babyId ?: ""
        val nicknames = ArrayList<String?>()
        // Nicknames are added in the same order as babies, so a list position maps straight back
        // to babies[position]. Example: if the selected baby is the third result, selectedPosition
        // becomes 2 and that row starts checked.
        for (i in babies!!.indices) {
            val baby = babies[i]
            nicknames.add(baby!!.nicknameValue)
            if (baby.babyId == selectedBabyId) {
                selectedPosition = i
            }
        }
        selectBabyAdapter = ArrayAdapter(requireActivity(), android.R.layout.simple_list_item_checked, nicknames)
        selectBabyListView!!.adapter = selectBabyAdapter
        if (selectedPosition >= 0) {
            selectBabyListView!!.setItemChecked(selectedPosition, true)
        }
        selectBabyListView!!.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            if (position != selectedPosition) {
                // A null result returns before dismiss(), so the dialog stays open.
                val baby = babies[position] ?: return@OnItemClickListener
                if (listener != null) {
                    listener!!.onBabySelected(baby.babyId)
                }
            }
            // This also runs for a tap on the row already selected, which closes the dialog
            // without a callback.
            dismiss()
        }
        return dialog
    }
}
