/*
 * Two-button segmented toggle between time mode and amount mode. Tapping the button that is not
 * current sets mode, restyles both buttons and tells the listener; tapping the current one does
 * nothing. Assigning mode from outside restyles the buttons but does not notify the listener.
 */
package jp.co.mivavio.piyolog.summary

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import app.summary.BaseSummaryFragment
import jp.co.mivavio.piyolog.R

class SummaryModeSegmentView : RelativeLayout {

    /**
     * Called with the new mode only after a tap actually changes it.
     */
    interface ModeChangeListener {
        fun onModeChanged(mode: Int)
    }

    /**
     * The initializer writes the field without the setter, so the buttons keep their layout
     * styling until the first assignment or tap.
     */
    var mode: Int = BaseSummaryFragment.TIME_MODE
        set(value) {
            field = value
            updateButtonStyles()
        }

    /**
     * May be null; taps then still switch the styles, just without a callback.
     */
    var listener: ModeChangeListener? = null

    lateinit var timeSegmentButton: Button
    lateinit var amountSegmentButton: Button

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        val inflater = LayoutInflater.from(context)
        val root = inflater.inflate(R.layout.view_summary_mode_segment, this)
        timeSegmentButton = root.findViewById(R.id.time_segment_button)
        amountSegmentButton = root.findViewById(R.id.amount_segment_button)

        timeSegmentButton.setOnClickListener { onTimeSegmentClick(it) }
        amountSegmentButton.setOnClickListener { onAmountSegmentClick(it) }
    }

    private fun onTimeSegmentClick(view: View) {
        selectTimeMode()
    }

    private fun onAmountSegmentClick(view: View) {
        selectAmountMode()
    }

    private fun selectAmountMode() {
        Log.d("Summary", "mode amount")
        // The guard stops repeated taps on the current segment from notifying again.
        if (mode != BaseSummaryFragment.AMOUNT_MODE) {
            mode = BaseSummaryFragment.AMOUNT_MODE
            updateButtonStyles()
            listener?.onModeChanged(mode)
        }
    }

    private fun selectTimeMode() {
        Log.d("Summary", "mode time")
        if (mode != BaseSummaryFragment.TIME_MODE) {
            mode = BaseSummaryFragment.TIME_MODE
            updateButtonStyles()
            listener?.onModeChanged(mode)
        }
    }

    private fun updateButtonStyles() {

        val typedValue = TypedValue()
        // Resolves the theme's babyColor with references followed; data then holds the color for
        // the unselected button's text.
        context.theme.resolveAttribute(R.attr.babyColor, typedValue, true)

        val color = typedValue.data
        // Any mode other than TIME_MODE is styled as amount. The selected button gets the segment
        // shape and the selected text color, while the other loses its background and takes the
        // theme color.
        when(mode) {
            BaseSummaryFragment.TIME_MODE -> {

                timeSegmentButton.setBackgroundResource(R.drawable.shape_summary_mode_segment_button)
                timeSegmentButton.setTextColor(ContextCompat.getColor(
                        context, R.color.summary_mode_segment_selected_text))

                amountSegmentButton.background = null
                amountSegmentButton.setTextColor(color)
            }

            else -> {

                amountSegmentButton.setBackgroundResource(R.drawable.shape_summary_mode_segment_button)
                amountSegmentButton.setTextColor(ContextCompat.getColor(
                        context, R.color.summary_mode_segment_selected_text))


                timeSegmentButton.background = null
                timeSegmentButton.setTextColor(color)
            }
        }
    }

}
