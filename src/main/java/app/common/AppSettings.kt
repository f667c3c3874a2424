/*
 * Holds the app's settings. Most values are kept as key/value pairs in one private
 * SharedPreferences file, while the baby color lives only in memory. Every public method of the
 * object forwards to a single private SettingsStore, which builds the keys, supplies defaults and
 * maps stored integer codes to enums such as TermStatus and GrowthSource. loadRemoteDefaults pulls
 * starting values from Firebase Remote Config and pushes them into the baby color, the icon theme
 * and the stored time-bar flag, so it overwrites whatever those held before it ran.
 */
package app.common

import android.content.Context
import app.food.TermStatus
import app.growth.GrowthSource
import app.image.ImageFiles
import app.input.InputType
import app.billing.PurchaseManager
import app.model.Baby
import app.model.BabyColorTheme
import app.model.DataManager
import app.model.EventType
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object AppSettings {

    /**
     * This is the single store that every public method below delegates to, and it is created when
     * the object is first accessed.
     */
    private val store: SettingsStore = SettingsStore()

    // Properties
    private var babyColor: BabyColorTheme = BabyColorTheme.DEFAULT

    /**
     * Because this nested class sits inside the object, it can reach the private babyColor field
     * directly.
     */
    class SettingsStore {

        // Loading
        fun loadRemoteDefaults(context: Context) {
            // Remote Config returns numbers as Long, so the codes are narrowed to Int before
            // fromCode maps them. Of the three values applied, only the time-bar flag is written
            // to preferences.
            FirebaseRemoteConfig.getInstance().let {
                val colorValue = it.getLong("default_baby_color").toInt()
                val color = BabyColorTheme.fromCode(colorValue)
                val themeValue = it.getLong("default_icon_theme").toInt()
                val theme = IconThemeManager.IconTheme.fromCode(themeValue)
                val hidden = it.getBoolean("default_time_bar_is_hidden")
                setBabyColor(color)
                IconThemeManager.instance.theme = theme
                putBoolean(context, "time_bar_is_hidden", hidden)
            }
        }

        // Food Term
        private fun foodTermKey(baby: Baby): String {
            // Each baby gets its own key, so each baby keeps its own mode; for example, a
            // babyIdValue of 3 gives "food_term_mode_3".
            return "food_term_mode_${baby.babyIdValue}"
        }

        fun setFoodTermMode(context: Context, baby: Baby, mode: TermStatus) {
            putInt(context, foodTermKey(baby), mode.code)
        }

        fun getFoodTermMode(context: Context, baby: Baby): TermStatus {
            // A baby with no stored mode reads as code 0, and TermStatus.fromCode decides what
            // that becomes.
            val code = getInt(context, foodTermKey(baby), 0)
            return TermStatus.fromCode(code)
        }

        // Growth Curve
        fun getGrowthCurveSource(context: Context): GrowthSource {
            // Stored code 0 selects WHO. Any other code, including the default 1 when nothing is
            // stored, selects a Japanese curve. For example, code 1 with the multiple-birth flag
            // on and a selected baby whose birth count is 2 gives JAPAN_TWINS, while a count of 3
            // or more gives JAPAN_TRIPLETS.
            return when (getInt(context, "growth_curve_source", 1)) {
                0 -> GrowthSource.WHO
                else -> if (getBoolean(context, "enable_multiple_birth_graph", false).not()) {
                    GrowthSource.JAPAN
                } else {
                    // With no selected baby, the plain Japanese curve is returned.
                    val baby = DataManager.getInstance().getSelectedBaby(context) ?: return GrowthSource.JAPAN
                    when (DataManager.getInstance().getBirthCount(baby)) {
                        0, 1 -> GrowthSource.JAPAN
                        2 -> GrowthSource.JAPAN_TWINS
                        else -> GrowthSource.JAPAN_TRIPLETS
                    }
                }
            }
        }

        // Baby Color
        fun setBabyColor(value: BabyColorTheme) {
            babyColor = value
        }

        fun getBabyColor(): BabyColorTheme {
            return babyColor
        }

        // Sleep
        fun isNapEnabled(context: Context): Boolean {
            return getBoolean(context, "enable_nap", false)
        }

        fun getNapStart(context: Context): Float {
            // The defaults are 7 * 3600 = 25200 and 19 * 3600 = 68400, that is 7 and 19 hours
            // counted in seconds.
            return getFloat(context, "nap_start", 7 * 3600f)
        }

        fun getNapEnd(context: Context): Float {
            return getFloat(context, "nap_end", 19 * 3600f)
        }

        // Photo
        fun getPhotoQuality(context: Context): ImageFiles.ImageQuality {
            // Non-premium users always get MIDDLE, even when the premium_photo flag is set;
            // premium users get VERY_HIGH unless that flag was stored as false.
            val master = PurchaseManager.getInstance().isPremium()
            // デフォルト値はtrueにしておく。
            return when {
                master && getBoolean(context, "premium_photo", true) -> ImageFiles.ImageQuality.VERY_HIGH
                else -> ImageFiles.ImageQuality.MIDDLE
            }
        }

        // Summary
        private fun summaryFilterKey(type: EventType): String {
            // The reader and writer below share this per-type key, built from the type's rawValue.
            return "all_summary_filter_enable_${type.rawValue}"
        }

        fun getSummaryFilters(context: Context): ArrayList<EventType> {
            val sp = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            // Pee/poo, sleep begin/end and memo have no summary filter
            val types = InputType.values().map {
                if (it != InputType.PEE_POO && it != InputType.SLEEP_BEGIN && it != InputType.SLEEP_END && it != InputType.MEMO) it.toEventType() else null
            }.filterNotNull()
            // Types with no stored flag read as true, so when nothing has been saved yet every
            // candidate type is returned.
            return types.filter { sp.getBoolean(summaryFilterKey(it), true) }.toCollection(ArrayList<EventType>())
        }

        fun setSummaryFilters(context: Context, filterTypes: ArrayList<EventType>) {
            val sp = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            val editor = sp.edit()
            // Pee/poo and sleep begin/end have no summary filter
            val types = InputType.values().map {
                if (it != InputType.PEE_POO && it != InputType.SLEEP_BEGIN && it != InputType.SLEEP_END) it.toEventType() else null
            }.filterNotNull()
            // Every candidate type is written, as true when it is in filterTypes and false
            // otherwise, so a type left out of the list is switched off rather than left
            // untouched. For example, passing an empty list stores false for all of them.
            types.forEach {
                editor.putBoolean(summaryFilterKey(it), filterTypes.contains(it))
            }
            // A single apply covers the whole batch of flags.
            editor.apply()
        }

        //===== Main =====

        // Set
        fun putLong(context: Context, key: String, value: Long) {
            // Each accessor reopens the same private file by name. apply() updates the in-memory
            // copy at once and writes to disk in the background, so a get right after a put sees
            // the new value.
            val sp = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            sp.edit().putLong(key, value).apply()
        }

        fun putFloat(context: Context, key: String, value: Float) {
            val sp = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            sp.edit().putFloat(key, value).apply()
        }

        fun putInt(context: Context, key: String, value: Int) {
            val sp = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            sp.edit().putInt(key, value).apply()
        }

        fun putBoolean(context: Context, key: String, value: Boolean) {
            val sp = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            sp.edit().putBoolean(key, value).apply()
        }

        // Get
        fun getBoolean(context: Context, key: String, defaultValue: Boolean): Boolean {
            val sp = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            // defaultValue is returned only when the key is absent; if the key holds a value of
            // another type, SharedPreferences throws ClassCastException.
            return sp.getBoolean(key, defaultValue)
        }

        fun getLong(context: Context, key: String, defaultValue: Long): Long {
            val sp = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            return sp.getLong(key, defaultValue)
        }

        fun getFloat(context: Context, key: String, defaultValue: Float): Float {
            val sp = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            return sp.getFloat(key, defaultValue)
        }

        fun getInt(context: Context, key: String, defaultValue: Int): Int {
            val sp = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            return sp.getInt(key, defaultValue)
        }
    }

    @JvmStatic
    fun loadRemoteDefaults(context: Context) {
        store.loadRemoteDefaults(context)
    }

    // Food
    @JvmStatic
    fun setFoodTermMode(context: Context, baby: Baby, mode: TermStatus) {
        return store.setFoodTermMode(context, baby, mode)
    }

    @JvmStatic
    fun getFoodTermMode(context: Context, baby: Baby) : TermStatus {
        return store.getFoodTermMode(context, baby)
    }

    //===== GrowthCurve =====

    @JvmStatic
    fun getGrowthCurveSource(context: Context) : GrowthSource {
        return store.getGrowthCurveSource(context)
    }

    //===== Sleep =====

    @JvmStatic
    fun isNapEnabled(context: Context): Boolean {
        return store.isNapEnabled(context)
    }

    @JvmStatic
    fun getNapStart(context: Context): Float {
        return store.getNapStart(context)
    }

    @JvmStatic
    fun getNapEnd(context: Context): Float {
        return store.getNapEnd(context)
    }

    //===== Photo =====

    @JvmStatic
    fun getPhotoQuality(context: Context): ImageFiles.ImageQuality {
        return store.getPhotoQuality(context)
    }

    //===== Summary =====

    @JvmStatic
    fun getSummaryFilters(context: Context): ArrayList<EventType> {
        return store.getSummaryFilters(context)
    }

    @JvmStatic
    fun setSummaryFilters(context: Context, filterTypes: ArrayList<EventType>) {
        store.setSummaryFilters(context, filterTypes)
    }

    //===== Common =====

    // Get
    @JvmStatic
    fun getBoolean(context: Context, key: String, defaultValue: Boolean) : Boolean {
        return store.getBoolean(context, key, defaultValue)
    }

    @JvmStatic
    fun getLong(context: Context, key: String, defaultValue: Long) : Long {
        return store.getLong(context, key, defaultValue)
    }

    @JvmStatic
    fun getFloat(context: Context, key: String, defaultValue: Float) : Float {
        return store.getFloat(context, key, defaultValue)
    }

    @JvmStatic
    fun getInt(context: Context, key: String, defaultValue: Int) : Int {
        return store.getInt(context, key, defaultValue)
    }

    // Set
    @JvmStatic
    fun putBoolean(context: Context, key: String, value: Boolean) {
        return store.putBoolean(context, key, value)
    }

    @JvmStatic
    fun putLong(context: Context, key: String, value: Long) {
        return store.putLong(context, key, value)
    }

    @JvmStatic
    fun putFloat(context: Context, key: String, value: Float) {
        return store.putFloat(context, key, value)
    }

    @JvmStatic
    fun putInt(context: Context, key: String, value: Int) {
        return store.putInt(context, key, value)
    }

    //===== Color Theme =====

    @JvmStatic
    fun getBabyColor(): BabyColorTheme {
        return store.getBabyColor()
    }

    /**
     * This changes only the in-memory color and persists nothing.
     */
    @JvmStatic
    fun setBabyColor(value: BabyColorTheme) {
        store.setBabyColor(value)
    }
}
