/*
 * Shows a non-cancelable dialog with no title that holds a text message. newInstance stores the
 * message in the arguments bundle under "message". onCreate reads it back and uses the
 * activity_setup_loading string when the message is missing or empty. onCreateView inflates the
 * progress layout and puts the message in its text view, while onCreateDialog builds the wrapping
 * dialog sized to its content.
 */
package app.input2

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import jp.co.mivavio.piyolog.R

/**
 * A simple progress dialog
 */
class ProgressDialogFragment : DialogFragment() {

    private var message: String? = null

    companion object {

        @JvmStatic
        fun newInstance(message: String): ProgressDialogFragment {
            val fragment = ProgressDialogFragment()

            // Supply the message as an argument.
            val args = Bundle()
            args.putString("message", message)
            // Keeping the message in arguments rather than a constructor lets it survive when the
            // system recreates the fragment from saved state.
            fragment.arguments = args

            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = arguments
        if (arguments != null) {
            message = arguments.getString("message")
        }
        if (message.isNullOrEmpty()) {
            message = getString(R.string.activity_setup_loading)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_progress_dialog, container, false)

        val messageTextView = view.findViewById<TextView>(R.id.message_text_view)
        messageTextView.text = message

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fragment_progress_dialog)
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // With cancelable off, back presses and outside taps cannot close the dialog, so the
        // caller must dismiss it.
        isCancelable = false

        return dialog
    }
}
