/*
 * A menu button view that inflates its own icon-and-label layout and gives touch feedback when
 * touched; the views are looked up in init, before any inputType assignment can reach the setter.
 */
package app.brabetia

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.common.IconThemeManager
import app.input.InputType
import app.input.TouchFeedbackListener
import jp.co.mivavio.piyolog.R

class MenuButton(context: Context) : ConstraintLayout(context) {
    lateinit var iconImageView: ImageView
    lateinit var nameTextView: TextView
    var inputType: InputType = InputType.OTHER
        set(inputType) {
            field = inputType
            iconImageView.setImageResource(
                IconThemeManager.instance
                    .getMenuDrawableId(getContext(), inputType))
            nameTextView.setText(inputType.getLabel())
        }

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.view_menu_button, this)
        iconImageView = findViewById(R.id.icon_image_view)
        nameTextView = findViewById(R.id.name_text_view)
        setOnTouchListener(TouchFeedbackListener())
    }
}
