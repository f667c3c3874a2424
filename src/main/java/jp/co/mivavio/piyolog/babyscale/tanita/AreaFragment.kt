/*
 * Shows the area step of the scale setup as a list and reports the tapped area to the hosting
 * activity, which must implement Listener.
 */
package jp.co.mivavio.piyolog.babyscale.tanita

import A8.Area
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import jp.co.mivavio.piyolog.R

/** Picks the area the scale corrects its reading for (babyscale_areas names them in order). */
class AreaFragment : Fragment() {
    interface Listener {
        fun onAreaSelected(area: Area)
    }

    companion object {
        fun newInstance(isChange: Boolean) = AreaFragment().apply {
            arguments = Bundle().apply { putBoolean("change", isChange) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Without arguments the flag is false and the non-change message is shown.
        val change = arguments?.getBoolean("change") ?: false
        val view = stepView(inflater, container, getString(if (change) R.string.babyscale_area_change_message else R.string.babyscale_area_message))
        // NONE is not offered, so list position 0 maps to the first area after NONE in declaration
        // order, matching the string array.
        val areas = Area.values().filter { it != Area.NONE }
        view.stepList(resources.getStringArray(R.array.babyscale_areas).toList()) {
            (activity as Listener).onAreaSelected(areas[it])
        }
        return view
    }
}
