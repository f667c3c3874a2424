/*
 * Shows one baby as a selectable button. The constructor inflates the layout into this view and
 * finds the frame and name label, and setChecked restyles both: from the baby's saved colours when
 * checked, or from fixed unchecked resources when not.
 */
package app.input2

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import jp.co.mivavio.piyolog.R
import app.model.Baby

class BabyButtonView : RelativeLayout {
    lateinit var frameView: View
    lateinit var babyNameTextView: TextView

  /**
   * Read only by setChecked, so set it before calling that method. When it is null, the checked
   * state falls back to R.color.main_white for the background and R.color.white for the text.
   */
  var baby: Baby? = null

    constructor(context: Context) : super(context) {
        initView(context)
    }

    private fun initView(context: Context) {
        inflate(context, R.layout.view_select_input_baby_button, this)

        frameView = findViewById(R.id.frame_view)
        babyNameTextView = findViewById(R.id.name_text_view)
    }

    fun setChecked(isChecked: Boolean) {
        val backgroundColor: Int
        val textColor: Int

        if (isChecked) {
            val color = baby?.loadBabyColor(context)
            val themeColor = color?.getThemeColor() ?: R.color.main_white
            backgroundColor = ContextCompat.getColor(context, themeColor)

            val labelColor = baby?.loadBabyColor(context)
            val w = labelColor?.getButtonLabelColor() ?: R.color.white
            textColor = ContextCompat.getColor(context, w)

            val bg = ContextCompat.getDrawable(context, R.drawable.select_input_baby_background_checked)
            // The tint puts the baby's theme colour onto the checked background drawable.
            bg?.setTint(backgroundColor)

            frameView.background = bg
        } else {
            frameView.background = ContextCompat.getDrawable(
                context,
                R.drawable.select_input_baby_background_unchecked
            )
            textColor = ContextCompat.getColor(context, R.color.light_text)
        }
        babyNameTextView.setTextColor(textColor)
    }
}
