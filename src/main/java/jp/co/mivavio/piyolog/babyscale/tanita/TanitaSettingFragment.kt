/*
 * Shows the scale settings as a list, where each tapped row runs the matching Listener action on
 * the hosting activity.
 */
package jp.co.mivavio.piyolog.babyscale.tanita

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import jp.co.mivavio.piyolog.R

/** The baby scale's settings: re-pair, add a child, change the area, unpair. */
class TanitaSettingFragment : Fragment() {
    interface Listener {
        fun openRepairing()
        fun openEditChild()
        fun openChangeArea()
        fun onRetrieve()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val listener = activity as Listener
        val view = stepView(inflater, container, getString(R.string.baby_scale))
        // The order must follow the babyscale_settings array, because row i runs actions[i]. An
        // extra array entry would throw IndexOutOfBoundsException when tapped.
        val actions = listOf(listener::openRepairing, listener::openEditChild, listener::openChangeArea, listener::onRetrieve)
        view.stepList(resources.getStringArray(R.array.babyscale_settings).toList()) { actions[it]() }
        return view
    }
}
