/*
 * Two fragments of the government settings activity. The top one lists each baby with its saved
 * delivery setting and the procedures for the babies' areas. Tapping a baby opens a status screen
 * where a deliver flag, a prefecture and a city are chosen and sent to the server. Both fragments
 * read the user id and credential from DataManager and do nothing when either is missing. Each
 * network call runs in the view lifecycle scope between the activity's showLoadingView and
 * hideLoadingView. The top screen reloads on every resume, so it picks up a save made on the
 * status screen.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.model.Baby
import app.model.DataManager
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.childcare.GovProcedureDetailActivity
import jp.co.mivavio.piyolog.childcare.settings.GovSettingActivity
import jp.co.mivavio.piyolog.sync.GovRegistryChild
import jp.co.mivavio.piyolog.sync.PiyoLogGovApi
import kotlinx.coroutines.launch

/** Consumes every touch, so the views under the loading view take none. [id] names the caller's use. */
class ConsumeTouchListener(private val id: Int) : View.OnTouchListener {
    /**
     * Returning true marks every event as handled, so views beneath the loading view never receive
     * it.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean = true
}

/**
 * The government settings' first screen: each baby with its delivery setting (tap to change it),
 * then the procedures of the babies' areas (tap to open one).
 */
class TopFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_gov_top, container, false)

    override fun onResume() {
        super.onResume()
        // Reloading on each resume refreshes both lists after coming back from the status screen
        // or a detail screen.
        load()
    }

    private fun load() {
        val activity = requireActivity() as GovSettingActivity
        // Without a signed-in user or a stored credential nothing loads and the loading view is
        // never shown.
        val userId = DataManager.getInstance().userId ?: return
        val client = DataManager.getInstance().measurement ?: return
        val babies = DataManager.getInstance().getBabies(activity).toList()
        activity.showLoadingView()
        // Tied to the view lifecycle, the coroutine is cancelled when the view is destroyed. The
        // two requests run one after the other.
        viewLifecycleOwner.lifecycleScope.launch {
            val api = PiyoLogGovApi.shared
            val children = api.getRegistryChildren(userId, client.value, client.label)
            val result = api.getMyProcedureList(userId, client.value, client.label, babies)
            // The loading view is hidden in every case. If the view is gone by now, the results
            // are dropped.
            activity.hideLoadingView()
            val view = view ?: return@launch
            // Either failure shows one alert and leaves the rows from the previous load in place.
            if (children == null || !result.success) {
                GovSettingActivity.showAlert(activity, null, getString(R.string.gov_load_failed))
                return@launch
            }
            showBabies(view.findViewById(R.id.gov_babies_layout), babies, children)
            val procedures = view.findViewById<LinearLayout>(R.id.gov_procedures_layout)
            procedures.removeAllViews()
            // A null procedure list counts as empty. Each row opens the detail activity with the
            // procedure's psid, which is the extra the detail loader reads, and its city code.
            for (procedure in result.procedures.orEmpty()) {
                procedures.addView(row(procedure.officialName, procedure.summary) {
                    startActivity(Intent(activity, GovProcedureDetailActivity::class.java)
                        .putExtra("psid", procedure.psid).putExtra("city_code", procedure.cityCode))
                })
            }
            // The empty-state text shows exactly when no procedure row was added.
            view.findViewById<View>(R.id.gov_no_procedures_text).visibility =
                if (procedures.childCount == 0) View.VISIBLE else View.GONE
        }
    }

    private fun showBabies(layout: LinearLayout, babies: List<Baby>, children: List<GovRegistryChild?>) {
        layout.removeAllViews()
        for (baby in babies) {
            // The safe call skips null entries. With duplicate baby ids the first child wins, and
            // a baby with no matching child shows the not-set text.
            val child = children.firstOrNull { it?.babyId == baby.babyIdValue }
            val summary = child?.summaryText(requireContext()) ?: getString(R.string.gov_not_set)
            layout.addView(row(baby.nicknameValue, summary) {
                val fragment = BabyStatusFragment()
                // The id is set on the instance rather than through arguments. BabyStatusFragment
                // writes it to its saved state so it survives recreation.
                fragment.babyId = baby.babyIdValue
                (requireActivity() as GovSettingActivity).showFragment(fragment, "STATUS")
            })
        }
    }

    private fun row(title: String, detail: String, onClick: () -> Unit): View {
        // Inflated with a null parent, so the layout parameters on the row's root in XML are not
        // applied.
        val row = layoutInflater.inflate(R.layout.cell_gov_row, null)
        row.findViewById<TextView>(R.id.title_text_view).text = title
        row.findViewById<TextView>(R.id.detail_text_view).text = detail.trim()
        row.setOnClickListener { onClick() }
        return row
    }
}

/** One baby's delivery setting: deliver or not, and the prefecture and city it is for; saved to the server. */
class BabyStatusFragment : Fragment() {

    /**
     * Set by TopFragment before the fragment is shown, and restored in onCreate after recreation.
     */
    var babyId: String = ""

    /**
     * The chosen area lives only in these fields and is not kept in the saved state. Both stay
     * null until a radio button is tapped, and are sent as they are.
     */
    private var prefectureCode: String? = null
    private var cityCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first creation there is no saved state, so the value set by TopFragment is kept.
        savedInstanceState?.getString("baby_id")?.let { babyId = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("baby_id", babyId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_gov_baby_status, container, false)
        val baby = DataManager.getInstance().getBaby(requireContext(), babyId)
        view.findViewById<TextView>(R.id.baby_name_text).text = baby?.nicknameValue
        val prefectures = view.findViewById<RadioGroup>(R.id.prefecture_group)
        for (prefecture in GovAreaMaster.shared.prefectures) {
            prefectures.addView(radio(prefecture.prefectureName) {
                prefectureCode = prefecture.prefectureCode
                // Choosing another prefecture clears the city, because the old city list no longer
                // applies, and rebuilds the city group for the new prefecture.
                cityCode = null
                showCities(view.findViewById(R.id.city_group), prefecture)
            })
        }
        view.findViewById<Button>(R.id.save_button).setOnClickListener { save(view, baby) }
        return view
    }

    private fun showCities(group: RadioGroup, prefecture: GovAreaMaster.Prefecture) {
        group.removeAllViews()
        for (city in prefecture.cities) {
            group.addView(radio(city.cityName) { cityCode = city.cityCode })
        }
    }

    private fun radio(text: String, onCheck: () -> Unit): RadioButton {
        val button = RadioButton(requireContext())
        // Each button gets a unique id, which RadioGroup uses to keep only one button checked.
        button.id = View.generateViewId()
        button.text = text
        // The selection is recorded by the click listener, so checking a button from code does not
        // change prefectureCode or cityCode.
        button.setOnClickListener { onCheck() }
        return button
    }

    private fun save(view: View, baby: Baby?) {
        val activity = requireActivity() as GovSettingActivity
        val userId = DataManager.getInstance().userId
        val client = DataManager.getInstance().measurement
        // A missing baby, user or credential makes the save button do nothing.
        if (baby == null || userId == null || client == null) return
        // Status 1 means deliver. Anything else, including no choice at all, is sent as 0.
        val status = if (view.findViewById<RadioButton>(R.id.deliver_radio_button).isChecked) 1 else 0
        activity.showLoadingView()
        viewLifecycleOwner.lifecycleScope.launch {
            val saved = PiyoLogGovApi.shared.putRegistryChild(userId, client.value, client.label, baby, status,
                prefectureCode, cityCode, null, null)
            activity.hideLoadingView()
            if (!saved) {
                GovSettingActivity.showSaveFailedDialog(activity)
            } else if (parentFragmentManager.backStackEntryCount > 1) {
                parentFragmentManager.popBackStack()
            } else {
                activity.finish()
            }
        }
    }
}
