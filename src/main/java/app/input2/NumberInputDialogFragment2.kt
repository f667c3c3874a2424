/*
 * Shows a keypad dialog for entering a whole number of up to three digits, and passes that number
 * to a listener when OK is pressed. onCreateView inflates the layout, binds the ten digit buttons
 * plus clear and OK, and applies the title stored by setTitle. Each digit press shifts the stored
 * hundreds, tens and ones digits left and redraws the three digit views. Clear empties all three
 * places, and OK combines them into one number. The listener comes from setOnNumberSetListener or
 * from a host context that implements OnNumberSetListener, and onDetach drops it along with every
 * button listener.
 */
package app.input2

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import app.common.Localizer
import app.input.TouchFeedbackListener
import jp.co.mivavio.piyolog.R

/**
 * Allows the user to set the number in a dialog.
 */
class NumberInputDialogFragment2 : DialogFragment() {

    // Listener to pass user-set number on to the listener
    private var listener: OnNumberSetListener? = null
    /**
     * Assigned only in onCreateView, so reading it before the view is created throws because it is
     * lateinit.
     */
    lateinit var titleTextView: TextView

    /**
     * These show the hundreds, tens and ones digits in that order. They stay null until
     * onCreateView, and updateDisplay dereferences them with !!.
     */
    private var numberTextView1: TextView? = null
    private var numberTextView2: TextView? = null
    private var numberTextView3: TextView? = null

    /**
     * Kept as fields so that onDetach can remove the listeners set on these buttons in
     * onCreateView.
     */
    private var numberButton0: Button? = null
    private var numberButton1: Button? = null
    private var numberButton2: Button? = null
    private var numberButton3: Button? = null
    private var numberButton4: Button? = null
    private var numberButton5: Button? = null
    private var numberButton6: Button? = null
    private var numberButton7: Button? = null
    private var numberButton8: Button? = null
    private var numberButton9: Button? = null
    private var clearButton: Button? = null
    private var okButton: Button? = null

    private var hasShifted = false
    /**
     * Each place holds 0 to 9, or -1 while it is empty. Digits fill in from the ones place, so a
     * place is set only once every place to its right is set.
     */
    private var hundredsDigit = -1
    private var tensDigit = -1
    private var onesDigit = -1

    /**
     * Called by the clear button. It empties all three places, so the display shows three gray
     * placeholder zeros.
     */
    private fun reset() {
        hundredsDigit = -1
        tensDigit = -1
        onesDigit = -1
        hasShifted = false
        updateDisplay()
    }

    // Shifts the entered digits to the left; once all three places are filled only the ones digit is replaced
    private fun enterDigit(digit: Int) {
        // Worked example: pressing 1 gives ones 1. Pressing 2 then gives tens 1 and ones 2.
        // Pressing 0 gives hundreds 1, tens 2 and ones 0, which is 120. A fourth press of 5
        // replaces only the ones digit, giving 125. On the first press, tensDigit copies the empty
        // -1 from onesDigit, so it stays empty.
        if (tensDigit == -1) {
            tensDigit = onesDigit
        } else if (hundredsDigit == -1) {
            hundredsDigit = tensDigit
            tensDigit = onesDigit
        } else {
            hasShifted = true
        }
        onesDigit = digit
        updateDisplay()
    }

    /**
     * The clicked view is ignored because each listener captures its own digit.
     */
    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    private fun createDigitClickListener(digit: Int) = View.OnClickListener { view -> enterDigit(digit) }

    /**
     * Pressing OK with nothing entered closes the dialog without calling the listener.
     */
    private fun submit() {
        if (onesDigit == -1) {
            this.dismiss()
            return
        }
        // Empty higher places count as zero, so the result is always from 0 to 999. For example,
        // entering 0 and then 5 gives 0*100 + 0*10 + 5 = 5.
        if (hundredsDigit == -1) hundredsDigit = 0
        if (tensDigit == -1) tensDigit = 0
        val number = hundredsDigit * 100 + tensDigit * 10 + onesDigit
        listener?.onNumberSet(number)
        this.dismiss()
    }

    /**
     * For each place, an empty value shows a light gray "0" placeholder, while an entered digit
     * shows in the black_white color. This makes a zero the user typed look different from an
     * empty place. Call it only after onCreateView has set the text views.
     */
    private fun updateDisplay() {
        if (hundredsDigit == -1) {
            numberTextView1!!.text = "0"
            numberTextView1!!.setTextColor(ResourcesCompat.getColor(resources, R.color.light_gray, null))
        } else {
            numberTextView1!!.text = String.format("%d", hundredsDigit)
            numberTextView1!!.setTextColor(ResourcesCompat.getColor(resources, R.color.black_white, null))
        }
        if (tensDigit == -1) {
            numberTextView2!!.text = "0"
            numberTextView2!!.setTextColor(ResourcesCompat.getColor(resources, R.color.light_gray, null))
        } else {
            numberTextView2!!.text = String.format("%d", tensDigit)
            numberTextView2!!.setTextColor(ResourcesCompat.getColor(resources, R.color.black_white, null))
        }
        if (onesDigit == -1) {
            numberTextView3!!.text = "0"
            numberTextView3!!.setTextColor(ResourcesCompat.getColor(resources, R.color.light_gray, null))
        } else {
            numberTextView3!!.text = String.format("%d", onesDigit)
            numberTextView3!!.setTextColor(ResourcesCompat.getColor(resources, R.color.black_white, null))
        }
    }

    /**
     * Read only in onCreateView, so calling setTitle after the view exists does not change the
     * title shown.
     */
    private var titleText = ""
    fun setTitle(title: String) {
        this.titleText = title
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_input_milk2_dialog, container, false)
        titleTextView = view.findViewById(R.id.title_text_view)
        
        // Now get the references to the views
        numberTextView1 = view.findViewById<View>(R.id.number_text_view1) as TextView
        numberTextView2 = view.findViewById<View>(R.id.number_text_view2) as TextView
        numberTextView3 = view.findViewById<View>(R.id.number_text_view3) as TextView
        numberButton0 = view.findViewById<View>(R.id.number_button0) as Button
        numberButton1 = view.findViewById<View>(R.id.number_button1) as Button
        numberButton2 = view.findViewById<View>(R.id.number_button2) as Button
        numberButton3 = view.findViewById<View>(R.id.number_button3) as Button
        numberButton4 = view.findViewById<View>(R.id.number_button4) as Button
        numberButton5 = view.findViewById<View>(R.id.number_button5) as Button
        numberButton6 = view.findViewById<View>(R.id.number_button6) as Button
        numberButton7 = view.findViewById<View>(R.id.number_button7) as Button
        numberButton8 = view.findViewById<View>(R.id.number_button8) as Button
        numberButton9 = view.findViewById<View>(R.id.number_button9) as Button
        clearButton = view.findViewById<View>(R.id.clear_button) as Button
        okButton = view.findViewById<View>(R.id.ok_button) as Button
        // This view shows the capacity unit symbol from Localizer next to the digits.
        val quantityUnitTextView = view.findViewById<View>(R.id.quantity_unit_text_view) as TextView

        // Every button gets a TouchFeedbackListener for touches plus a click listener. Digit
        // buttons call enterDigit with their own value, clear calls reset, and OK calls submit.
        numberButton0!!.setOnTouchListener(TouchFeedbackListener())
        numberButton0!!.setOnClickListener(createDigitClickListener(0))
        numberButton1!!.setOnTouchListener(TouchFeedbackListener())
        numberButton1!!.setOnClickListener(createDigitClickListener(1))
        numberButton2!!.setOnTouchListener(TouchFeedbackListener())
        numberButton2!!.setOnClickListener(createDigitClickListener(2))
        numberButton3!!.setOnTouchListener(TouchFeedbackListener())
        numberButton3!!.setOnClickListener(createDigitClickListener(3))
        numberButton4!!.setOnTouchListener(TouchFeedbackListener())
        numberButton4!!.setOnClickListener(createDigitClickListener(4))
        numberButton5!!.setOnTouchListener(TouchFeedbackListener())
        numberButton5!!.setOnClickListener(createDigitClickListener(5))
        numberButton6!!.setOnTouchListener(TouchFeedbackListener())
        numberButton6!!.setOnClickListener(createDigitClickListener(6))
        numberButton7!!.setOnTouchListener(TouchFeedbackListener())
        numberButton7!!.setOnClickListener(createDigitClickListener(7))
        numberButton8!!.setOnTouchListener(TouchFeedbackListener())
        numberButton8!!.setOnClickListener(createDigitClickListener(8))
        numberButton9!!.setOnTouchListener(TouchFeedbackListener())
        numberButton9!!.setOnClickListener(createDigitClickListener(9))
        clearButton!!.setOnTouchListener(TouchFeedbackListener())
        clearButton!!.setOnClickListener { reset() }
        okButton!!.setOnTouchListener(TouchFeedbackListener())
        okButton!!.setOnClickListener { submit() }

        quantityUnitTextView.text = Localizer.getInstance().getCapacityUnitSymbol()

        titleTextView.text = titleText
        return view
    }

    /**
     * Receives the combined number, from 0 to 999, only when OK is pressed after at least one
     * digit has been entered.
     */
    interface OnNumberSetListener {
        fun onNumberSet(number: Int)
    }

    /**
     * onAttach runs when the fragment is added, so a host context that implements
     * OnNumberSetListener replaces any listener set here beforehand.
     */
    fun setOnNumberSetListener(listener: OnNumberSetListener) {
        this.listener = listener
    }

    companion object Factory {
        /**
         * Takes no arguments, so the title and listener must be set afterwards through setTitle
         * and setOnNumberSetListener.
         */
        fun create(): NumberInputDialogFragment2 {
            return NumberInputDialogFragment2()
        }
    }

    /**
     * The host context is used as the listener only when it implements OnNumberSetListener.
     * Otherwise the listener set through setOnNumberSetListener is kept.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnNumberSetListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        return dialog
    }

    /**
     * Clears the listener so that no number reaches a detached host, and removes all button
     * listeners. The !! calls require that onCreateView has already bound every button.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
        numberButton0!!.setOnTouchListener(null)
        numberButton0!!.setOnClickListener(null)
        numberButton1!!.setOnTouchListener(null)
        numberButton1!!.setOnClickListener(null)
        numberButton2!!.setOnTouchListener(null)
        numberButton2!!.setOnClickListener(null)
        numberButton3!!.setOnTouchListener(null)
        numberButton3!!.setOnClickListener(null)
        numberButton4!!.setOnTouchListener(null)
        numberButton4!!.setOnClickListener(null)
        numberButton5!!.setOnTouchListener(null)
        numberButton5!!.setOnClickListener(null)
        numberButton6!!.setOnTouchListener(null)
        numberButton6!!.setOnClickListener(null)
        numberButton7!!.setOnTouchListener(null)
        numberButton7!!.setOnClickListener(null)
        numberButton8!!.setOnTouchListener(null)
        numberButton8!!.setOnClickListener(null)
        numberButton9!!.setOnTouchListener(null)
        numberButton9!!.setOnClickListener(null)
        clearButton!!.setOnTouchListener(null)
        clearButton!!.setOnClickListener(null)
        okButton!!.setOnTouchListener(null)
        okButton!!.setOnClickListener(null)
    }

}
