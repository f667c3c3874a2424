/*
 * A two-button Yes/No picker for an allergy risk answer, starting with neither chosen. Each button
 * click goes through a single state update that ignores repeats, restyles both buttons and then
 * notifies the listener. Styling draws a rounded rectangle per button: a theme-coloured fill when
 * selected, an outlined content background otherwise.
 */
package jp.co.mivavio.piyolog.home.allergy.risk

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import jp.co.mivavio.piyolog.R

/**
 * Horizontal row holding the two buttons, with no default style attribute.
 */
class AllergyRiskSelectionView(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(context, attrs, 0) {

    /**
     * NONE is both the starting value and the value resetState returns to.
     */
    enum class SelectionState {
        YES,
        NO,
        NONE
    }

    /**
     * Built during property initialisation, before init adds it to the layout.
     */
    val yesButton = createButton(R.string.allergy_risk_yes)
    val noButton = createButton(R.string.allergy_risk_no)

    /**
     * Changed only through updateState, so the buttons' look and the listener always follow it.
     */
    var state: SelectionState = SelectionState.NONE
        private set

    /**
     * Called after the buttons are restyled, only when the state actually changes.
     */
    var onSelectionChanged: ((SelectionState) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        setPadding(0, 0, 0, 0)

        val buttonHeight = dpToPx(40)
        val spacing = dpToPx(8)

        val yesParams = LayoutParams(
            0, buttonHeight, 1f
        ).apply { marginEnd = spacing }
        addView(yesButton, yesParams)

        val noParams = LayoutParams(
            0, buttonHeight, 1f
        )
        addView(noButton, noParams)

        yesButton.setOnClickListener { updateState(SelectionState.YES) }
        noButton.setOnClickListener { updateState(SelectionState.NO) }

        refreshButtons()
    }

    fun resetState() {
        updateState(SelectionState.NONE)
    }

    private fun updateState(newState: SelectionState) {
        // Clicking the already-selected button, or resetting while already NONE, does nothing and
        // fires no callback; a selected button cannot be cleared by clicking it again.
        if (state == newState) return
        state = newState
        refreshButtons()
        onSelectionChanged?.invoke(state)
    }

    /**
     * Strips the default minimum sizes, caps, font padding, tint, elevation and press animator so
     * the drawable set in styleButton alone decides the look.
     */
    fun createButton(textRes: Int): AppCompatButton {
        return AppCompatButton(context, null).apply {
            text = context.getString(textRes)
            gravity = Gravity.CENTER
            minHeight = 0
            minWidth = 0
            minimumHeight = 0
            minimumWidth = 0
            includeFontPadding = false
            isAllCaps = false
            setPadding(dpToPx(8), 0, dpToPx(8), 0)
            textSize = 15f
            backgroundTintList = null
            elevation = 0f
            translationZ = 0f
            stateListAnimator = null
        }
    }

    /**
     * Truncates the scaled value: at density 2.625, 40 dp gives 105 px and 7 dp gives 18 px.
     */
    fun dpToPx(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    /**
     * When the attribute points to a colour resource, resourceId is non-zero and that colour is
     * loaded; otherwise data already holds the colour value.
     */
    fun resolveThemeColor(attr: Int): Int {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(attr, typedValue, true)
        return if (typedValue.resourceId != 0) {
            context.getColor(typedValue.resourceId)
        } else {
            typedValue.data
        }
    }

    fun styleButton(button: AppCompatButton, isSelected: Boolean) {
        val fillColor = when {
            isSelected -> resolveThemeColor(R.attr.colorPrimary)
            else -> context.getColor(R.color.colorContentBackground)
        }
        // The selected button has no visible border; the unselected one gets a 1 dp accent
        // outline.
        val strokeColor = if (isSelected) Color.TRANSPARENT else context.getColor(R.color.colorAccent)
        val textColor = when {
            isSelected -> resolveThemeColor(R.attr.colorOnPrimary)
            else -> context.getColor(R.color.colorText)
        }

        button.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpToPx(7).toFloat()
            setColor(fillColor)
            setStroke(dpToPx(1), strokeColor)
        }
        // Clearing the tint keeps the new drawable's fill from being recoloured.
        button.backgroundTintList = null
        button.setTextColor(textColor)
    }

    /**
     * Both buttons are restyled together so at most one ever looks selected.
     */
    fun refreshButtons() {
        styleButton(yesButton, state == SelectionState.YES)
        styleButton(noButton, state == SelectionState.NO)
    }

    /**
     * Disabling the row also disables both buttons, so no clicks reach updateState.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        yesButton.isEnabled = enabled
        noButton.isEnabled = enabled
    }
}
