package jp.co.mivavio.piyolog.babyscale.tanita

import B8.UserInformationHost
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import jp.co.mivavio.piyolog.R

// The baby scale's steps share one layout: a message, a list of choices and two buttons; each
// step shows the parts it uses.

internal fun stepView(inflater: LayoutInflater, container: ViewGroup?, message: CharSequence): View {
    val view = inflater.inflate(R.layout.fragment_tanita_step, container, false)
    view.findViewById<TextView>(R.id.message).text = message
    return view
}

internal fun View.stepButton(id: Int, label: Int, onClick: () -> Unit) {
    val button = findViewById<Button>(id)
    button.setText(label)
    button.visibility = View.VISIBLE
    button.setOnClickListener { onClick() }
}

internal fun View.stepList(rows: List<String>, onClick: (Int) -> Unit): ListView {
    val list = findViewById<ListView>(R.id.list)
    list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, rows)
    list.visibility = View.VISIBLE
    list.setOnItemClickListener { _, _, position, _ -> onClick(position) }
    return list
}

internal fun Fragment.setMessage(message: CharSequence) {
    view?.findViewById<TextView>(R.id.message)?.text = message
}

/** Pairing starts here; close leaves the flow. */
class StartFragment : Fragment() {
    interface Listener {
        fun onAgree()
        fun onFinish()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val listener = activity as Listener
        val view = stepView(inflater, container, getString(R.string.babyscale_start_message))
        view.stepButton(R.id.button_next, R.string.babyscale_start, listener::onAgree)
        view.stepButton(R.id.button_back, R.string.babyscale_close, listener::onFinish)
        return view
    }
}

/** The terms of use; agreeing prepares the device side. */
class AgreeFragment : Fragment() {
    interface Listener {
        fun prepare()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val listener = activity as Listener
        val view = stepView(inflater, container, getString(R.string.babyscale_agree_message))
        view.stepButton(R.id.button_next, R.string.babyscale_agree, listener::prepare)
        return view
    }
}

class Step0Fragment : Fragment() {
    interface Listener {
        fun onStep1()
        fun onBack()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val listener = activity as Listener
        val view = stepView(inflater, container, getString(R.string.babyscale_step0_message))
        view.stepButton(R.id.button_next, R.string.babyscale_next, listener::onStep1)
        view.stepButton(R.id.button_back, R.string.babyscale_back, listener::onBack)
        return view
    }
}

class Step1Fragment : Fragment() {
    interface Listener {
        fun onStep2()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = stepView(inflater, container, getString(R.string.babyscale_step1_message))
        view.stepButton(R.id.button_next, R.string.babyscale_next, (activity as Listener)::onStep2)
        return view
    }
}

/** Puts the scale in pairing mode; a title given to newInstance heads the message. */
class Step2Fragment : Fragment() {
    interface Listener {
        fun onStep3()
    }

    companion object {
        fun newInstance(title: String, showTitle: Boolean) = Step2Fragment().apply {
            arguments = Bundle().apply { putString("title", if (showTitle) title else null) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val title = arguments?.getString("title")
        val message = getString(R.string.babyscale_step2_message)
        val view = stepView(inflater, container, if (title == null) message else "$title\n\n$message")
        view.stepButton(R.id.button_next, R.string.babyscale_next, (activity as Listener)::onStep3)
        return view
    }
}

/**
 * Reads the scale's user numbers once the device is connected; used by the connecting steps.
 */
internal fun Fragment.loadUserInformations() {
    setMessage(getString(R.string.babyscale_connected))
    val host = activity as UserInformationHost
    host.onUserInformationsLoaded(host.loadUserInformations())
}

/** Pairing: waits for the scale, then reads its user numbers. */
class Step3Fragment : Fragment() {
    interface Listener {
        fun attachDeviceListener()
        fun returnToTop()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val listener = activity as Listener
        val view = stepView(inflater, container, getString(R.string.babyscale_connecting))
        view.stepButton(R.id.button_back, R.string.babyscale_cancel, listener::returnToTop)
        listener.attachDeviceListener()
        return view
    }

    fun connect() {
        loadUserInformations()
    }
}

/** Adding a child: waits for the paired scale, then reads its user numbers. */
class RetrieveFragment : Fragment() {
    interface Listener {
        fun backToTop()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = stepView(inflater, container, getString(R.string.babyscale_connecting))
        view.stepButton(R.id.button_back, R.string.babyscale_cancel, (activity as Listener)::backToTop)
        return view
    }

    fun connect() {
        loadUserInformations()
    }
}

/** Changing the area: waits for the paired scale while the area is sent. */
class ConnectFragment : Fragment() {
    interface Listener {
        fun backToTop()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = stepView(inflater, container, getString(R.string.babyscale_connecting))
        view.stepButton(R.id.button_back, R.string.babyscale_back, (activity as Listener)::backToTop)
        return view
    }

    fun connect() {
        setMessage(getString(R.string.babyscale_connected))
    }
}

/** Shown while the scale saves a user number. */
class SaveFragment : Fragment() {
    companion object {
        fun newInstance(isAddingChild: Boolean) = SaveFragment().apply {
            arguments = Bundle().apply { putBoolean("adding", isAddingChild) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val adding = arguments?.getBoolean("adding") ?: false
        return stepView(inflater, container, getString(if (adding) R.string.babyscale_saving_child else R.string.babyscale_saving))
    }
}

/** Adding a child to a paired scale starts here. */
class TopFragment : Fragment() {
    interface Listener {
        fun showBabySelect()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = stepView(inflater, container, getString(R.string.babyscale_edit_child_message))
        view.stepButton(R.id.button_next, R.string.babyscale_add_child, (activity as Listener)::showBabySelect)
        view.stepButton(R.id.button_back, R.string.babyscale_close) { requireActivity().finish() }
        return view
    }
}
