/*
 * Builds each wizard screen in code as a vertical column of views. Each screen reports its answer
 * through an interface that the hosting activity must implement, since the screen casts activity
 * to it. The name, period, id and role screens get their starting value from arguments set by
 * their create factory, and they pop back to the menu right after notifying the activity. The baby
 * screen leaves the next step to its listener. The menu reads the current answers from
 * RequestHost's state each time its view is built.
 */
package jp.co.mivavio.piyolog.supporter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.common.Localizer
import app.model.Baby
import app.model.DataManager
import jp.co.mivavio.piyolog.R
import Y8.RequestHost
import java.util.Calendar

/*
 * The steps of the supporter request wizard that RequestSupporterActivity hosts. The menu shows the
 * answers so far and opens each step; a step hands its answer to the activity and goes back to the
 * menu (the "root" entry of the back stack).
 */

private fun Fragment.column(views: List<View>): View = LinearLayout(requireContext()).apply {
    orientation = LinearLayout.VERTICAL
    // Padding is in raw pixels, not dp.
    setPadding(32, 32, 32, 32)
    views.forEach { addView(it) }
}

private fun Fragment.button(text: String, onClick: () -> Unit): View =
    Button(requireContext()).apply { this.text = text; setOnClickListener { onClick() } }

private fun Fragment.edit(viewId: Int, value: String?, hint: Int): EditText =
    EditText(requireContext()).apply { id = viewId; setText(value); setHint(hint) }

/**
 * With flags 0, this pops every entry above the one named "root" and keeps that entry, so the menu
 * comes back however deep the wizard went.
 */
private fun Fragment.backToMenu() = parentFragmentManager.popBackStack("root", 0)

class MenuFragment : Fragment() {
    interface MenuListener {
        fun showBabyFragment()
        fun showPeriodFragment()
        fun showIdCodeFragment()
        fun showRoleFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Both casts throw if the hosting activity lacks either interface.
        val host = activity as RequestHost
        val menu = activity as MenuListener
        val state = host.state
        val none = getString(R.string.supporter_request_none)
        val baby = state.baby?.let { it.nickname + " / " + state.screenName } ?: none
        // The period reads "none" until it is chosen. Once it is chosen, a null birthDate shows as
        // all records.
        val from = if (!state.birthDateSelected) none
            else state.birthDate?.let { Localizer.getInstance().formatDate(it, false) } ?: getString(R.string.supporter_request_all_records)
        // Role 0 reads as caregiver and any other value as guardian, matching the button order in
        // RoleFragment.
        val role = if (!state.roleSelected) none
            else getString(if (state.role == 0) R.string.supporter_role_caregiver else R.string.supporter_role_guardian)
        return column(listOf(
            button(getString(R.string.supporter_request_baby, baby)) { menu.showBabyFragment() },
            button(getString(R.string.supporter_request_from, from)) { menu.showPeriodFragment() },
            button(getString(R.string.supporter_request_supporter, state.supporterId ?: none)) { menu.showIdCodeFragment() },
            button(getString(R.string.supporter_request_role, role)) { menu.showRoleFragment() },
            button(getString(R.string.supporter_request_send)) { host.submitRequest() }))
    }
}

/** The baby to be supported, chosen among this device's babies. */
class BirthDateFragment : Fragment() {
    interface BirthDateListener {
        fun onBabySelected(baby: Baby)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        column(DataManager.getInstance().getBabies(requireContext()).map { baby ->
            button(baby.nickname) { (activity as BirthDateListener).onBabySelected(baby) }
        })
}

/** The name the supporter goes by for the chosen baby. */
class ScreenNameFragment : Fragment() {
    interface ScreenNameListener {
        fun onScreenNameEntered(screenName: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // The label includes the chosen baby's nickname from arguments.
        val label = TextView(requireContext()).apply { text = getString(R.string.supporter_request_screen_name, args.getString("nickname")) }
        // The edit gets a fixed id, which lets the framework keep the typed text when the view is
        // rebuilt.
        val name = edit(R.id.supporter_screen_name, args.getString("screen_name"), R.string.supporter_request_screen_name_hint)
        return column(listOf(label, name, button(getString(R.string.supporter_request_next)) {
            (activity as ScreenNameListener).onScreenNameEntered(name.text.toString())
            // The answer is sent before the pop so the activity already holds it when the menu
            // returns.
            backToMenu()
        }))
    }

    companion object {
        fun create(nickname: String, screenName: String) = ScreenNameFragment().apply {
            arguments = Bundle().apply { putString("nickname", nickname); putString("screen_name", screenName) }
        }
    }
}

/** The day from which the supporter sees the records, or all records (0). */
class PeriodFragment : Fragment() {
    interface PeriodListener {
        fun onBirthDateSelected(dateValue: Long)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val time = requireArguments().getLong("time")
        // Time 0 means no date yet, so the picker starts on today.
        val calendar = Calendar.getInstance().apply { if (time != 0L) timeInMillis = time }
        val picker = DatePicker(requireContext()).apply {
            id = R.id.supporter_period_date
            updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        }
        val listener = activity as PeriodListener
        return column(listOf(picker,
            button(getString(R.string.supporter_request_next)) {
                // clear() also zeroes the time of day, so the value sent is local midnight of the
                // picked day. Picking 3 May gives 00:00 on 3 May, not the current time on that
                // day.
                calendar.clear()
                calendar.set(picker.year, picker.month, picker.dayOfMonth)
                listener.onBirthDateSelected(calendar.timeInMillis)
                backToMenu()
            },
            button(getString(R.string.supporter_request_all_records)) {
                // 0 stands for all records, the same value create takes for no date.
                listener.onBirthDateSelected(0)
                backToMenu()
            }))
    }

    companion object {
        fun create(time: Long) = PeriodFragment().apply { arguments = Bundle().apply { putLong("time", time) } }
    }
}

/** The supporter's account id and link code. */
class IdCodeFragment : Fragment() {
    interface IdCodeListener {
        fun onIdCodeEntered(supporterId: String, code: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val id = edit(R.id.supporter_id_edit, args.getString("supporter_id"), R.string.supporter_request_id_hint)
        // A null id or code from create is allowed; both are put into arguments as given.
        val code = edit(R.id.supporter_code_edit, args.getString("code"), R.string.supporter_request_code_hint)
        return column(listOf(id, code, button(getString(R.string.supporter_request_next)) {
            (activity as IdCodeListener).onIdCodeEntered(id.text.toString(), code.text.toString())
            backToMenu()
        }))
    }

    companion object {
        fun create(supporterId: String?, code: String?) = IdCodeFragment().apply {
            arguments = Bundle().apply { putString("supporter_id", supporterId); putString("code", code) }
        }
    }
}

/** What the supporter may do: caregiver (0) or guardian (1). */
class RoleFragment : Fragment() {
    interface RoleListener {
        fun onRoleSelected(role: Int)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        column(listOf(R.string.supporter_role_caregiver, R.string.supporter_role_guardian).mapIndexed { role, label ->
            button(getString(label)) {
                (activity as RoleListener).onRoleSelected(role)
                backToMenu()
            }.apply { isSelected = role == requireArguments().getInt("role") }
        })

    companion object {
        fun create(role: Int) = RoleFragment().apply { arguments = Bundle().apply { putInt("role", role) } }
    }
}
