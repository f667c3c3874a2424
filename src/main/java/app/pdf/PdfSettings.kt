package app.pdf

import android.content.Context
import android.graphics.Bitmap
import app.common.DateUtils
import app.common.Localizer
import common.PiyoLogApplication
import app.growth.GrowthSource
import app.image.ImageFiles
import app.image.ImageLoader
import jp.co.mivavio.piyolog.R
import kotlinx.coroutines.runBlocking
import app.model.DataManager
import app.model.EventType
import java.util.ArrayList
import java.util.Date

/**
 * These are export settings for one baby. Every preference key ends in babyId so babies never
 * share values. Before export, the class also fetches images that are not yet stored locally.
 */
class PdfSettings(private val context: Context, private val babyId: String) {
    private var listener: PdfProgressListener? = null

    // --- Label ---
    private var label: String = ""

    // --- Growth source region ---
    private var region: GrowthSource = GrowthSource.JAPAN

    // --- Booleans ---
    private var coverEnabled: Boolean = true
    private var backCoverEnabled: Boolean = true
    private var recordEnabled: Boolean = true
    private var eventEnabled: Boolean = true
    private var selectedFoodList: ArrayList<EventType> =
        EventType.values().toCollection(ArrayList())

    private var diaryEnabled: Boolean = true
    private var diaryPhotoEnabled: Boolean = true

    private var mealSummaryEnabled: Boolean = true
    private var sleepSummaryEnabled: Boolean = true
    private var napkinSummaryEnabled: Boolean = true
    private var temperatureSummaryEnabled: Boolean = true
    private var allSummaryEnabled: Boolean = true

    private var growthEnabled: Boolean = true
    private var growth0Enabled: Boolean = true
    private var growth1Enabled: Boolean = true
    private var growth2Enabled: Boolean = true
    private var growth3Enabled: Boolean = true
    private var growthHeadEnabled: Boolean = true

    private var foodListEnabled: Boolean = true
    private var foodListOnlyDidEat: Boolean = false

    private var store: PdfCoverSettings = PdfCoverSettings()

    private var startDate: Date = Date()
    private var endDate: Date = Date()

    private var loading: Boolean = false
    private var retryCount: Int = 0
    private var totalPages: Int = 0
    private var pendingImageUrls: ArrayList<String> = arrayListOf()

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
    private fun settingKey() = "pdf2_setting_" + babyId
    /**
     * This key holds the selected food list as a string set of codes, not a boolean (see
     * saveSettings).
     */
    private fun eventPhotoKey() = "pdf2_enable_event_photo_" + babyId
    private fun foodListKey() = "pdf2_enable_food_list_" + babyId
    private fun growth0Key() = "pdf2_enable_growth0_" + babyId
    private fun growth1Key() = "pdf2_enable_growth1_" + babyId
    private fun growth2Key() = "pdf2_enable_growth2_" + babyId
    private fun growth3Key() = "pdf2_enable_growth3_" + babyId

    /**
     * onStarted fires only when at least one image must be fetched. onFinished also fires when
     * there is nothing to fetch or records are disabled.
     */
    interface PdfProgressListener {
        fun onAborted()
        fun onCancelled()
        fun onFinished()
        fun onProgress(remaining: Int, total: Int)
        fun onStarted()
    }

    enum class PrintScope {
        NONE,
        ALL,
        RECORD_ONLY,
        DIARY_ONLY
    }

    init {
        this.region = PiyoLogApplication.getGrowthCurveSource(this.context)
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

    fun abortExport() {
        loading = false
        listener?.onAborted()
    }

    /**
     * retryCount starts at zero for each run, so an earlier failed run does not shorten the
     * retries.
     */
    private fun startLoading() {
        loading = true
        retryCount = 0
        exportNextImage()
    }

    // --- Image preloading ---
    private fun collectPendingImages() {
        pendingImageUrls.clear()
        // With no baby, the pending list stays empty and the export finishes at once.
        val baby = DataManager.getInstance().getBaby(context) ?: return

        val diaryEntries = baby.getDiaryEntries()
            .u()
            .n("deleted", java.lang.Boolean.FALSE)
            .y("date", DateUtils.startOfDay(startDate))
            .G("date", DateUtils.startOfDay(endDate))
            .J("imageUrl", "")
            .s()

        // A diary entry adds only its first image URL, while a daily record adds every one of its
        // URLs. URLs whose files already exist are skipped.
        for (entry in diaryEntries) {
            val url = entry.firstImageUrl
            if (url != null && !ImageFiles.hasImageFile(context, url)) {
                pendingImageUrls.add(url)
            }
        }

        val dailyEntries =
            baby.dailyRecordList.u()
                .n("deleted", java.lang.Boolean.FALSE)
                .y("date", DateUtils.startOfDay(startDate))
                .G("date", DateUtils.startOfDay(endDate))
                .J("imageUrl", "")
                .s()

        for (entry in dailyEntries) {
            if (entry.hasImage()) {
                val imageParts = entry.imageUrls
                for (part in imageParts) {
                    if (!ImageFiles.hasImageFile(context, part)) {
                        pendingImageUrls.add(part)
                    }
                }
            }
        }
    }

    /**
     * This always loads the head of the list, so an error retries the same URL. An empty list
     * returns without any callback.
     */
    private fun exportNextImage() {
        val url = pendingImageUrls.firstOrNull() ?: return
        ImageLoader.getInstance().loadImage(url, object : ImageLoader.ImageLoadListener {
            override fun onImageLoaded(url: String, bitmap: Bitmap) {
                // Results that arrive after abort or cancel have cleared loading are dropped, so
                // no progress is reported after stopping.
                if (!loading) return
                // The reset makes the retry limit apply per image. An image that fails twice and
                // then loads leaves the next image with its full retries.
                retryCount = 0
                pendingImageUrls.remove(url)
                // remaining counts down against the count taken at the start. With 5 images, the
                // first success reports (4, 5) and the last reports (0, 5).
                listener?.onProgress(pendingImageUrls.size, totalPages)
                if (pendingImageUrls.size > 0) {
                    exportNextImage()
                } else {
                    finishExport()
                }
            }

            override fun onImageError(url: String) {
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
        // totalPages holds the number of images to fetch, not a page count.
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
        val prefs = context.getSharedPreferences("PiyoLogData", 0)
        val settingKey = legacySettingKey()
        if (!prefs.getBoolean(settingKey, false)) return

        coverEnabled = prefs.getBoolean(coverKey(), true)
        backCoverEnabled = prefs.getBoolean(backCoverKey(), true)
        recordEnabled = prefs.getBoolean(recordKey(), true)
        eventEnabled = prefs.getBoolean(eventKey(), true)
        diaryEnabled = prefs.getBoolean(diaryKey(), true)
        mealSummaryEnabled = prefs.getBoolean(mealSummaryKey(), true)
        sleepSummaryEnabled = prefs.getBoolean(sleepSummaryKey(), true)
        napkinSummaryEnabled = prefs.getBoolean(napkinSummaryKey(), true)
        temperatureSummaryEnabled = prefs.getBoolean(temperatureSummaryKey(), true)
        allSummaryEnabled = prefs.getBoolean(allSummaryKey(), true)
        growthEnabled = prefs.getBoolean(growthKey(), true)
        growth0Enabled = prefs.getBoolean(growth0Key(), true)
        growth1Enabled = prefs.getBoolean(growth1Key(), true)
        growth2Enabled = prefs.getBoolean(growth2Key(), true)
        growth3Enabled = prefs.getBoolean(growth3Key(), true)
        growthHeadEnabled = prefs.getBoolean(growthHeadKey(), true)
        foodListEnabled = prefs.getBoolean(foodListKey(), true)
        foodListOnlyDidEat = prefs.getBoolean(foodListOnlyDidEatKey(), true)
        store.loadFromPreferences(context, babyId)
    }

    private fun startOrFinish() {
        // With records disabled, no images are fetched and the listener is told the export
        // finished.
        if (!recordEnabled) {
            listener?.onFinished()
        } else {
            prepareExport()
        }
    }

    fun onLoaded() {
    }

    fun start(readyProgressListener: PdfProgressListener) {
        // The listener must be set before startOrFinish, or the callbacks are lost.
        listener = readyProgressListener
        // runBlocking holds the calling thread until onLoaded returns.
        runBlocking {
            onLoaded()
        }
        startOrFinish()
    }

    fun getFoodListLabel(context: Context): String {
        return when {
            selectedFoodList.isEmpty() -> context.getString(R.string.none)
            selectedFoodList.size == EventType.values().size -> context.getString(R.string.all)
            else -> context.getString(R.string.some)
        }
    }

    fun getPrintScope(): PrintScope {
        // Events and the diary together map to ALL, and neither maps to NONE.
        return if (eventEnabled) {
            if (diaryEnabled) PrintScope.ALL else PrintScope.RECORD_ONLY
        } else {
            if (diaryEnabled) PrintScope.DIARY_ONLY else PrintScope.NONE
        }
    }

    fun reloadStore() {
        store.loadFromPreferences(context, babyId)
    }

    // --- Availability + setters ---
    fun isFoodListAvailable(): Boolean {
        // The food list needs the Japanese locale as well as its own flag.
        return Localizer.getInstance().isJapanese && foodListEnabled
    }

    /**
     * Writing the setting flag as true makes later loadSettings calls read these values. apply()
     * commits the stored values asynchronously, and the cover settings are saved separately
     * through the store.
     */
    fun saveSettings() {
        context.getSharedPreferences("PiyoLogData", 0).edit()
            .putBoolean(this.settingKey(), true)
            .putBoolean(this.coverKey(), this.coverEnabled)
            .putBoolean(this.backCoverKey(), this.backCoverEnabled)
            .putBoolean(this.recordKey(), this.recordEnabled)
            .putBoolean(this.eventKey(), this.eventEnabled)
            .putStringSet(this.eventPhotoKey(), buildFoodListSet())
            .putBoolean(this.diaryKey(), this.diaryEnabled)
            .putBoolean(this.diaryPhotoKey(), this.diaryPhotoEnabled)
            .putBoolean(this.mealSummaryKey(), this.mealSummaryEnabled)
            .putBoolean(this.sleepSummaryKey(), this.sleepSummaryEnabled)
            .putBoolean(this.napkinSummaryKey(), this.napkinSummaryEnabled)
            .putBoolean(this.temperatureSummaryKey(), this.temperatureSummaryEnabled)
            .putBoolean(this.allSummaryKey(), this.allSummaryEnabled)
            .putBoolean(this.growthKey(), this.growthEnabled)
            .putBoolean(this.growth0Key(), this.growth0Enabled)
            .putBoolean(this.growth1Key(), this.growth1Enabled)
            .putBoolean(this.growth2Key(), this.growth2Enabled)
            .putBoolean(this.growth3Key(), this.growth3Enabled)
            .putBoolean(this.growthHeadKey(), this.growthHeadEnabled)
            .putBoolean(this.foodListKey(), this.foodListEnabled)
            .putBoolean(this.foodListOnlyDidEatKey(), this.foodListOnlyDidEat)
            .apply()
        store.saveToPreferences(context, babyId)
    }

    /**
     * If the setting flag is not set, loading falls back to loadLegacySettings. Any key missing
     * from the preferences loads as true.
     */
    fun loadSettings() {
        val prefs = context.getSharedPreferences("PiyoLogData", 0)
        val settingKey = settingKey()
        if (!prefs.getBoolean(settingKey, false)) {
            loadLegacySettings()
            return
        }

        coverEnabled = prefs.getBoolean(coverKey(), true)
        backCoverEnabled = prefs.getBoolean(backCoverKey(), true)
        recordEnabled = prefs.getBoolean(recordKey(), true)
        eventEnabled = prefs.getBoolean(eventKey(), true)
        // A missing set selects every event type.
        selectedFoodList = parseFoodList(prefs.getStringSet(eventPhotoKey(), null))
        diaryEnabled = prefs.getBoolean(diaryKey(), true)
        diaryPhotoEnabled = prefs.getBoolean(diaryPhotoKey(), true)
        mealSummaryEnabled = prefs.getBoolean(mealSummaryKey(), true)
        sleepSummaryEnabled = prefs.getBoolean(sleepSummaryKey(), true)
        napkinSummaryEnabled = prefs.getBoolean(napkinSummaryKey(), true)
        temperatureSummaryEnabled = prefs.getBoolean(temperatureSummaryKey(), true)
        allSummaryEnabled = prefs.getBoolean(allSummaryKey(), true)
        growthEnabled = prefs.getBoolean(growthKey(), true)
        growth0Enabled = prefs.getBoolean(growth0Key(), true)
        growth1Enabled = prefs.getBoolean(growth1Key(), true)
        growth2Enabled = prefs.getBoolean(growth2Key(), true)
        growth3Enabled = prefs.getBoolean(growth3Key(), true)
        growthHeadEnabled = prefs.getBoolean(growthHeadKey(), true)
        foodListEnabled = prefs.getBoolean(foodListKey(), true)
        foodListOnlyDidEat = prefs.getBoolean(foodListOnlyDidEatKey(), true)
        store.loadFromPreferences(context, babyId)
    }

    fun setSelectedFoodList(foodTypes: ArrayList<EventType>) {
        selectedFoodList = foodTypes
    }

    private fun parseFoodList(codes: Set<String>?): ArrayList<EventType> {
        if (codes == null) return EventType.values().toCollection(ArrayList())
        // Codes are stored as decimal strings. A non-numeric entry makes Integer.parseInt throw
        // NumberFormatException.
        return codes.map { EventType.fromCode(Integer.parseInt(it)) }.toCollection(ArrayList())
    }

    private fun buildFoodListSet(): Set<String> {
        // This converts codes to strings, for example code 3 becomes "3". Duplicate types collapse
        // and the list order is not kept.
        return selectedFoodList.map { it.code.toString() }.toSet()
    }

    // --- Summary state helpers ---
    fun isSummaryEnabled(): Boolean {
        // This is true when any one of the five summary flags is set.
        return mealSummaryEnabled || sleepSummaryEnabled || napkinSummaryEnabled || temperatureSummaryEnabled || allSummaryEnabled
    }

    fun isAllSummaryEnabled(): Boolean = allSummaryEnabled
    fun isBackCoverEnabled(): Boolean = backCoverEnabled
    fun isCoverEnabled(): Boolean = coverEnabled
    fun isDiaryEnabled(): Boolean = diaryEnabled
    fun isDiaryPhotoEnabled(): Boolean = diaryPhotoEnabled
    fun isEventEnabled(): Boolean = eventEnabled
    /**
     * This returns the stored list itself, so editing the result changes the settings.
     */
    fun getSelectedFoodList(): ArrayList<EventType> = selectedFoodList
    fun isFoodListEnabled(): Boolean = foodListEnabled
    fun isGrowthEnabled(): Boolean = growthEnabled
    fun isGrowth0Enabled(): Boolean = growth0Enabled
    fun isGrowth1Enabled(): Boolean = growth1Enabled
    fun isGrowth2Enabled(): Boolean = growth2Enabled
    fun isGrowth3Enabled(): Boolean = growth3Enabled
    fun isGrowthHeadEnabled(): Boolean = growthHeadEnabled
    fun isMealSummaryEnabled(): Boolean = mealSummaryEnabled
    fun isNapkinSummaryEnabled(): Boolean = napkinSummaryEnabled
    fun isRecordEnabled(): Boolean = recordEnabled
    fun isSleepSummaryEnabled(): Boolean = sleepSummaryEnabled
    fun isTemperatureSummaryEnabled(): Boolean = temperatureSummaryEnabled
    fun isFoodListOnlyDidEat(): Boolean = foodListOnlyDidEat
    fun getStartDate(): Date = startDate
    fun getListener(): PdfProgressListener? = listener
    fun getEndDate(): Date = endDate
    fun getBabyId(): String = babyId
    fun getStore(): PdfCoverSettings = store

    // --- Setters ---
    fun setAllSummaryEnabled(enabled: Boolean) { allSummaryEnabled = enabled }
    fun setBackCoverEnabled(enabled: Boolean) { backCoverEnabled = enabled }
    fun setCoverEnabled(enabled: Boolean) { coverEnabled = enabled }
    fun setDiaryEnabled(enabled: Boolean) { diaryEnabled = enabled }
    fun setDiaryPhotoEnabled(enabled: Boolean) { diaryPhotoEnabled = enabled }
    fun setEventEnabled(enabled: Boolean) { eventEnabled = enabled }
    fun setFoodListEnabled(enabled: Boolean) { foodListEnabled = enabled }
    fun setGrowthEnabled(enabled: Boolean) { growthEnabled = enabled }
    fun setGrowth0Enabled(enabled: Boolean) { growth0Enabled = enabled }
    fun setGrowth1Enabled(enabled: Boolean) { growth1Enabled = enabled }
    fun setGrowth2Enabled(enabled: Boolean) { growth2Enabled = enabled }
    fun setGrowth3Enabled(enabled: Boolean) { growth3Enabled = enabled }
    fun setGrowthHeadEnabled(enabled: Boolean) { growthHeadEnabled = enabled }
    fun setMealSummaryEnabled(enabled: Boolean) { mealSummaryEnabled = enabled }
    fun setNapkinSummaryEnabled(enabled: Boolean) { napkinSummaryEnabled = enabled }
    fun setRecordEnabled(enabled: Boolean) { recordEnabled = enabled }
    fun setSleepSummaryEnabled(enabled: Boolean) { sleepSummaryEnabled = enabled }
    fun setTemperatureSummaryEnabled(enabled: Boolean) { temperatureSummaryEnabled = enabled }
    fun setFoodListOnlyDidEat(flag: Boolean) { foodListOnlyDidEat = flag }
    fun setStartDate(value: Date) { startDate = value }
    fun setEndDate(value: Date) { endDate = value }
}
