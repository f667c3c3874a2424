/*
 * Draws a small, fixed mock-up of the app's main screen and recolors it for a chosen baby color
 * theme. The constructor inflates the layout and stores its child views in lateinit fields. It
 * then fills the rows with sample labels and values, sets the icons, and applies the DEFAULT
 * theme, so every field is assigned before any public method runs. setBabyInfo writes the name,
 * age and today's date and stores the sex in babySex. updateFaceIcon reads babySex, so both
 * setBabyInfo and updateEventIcons show the stored sex. setThemeColor only changes colors, so it
 * can be called in any order with the other public methods.
 */
package jp.co.mivavio.piyolog.util

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.common.DateUtils
import app.common.IconThemeManager
import app.common.Localizer
import app.model.BabyColorTheme
import app.model.EventType
import app.model.Sex
import jp.co.mivavio.piyolog.AppController
import jp.co.mivavio.piyolog.R
import java.util.Date

/**
 * Holds no data of its own beyond babySex; every other field is a child view found once in
 * initViews and reused by the public methods.
 */
class ThemePreviewView : FrameLayout {

    /**
     * Background of the main preview area; setThemeColor gives it the navigation color, the same
     * as tabView.
     */
    lateinit var topView: View
    /** タブエリア全体の色（ナビゲーションカラー）*/
    lateinit var tabView: View
    /** メニューの背景 */
    lateinit var menuBackgroundView: View
    /** メニューの上部色（テーマカラー）*/
    lateinit var menuTopView: View

    /**
     * Shows the name passed to setBabyInfo; the layout's own text stays until then.
     */
    lateinit var nameTextView: TextView
    /**
     * Its drawable comes from IconThemeManager for babySex, so it shows the MAN face until
     * setBabyInfo supplies another sex.
     */
    lateinit var faceIcon: ImageView
    /**
     * Set by setBabyInfo to the formatted age, or emptied when the birth date is 0.
     */
    lateinit var ageTextView: TextView
    /**
     * Shows today's date, not the birth date; setThemeColor sets its text color by day or night
     * mode.
     */
    lateinit var dateTextView: TextView
    /**
     * The four event icons are refreshed together by updateEventIcons.
     */
    lateinit var mothersMilkIcon: ImageView
    lateinit var milkIcon: ImageView
    lateinit var peeIcon: ImageView
    lateinit var sleepIcon: ImageView

    /**
     * Holds fixed sample text; setThemeColor gives it the theme's label color.
     */
    lateinit var mothersMilkSummaryTextView: TextView
    lateinit var milkSummaryTextView: TextView
    /**
     * The two time bars have no content; setThemeColor paints both with the same time bar color.
     */
    lateinit var timeBarViewShort: View
    lateinit var timeBarViewLong: View

    /**
     * Stored so updateEventIcons can redraw the face without the caller passing the sex again;
     * stays MAN until setBabyInfo runs.
     */
    private var babySex: Sex = Sex.MAN

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        // Runs inside the constructor, so the lateinit fields are set before any caller can touch
        // them.
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Because this view is passed as the root, the layout's views are attached as its children
        // and the call returns this view. The findViewById calls below therefore search the newly
        // inflated tree.
        val view = inflate(context, R.layout.view_theme_preview, this)

        // ナビゲーションバーとテーマカラー
        topView = view.findViewById(R.id.preview_main_view)
        tabView = view.findViewById(R.id.tab_view)
        menuBackgroundView = view.findViewById(R.id.preview_menu_bg)
        menuTopView = view.findViewById(R.id.preview_menu_top)

        nameTextView = view.findViewById(R.id.baby_name_text)
        faceIcon = view.findViewById(R.id.baby_sex_image_view)
        ageTextView = view.findViewById(R.id.baby_age_text)
        dateTextView = view.findViewById(R.id.date_text_view)
        mothersMilkIcon = view.findViewById(R.id.mothers_milk_icon)
        milkIcon = view.findViewById(R.id.milk_icon)
        peeIcon = view.findViewById(R.id.pee_icon)
        sleepIcon = view.findViewById(R.id.sleep_icon)

        mothersMilkSummaryTextView = view.findViewById(R.id.mothers_milk_summary_text)
        milkSummaryTextView = view.findViewById(R.id.milk_summary_text)
        timeBarViewShort = view.findViewById(R.id.preview_time_bar1)
        timeBarViewLong = view.findViewById(R.id.preview_time_bar2)

        // Row titles come from EventType labels; the summary values next to them are fixed
        // samples, not real records.
        view.findViewById<TextView>(R.id.mothers_milk_title_text).text = EventType.MOTHERS_MILK.label
        // Builds the mother's milk sample from two resource formats:
        // format_time_duration_left_minute filled with 6, then " ▶ ", then
        // format_time_duration_right_minute filled with 8. The strings are read through
        // AppController's wrappedContext, not the view's own context.
        mothersMilkSummaryTextView.text = AppController.getInstance().wrappedContext.getString(R.string.format_time_duration_left_minute, 6) + " ▶ " + AppController.getInstance().wrappedContext.getString(R.string.format_time_duration_right_minute, 8)
        view.findViewById<TextView>(R.id.milk_title_text).text = EventType.MILK.label
        // The milk sample is the amount 50, formatted by Localizer, so its unit text comes from
        // there.
        milkSummaryTextView.text = Localizer.getInstance().formatCapacity(50)
        // The pee and sleep rows show only their event labels in the summary slots, with no sample
        // figure.
        view.findViewById<TextView>(R.id.pee_summary_text).text = EventType.PEE.label
        view.findViewById<TextView>(R.id.sleep_summary_text).text = EventType.SLEEP_BEGIN.label

        // Sets the face with the default babySex MAN and the four event icons before the theme is
        // applied.
        updateEventIcons()

        // テーマカラーを適用
        setThemeColor(BabyColorTheme.DEFAULT)
    }

    /**
     * Reads babySex at call time, so callers must update babySex before calling this.
     */
    private fun updateFaceIcon() {
        faceIcon.setImageResource(IconThemeManager.instance.getSexDrawableId(context, babySex))
    }

    /**
     * birthDate is an Int-encoded date passed to DateUtils.dateFromInt, and 0 means no birth date.
     * The age is measured up to the moment of the call, not to any date stored in the view.
     */
    fun setBabyInfo(name: String, birthDate: Int, sex: Sex) {
        nameTextView.text = name
        babySex = sex
        // One Date instance feeds both the age and the date label, so they agree even if the call
        // runs across midnight.
        val today = Date()

        // A birthDate of 0 is treated as unknown. The age label is cleared rather than left alone,
        // so an age from an earlier call does not stay on screen.
        if (birthDate != 0) {
            val age = DateUtils.formatAge(DateUtils.dateFromInt(birthDate), today)
            ageTextView.text = age
        }
        else {
            ageTextView.text = ""
        }
        // The date label always shows today's date, however old the baby's birth date is.
        dateTextView.text = Localizer.getInstance().formatDate(today, true)

        // Runs after babySex is assigned above, so the face matches the sex just passed in.
        updateFaceIcon()
    }

    /**
     * Every branch below loads the same four colors from resources named with the theme_,
     * navigation_, time_bar_ and label_ prefixes and the theme's suffix. The colors are then
     * applied to fixed views. To add a theme, add a branch and all four color resources.
     */
    fun setThemeColor(babyColor: BabyColorTheme) {
        // Each color starts at 0, which as an ARGB int is fully transparent. A theme without a
        // branch below leaves all four at 0.
        var themeColor = 0
        var navigationColor = 0
        var labelColor = 0
        var timeBarColor = 0
        when (babyColor) {
            BabyColorTheme.DEFAULT -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_pink)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_pink)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_pink)
                labelColor = ContextCompat.getColor(context, R.color.label_pink)
            }
            BabyColorTheme.BLUE -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_blue)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_blue)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_blue)
                labelColor = ContextCompat.getColor(context, R.color.label_blue)
            }
            BabyColorTheme.GREEN -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_green)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_green)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_green)
                labelColor = ContextCompat.getColor(context, R.color.label_green)
            }
            BabyColorTheme.YELLOW -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_yellow)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_yellow)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_yellow)
                labelColor = ContextCompat.getColor(context, R.color.label_yellow)
            }
            BabyColorTheme.GRAPE -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_grape)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_grape)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_grape)
                labelColor = ContextCompat.getColor(context, R.color.label_grape)
            }
            BabyColorTheme.GRAY -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_gray)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_gray)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_gray)
                labelColor = ContextCompat.getColor(context, R.color.label_gray)
            }
            BabyColorTheme.ORANGE -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_orange)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_orange)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_orange)
                labelColor = ContextCompat.getColor(context, R.color.label_orange)
            }
            BabyColorTheme.CIDER -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_cider)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_cider)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_cider)
                labelColor = ContextCompat.getColor(context, R.color.label_cider)
            }
            BabyColorTheme.SUMIRE -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_sumire)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_sumire)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_sumire)
                labelColor = ContextCompat.getColor(context, R.color.label_sumire)
            }
            // The enum constant FRAMINGO reads resources spelled flamingo, so a search for either
            // spelling alone misses half of this mapping.
            BabyColorTheme.FRAMINGO -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_flamingo)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_flamingo)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_flamingo)
                labelColor = ContextCompat.getColor(context, R.color.label_flamingo)
            }
            BabyColorTheme.SPRING -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_spring)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_spring)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_spring)
                labelColor = ContextCompat.getColor(context, R.color.label_spring)
            }
            BabyColorTheme.SUMMER -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_summer)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_summer)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_summer)
                labelColor = ContextCompat.getColor(context, R.color.label_summer)
            }
            BabyColorTheme.AUTUMN -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_autumn)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_autumn)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_autumn)
                labelColor = ContextCompat.getColor(context, R.color.label_autumn)
            }
            BabyColorTheme.WINTER -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_winter)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_winter)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_winter)
                labelColor = ContextCompat.getColor(context, R.color.label_winter)
            }
            BabyColorTheme.FOREST -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_forest)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_forest)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_forest)
                labelColor = ContextCompat.getColor(context, R.color.label_forest)
            }
            BabyColorTheme.GRASS -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_grass)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_grass)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_grass)
                labelColor = ContextCompat.getColor(context, R.color.label_grass)
            }
            BabyColorTheme.CLASSIC -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_classic)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_classic)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_classic)
                labelColor = ContextCompat.getColor(context, R.color.label_classic)
            }
            BabyColorTheme.BEIGE -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_beige)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_beige)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_beige)
                labelColor = ContextCompat.getColor(context, R.color.label_beige)
            }
            BabyColorTheme.DULL_PINK -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_dull_pink)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_dull_pink)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_dull_pink)
                labelColor = ContextCompat.getColor(context, R.color.label_dull_pink)
            }
            BabyColorTheme.DULL_BLUE -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_dull_blue)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_dull_blue)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_dull_blue)
                labelColor = ContextCompat.getColor(context, R.color.label_dull_blue)
            }
            BabyColorTheme.DULL_GREEN -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_dull_green)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_dull_green)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_dull_green)
                labelColor = ContextCompat.getColor(context, R.color.label_dull_green)
            }
            BabyColorTheme.VIVID_YELLOW -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_vivid_yellow)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_vivid_yellow)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_vivid_yellow)
                labelColor = ContextCompat.getColor(context, R.color.label_vivid_yellow)
            }
            BabyColorTheme.DULL_PURPLE -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_dull_purple)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_dull_purple)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_dull_purple)
                labelColor = ContextCompat.getColor(context, R.color.label_dull_purple)
            }
            BabyColorTheme.RED -> {
                themeColor = ContextCompat.getColor(context, R.color.theme_red)
                navigationColor = ContextCompat.getColor(context, R.color.navigation_red)
                timeBarColor = ContextCompat.getColor(context, R.color.time_bar_red)
                labelColor = ContextCompat.getColor(context, R.color.label_red)
            }
        }

        // 日付の文字色は表示モードに合わせる
        when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            // The night bits are compared with NIGHT_NO and NIGHT_YES only. With any other value,
            // such as UI_MODE_NIGHT_UNDEFINED, no branch runs and the date keeps its previous text
            // color.
            Configuration.UI_MODE_NIGHT_NO -> {
                dateTextView.setTextColor(Color.WHITE)
            }
            Configuration.UI_MODE_NIGHT_YES -> {
                // In night mode, the date text takes the theme color instead of white.
                dateTextView.setTextColor(themeColor)
            }
        }

        // The navigation color goes to both the top area and the tab area, while the theme color
        // goes only to the top of the menu.
        topView.setBackgroundColor(navigationColor)
        tabView.setBackgroundColor(navigationColor)
        menuTopView.setBackgroundColor(themeColor)
        // The short and long time bars always share one color, so they cannot be themed apart
        // here.
        timeBarViewShort.setBackgroundColor(timeBarColor)
        timeBarViewLong.setBackgroundColor(timeBarColor)
        // Only the two summary texts with sample values take the label color; the pee and sleep
        // summaries keep their layout colors.
        mothersMilkSummaryTextView.setTextColor(labelColor)
        milkSummaryTextView.setTextColor(labelColor)
    }

    /**
     * Asks IconThemeManager for every drawable id at call time, so calling it again shows whatever
     * icons the manager returns then. The face is redrawn first with the stored babySex.
     */
    fun updateEventIcons() {
        updateFaceIcon()

        mothersMilkIcon.setImageResource(IconThemeManager.instance.getEventDrawableId(context, EventType.MOTHERS_MILK))
        milkIcon.setImageResource(IconThemeManager.instance.getEventDrawableId(context, EventType.MILK))
        peeIcon.setImageResource(IconThemeManager.instance.getEventDrawableId(context, EventType.PEE))
        // The sleep row uses the SLEEP_BEGIN icon, matching the SLEEP_BEGIN label set in
        // initViews.
        sleepIcon.setImageResource(IconThemeManager.instance.getEventDrawableId(context, EventType.SLEEP_BEGIN))
    }
}
