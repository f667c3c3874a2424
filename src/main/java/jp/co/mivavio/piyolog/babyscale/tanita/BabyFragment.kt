/*
 * Lists the stored babies by nickname as a setup step. It reports the chosen baby, or a cancel, to
 * the hosting activity through Listener.
 */
package jp.co.mivavio.piyolog.babyscale.tanita

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.model.Baby
import app.model.DataManager
import jp.co.mivavio.piyolog.R

/** Picks the child whose weight the scale takes. */
class BabyFragment : Fragment() {
    interface Listener {
        fun onBabySelected(baby: Baby)
        fun onFinish()
    }

    companion object {
        fun newInstance(isAddingChild: Boolean) = BabyFragment().apply {
            arguments = Bundle().apply { putBoolean("adding", isAddingChild) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val listener = activity as Listener
        val adding = arguments?.getBoolean("adding") ?: false
        val view = stepView(inflater, container, getString(if (adding) R.string.babyscale_baby_add_message else R.string.babyscale_baby_message))
        // Copied once into a list, so each tapped position indexes the same baby whose nickname
        // was shown in that row.
        val babies = DataManager.getInstance().getBabies(requireContext()).toList()
        view.stepList(babies.map { it.nicknameValue }) { listener.onBabySelected(babies[it]) }
        // The back button cancels the flow through onFinish instead of choosing a baby.
        view.stepButton(R.id.button_back, R.string.babyscale_cancel, listener::onFinish)
        return view
    }
}
