/*
 * Lists the scale's user slots as numbered rows, each labelled with the registered baby's nickname
 * or as free. A tapped slot and its index go to the host. When the fragment is created editable, a
 * long press on a registered slot asks the host to show its warning dialog.
 */
package jp.co.mivavio.piyolog.babyscale.tanita

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.model.DataManager
import d9.UserInformation
import jp.co.mivavio.piyolog.R

/**
 * Picks the scale's user number for the child. Editable, a long press on a registered number
 * offers to remove it.
 */
class SelectNumberFragment : Fragment() {
    interface Listener {
        fun getUserInformations(): List<UserInformation>
        fun saveUserInformation(userInformation: UserInformation, index: Int)
        /**
         * The default is empty, so hosts that never make the list editable need not implement it.
         */
        fun showRecordWarningDialog(position: Int) {}
    }

    companion object {
        fun newInstance(editable: Boolean) = SelectNumberFragment().apply {
            arguments = Bundle().apply { putBoolean("editable", editable) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val listener = activity as Listener
        val users = listener.getUserInformations()
        val view = stepView(inflater, container, getString(R.string.babyscale_number_message))
        val rows = users.mapIndexed { i, user ->
            val baby = if (user.isRegistered) DataManager.getInstance().getBaby(requireContext(), user.babyId) else null
            // Rows are numbered from 1 while indexes start at 0. An unregistered slot, or one
            // whose baby is not found, shows the free label.
            getString(R.string.babyscale_number, i + 1, baby?.nicknameValue ?: getString(R.string.babyscale_number_free))
        }
        val list = view.stepList(rows) { listener.saveUserInformation(users[it], it) }
        if (arguments?.getBoolean("editable") == true) {
            list.setOnItemLongClickListener { _, _, position, _ ->
                if (users[position].isRegistered) listener.showRecordWarningDialog(position)
                users[position].isRegistered
            }
        }
        return view
    }
}
