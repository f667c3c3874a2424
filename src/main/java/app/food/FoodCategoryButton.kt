/*
 * A round category button that inflates its own layout into itself and binds the circle, icon and
 * label views. Assigning category then shows that group's icon and label. Selecting or deselecting
 * the button swaps the circle's background between two circle drawables, using the gray one when
 * it is not selected.
 */
package app.food

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import jp.co.mivavio.piyolog.R

/** 食品グループ選択ボタン */
class FoodCategoryButton : ConstraintLayout {

    /** キャッシュ View */
    private val cache: MutableMap<Int, View> = mutableMapOf()

    /** 円形 View */
    lateinit var circleView: View

    /** アイコン View */
    lateinit var iconImageView: ImageView

    /** 名称テキスト View */
    lateinit var nameTextView: TextView

    /** 食品グループカテゴリ */
    var category: FoodGroup = FoodGroup.ALL
        set(value) {
            field = value
            // The setter writes to the views, so category must not be assigned before initViews
            // has run. The initializer's ALL value sets the field without calling this setter, so
            // the views keep their layout defaults until category is first assigned.
            iconImageView.setImageResource(value.iconRes)
            nameTextView.setText(value.label)
        }

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Passing this as the root attaches the inflated children to this button, which is why the
        // findViewById calls below find them among its own children.
        inflate(context, R.layout.view_food_category_button, this)
        circleView = findViewById(R.id.circle_view)
        iconImageView = findViewById(R.id.icon_image_view)
        nameTextView = findViewById(R.id.name_text_view)
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        if (selected) {
            // The drawable is fetched again on every call, and super runs first so the view's
            // selected state is already updated.
            circleView.background = ContextCompat.getDrawable(context, R.drawable.shape_circle)
        } else {
            circleView.background = ContextCompat.getDrawable(context, R.drawable.shape_circle_gray)
        }
    }
}
