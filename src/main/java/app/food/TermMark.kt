/*
 * Per-stage suitability mark stored as 0–2, mapped to full-size and small drawables and to a PDF
 * asset name. fromValue throws for any other code.
 */
package app.food

import jp.co.mivavio.piyolog.R

enum class TermMark(val value: Int) {
    YET(0),
    CAUTION(1),
    AVAILABLE(2);

    fun getIconResId(): Int {
        return when (this) {
            YET -> R.drawable.food_term_x
            CAUTION -> R.drawable.food_term_triangle
            AVAILABLE -> R.drawable.food_term_o
        }
    }

    fun getSmallIconResId(): Int {
        return when (this) {
            YET -> R.drawable.food_term_x_s
            CAUTION -> R.drawable.food_term_triangle_s
            AVAILABLE -> R.drawable.food_term_o_s
        }
    }

    /**
     * Only YET counts as unknown; FoodFilter's stage filter drops foods whose mark for the chosen
     * stage is YET.
     */
    fun isKnown() : Boolean {
        return this != TermMark.YET
    }

    fun getPdfAssetName() : String {
        return when (this) {
            YET -> "pdf_food_x_3pt.png"
            CAUTION -> "pdf_food_triangle_3pt.png"
            AVAILABLE -> "pdf_food_o_3pt.png"
        }
    }

    companion object {
        fun fromValue(value: Int): TermMark {
            return TermMark.values().first {it.value == value }
        }
    }
}
