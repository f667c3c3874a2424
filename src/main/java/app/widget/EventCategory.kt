/*
 * Enumerates widget event categories, each with a stored integer code and fixed color, icon and
 * label resources chosen by exhaustive when blocks. fromCode turns a persisted code back into a
 * constant, and the getters let a widget render a category without further lookup. MOTHERS_MILK,
 * MILK and MILKING share the meal color, and getLabel needs a Context to resolve its strings.
 */
package app.widget

import android.content.Context
import jp.co.mivavio.piyolog.R

/**
 * ウィジェットイベントのカテゴリ定義
 */
enum class EventCategory(val code: Int) {
    MEAL(0),
    SLEEP(1),
    NAPKIN(2),
    PUMPING(3),
    MEDICINE(4),
    TEMPERATURE(5),
    MOTHERS_MILK(6),
    MILK(7),
    MILKING(8),
    /**
     * NONE uses -1, so it cannot collide with the non-negative codes of the real categories.
     */
    NONE(-1),
    ;
    companion object CategoryLookup {
        /**
         * Scans values() in declaration order and returns the first constant whose code matches;
         * an unknown code such as 42 yields MEAL rather than NONE, so a bad code cannot be told
         * apart from a real meal code by the result alone.
         */
        fun fromCode(code: Int) : EventCategory {
            for (ty in EventCategory.values()) {
                if (ty.code == code) {
                    return ty
                }
            }
            return MEAL
        }
    }

    fun getColorRes(): Int {
        return when (this) {
            MEAL -> R.color.widget_color_meal
            SLEEP -> R.color.widget_color_sleep
            NAPKIN -> R.color.widget_color_napkin
            PUMPING -> R.color.widget_color_pumping
            MEDICINE -> R.color.widget_color_medicine
            TEMPERATURE -> R.color.widget_color_temperature
            MOTHERS_MILK -> R.color.widget_color_meal
            MILK -> R.color.widget_color_meal
            MILKING -> R.color.widget_color_meal
            NONE -> R.color.clear
        }
    }

    fun getIconRes() : Int {
        return when (this) {
            MEAL -> R.drawable.baby_face_icon
            SLEEP -> R.drawable.sleep_icon
            NAPKIN -> R.drawable.baby_diaper_closeup
            PUMPING -> R.drawable.baby_face
            MEDICINE -> 2131231695
            TEMPERATURE -> R.drawable.thermometer_most_icon
            MOTHERS_MILK -> R.drawable.baby_face_icon
            MILK -> R.drawable.baby_face_icon
            MILKING -> R.drawable.baby_face_icon
            NONE -> R.drawable.baby_face
        }
    }

    fun getLabel(context: Context) : String {
        return when (this) {
            MEAL -> context.getString(R.string.fragment_summary_segment_meal)
            SLEEP -> context.getString(R.string.fragment_summary_segment_sleep)
            NAPKIN -> context.getString(R.string.fragment_summary_segment_napkin)
            PUMPING -> context.getString(R.string.pumping)
            MEDICINE -> context.getString(R.string.medicine)
            TEMPERATURE -> context.getString(R.string.temperature)
            MOTHERS_MILK -> context.getString(R.string.mothers_milk)
            MILK -> context.getString(R.string.milk)
            MILKING -> context.getString(R.string.milking)
            NONE -> context.getString(R.string.none)
        }
    }
}
