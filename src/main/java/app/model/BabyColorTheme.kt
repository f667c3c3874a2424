/*
 * Maps each baby color theme to the Android resources that style it: a theme style, a theme color,
 * widget border and top-bar drawables, a localized name, a highlight flag and a button label
 * color. Each constant carries an integer code and overrides the abstract getters with its own
 * resource IDs, while getButtonLabelColor falls back to white unless a constant overrides it.
 * fromCode turns an integer code back into a constant and falls back to DEFAULT for unknown
 * values, so a caller holding only the code can still get a full set of resources. The getters
 * hand back resource IDs rather than resolved values; only getDisplayName takes a Context and
 * resolves its own string.
 */
package app.model

import android.content.Context
import jp.co.mivavio.piyolog.R

/**
 * Babyカラーテーマ定義
 */
enum class BabyColorTheme(val code: Int) {
    // 初期テーマ
    DEFAULT(0) {
        // DEFAULT is the only constant that uses unsuffixed resource names (AppTheme, theme_pink,
        // widget_border, widget_top_bar); the other constants point at resources named after their
        // own theme.
        override fun getThemeStyle() = R.style.AppTheme
        override fun getThemeColor() = R.color.theme_pink
        override fun getBorderDrawable() = R.drawable.widget_border
        override fun getTopBarDrawable() = R.drawable.widget_top_bar
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_default)
        // isHighlighted is false for DEFAULT and seven other constants (BLUE, GREEN, YELLOW, GRAY,
        // GRAPE, CLASSIC, BEIGE), and true for the remaining sixteen.
        override fun isHighlighted(): Boolean = false
    },
    /**
     * Codes run from 0 through 23 in declaration order, so code equals ordinal in this enum; a new
     * constant needs an unused code, because fromCode returns the first declared match.
     */
    BLUE(1) {
        override fun getThemeStyle() = R.style.AppTheme_BLUE
        override fun getThemeColor() = R.color.theme_blue
        override fun getBorderDrawable() = R.drawable.widget_border_blue
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_blue
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_blue)
        override fun isHighlighted(): Boolean = false
    },
    GREEN(2) {
        override fun getThemeStyle() = R.style.AppTheme_GREEN
        override fun getThemeColor() = R.color.theme_green
        override fun getBorderDrawable() = R.drawable.widget_border_green
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_green
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_green)
        override fun isHighlighted(): Boolean = false
    },
    YELLOW(3) {
        override fun getThemeStyle() = R.style.AppTheme_YELLOW
        override fun getThemeColor() = R.color.theme_yellow
        override fun getBorderDrawable() = R.drawable.widget_border_yellow
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_yellow
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_yellow)
        override fun isHighlighted(): Boolean = false
    },
    GRAY(4) {
        override fun getThemeStyle() = R.style.AppTheme_GRAY
        override fun getThemeColor() = R.color.theme_gray
        override fun getBorderDrawable() = R.drawable.widget_border_gray
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_gray
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_gray)
        override fun isHighlighted(): Boolean = false
    },
    ORANGE(5) {
        override fun getThemeStyle() = R.style.AppTheme_ORANGE
        override fun getThemeColor() = R.color.theme_orange
        override fun getBorderDrawable() = R.drawable.widget_border_orange
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_orange
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_orange)
        // ORANGE is the first constant, by code, whose isHighlighted returns true.
        override fun isHighlighted(): Boolean = true
    },
    CIDER(6) {
        override fun getThemeStyle() = R.style.AppTheme_CIDER
        override fun getThemeColor() = R.color.theme_cider
        override fun getBorderDrawable() = R.drawable.widget_border_cider
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_cider
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_cider)
        override fun isHighlighted(): Boolean = true
    },
    SUMIRE(7) {
        override fun getThemeStyle() = R.style.AppTheme_SUMIRE
        override fun getThemeColor() = R.color.theme_sumire
        override fun getBorderDrawable() = R.drawable.widget_border_sumire
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_sumire
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_sumire)
        override fun isHighlighted(): Boolean = true
    },
    GRAPE(8) {
        override fun getThemeStyle() = R.style.AppTheme_GRAPE
        override fun getThemeColor() = R.color.theme_grape
        override fun getBorderDrawable() = R.drawable.widget_border_grape
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_grape
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_grape)
        override fun isHighlighted(): Boolean = false
    },
    FRAMINGO(9) {
        override fun getThemeStyle() = R.style.AppTheme_FRANINGO
        override fun getThemeColor() = R.color.theme_flamingo
        override fun getBorderDrawable() = R.drawable.widget_border_framingo
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_framingo
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_framingo)
        override fun isHighlighted(): Boolean = true
    },
    SPRING(10) {
        override fun getThemeStyle() = R.style.AppTheme_SPRING
        override fun getThemeColor() = R.color.theme_spring
        override fun getBorderDrawable() = R.drawable.widget_border_spring
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_spring
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_spring)
        override fun isHighlighted(): Boolean = true
    },
    SUMMER(11) {
        override fun getThemeStyle() = R.style.AppTheme_SUMMER
        override fun getThemeColor() = R.color.theme_summer
        override fun getBorderDrawable() = R.drawable.widget_border_summer
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_summer
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_summer)
        override fun isHighlighted(): Boolean = true
    },
    AUTUMN(12) {
        override fun getThemeStyle() = R.style.AppTheme_AUTUMN
        override fun getThemeColor() = R.color.theme_autumn
        override fun getBorderDrawable() = R.drawable.widget_border_autumn
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_autumn
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_autumn)
        override fun isHighlighted(): Boolean = true
    },
    WINTER(13) {
        override fun getThemeStyle() = R.style.AppTheme_WINTER
        override fun getThemeColor() = R.color.theme_winter
        override fun getBorderDrawable() = R.drawable.widget_border_winter
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_winter
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_winter)
        override fun isHighlighted(): Boolean = true
    },
    FOREST(14) {
        override fun getThemeStyle() = R.style.AppTheme_FOREST
        override fun getThemeColor() = R.color.theme_forest
        override fun getBorderDrawable() = R.drawable.widget_border_forest
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_forest
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_forest)
        override fun isHighlighted(): Boolean = true
    },
    GRASS(15) {
        override fun getThemeStyle() = R.style.AppTheme_GRASS
        override fun getThemeColor() = R.color.theme_grass
        override fun getBorderDrawable() = R.drawable.widget_border_grass
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_grass
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_grass)
        override fun isHighlighted(): Boolean = true
    },
    // クラシックテーマ
    CLASSIC(16) {
        // CLASSIC keeps the white button label; the four constants declared after it are the only
        // ones that override getButtonLabelColor.
        override fun getThemeStyle() = R.style.AppTheme_CLASSIC
        override fun getThemeColor() = R.color.theme_classic
        override fun getBorderDrawable() = R.drawable.widget_border_classic
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_classic
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_classic)
        override fun isHighlighted(): Boolean = false
    },
    BEIGE(17) {
        override fun getThemeStyle() = R.style.AppTheme_BEIGE
        override fun getThemeColor() = R.color.theme_beige
        override fun getBorderDrawable() = R.drawable.widget_border_beige
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_beige
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_beige)
        // This override replaces the base white label with a theme-specific color resource; BEIGE
        // is the only constant that overrides it while also returning false from isHighlighted.
        override fun getButtonLabelColor(): Int = R.color.colored_button_label_beige
        override fun isHighlighted(): Boolean = false
    },
    DULL_PINK(18) {
        override fun getThemeStyle() = R.style.AppTheme_DULL_PINK
        override fun getThemeColor() = R.color.theme_dull_pink
        override fun getBorderDrawable() = R.drawable.widget_border_dull_pink
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_dull_pink
		override fun isHighlighted(): Boolean = true
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_dull_pink)
        override fun getButtonLabelColor(): Int = R.color.colored_button_label_dull_pink
    },
    DULL_BLUE(19) {
        override fun getThemeStyle() = R.style.AppTheme_DULL_BLUE
        override fun getThemeColor() = R.color.theme_dull_blue
        override fun getBorderDrawable() = R.drawable.widget_border_dull_blue
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_dull_blue
		override fun isHighlighted(): Boolean = true
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_dull_blue)
        override fun getButtonLabelColor(): Int = R.color.colored_button_label_dull_blue
    },
    DULL_GREEN(20) {
        override fun getThemeStyle() = R.style.AppTheme_DULL_GREEN
        override fun getThemeColor() = R.color.theme_dull_green
        override fun getBorderDrawable() = R.drawable.widget_border_dull_green
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_dull_green
		override fun isHighlighted(): Boolean = true
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_dull_green)
        override fun getButtonLabelColor(): Int = R.color.colored_button_label_dull_green
    },
    /**
     * VIVID_YELLOW and DULL_PURPLE do not override getButtonLabelColor, so their colored buttons
     * get the white label from the base class.
     */
    VIVID_YELLOW(21) {
        override fun getThemeStyle() = R.style.AppTheme_VIVID_YELLOW
        override fun getThemeColor() = R.color.theme_vivid_yellow
        override fun getBorderDrawable() = R.drawable.widget_border_vivid_yellow
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_vivid_yellow
		override fun isHighlighted(): Boolean = true
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_vivid_yellow)
    },
    DULL_PURPLE(22) {
        override fun getThemeStyle() = R.style.AppTheme_DULL_PURPLE
        override fun getThemeColor() = R.color.theme_dull_purple
        override fun getBorderDrawable() = R.drawable.widget_border_dull_purple
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_dull_purple
		override fun isHighlighted(): Boolean = true
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_dull_purple)
    },
    /**
     * RED has the highest code, 23, so fromCode returns DEFAULT for 24 and above as well as for
     * any negative code.
     */
    RED(23) {
        override fun getThemeStyle() = R.style.AppTheme_RED
        override fun getThemeColor() = R.color.theme_red
        override fun getBorderDrawable() = R.drawable.widget_border_red
        override fun getTopBarDrawable() = R.drawable.widget_top_bar_red
        override fun getDisplayName(context: Context) = context.getString(R.string.baby_color_red)
        override fun isHighlighted(): Boolean = true
    };

    /**
     * Each getter returns an Android resource ID (R.style, R.color or R.drawable), not a resolved
     * value, so the caller must turn it into a style, color or drawable through a Context or
     * Resources.
     */
    abstract fun getThemeStyle(): Int
    /**
     * Gives a color resource ID, not an ARGB value; a setter that expects a color int needs the
     * color resolved from this ID first.
     */
    abstract fun getThemeColor(): Int
    abstract fun getBorderDrawable(): Int
    abstract fun getTopBarDrawable(): Int
    /**
     * Looks the string up through the given Context on every call, so the text follows that
     * Context's locale and configuration.
     */
    abstract fun getDisplayName(context: Context): String
    /**
     * Because this is abstract, a new constant must declare its own flag, unlike
     * getButtonLabelColor, which has a white default.
     */
    abstract fun isHighlighted(): Boolean
	
    /**
	 * 色付きボタンのラベル色を返す
	 */
	open fun getButtonLabelColor(): Int = R.color.white

	companion object {
        // 該当コードがなければ DEFAULT を返す
        @JvmStatic
        fun fromCode(code: Int): BabyColorTheme {
            // Scans the constants in declaration order and returns the first code match, building
            // a fresh values() array on each call; for example, fromCode(5) stops at ORANGE after
            // six comparisons.
            for (theme in values()) {
                if (theme.code == code) return theme
            }
            // Reached only after all 24 comparisons fail, for example with fromCode(-1) or
            // fromCode(99), so the result is never null.
            return DEFAULT
        }
    }
}
