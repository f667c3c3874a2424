/*
 * Holds one baby's PDF export options and saves and restores them in the PiyoLogData
 * SharedPreferences under keys suffixed with babyId. It also pre-downloads the images the export
 * needs. start stores the listener; when records are enabled, prepareExport collects missing diary
 * and event image URLs into pendingImageUrls, then exportNextImage loads them one at a time. The
 * loading flag, retryCount, totalPages and pendingImageUrls are shared between these steps and the
 * ImageLoader callbacks, and clearing loading makes any later callback a no-op.
 */
package app.pdf

import android.content.Context
import android.graphics.Bitmap
import app.common.DateUtils
import app.common.Localizer
import app.common.AppSettings
import app.growth.GrowthSource
import app.image.ImageFiles
import app.image.ImageLoader
import jp.co.mivavio.piyolog.R
import kotlinx.coroutines.runBlocking
import app.model.DataManager
import app.model.EventType
import java.util.ArrayList
import java.util.Date

class PdfSettings(private val context: Context, val babyId: String) {
    /**
     * Set only by start; receives the started, progress, finished, cancelled and aborted
     * notifications.
     */
    private var listener: PdfProgressListener? = null

    // --- Label ---
    private var label: String = ""

    // --- Growth source region ---
    private var region: GrowthSource = GrowthSource.JAPAN

    // --- Booleans ---
    var isCoverEnabled: Boolean = true
    var isBackCoverEnabled: Boolean = true
    var isRecordEnabled: Boolean = true
    var isEventEnabled: Boolean = true
    /**
     * Defaults to every EventType; saved as a set of raw-value strings under eventPhotoKey.
     */
    var selectedFoodList: ArrayList<EventType> =
        EventType.values().toCollection(ArrayList())

    var isDiaryEnabled: Boolean = true
    var isDiaryPhotoEnabled: Boolean = true

    var isMealSummaryEnabled: Boolean = true
    var isSleepSummaryEnabled: Boolean = true
    var isNapkinSummaryEnabled: Boolean = true
    var isTemperatureSummaryEnabled: Boolean = true
    var isAllSummaryEnabled: Boolean = true

    var isGrowthEnabled: Boolean = true
    var isGrowth0Enabled: Boolean = true
    var isGrowth1Enabled: Boolean = true
    var isGrowth2Enabled: Boolean = true
    var isGrowth3Enabled: Boolean = true
    var isGrowthHeadEnabled: Boolean = true

    var isFoodListEnabled: Boolean = true
    var isFoodListOnlyDidEat: Boolean = false

    var store: PdfCoverSettings = PdfCoverSettings()

    /**
     * Both dates are turned into date ints by DateUtils.toDateInt and bound the image queries
     * inclusively.
     */
    var startDate: Date = Date()
    var endDate: Date = Date()

    /**
     * True only while images are being fetched; image callbacks that arrive after it is cleared do
     * nothing.
     */
    private var loading: Boolean = false
    /**
     * Counts consecutive failures of the current head URL and is reset on every success.
     */
    private var retryCount: Int = 0
    /**
     * Number of missing images found when the export was prepared; passed unchanged as the total
     * in onProgress.
     */
    private var totalPages: Int = 0
    private var pendingImageUrls: ArrayList<String> = arrayListOf()

    /**
     * Every key ends with babyId, so each baby keeps separate settings in the same preferences
     * file.
     */
    private fun growthHeadKey() = "pdf2_enable_growth_head_" + babyId
    private fun growthKey() = "pdf2_enable_growth_" + babyId
    private fun mealSummaryKey() = "pdf2_enable_meal_summary_" + babyId
    private fun napkinSummaryKey() = "pdf2_enable_napkin_summary_" + babyId
    private fun recordKey() = "pdf2_enable_record_" + babyId
    private fun sleepSummaryKey() = "pdf2_enable_sleep_summary_" + babyId
    private fun temperatureSummaryKey() = "pdf2_enable_temperature_summary_" + babyId
    private fun foodListOnlyDidEatKey() = "pdf2_food_list_only_did_eat_" + babyId
    private fun allSummaryKey() = "pdf2_enable_all_summary_" + babyId
    private fun backCoverKey() = "pdf2_enable_back_cover_" + babyId
    private fun coverKey() = "pdf2_enable_cover_" + babyId
    private fun diaryKey() = "pdf2_enable_diary_" + babyId
    private fun diaryPhotoKey() = "pdf2_enable_diary_photo_" + babyId
    private fun eventKey() = "pdf2_enable_event_" + babyId
    // Same key as settingKey().
    private fun legacySettingKey() = "pdf2_setting_" + babyId
    /**
     * Marker written as true by saveSettings; loadSettings reads the other keys only when it is
     * set.
     */
    private fun settingKey() = "pdf2_setting_" + babyId
    /**
     * Stores the selectedFoodList string set rather than a boolean.
     */
    private fun eventPhotoKey() = "pdf2_enable_event_photo_" + babyId
    private fun foodListKey() = "pdf2_enable_food_list_" + babyId
    private fun growth0Key() = "pdf2_enable_growth0_" + babyId
    private fun growth1Key() = "pdf2_enable_growth1_" + babyId
    private fun growth2Key() = "pdf2_enable_growth2_" + babyId
    private fun growth3Key() = "pdf2_enable_growth3_" + babyId

    /**
     * prepareExport calls onStarted before the first load, and exportNextImage calls onProgress
     * after each success. The run ends through onFinished, onCancelled or onAborted.
     */
    interface PdfProgressListener {
        fun onAborted()
        fun onCancelled()
        fun onFinished()
        fun onProgress(remaining: Int, total: Int)
        fun onStarted()
    }

    /**
     * printScope maps isEventEnabled and isDiaryEnabled onto these four values.
     */
    enum class PrintScope {
        NONE,
        ALL,
        RECORD_ONLY,
        DIARY_ONLY
    }

    init {
        // The growth source is read from app settings once, at construction.
        this.region = AppSettings.getGrowthCurveSource(this.context)
    }

    // --- Internal control helpers ---
    private fun cancelExport() {
        loading = false
        listener?.onCancelled()
    }

    private fun finishExport() {
        loading = false
        listener?.onFinished()
    }

    /**
     * Callable from outside at any time; an image already in flight still completes, but its
     * callback returns early.
     */
    fun abortExport() {
        loading = false
        listener?.onAborted()
    }

    private fun startLoading() {
        loading = true
        retryCount = 0
        // Starts the serial chain; each later load is started from the previous load's callback.
        exportNextImage()
    }

    // --- Image preloading ---
    private fun collectPendingImages() {
        // Cleared first so a repeated preparation does not queue URLs twice; with no selected baby
        // the list stays empty and prepareExport finishes at once.
        pendingImageUrls.clear()
        val baby = DataManager.getInstance().getSelectedBaby(context) ?: return

        // Diary entries must be non-deleted, dated within startDate..endDate inclusive and have a
        // non-empty imageUrl; only firstImageUrl is queued, and only when ImageFiles has no local
        // copy.
        val diaryEntries = baby.dailyRecordList
            .where()
            .equalTo("deleted", java.lang.Boolean.FALSE)
            .greaterThanOrEqualTo("date", DateUtils.toDateInt(startDate))
            .lessThanOrEqualTo("date", DateUtils.toDateInt(endDate))
            .notEqualTo("imageUrl", "")
            .findAll()

        for (entry in diaryEntries) {
            val url = entry.firstImageUrl
            if (url != null && !ImageFiles.hasImageFile(context, url)) {
                pendingImageUrls.add(url)
            }
        }

        val dailyEntries =
            baby.eventList.where()
                .equalTo("deleted", java.lang.Boolean.FALSE)
                .greaterThanOrEqualTo("date", DateUtils.toDateInt(startDate))
                .lessThanOrEqualTo("date", DateUtils.toDateInt(endDate))
                .notEqualTo("imageUrl", "")
                .findAll()

        // Event entries may carry several images; each part of imageUrlParts without a local file
        // is queued.
        for (entry in dailyEntries) {
            if (entry.hasImage()) {
                val imageParts = entry.imageUrlParts
                for (part in imageParts) {
                    if (!ImageFiles.hasImageFile(context, part)) {
                        pendingImageUrls.add(part)
                    }
                }
            }
        }
    }

    private fun exportNextImage() {
        // Always loads the head of the list; an empty list returns without calling the listener.
        val url = pendingImageUrls.firstOrNull() ?: return
        ImageLoader.getInstance().load(url, object : ImageLoader.ImageLoadListener {
            override fun onImageLoaded(url: String, bitmap: Bitmap) {
                if (!loading) return
                retryCount = 0
                // Removing the loaded URL shrinks the list: with three URLs the progress calls are
                // (2, 3), (1, 3) and (0, 3), then finishExport runs.
                pendingImageUrls.remove(url)
                listener?.onProgress(pendingImageUrls.size, totalPages)
                if (pendingImageUrls.size > 0) {
                    exportNextImage()
                } else {
                    finishExport()
                }
            }

            // Retries the same head URL. Failures with retryCount 0, 1 and 2 raise it to 3 and
            // reload, so the fourth consecutive failure of one image cancels the export.
            override fun onImageLoadFailed(url: String) {
                if (!loading) return
                // Gives up after three retries.
                if (retryCount == 3) {
                    cancelExport()
                } else {
                    retryCount++
                    exportNextImage()
                }
            }
        })
    }

    // --- Pre/export flow ---
    private fun prepareExport() {
        collectPendingImages()
        // totalPages is fixed here; zero means onFinished is sent without onStarted and no load
        // begins.
        totalPages = pendingImageUrls.size
        if (totalPages == 0) {
            listener?.onFinished()
            loading = false
            return
        }
        listener?.onStarted()
        startLoading()
    }

    // --- Load / save ---
    private fun loadLegacySettings() {
        val prefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        val settingKey = legacySettingKey()
        // Returns without changing any field when the marker key is absent or false.
        if (!prefs.getBoolean(settingKey, false)) return

        isCoverEnabled = prefs.getBoolean(coverKey(), true)
        isBackCoverEnabled = prefs.getBoolean(backCoverKey(), true)
        isRecordEnabled = prefs.getBoolean(recordKey(), true)
        isEventEnabled = prefs.getBoolean(eventKey(), true)
        isDiaryEnabled = prefs.getBoolean(diaryKey(), true)
        isMealSummaryEnabled = prefs.getBoolean(mealSummaryKey(), true)
        isSleepSummaryEnabled = prefs.getBoolean(sleepSummaryKey(), true)
        isNapkinSummaryEnabled = prefs.getBoolean(napkinSummaryKey(), true)
        isTemperatureSummaryEnabled = prefs.getBoolean(temperatureSummaryKey(), true)
        isAllSummaryEnabled = prefs.getBoolean(allSummaryKey(), true)
        isGrowthEnabled = prefs.getBoolean(growthKey(), true)
        isGrowth0Enabled = prefs.getBoolean(growth0Key(), true)
        isGrowth1Enabled = prefs.getBoolean(growth1Key(), true)
        isGrowth2Enabled = prefs.getBoolean(growth2Key(), true)
        isGrowth3Enabled = prefs.getBoolean(growth3Key(), true)
        isGrowthHeadEnabled = prefs.getBoolean(growthHeadKey(), true)
        isFoodListEnabled = prefs.getBoolean(foodListKey(), true)
        // Reads the same keys as loadSettings except the food list and the diary photo flag, which
        // keep their current values.
        isFoodListOnlyDidEat = prefs.getBoolean(foodListOnlyDidEatKey(), true)
        store.loadFromPreferences(context, babyId)
    }

    private fun startOrFinish() {
        // With records disabled, the listener gets onFinished directly and no images are
        // collected.
        if (!isRecordEnabled) {
            listener?.onFinished()
        } else {
            prepareExport()
        }
    }

    fun onLoaded() {
    }

    fun start(readyProgressListener: PdfProgressListener) {
        listener = readyProgressListener
        // runBlocking holds the calling thread until onLoaded returns, so startOrFinish always
        // runs after it.
        runBlocking {
            onLoaded()
        }
        startOrFinish()
    }

    fun getFoodListLabel(context: Context): String {
        return when {
            // Compares against the number of EventType values: empty gives none, the full count
            // gives all, and anything in between gives some.
            selectedFoodList.isEmpty() -> context.getString(R.string.none)
            selectedFoodList.size == EventType.values().size -> context.getString(R.string.all)
            else -> context.getString(R.string.some)
        }
    }

    val printScope: PrintScope get() {
        return if (isEventEnabled) {
            // Both flags on gives ALL, events only gives RECORD_ONLY, diary only gives DIARY_ONLY,
            // and neither gives NONE.
            if (isDiaryEnabled) PrintScope.ALL else PrintScope.RECORD_ONLY
        } else {
            if (isDiaryEnabled) PrintScope.DIARY_ONLY else PrintScope.NONE
        }
    }

    fun reloadStore() {
        // Re-reads only the cover settings, leaving every flag in this class as it is.
        store.loadFromPreferences(context, babyId)
    }

    // --- Availability + setters ---
    val isFoodListAvailable: Boolean get() {
        // The food list is offered only when the Localizer reports Japanese and the flag is on.
        return Localizer.getInstance().isJapanese && isFoodListEnabled
    }

    fun saveSettings() {
        // apply() writes asynchronously; the marker key is set to true so the next loadSettings
        // reads these values.
        context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).edit()
            .putBoolean(this.settingKey(), true)
            .putBoolean(this.coverKey(), this.isCoverEnabled)
            .putBoolean(this.backCoverKey(), this.isBackCoverEnabled)
            .putBoolean(this.recordKey(), this.isRecordEnabled)
            .putBoolean(this.eventKey(), this.isEventEnabled)
            .putStringSet(this.eventPhotoKey(), buildFoodListSet())
            .putBoolean(this.diaryKey(), this.isDiaryEnabled)
            .putBoolean(this.diaryPhotoKey(), this.isDiaryPhotoEnabled)
            .putBoolean(this.mealSummaryKey(), this.isMealSummaryEnabled)
            .putBoolean(this.sleepSummaryKey(), this.isSleepSummaryEnabled)
            .putBoolean(this.napkinSummaryKey(), this.isNapkinSummaryEnabled)
            .putBoolean(this.temperatureSummaryKey(), this.isTemperatureSummaryEnabled)
            .putBoolean(this.allSummaryKey(), this.isAllSummaryEnabled)
            .putBoolean(this.growthKey(), this.isGrowthEnabled)
            .putBoolean(this.growth0Key(), this.isGrowth0Enabled)
            .putBoolean(this.growth1Key(), this.isGrowth1Enabled)
            .putBoolean(this.growth2Key(), this.isGrowth2Enabled)
            .putBoolean(this.growth3Key(), this.isGrowth3Enabled)
            .putBoolean(this.growthHeadKey(), this.isGrowthHeadEnabled)
            .putBoolean(this.foodListKey(), this.isFoodListEnabled)
            .putBoolean(this.foodListOnlyDidEatKey(), this.isFoodListOnlyDidEat)
            .apply()
        // Cover settings are saved separately under the same babyId.
        store.saveToPreferences(context, babyId)
    }

    fun loadSettings() {
        val prefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        val settingKey = settingKey()
        // Without the marker, control goes to loadLegacySettings and skips everything below.
        if (!prefs.getBoolean(settingKey, false)) {
            loadLegacySettings()
            return
        }

        // Missing keys default to true, including isFoodListOnlyDidEat, whose field default is
        // false.
        isCoverEnabled = prefs.getBoolean(coverKey(), true)
        isBackCoverEnabled = prefs.getBoolean(backCoverKey(), true)
        isRecordEnabled = prefs.getBoolean(recordKey(), true)
        isEventEnabled = prefs.getBoolean(eventKey(), true)
        // A missing set restores the all-types default.
        selectedFoodList = parseFoodList(prefs.getStringSet(eventPhotoKey(), null))
        isDiaryEnabled = prefs.getBoolean(diaryKey(), true)
        isDiaryPhotoEnabled = prefs.getBoolean(diaryPhotoKey(), true)
        isMealSummaryEnabled = prefs.getBoolean(mealSummaryKey(), true)
        isSleepSummaryEnabled = prefs.getBoolean(sleepSummaryKey(), true)
        isNapkinSummaryEnabled = prefs.getBoolean(napkinSummaryKey(), true)
        isTemperatureSummaryEnabled = prefs.getBoolean(temperatureSummaryKey(), true)
        isAllSummaryEnabled = prefs.getBoolean(allSummaryKey(), true)
        isGrowthEnabled = prefs.getBoolean(growthKey(), true)
        isGrowth0Enabled = prefs.getBoolean(growth0Key(), true)
        isGrowth1Enabled = prefs.getBoolean(growth1Key(), true)
        isGrowth2Enabled = prefs.getBoolean(growth2Key(), true)
        isGrowth3Enabled = prefs.getBoolean(growth3Key(), true)
        isGrowthHeadEnabled = prefs.getBoolean(growthHeadKey(), true)
        isFoodListEnabled = prefs.getBoolean(foodListKey(), true)
        isFoodListOnlyDidEat = prefs.getBoolean(foodListOnlyDidEatKey(), true)
        store.loadFromPreferences(context, babyId)
    }

    private fun parseFoodList(codes: Set<String>?): ArrayList<EventType> {
        if (codes == null) return EventType.values().toCollection(ArrayList())
        // Each code is parsed as a decimal int, so a non-numeric entry throws
        // NumberFormatException; for example, "3" becomes EventType.fromRawValue(3).
        return codes.map { EventType.fromRawValue(Integer.parseInt(it)) }.toCollection(ArrayList())
    }

    private fun buildFoodListSet(): Set<String> {
        // Converting to a set drops duplicates and ordering.
        return selectedFoodList.map { it.rawValue.toString() }.toSet()
    }

    // --- Summary state helpers ---
    fun isSummaryEnabled(): Boolean {
        // True if at least one summary flag, the all-summary flag included, is on.
        return isMealSummaryEnabled || isSleepSummaryEnabled || isNapkinSummaryEnabled || isTemperatureSummaryEnabled || isAllSummaryEnabled
    }

    /**
     * Returns null until start has been called.
     */
    fun getListener(): PdfProgressListener? = listener
}
