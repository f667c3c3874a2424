/*
 * Holds the cover-page settings for one baby's PDF: title, date-range text, name, birthday, photo
 * file names, design and character. It also maps the design and character choices plus a
 * BabyColorTheme to bundled image file names. loadFromPreferences and saveToPreferences move every
 * field to and from the "PiyoLogData" SharedPreferences under keys ending in the baby id, so a
 * load, edits and a save round-trip one baby's settings. The OrDefault getters fill missing text
 * from string resources, the Baby record or the given dates. Enum choices are stored by integer
 * code, and unknown codes fall back to the value with code 0.
 */
package app.pdf

import android.content.Context
import android.text.format.DateFormat
import app.common.Language
import app.model.Baby
import app.model.BabyColorTheme
import java.io.File
import java.util.Date
import jp.co.mivavio.piyolog.R

/**
 * A plain mutable holder that reads nothing until loadFromPreferences is called, so a new instance
 * starts with null texts, DEFAULT design and PIYO_NORMAL character.
 */
class PdfCoverSettings {

    /**
     * code is the integer written to preferences, so renumbering existing values would make stored
     * settings load as a different design.
     */
    enum class CoverDesign(val code: Int) {
        DEFAULT(0),
        SPACE(1),
        LEAF(2);

        /**
         * Returns the top decoration image for this design in the given theme, or null for
         * DEFAULT. The inner when has no else branch, so as an expression it must cover every
         * BabyColorTheme; adding a theme needs a new entry here and in the other three tables.
         */
        fun getTopImageName(color: BabyColorTheme): String? {
            return when (this) {
                DEFAULT -> {
                    null
                }

                SPACE -> {
                    when (color) {
                        BabyColorTheme.DEFAULT -> "pdf_cover_space_top_01.png"
                        BabyColorTheme.BLUE -> "pdf_cover_space_top_02.png"
                        BabyColorTheme.GREEN -> "pdf_cover_space_top_03.png"
                        BabyColorTheme.YELLOW -> "pdf_cover_space_top_04.png"
                        // Numbers do not follow declaration order: GRAY maps to 06, GRAPE to 05,
                        // and CLASSIC uses a "classic" suffix instead of a number; the bottom and
                        // character tables repeat this pairing, so keep them in step.
                        BabyColorTheme.GRAY -> "pdf_cover_space_top_06.png"
                        BabyColorTheme.ORANGE -> "pdf_cover_space_top_07.png"
                        BabyColorTheme.CIDER -> "pdf_cover_space_top_08.png"
                        BabyColorTheme.SUMIRE -> "pdf_cover_space_top_09.png"
                        BabyColorTheme.GRAPE -> "pdf_cover_space_top_05.png"
                        BabyColorTheme.FRAMINGO -> "pdf_cover_space_top_10.png"
                        BabyColorTheme.SPRING -> "pdf_cover_space_top_11.png"
                        BabyColorTheme.SUMMER -> "pdf_cover_space_top_12.png"
                        BabyColorTheme.AUTUMN -> "pdf_cover_space_top_13.png"
                        BabyColorTheme.WINTER -> "pdf_cover_space_top_14.png"
                        BabyColorTheme.FOREST -> "pdf_cover_space_top_15.png"
                        BabyColorTheme.GRASS -> "pdf_cover_space_top_16.png"
                        BabyColorTheme.CLASSIC -> "pdf_cover_space_top_classic.png"
                        BabyColorTheme.DULL_PINK -> "pdf_cover_space_top_17.png"
                        BabyColorTheme.DULL_BLUE -> "pdf_cover_space_top_18.png"
                        BabyColorTheme.DULL_GREEN -> "pdf_cover_space_top_19.png"
                        BabyColorTheme.BEIGE -> "pdf_cover_space_top_20.png"
                        BabyColorTheme.VIVID_YELLOW -> "pdf_cover_space_top_21.png"
                        BabyColorTheme.RED -> "pdf_cover_space_top_22.png"
                        BabyColorTheme.DULL_PURPLE -> "pdf_cover_space_top_23.png"
                    }
                }

                LEAF -> {
                    when (color) {
                        BabyColorTheme.DEFAULT -> "pdf_cover_leaf_top_01.png"
                        BabyColorTheme.BLUE -> "pdf_cover_leaf_top_02.png"
                        BabyColorTheme.GREEN -> "pdf_cover_leaf_top_03.png"
                        BabyColorTheme.YELLOW -> "pdf_cover_leaf_top_04.png"
                        BabyColorTheme.GRAY -> "pdf_cover_leaf_top_06.png"
                        BabyColorTheme.ORANGE -> "pdf_cover_leaf_top_07.png"
                        BabyColorTheme.CIDER -> "pdf_cover_leaf_top_08.png"
                        BabyColorTheme.SUMIRE -> "pdf_cover_leaf_top_09.png"
                        BabyColorTheme.GRAPE -> "pdf_cover_leaf_top_05.png"
                        BabyColorTheme.FRAMINGO -> "pdf_cover_leaf_top_10.png"
                        BabyColorTheme.SPRING -> "pdf_cover_leaf_top_11.png"
                        BabyColorTheme.SUMMER -> "pdf_cover_leaf_top_12.png"
                        BabyColorTheme.AUTUMN -> "pdf_cover_leaf_top_13.png"
                        BabyColorTheme.WINTER -> "pdf_cover_leaf_top_14.png"
                        BabyColorTheme.FOREST -> "pdf_cover_leaf_top_15.png"
                        BabyColorTheme.GRASS -> "pdf_cover_leaf_top_16.png"
                        BabyColorTheme.CLASSIC -> "pdf_cover_leaf_top_classic.png"
                        BabyColorTheme.DULL_PINK -> "pdf_cover_leaf_top_17.png"
                        BabyColorTheme.DULL_BLUE -> "pdf_cover_leaf_top_18.png"
                        BabyColorTheme.DULL_GREEN -> "pdf_cover_leaf_top_19.png"
                        BabyColorTheme.BEIGE -> "pdf_cover_leaf_top_20.png"
                        BabyColorTheme.VIVID_YELLOW -> "pdf_cover_leaf_top_21.png"
                        BabyColorTheme.RED -> "pdf_cover_leaf_top_22.png"
                        BabyColorTheme.DULL_PURPLE -> "pdf_cover_leaf_top_23.png"
                    }
                }
            }
        }

        /**
         * Same shape as getTopImageName with "bottom" in place of "top"; DEFAULT again yields
         * null.
         */
        fun getBottomImageName(color: BabyColorTheme): String? {
            return when (this) {
                DEFAULT -> {
                    null
                }

                SPACE -> {
                    when (color) {
                        BabyColorTheme.DEFAULT -> "pdf_cover_space_bottom_01.png"
                        BabyColorTheme.BLUE -> "pdf_cover_space_bottom_02.png"
                        BabyColorTheme.GREEN -> "pdf_cover_space_bottom_03.png"
                        BabyColorTheme.YELLOW -> "pdf_cover_space_bottom_04.png"
                        BabyColorTheme.GRAY -> "pdf_cover_space_bottom_06.png"
                        BabyColorTheme.ORANGE -> "pdf_cover_space_bottom_07.png"
                        BabyColorTheme.CIDER -> "pdf_cover_space_bottom_08.png"
                        BabyColorTheme.SUMIRE -> "pdf_cover_space_bottom_09.png"
                        BabyColorTheme.GRAPE -> "pdf_cover_space_bottom_05.png"
                        BabyColorTheme.FRAMINGO -> "pdf_cover_space_bottom_10.png"
                        BabyColorTheme.SPRING -> "pdf_cover_space_bottom_11.png"
                        BabyColorTheme.SUMMER -> "pdf_cover_space_bottom_12.png"
                        BabyColorTheme.AUTUMN -> "pdf_cover_space_bottom_13.png"
                        BabyColorTheme.WINTER -> "pdf_cover_space_bottom_14.png"
                        BabyColorTheme.FOREST -> "pdf_cover_space_bottom_15.png"
                        BabyColorTheme.GRASS -> "pdf_cover_space_bottom_16.png"
                        BabyColorTheme.CLASSIC -> "pdf_cover_space_bottom_classic.png"
                        BabyColorTheme.DULL_PINK -> "pdf_cover_space_bottom_17.png"
                        BabyColorTheme.DULL_BLUE -> "pdf_cover_space_bottom_18.png"
                        BabyColorTheme.DULL_GREEN -> "pdf_cover_space_bottom_19.png"
                        BabyColorTheme.BEIGE -> "pdf_cover_space_bottom_20.png"
                        BabyColorTheme.VIVID_YELLOW -> "pdf_cover_space_bottom_21.png"
                        BabyColorTheme.RED -> "pdf_cover_space_bottom_22.png"
                        BabyColorTheme.DULL_PURPLE -> "pdf_cover_space_bottom_23.png"
                    }
                }

                LEAF -> {
                    when (color) {
                        BabyColorTheme.DEFAULT -> "pdf_cover_leaf_bottom_01.png"
                        BabyColorTheme.BLUE -> "pdf_cover_leaf_bottom_02.png"
                        BabyColorTheme.GREEN -> "pdf_cover_leaf_bottom_03.png"
                        BabyColorTheme.YELLOW -> "pdf_cover_leaf_bottom_04.png"
                        BabyColorTheme.GRAY -> "pdf_cover_leaf_bottom_06.png"
                        BabyColorTheme.ORANGE -> "pdf_cover_leaf_bottom_07.png"
                        BabyColorTheme.CIDER -> "pdf_cover_leaf_bottom_08.png"
                        BabyColorTheme.SUMIRE -> "pdf_cover_leaf_bottom_09.png"
                        BabyColorTheme.GRAPE -> "pdf_cover_leaf_bottom_05.png"
                        BabyColorTheme.FRAMINGO -> "pdf_cover_leaf_bottom_10.png"
                        BabyColorTheme.SPRING -> "pdf_cover_leaf_bottom_11.png"
                        BabyColorTheme.SUMMER -> "pdf_cover_leaf_bottom_12.png"
                        BabyColorTheme.AUTUMN -> "pdf_cover_leaf_bottom_13.png"
                        BabyColorTheme.WINTER -> "pdf_cover_leaf_bottom_14.png"
                        BabyColorTheme.FOREST -> "pdf_cover_leaf_bottom_15.png"
                        BabyColorTheme.GRASS -> "pdf_cover_leaf_bottom_16.png"
                        BabyColorTheme.CLASSIC -> "pdf_cover_leaf_bottom_classic.png"
                        BabyColorTheme.DULL_PINK -> "pdf_cover_leaf_bottom_17.png"
                        BabyColorTheme.DULL_BLUE -> "pdf_cover_leaf_bottom_18.png"
                        BabyColorTheme.DULL_GREEN -> "pdf_cover_leaf_bottom_19.png"
                        BabyColorTheme.BEIGE -> "pdf_cover_leaf_bottom_20.png"
                        BabyColorTheme.VIVID_YELLOW -> "pdf_cover_leaf_bottom_21.png"
                        BabyColorTheme.RED -> "pdf_cover_leaf_bottom_22.png"
                        BabyColorTheme.DULL_PURPLE -> "pdf_cover_leaf_bottom_23.png"
                    }
                }
            }
        }

        /**
         * Searches all values linearly by code; a code with no match returns DEFAULT, so
         * fromCode(2) gives LEAF and fromCode(7) gives DEFAULT.
         */
        companion object Factory {
            fun fromCode(code: Int): CoverDesign {
                for (e in CoverDesign.values()) {
                    if (e.code == code) {
                        return e
                    }
                }
                return DEFAULT
            }
        }
    }

    /**
     * Center artwork choices: two bundled character images and two photo layouts, stored by code
     * like CoverDesign.
     */
    enum class CoverCharacter(val code: Int) {
        PIYO_NORMAL(0),
        PIYO_BABY(1),
        PHOTO_CIRCLE1(2),
        PHOTO_SQUARE1(3);

        /**
         * Only PIYO_NORMAL varies by theme; PIYO_BABY uses one image for every theme, and the two
         * photo options return null because they have no asset name here.
         */
        fun getCharacterImageName(color: BabyColorTheme): String? {
            return when (this) {
                PIYO_NORMAL -> {
                    return when (color) {
                        BabyColorTheme.DEFAULT -> "pdf_cover_piyo_normal_01.png"
                        BabyColorTheme.BLUE -> "pdf_cover_piyo_normal_02.png"
                        BabyColorTheme.GREEN -> "pdf_cover_piyo_normal_03.png"
                        BabyColorTheme.YELLOW -> "pdf_cover_piyo_normal_04.png"
                        BabyColorTheme.GRAY -> "pdf_cover_piyo_normal_06.png"
                        BabyColorTheme.ORANGE -> "pdf_cover_piyo_normal_07.png"
                        BabyColorTheme.CIDER -> "pdf_cover_piyo_normal_08.png"
                        BabyColorTheme.SUMIRE -> "pdf_cover_piyo_normal_09.png"
                        BabyColorTheme.GRAPE -> "pdf_cover_piyo_normal_05.png"
                        BabyColorTheme.FRAMINGO -> "pdf_cover_piyo_normal_10.png"
                        BabyColorTheme.SPRING -> "pdf_cover_piyo_normal_11.png"
                        BabyColorTheme.SUMMER -> "pdf_cover_piyo_normal_12.png"
                        BabyColorTheme.AUTUMN -> "pdf_cover_piyo_normal_13.png"
                        BabyColorTheme.WINTER -> "pdf_cover_piyo_normal_14.png"
                        BabyColorTheme.FOREST -> "pdf_cover_piyo_normal_15.png"
                        BabyColorTheme.GRASS -> "pdf_cover_piyo_normal_16.png"
                        BabyColorTheme.CLASSIC -> "pdf_cover_piyo_normal_classic.png"
                        BabyColorTheme.DULL_PINK -> "pdf_cover_piyo_normal_17.png"
                        BabyColorTheme.DULL_BLUE -> "pdf_cover_piyo_normal_18.png"
                        BabyColorTheme.DULL_GREEN -> "pdf_cover_piyo_normal_19.png"
                        BabyColorTheme.BEIGE -> "pdf_cover_piyo_normal_20.png"
                        BabyColorTheme.VIVID_YELLOW -> "pdf_cover_piyo_normal_21.png"
                        BabyColorTheme.RED -> "pdf_cover_piyo_normal_22.png"
                        BabyColorTheme.DULL_PURPLE -> "pdf_cover_piyo_normal_23.png"
                    }
                }

                PIYO_BABY -> "pdf_cover_piyo_baby.png"
                else -> null
            }
        }

        /**
         * Unknown codes fall back to PIYO_NORMAL, so fromCode(4) gives PIYO_NORMAL.
         */
        companion object Factory {
            fun fromCode(code: Int): CoverCharacter {
                for (e in values()) {
                    if (e.code == code) {
                        return e
                    }
                }
                return PIYO_NORMAL
            }
        }
    }

    /**
     * Each key ends with the baby id, so every baby keeps separate cover settings in the one
     * preferences file; babyId "b1" gives "pdf2_cover_title_b1". Changing a prefix would leave
     * values saved under the old key unread.
     */
    private fun getTitleKey(babyId: String): String {
        return "pdf2_cover_title_$babyId"
    }

    /**
     * dateRange is stored under this sub title key.
     */
    private fun getSubTitleKey(babyId: String): String {
        return "pdf2_cover_sub_title_$babyId"
    }

    private fun getDesignKey(babyId: String): String {
        return "pdf2_cover_design_$babyId"
    }

    /**
     * character is stored under this center design key, while design uses getDesignKey.
     */
    private fun getCenterDesignKey(babyId: String): String {
        return "pdf2_cover_center_design_$babyId"
    }

    private fun getCirclePhotoKey(babyId: String): String {
        return "pdf2_cover_photo_image_name_circle_$babyId"
    }

    private fun getSquarePhotoKey(babyId: String): String {
        return "pdf2_cover_photo_image_name_square_$babyId"
    }

    private fun getNameKey(babyId: String): String {
        return "pdf2_cover_name_$babyId"
    }

    private fun getBirthdayKey(babyId: String): String {
        return "pdf2_cover_birthday_$babyId"
    }

    /**
     * Null in a text field means unset, and the OrDefault getters then substitute a computed
     * value.
     */
    var title: String? = null //タイトル
    var dateRange: String? = null //表示期間
    var name: String? = null
    var birthday: String? = null
    var circlePhotoName: String? = null
    var squarePhotoName: String? = null
    var design = CoverDesign.DEFAULT
    var character = CoverCharacter.PIYO_NORMAL

    /**
     * Null, empty and whitespace-only titles all fall back to the string resource; the elvis is
     * there because title is a mutable property and cannot be smart-cast to non-null.
     */
    fun getTitleOrDefault(context: Context): String {
        return if (title.isNullOrBlank()) {
            getDefaultTitle(context)
        } else title ?: getDefaultTitle(context)
    }

    /**
     * Follows the same rule as the title: a blank stored range is ignored, and the text is rebuilt
     * from the given dates on each call.
     */
    fun getDateRangeOrDefault(context: Context, from: Date, to: Date): String {
        if (dateRange.isNullOrBlank()) {
            return getDateRangeText(context, from, to)
        }
        return dateRange ?: getDateRangeText(context, from, to)
    }

    /**
     * Falls back to baby.nickname when the stored name is null or blank; context is not used.
     */
    fun getNameOrDefault(context: Context, baby: Baby): String {
        return if (name.isNullOrBlank()) {
            baby.nickname
        } else name ?: baby.nickname
    }

    /**
     * Unlike the other getters, only null triggers the fallback, so a stored empty string is
     * returned unchanged. The result is still null when the baby has no birthday set.
     */
    fun getBirthdayOrDefault(context: Context, baby: Baby): String? {
        return if (birthday != null) {
            birthday
        } else if (birthday == null) {
            getBirthdayText(context, baby)
        } else {
            birthday
        }
    }

    /**
     * Writes all eight fields through one editor and uses apply, which updates memory at once and
     * writes to disk in the background. Passing null to putString removes the key, so clearing a
     * field and saving makes the next load return null.
     */
    fun saveToPreferences(context: Context, babyId: String) {
        val pref = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        pref.edit()
                .putString(getTitleKey(babyId), title)
                .putString(getSubTitleKey(babyId), dateRange)
                .putString(getNameKey(babyId), name)
                .putString(getBirthdayKey(babyId), birthday)
                .putString(getCirclePhotoKey(babyId), circlePhotoName)
                .putString(getSquarePhotoKey(babyId), squarePhotoName)
                .putInt(getDesignKey(babyId), design.code)
                .putInt(getCenterDesignKey(babyId), character.code)
                .apply()
    }

    /**
     * Missing keys read as null for texts and as 0 for codes, which map to DEFAULT and
     * PIYO_NORMAL. Loading for a baby with nothing saved therefore resets the instance to its
     * initial state.
     */
    fun loadFromPreferences(context: Context, babyId: String) {
        val pref = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        title = pref.getString(getTitleKey(babyId), null)
        dateRange = pref.getString(getSubTitleKey(babyId), null)
        name = pref.getString(getNameKey(babyId), null)
        birthday = pref.getString(getBirthdayKey(babyId), null)
        circlePhotoName = pref.getString(getCirclePhotoKey(babyId), null)
        squarePhotoName = pref.getString(getSquarePhotoKey(babyId), null)
        // fromCode keeps an unrecognised stored code from failing and turns it into DEFAULT.
        design = CoverDesign.fromCode(pref.getInt(getDesignKey(babyId), 0))
        character = CoverCharacter.fromCode(pref.getInt(getCenterDesignKey(babyId), 0))
    }

    /**
     * Resolves the stored circle photo name inside the app's files directory. Returns null when no
     * name is set or the file does not exist.
     */
    fun getCirclePhotoPath(context: Context): String? {
        val file = File(context.filesDir, circlePhotoName ?: return null)
        return if (file.exists()) file.path else null
    }

    /**
     * Helpers usable without an instance, which the OrDefault getters call for their fallbacks.
     */
    companion object Factory {
        fun getBirthdayText(context: Context, baby: Baby): String? {
            // A birthdayValue of 0 counts as no birthday, so getBirthdayOrDefault then returns
            // null.
            if (baby.birthdayValue == 0) {
                return null
            }
            // Inserts baby.birthdayText into the fragment_menu_format_birthday format string.
            return context.getString(R.string.fragment_menu_format_birthday, baby.birthdayText)
        }

        fun getDateRangeText(context: Context, from: Date, to: Date): String {
            // The pattern comes from the skeleton "yyyyMMMd" for Language.DEFAULT.locale, so field
            // order follows that locale rather than the context's configuration; both dates use
            // the same pattern.
            val format = DateFormat.getBestDateTimePattern(Language.DEFAULT.locale, "yyyyMMMd")
            val fromText = DateFormat.format(format, from).toString()
            val toText = DateFormat.format(format, to).toString()
            // The result is the from text, the summary_tilde resource and the to text, joined by
            // single spaces.
            return "$fromText ${context.getString(R.string.summary_tilde)} $toText"
        }

        fun getDefaultTitle(context: Context): String {
            // The fallback used whenever the stored title is null or blank.
            return context.getString(R.string.pdf_cover_title)
        }
    }
}
