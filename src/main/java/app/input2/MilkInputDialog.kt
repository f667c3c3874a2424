/*
 * Collects a number of at most two whole digits and one decimal digit from an on-screen keypad,
 * then hands a converted Int to a listener. onCreateView inflates the layout, binds the views and
 * wires each button to inputDigit, reset, enterPoint or confirmValue. Every key changes the
 * digit-state fields and then updateDisplay repaints them. The listener comes from
 * setOnValueSelectedListener or from a host context that implements the interface, and onDetach
 * drops it together with the button listeners. setTitle only shows if called before the view is
 * created.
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

class MilkInputDialog : DialogFragment() {
    lateinit var titleTextView: TextView
    private lateinit var numberTextView1: TextView
    private lateinit var numberTextView2: TextView
    private lateinit var numberTextView3: TextView
    private lateinit var pointTextView: TextView
    private lateinit var numberButton0: Button
    private lateinit var numberButton1: Button
    private lateinit var numberButton2: Button
    private lateinit var numberButton3: Button
    private lateinit var numberButton4: Button
    private lateinit var numberButton5: Button
    private lateinit var numberButton6: Button
    private lateinit var numberButton7: Button
    private lateinit var numberButton8: Button
    private lateinit var numberButton9: Button
    private lateinit var clearButton: Button
    private lateinit var pointButton: Button
    private lateinit var okButton: Button

    private var listener: OnValueSelectedListener? = null

    /**
     * Each digit is -1 while empty and 0–9 once set. Both updateDisplay and confirmValue read -1
     * as "not entered", and pointPressed tracks whether the decimal point is lit.
     */
    private var tensDigit: Int = -1
    private var unitsDigit: Int = -1
    private var tenthsDigit: Int = -1
    private var pointPressed: Boolean = false

    /**
     * Copied into titleTextView only in onCreateView, so changing it afterwards does not change
     * what is shown.
     */
    private var title: String = ""

    /**
     * Emptied in onDestroyView. No other code in this class reads or writes it.
     */
    val cache: MutableMap<Any, Any> = mutableMapOf()

    fun clearCache() {
        cache.clear()
    }

    /**
     * Called from confirmValue with the converted value, just before the dialog dismisses itself.
     */
    interface OnValueSelectedListener {
        fun onValueSelected(value: Int)
    }

    fun setOnValueSelectedListener(listener: OnValueSelectedListener) {
        this.listener = listener
    }

    fun setTitle(title: String) {
        this.title = title
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host context that implements the interface replaces any listener given earlier through
        // setOnValueSelectedListener. Otherwise the earlier listener is kept.
        if (context is OnValueSelectedListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun onDetach() {
        super.onDetach()
        this.listener = null

        // Detach the button listeners
        numberButton0.setOnTouchListener(null)
        // All buttons here are lateinit fields assigned in onCreateView, so this relies on the
        // view having been created.
        numberButton0.setOnClickListener(null)
        numberButton1.setOnTouchListener(null)
        numberButton1.setOnClickListener(null)
        numberButton2.setOnTouchListener(null)
        numberButton2.setOnClickListener(null)
        numberButton3.setOnTouchListener(null)
        numberButton3.setOnClickListener(null)
        numberButton4.setOnTouchListener(null)
        numberButton4.setOnClickListener(null)
        numberButton5.setOnTouchListener(null)
        numberButton5.setOnClickListener(null)
        numberButton6.setOnTouchListener(null)
        numberButton6.setOnClickListener(null)
        numberButton7.setOnTouchListener(null)
        numberButton7.setOnClickListener(null)
        numberButton8.setOnTouchListener(null)
        numberButton8.setOnClickListener(null)
        numberButton9.setOnTouchListener(null)
        numberButton9.setOnClickListener(null)
        clearButton.setOnTouchListener(null)
        clearButton.setOnClickListener(null)
        pointButton.setOnTouchListener(null)
        pointButton.setOnClickListener(null)
        okButton.setOnTouchListener(null)
        okButton.setOnClickListener(null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_input_milk3_dialog, container, false)

        titleTextView = view.findViewById(R.id.title_text_view)
        numberTextView1 = view.findViewById(R.id.number_text_view1)
        numberTextView2 = view.findViewById(R.id.number_text_view2)
        numberTextView3 = view.findViewById(R.id.number_text_view3)
        pointTextView = view.findViewById(R.id.point_text_view)
        numberButton0 = view.findViewById(R.id.number_button0)
        numberButton1 = view.findViewById(R.id.number_button1)
        numberButton2 = view.findViewById(R.id.number_button2)
        numberButton3 = view.findViewById(R.id.number_button3)
        numberButton4 = view.findViewById(R.id.number_button4)
        numberButton5 = view.findViewById(R.id.number_button5)
        numberButton6 = view.findViewById(R.id.number_button6)
        numberButton7 = view.findViewById(R.id.number_button7)
        numberButton8 = view.findViewById(R.id.number_button8)
        numberButton9 = view.findViewById(R.id.number_button9)
        clearButton = view.findViewById(R.id.clear_button)
        pointButton = view.findViewById(R.id.point_button)
        okButton = view.findViewById(R.id.ok_button)
        val quantityUnitTextView: TextView = view.findViewById(R.id.quantity_unit_text_view)

        // Each button gets its own TouchFeedbackListener plus a click handler that routes to the
        // state methods below.
        numberButton0.setOnTouchListener(TouchFeedbackListener())
        numberButton0.setOnClickListener { inputDigit(0) }
        numberButton1.setOnTouchListener(TouchFeedbackListener())
        numberButton1.setOnClickListener { inputDigit(1) }
        numberButton2.setOnTouchListener(TouchFeedbackListener())
        numberButton2.setOnClickListener { inputDigit(2) }
        numberButton3.setOnTouchListener(TouchFeedbackListener())
        numberButton3.setOnClickListener { inputDigit(3) }
        numberButton4.setOnTouchListener(TouchFeedbackListener())
        numberButton4.setOnClickListener { inputDigit(4) }
        numberButton5.setOnTouchListener(TouchFeedbackListener())
        numberButton5.setOnClickListener { inputDigit(5) }
        numberButton6.setOnTouchListener(TouchFeedbackListener())
        numberButton6.setOnClickListener { inputDigit(6) }
        numberButton7.setOnTouchListener(TouchFeedbackListener())
        numberButton7.setOnClickListener { inputDigit(7) }
        numberButton8.setOnTouchListener(TouchFeedbackListener())
        numberButton8.setOnClickListener { inputDigit(8) }
        numberButton9.setOnTouchListener(TouchFeedbackListener())
        numberButton9.setOnClickListener { inputDigit(9) }
        clearButton.setOnTouchListener(TouchFeedbackListener())
        clearButton.setOnClickListener { reset() }
        pointButton.setOnTouchListener(TouchFeedbackListener())
        pointButton.setOnClickListener { enterPoint() }
        okButton.setOnTouchListener(TouchFeedbackListener())
        okButton.setOnClickListener { confirmValue() }

        // The unit label is set once from Localizer. The digit slots are not repainted until the
        // first key press calls updateDisplay, so their first look comes from the layout.
        quantityUnitTextView.text = Localizer.getInstance().getCapacityUnitSymbol()
        titleTextView.text = title

        return view
    }

    private fun reset() {
        // Returns every slot to empty and unlights the point, so the next digit lands in the units
        // slot again.
        tensDigit = -1
        unitsDigit = -1
        tenthsDigit = -1
        pointPressed = false
        updateDisplay()
    }

    // The first digit fills the units, the second shifts it into the tens, the third becomes the tenths
    private fun inputDigit(digit: Int) {
        // Once tens is filled, every further digit goes to tenths and overwrites it. For example,
        // 1, 2, 5 gives tens 1, units 2, tenths 5, and a fourth press of 7 turns tenths into 7.
        // After enterPoint, units and tens are no longer -1, so the next digit goes straight to
        // tenths. Point then 5 gives 0.5, and 3, point, 7 gives 3.7.
        if (unitsDigit == -1) {
            unitsDigit = digit
        } else if (tensDigit == -1) {
            tensDigit = unitsDigit
            unitsDigit = digit
        } else {
            pointPressed = true
            tenthsDigit = digit
        }
        updateDisplay()
    }

    private fun confirmValue() {
        // An empty units slot means nothing was typed, so the dialog closes without calling the
        // listener.
        if (unitsDigit == -1) {
            this.dismiss()
            return
        }
        // Empty tens and tenths count as zero in the sum below.
        if (tensDigit == -1) {
            tensDigit = 0
        }
        if (tenthsDigit == -1) {
            tenthsDigit = 0
        }

        // Example: tens 1, units 2, tenths 5 gives 10.0 + 2.0 + 0.5 = 12.5.
        val result: Double =
            1.0 * tensDigit * 10 + 1.0 * unitsDigit * 1 + 0.1 * tenthsDigit * 1
        // The listener receives the Int returned by Localizer's ozToMl for this Double, not the
        // typed number itself.
        val value = Localizer.getInstance().ozToMl(result)
        listener?.onValueSelected(value)
        this.dismiss()
    }

    private fun enterPoint() {
        // Further presses are ignored once the point is lit, whether this key lit it or a third
        // digit did.
        if (pointPressed) {
            return
        }
        // Filling empty whole slots with 0 is what makes the next digit go to tenths in
        // inputDigit.
        if (unitsDigit == -1) {
            unitsDigit = 0
        }
        if (tensDigit == -1) {
            tensDigit = 0
        }
        pointPressed = true
        updateDisplay()
    }

    private fun updateDisplay() {
        // Each slot shows a light_gray "0" while it is -1 and its digit in black_white once set.
        // The point follows pointPressed the same way. requireContext means this must run while
        // the fragment is attached.
        numberTextView1.text = if (tensDigit == -1) "0" else String.format("%d", tensDigit)
        numberTextView1.setTextColor(if (tensDigit == -1) ResourcesCompat.getColor(requireContext().resources, R.color.light_gray, null) else ResourcesCompat.getColor(requireContext().resources, R.color.black_white, null))

        numberTextView2.text = if (unitsDigit == -1) "0" else String.format("%d", unitsDigit)
        numberTextView2.setTextColor(if (unitsDigit == -1) ResourcesCompat.getColor(requireContext().resources, R.color.light_gray, null) else ResourcesCompat.getColor(requireContext().resources, R.color.black_white, null))

        numberTextView3.text = if (tenthsDigit == -1) "0" else String.format("%d", tenthsDigit)
        numberTextView3.setTextColor(if (tenthsDigit == -1) ResourcesCompat.getColor(requireContext().resources, R.color.light_gray, null) else ResourcesCompat.getColor(requireContext().resources, R.color.black_white, null))

        pointTextView.setTextColor(if (!pointPressed) ResourcesCompat.getColor(requireContext().resources, R.color.light_gray, null) else ResourcesCompat.getColor(requireContext().resources, R.color.black_white, null))
    }

    companion object Factory {
        /**
         * Builds a dialog with no arguments, so the title and listener have to be supplied through
         * the setters.
         */
        fun create(): MilkInputDialog = MilkInputDialog()
    }
}
