/*
 * Shows a full-screen dialog with no title for editing a memo passed in through newInstance. If
 * the host implements OnMemoSavedListener, it receives the new text. onCreate reads the starting
 * memo, onCreateView fills the EditText and wires OK, and onCreateDialog sets up the window, the
 * keyboard and back-key handling. OK and back both compare the text with the starting memo, and
 * unchanged text closes without notifying anyone. For changed text, the edited flag makes back
 * take two presses: the first shows a toast, and the second closes without saving.
 */
package app.food

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.R.id as ViewIds

class MemoDialogFragment : DialogFragment() {

    interface OnMemoSavedListener {
        fun onMemoSaved(memo: String)
    }

    lateinit var memoEditText: EditText
    lateinit var okButton: Button
    /**
     * Set only when the attaching context implements the interface; otherwise a save just
     * dismisses.
     */
    private var listener: OnMemoSavedListener? = null
    private var memo: String? = null
    /**
     * Becomes true after a back press on changed text, and any later text change resets it.
     */
    private var edited = false
    val viewCache: MutableMap<Int, View> = mutableMapOf()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnMemoSavedListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, memo stays null and the field starts empty.
        arguments?.let {
            memo = it.getString("memo")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_input_food_memo_dialog, container, false)
        memoEditText = view.findViewById(ViewIds.memo_edit_text)
        okButton = view.findViewById(ViewIds.ok_button)

        memoEditText.setText(memo ?: "")
        memoEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            // Clearing the flag here means that typing after the warning toast requires another
            // warned back press before the dialog closes.
            override fun afterTextChanged(s: Editable?) {
                edited = false
            }
        })

        okButton.setOnClickListener {
            // Kotlin's nullable equals makes null differ from "", so with no starting memo,
            // pressing OK on an empty field still calls onMemoSaved("").
            if (memo.equals(memoEditText.text.toString())) {
                dismiss()
                return@setOnClickListener
            }
            listener?.onMemoSaved(memoEditText.text.toString())
            dismiss()
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fragment_input_diary_dialog)
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        // memoEditText must already be inflated by onCreateView when the dialog is shown.
        dialog.setOnShowListener {
            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(memoEditText, 0)
        }
        // Returning false leaves the key unconsumed, but with isCancelable false the default back
        // handling does not close the dialog, so onCancelAttempt decides.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                onCancelAttempt()
            }
            false
        }

        this.isCancelable = false
        return dialog
    }

    fun clearViews() {
        viewCache.clear()
    }

    /**
     * Example: starting memo "a", text "ab": the first back press shows the toast, and a second
     * press with no typing in between dismisses without saving.
     */
    fun onCancelAttempt() {
        if (memo.equals(memoEditText.text.toString())) {
            dismiss()
            return
        }

        if (edited) {
            dismiss()
        } else {
            edited = true
            Toast.makeText(
                requireContext(),
                R.string.fragment_input_diary_cancel_message,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    companion object {
        /**
         * The memo is stored under the "memo" key that onCreate reads back.
         */
        fun newInstance(memo: String): MemoDialogFragment {
            val fragment = MemoDialogFragment()
            val args = Bundle()
            args.putString("memo", memo)
            fragment.arguments = args
            return fragment
        }
    }
}
