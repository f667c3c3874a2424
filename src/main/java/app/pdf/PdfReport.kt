/*
 * Builds a multi-section PDF report for one baby from Realm data. Callers start it with generate()
 * and can stop it with cancel(). generateReport() picks the drawing engine and font, opens one
 * page session with PdfDrawer, and then renders the enabled sections in a fixed order: cover,
 * daily records or diary, weekly charts, growth curves, food list and back cover. Each helper
 * takes the running page count and returns the new total, which is reported to the listener on the
 * main thread. The cancelled flag is checked between sections and inside each loop, so a cancel
 * stops the work at the next check.
 */
package app.pdf

import android.content.Context
import android.graphics.RectF
import android.util.Log
import app.common.AppSettings
import app.common.DateUtils
import app.common.Language
import app.common.Localizer
import app.common.RealmQueries
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import jp.co.mivavio.piyolog.pdf.PdfDrawer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import app.chart.FontExtractor
import rh.BackCoverPage
import diary.DiaryEntryPage
import diary.DiaryLayout
import foodlist.FoodListPage
import app.growth.chart.GrowthCurvePage3
import app.pdf.dayrecord.DiaryRecordPage
import app.chart2.DayChartPage
import app.model.Baby
import app.model.DiaryEntry
import app.model.BabyEvent

class PdfReport {

    /**
     * Callbacks are delivered on Dispatchers.Main: onProgress receives the running page total
     * rather than a percentage, and onPageAdded fires once, after endPage, with the output path
     * and the final page count.
     */
    interface ReportListener {
        fun onProgress(progress: Int)
        fun onPageAdded(path: String, pageCount: Int)
        fun onError(message: String)
    }

    /**
     * Set by generate() before any work starts, and read only through the main-thread wrappers, so
     * no callback fires until generate() has been called.
     */
    private var listener: ReportListener? = null
    /**
     * Set to true by cancel() and reset to false at the start of generateReport(), so a cancel
     * made before a run starts is discarded.
     */
    private var cancelled = false
    private val gothicFont = "HigashiOme-Gothic"
    private val roundFont = "NanumSquareRoundR"
    /**
     * Chosen by setupFonts() and later joined with filesDir and ".ttf" to build the path passed to
     * PdfDrawer.setFont; the two must match.
     */
    private var fontName = gothicFont

    companion object {
        /**
         * A fixed rectangle from the origin, 595 units wide and 842 units high, shared through the
         * companion object.
         */
        val pageRect = RectF(0f, 0f, 595f, 842f)
    }

    /**
     * Only raises the flag; the running generation notices it at its next check and returns
     * without calling endPage or onPageAdded.
     */
    fun cancel() {
        cancelled = true
    }

    /**
     * The listener must be stored before generateReport runs, because every progress and error
     * report goes through this field.
     */
    suspend fun generate(
            context: Context,
            pdfSettings: PdfSettings,
            outputPath: String,
            listener: ReportListener
    ) {
        this.listener = listener
        generateReport(context, pdfSettings, outputPath)
    }

    /**
     * Korean uses the round font and every other language uses the gothic one; the chosen font is
     * then extracted under the same name that generateReport uses for the file.
     */
    fun setupFonts(context: Context) {
        val lang = Localizer.getInstance().getLanguage(context)
        fontName = if (lang == Language.KOREAN)
            roundFont
        else
            gothicFont
        val extractor = FontExtractor()
        extractor.extractFont(context, fontName)
    }

    /**
     * Switches to the main dispatcher so the listener can touch UI; the value is the cumulative
     * page count so far.
     */
    private suspend fun reportProgress(progress: Int) {
        withContext(Dispatchers.Main) {
            listener?.onProgress(progress)
        }
    }

    private suspend fun reportError(message: String) {
        withContext(Dispatchers.Main) {
            listener?.onError(message)
        }
    }

    /**
     * Order matters: the engine is set, then fonts are prepared, then a page session is begun
     * before the font is set and before any section renders, and it is ended only after all
     * sections finish.
     */
    private suspend fun generateReport(
            context: Context,
            pdfSettings: PdfSettings,
            outputPath: String
    ) {
        cancelled = false
        PdfDrawer.setEngine(context, PdfDrawer.PdfEngine.LIB_HARU_EMOJI)
        setupFonts(context)
        val realm = Realm.getDefaultInstance()
        // Refreshes the instance so the queries below see the latest committed writes.
        realm.refresh()
        val baby = realm.where(Baby::class.java).equalTo("babyId", pdfSettings.babyId).findFirst()
        // The realm is closed on this path and by the finally block below, and onError is reported
        // only for a baby that is missing.
        if (baby == null) {
            realm.close()
            reportError("Failed to load baby")
            return
        }
        try {
        if (cancelled) {
            return
        }
        var pageCount = 0
        // Opens the page session that every section's render() draws into; endPage below closes
        // it.
        PdfDrawer.beginPage(PdfDrawer.PageSize.A4_ACTUAL_SCALE)

        val fontPath = "${context.filesDir.absolutePath}/$fontName.ttf"
        Log.d("PDF", "font path = $fontPath")
        PdfDrawer.setFont(fontPath)

        if (cancelled) {
            return
        }
        if (pdfSettings.isCoverEnabled) {
            val babyLogPage = BabyLogPage(
                    context,
                    baby,
                    pdfSettings.store,
                    pdfSettings.startDate,
                    pdfSettings.endDate
            )
            pageCount += babyLogPage.render()
        }
        // Reported even when the cover is disabled, so the listener receives 0 early in the run.
        reportProgress(pageCount)

        if (cancelled) {
            return
        }
        // Record pages need both the record setting and a print scope other than NONE; addPages
        // then chooses between diary-only and day-by-day output.
        if (pdfSettings.isRecordEnabled && pdfSettings.printScope != PdfSettings.PrintScope.NONE) {
            pageCount = addPages(context, baby, pdfSettings, pageCount)
        }

        if (cancelled) {
            return
        }
        if (pdfSettings.isRecordEnabled && pdfSettings.isSummaryEnabled()) {
            pageCount = addEventTypePages(
                    context,
                    baby,
                    pdfSettings,
                    pageCount
            )
        }

        if (cancelled) {
            return
        }
        if (pdfSettings.isGrowthEnabled) {
            pageCount = addGrowthPages(
                    context,
                    baby,
                    pdfSettings,
                    pageCount
            )
        }

        if (cancelled) {
            return
        }
        if (pdfSettings.isFoodListAvailable) {
            val foodListPage = FoodListPage(
                    context,
                    baby,
                    pdfSettings.isFoodListOnlyDidEat,
                    false)
            pageCount += foodListPage.render()
            reportProgress(pageCount)
        }

        if (cancelled) {
            return
        }
        if (pdfSettings.isBackCoverEnabled) {
            val backCoverPage = BackCoverPage(
                    context,
                    baby
            )
            pageCount += backCoverPage.render()
            reportProgress(pageCount)
        }

        if (cancelled) {
            return
        }
        // The output path is handed to PdfDrawer before endPage closes the session.
        PdfDrawer.canEncode(outputPath)
        PdfDrawer.endPage()

        // Runs only when no cancel check triggered, so this callback marks a completed report.
        withContext(Dispatchers.Main) {
            listener?.onPageAdded(outputPath, pageCount)
        }
        } finally {
            realm.close()
        }
    }

    /**
     * DIARY_ONLY goes to the packed diary layout; every other scope that reaches here goes to the
     * per-day record pages.
     */
    private suspend fun addPages(
            context: Context,
            baby: Baby,
            pdfSettings: PdfSettings,
            pageCount: Int
    ): Int {
        return if (pdfSettings.printScope == PdfSettings.PrintScope.DIARY_ONLY) {
            addDiaryPages(context, baby, pdfSettings, pageCount)
        } else {
            addDailyEvents(context, baby, pdfSettings, pageCount)
        }
    }

    /**
     * Packs diary pieces onto pages in date order. Each piece takes its measured height plus a
     * 15-unit gap, and the collected pieces are rendered as a DiaryLayout when the next one would
     * push the total past 766. For example, with yPos at 700 and a piece 60 high, 700+60+15=775 is
     * over 766, so the collected pieces are rendered and the new piece starts a fresh page at yPos
     * 75.
     */
    private suspend fun addDiaryPages(
            context: Context,
            baby: Baby,
            pdfSettings: PdfSettings,
            pageCount: Int
    ): Int {
        var newPageCount = pageCount
        val diaryEntryList = baby.dailyRecordList
                .where()
                .equalTo("deleted", false)
                .greaterThanOrEqualTo("date", DateUtils.toDateInt(pdfSettings.startDate))
                .lessThanOrEqualTo("date", DateUtils.toDateInt(pdfSettings.endDate))
                .sort("date")
                .findAll()
        var yPos = 0f
        val diaryPageList = ArrayList<DiaryEntryPage>()
        for (diary in diaryEntryList) {
            if (cancelled) {
                return 0
            }
            val text = diary.diary
            // An entry with blank text is kept only when photos are enabled and the entry has an
            // image.
            if ((text.isNullOrBlank()) && (!pdfSettings.isDiaryPhotoEnabled || !diary.hasImage())) {
                continue
            }
            // One entry can yield several pieces, and each piece is placed separately, so a long
            // entry can span a flush.
            val pages = DiaryEntryPage.createPages(context, baby, diary, pdfSettings.isDiaryPhotoEnabled)
            for (page in pages) {
                val height = page.measureHeight()
                // flush the collected entries once the next one no longer fits on the page
                if (diaryPageList.size > 0
                        && yPos + height + 15f > 766f) {
                    val diaryLayout = DiaryLayout(context, baby, diaryPageList, false)
                    newPageCount += diaryLayout.render()
                    reportProgress(newPageCount)
                    diaryPageList.clear()
                    yPos = 0f
                }
                yPos += height + 15f
                diaryPageList.add(page)
            }
        }
        // Renders the last partly filled page, which the loop never flushes.
        if (diaryPageList.size > 0) {
            val diaryLayout = DiaryLayout(
                    context,
                    baby,
                    diaryPageList,
                    false
            )
            newPageCount += diaryLayout.render()
            reportProgress(newPageCount)
        }
        return newPageCount
    }

    /**
     * Walks every calendar day from startDate to endDate inclusive. For a day with no stored entry
     * it builds an unsaved DiaryEntry that carries only the date and babyId, so that events on
     * that day can still be printed.
     */
    private suspend fun addDailyEvents(
            context: Context,
            baby: Baby,
            pdfSettings: PdfSettings,
            pageCount: Int
    ): Int {
        var newPageCount = pageCount
        val timeColumns = arrayOf(
                "datetime2",
                "createdAt"
        )
        val directions = arrayOf(
                Sort.ASCENDING,
                Sort.ASCENDING
        )
        baby.dailyRecordList
                .where()
                .equalTo("deleted", false)
                .greaterThanOrEqualTo("date", DateUtils.toDateInt(pdfSettings.startDate))
                .lessThanOrEqualTo("date", DateUtils.toDateInt(pdfSettings.endDate))
                .sort("date")
                .findAll()
        var date = pdfSettings.startDate
        while (DateUtils.toDateInt(date) <= DateUtils.toDateInt(pdfSettings.endDate)) {
            var diary = baby.dailyRecordList
                    .where()
                    .equalTo("deleted", false)
                    .equalTo("date", DateUtils.toDateInt(date))
                    .findFirst()
            if (diary == null) {
                diary = DiaryEntry()
                diary.date = DateUtils.toDateInt(date)
                diary.babyId = baby.babyIdValue
            }
            // The date is advanced before the event query; the query uses diary.date, which was
            // already set for the current day.
            date = DateUtils.addDays(date, 1)
            // Events for the day are ordered by datetime2, and createdAt breaks ties.
            val events = RealmQueries
                    .getInstance()
                    .queryEqualDate(baby.eventList.where().equalTo("deleted", false), diary.date)
                    .sort(timeColumns, directions)
                    .findAll()
            // A day with no events is skipped when its diary has neither text nor an image, or
            // when the scope is RECORD_ONLY. For example, an event-free day whose diary contains
            // only text is printed under other scopes but skipped under RECORD_ONLY.
            if (events.size == 0
                    && (diary.diary.isBlank() && !diary.hasImage()
                            || pdfSettings.printScope == PdfSettings.PrintScope.RECORD_ONLY)) {
                continue
            }
            val recordPage = DiaryRecordPage(
                    context,
                    baby,
                    events,
                    diary,
                    pdfSettings.isDiaryEnabled,
                    false,
                    pdfSettings.selectedFoodList,
                    pdfSettings.isDiaryPhotoEnabled
            )
            newPageCount += recordPage.render()
            reportProgress(newPageCount)
            if (cancelled) {
                return 0
            }
        }
        return newPageCount
    }

    /**
     * Renders one GrowthCurvePage3 per enabled curve type, in the fixed order of the checks below,
     * and all of them share the same sorted event results.
     */
    private suspend fun addGrowthPages(
            context: Context,
            baby: Baby,
            pdfSettings: PdfSettings,
            pageCount: Int
    ): Int {
        var newPageCount = pageCount
        val list = ArrayList<GrowthCurvePage3.CurveType>()
        if (pdfSettings.isGrowth0Enabled) {
            list.add(GrowthCurvePage3.CurveType.HEIGHT_WEIGHT1)
        }
        if (pdfSettings.isGrowth1Enabled) {
            list.add(GrowthCurvePage3.CurveType.HEIGHT_WEIGHT2)
        }
        if (pdfSettings.isGrowth2Enabled) {
            list.add(GrowthCurvePage3.CurveType.HEIGHT_WEIGHT4)
        }
        if (pdfSettings.isGrowth3Enabled) {
            list.add(GrowthCurvePage3.CurveType.HEIGHT_WEIGHT12)
        }
        if (pdfSettings.isGrowthHeadEnabled) {
            list.add(GrowthCurvePage3.CurveType.HEAD)
        }
        val timeColumns = arrayOf(
                "datetime2",
                "createdAt"
        )
        val directions = arrayOf(
                Sort.ASCENDING,
                Sort.ASCENDING
        )
        val results = baby.eventList
                .where()
                .equalTo("deleted", false)
                .sort(timeColumns, directions)
                .findAll()
        for (curveType in list) {
            if (cancelled) {
                return 0
            }
            // The growth curve source is read on the main thread once per curve type, blocking
            // this coroutine until it returns.
            val source = runBlocking(Dispatchers.Main) {
                AppSettings.getGrowthCurveSource(context)
            }
            val page = GrowthCurvePage3(
                    context,
                    baby,
                    results,
                    curveType,
                    source,
                    Localizer.getInstance().weightUnit,
                    Localizer.getInstance().lengthUnit,
                    false
            )
            newPageCount += page.render()
            reportProgress(newPageCount)
        }
        return newPageCount
    }

    /**
     * Collects the enabled summary chart types in a fixed order and runs the full weekly date
     * range once per type, so pages are grouped by chart type rather than by week.
     */
    private suspend fun addEventTypePages(
            context: Context,
            baby: Baby,
            pdfSettings: PdfSettings,
            pageCount: Int
    ): Int {
        var newPageCount = pageCount
        val timeColumns = arrayOf(
                "datetime2",
                "createdAt"
        )
        val directions = arrayOf(
                Sort.ASCENDING,
                Sort.ASCENDING
        )
        val results = baby.eventList
                .where()
                .equalTo("deleted", false)
                .sort(timeColumns, directions)
                .findAll()
        val list = ArrayList<DayChartPage.ChartType>()
        if (pdfSettings.isMealSummaryEnabled) {
            list.add(DayChartPage.ChartType.MEAL)
        }
        if (pdfSettings.isSleepSummaryEnabled) {
            list.add(DayChartPage.ChartType.SLEEP)
        }
        if (pdfSettings.isNapkinSummaryEnabled) {
            list.add(DayChartPage.ChartType.NAPKIN)
        }
        if (pdfSettings.isTemperatureSummaryEnabled) {
            list.add(DayChartPage.ChartType.TEMPERATURE)
        }
        if (pdfSettings.isAllSummaryEnabled) {
            list.add(DayChartPage.ChartType.ALL)
        }
        for (chartType in list) {
            if (cancelled) {
                return 0
            }
            newPageCount = addWeeklyEvents(
                    context, baby,
                    results, pdfSettings, chartType, newPageCount
            )
        }
        return newPageCount
    }

    /**
     * Both ends of the range are snapped to the start of their week, and one DayChartPage is
     * rendered per week. For example, if startOfWeek maps the range to start weeks March 3 and
     * March 17, pages are made for March 3, 10 and 17, and then the loop stops at March 24.
     */
    private suspend fun addWeeklyEvents(
            context: Context,
            baby: Baby,
            results: RealmResults<BabyEvent>,
            pdfSettings: PdfSettings,
            type: DayChartPage.ChartType,
            pageCount: Int
    ): Int {
        var newPageCount = pageCount
        var startDate = DateUtils.startOfWeek(context, pdfSettings.startDate)
        val endDate = DateUtils.startOfWeek(context, pdfSettings.endDate)
        while (startDate <= endDate) {
            val page = DayChartPage(
                    context, startDate, baby, results, type, false
            )
            newPageCount += page.render()
            reportProgress(newPageCount)

            if (cancelled) {
                return 0
            }

            // Steps by seven days, so the loop depends on startDate and endDate both being week
            // starts for the comparison to land exactly on endDate.
            startDate = DateUtils.addDays(startDate, 7)
        }
        return newPageCount
    }

}
