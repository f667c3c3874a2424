/*
 * Predicts how many pages a PDF export will have for one baby and the chosen PdfSettings, without
 * drawing anything. countPages opens the default Realm, reloads the baby by id and adds up the
 * cover, record pages, weekly summaries, growth charts, food list and back cover. Record sections
 * are measured by building DiaryRecordPage, DiaryEntryPage and FoodListPage objects and asking
 * them for their counts or heights.
 */
package app.pdf

import android.content.Context

import app.common.DateUtils
import app.common.RealmQueries
import app.model.Baby
import app.model.DiaryEntry
import app.pdf.dayrecord.DiaryRecordPage
import diary.DiaryEntryPage
import foodlist.FoodListPage
import io.realm.Realm
import io.realm.Sort

import java.util.ArrayList

class PageCounter(
    private val context: Context,
    baby: Baby,
    private val options: PdfSettings
) {
    /**
     * Only the id is kept; countPages reloads the baby from Realm on each call.
     */
    private val babyId: String = baby.babyId

    // 記録のページ数を一日ずつ数えます
    private fun countEventPages(baby: Baby): Int {
        val events = baby.eventList.where()
            .equalTo("deleted", false)
            .sort(
                arrayOf("datetime2", "createdAt"),
                arrayOf(Sort.ASCENDING, Sort.ASCENDING)
            )
            .findAll()

        // Both ends are compared as date ints, so the range includes options.endDate.
        var date = options.startDate
        var count = 0
        while (DateUtils.toDateInt(date) <= DateUtils.toDateInt(options.endDate)) {
            // その日の日記を取得します
            var diary = baby.dailyRecordList.where()
                .equalTo("deleted", false)
                .equalTo("date", DateUtils.toDateInt(date)).findFirst()
            if (diary == null) {
                // A day with no stored diary gets an unsaved empty entry, so that day's events can
                // still be paged.
                diary = DiaryEntry()
                diary.setDate(DateUtils.toDateInt(date))
                diary.setBabyId(baby.babyId)
            }
            // The date is advanced before the skip check, so continue cannot repeat the same day.
            date = DateUtils.addDays(date, 1)

            val eventsToday = RealmQueries.getInstance().queryEqualDate(events.where(), diary.getDate()).findAll()

            // 表示するものがない日は数えません
            if (eventsToday.size == 0 && diary.getDiary().isNullOrBlank() && !diary.hasImage()) {
                continue
            }

            val diaryPage = DiaryRecordPage(
                context, baby, eventsToday, diary,
                options.isDiaryEnabled, false, options.selectedFoodList, options.isDiaryPhotoEnabled
            )
            // Each day's record pages come from DiaryRecordPage.pageCount, built with the same
            // diary, photo and food options.
            count += diaryPage.pageCount
        }

        return count
    }

    private fun countWeekPages(baby: Baby): Int {
        // 期間内の週の数
        val scale = 24 * 60 * 60 * 1000
        val fromDate = DateUtils.startOfDay(options.startDate)
        val endDate = DateUtils.startOfDay(options.endDate)
        // Whole days apart divided by 7, plus 1: a 6-day span gives 1 week and a 7-day span gives
        // 2.
        val weeks = ((endDate.time - fromDate.time) / scale / 7 + 1L).toInt()
        var pagesPerWeek = if (options.isMealSummaryEnabled) 1 else 0
        if (options.isNapkinSummaryEnabled) {
            pagesPerWeek++
        }
        if (options.isSleepSummaryEnabled) {
            pagesPerWeek++
        }
        if (options.isTemperatureSummaryEnabled) {
            pagesPerWeek++
        }
        // Example: with meal and sleep turned on plus the all-summary option, each week takes 3
        // pages, so 2 weeks count 6.
        return (if (options.isAllSummaryEnabled) pagesPerWeek + 1 else pagesPerWeek) * weeks
    }

    private fun countDiaryPages(baby: Baby): Int {
        val diaryList = baby.dailyRecordList.where()
            .equalTo("deleted", false)
            .greaterThanOrEqualTo("date", DateUtils.toDateInt(options.startDate))
            .lessThanOrEqualTo("date", DateUtils.toDateInt(options.endDate))
            .sort("date")
            .findAll()

        var pages = 0

        val pageList = ArrayList<DiaryEntryPage>()
        var height = 0f

        for (diary in diaryList) {
            // Entries with blank diary text and no image are skipped.
            if ((diary.diary.isNullOrBlank()) && !diary.hasImage()) {
                continue
            }

            val diaryPageList = DiaryEntryPage.createPages(
                context, baby, diary, options.isDiaryPhotoEnabled
            )
            for (entryPage in diaryPageList) {
                val entryHeight = entryPage.measureHeight()

                // Entries are packed onto pages up to 766pt, with 15pt after each. A break happens
                // only when the page already holds an entry, so an entry taller than 766pt still
                // gets a page of its own. Example with heights 400, 300 and 100: the running
                // height goes 415, then 730, then 845 overflows, so a break leaves 115, and the
                // final page makes 2.
                if (pageList.size > 0 && height + entryHeight + 15 > 766f) {
                    pages++
                    pageList.clear()
                    height = 0f
                }

                height += entryHeight.toFloat() + 15
                pageList.add(entryPage)
            }
        }

        // The last, partly filled page is counted once.
        return if (pageList.size > 0) pages + 1 else pages
    }

    private fun countSummaryPages(baby: Baby): Int {
        // Food list pages are counted by FoodListPage itself, using the only-eaten filter.
        return FoodListPage(context, baby, options.isFoodListOnlyDidEat, false).countPages()
    }

    fun countPages(): Int {
        val realm = Realm.getDefaultInstance()
        // refresh() lets the query see the latest committed data.
        realm.refresh()
        // If the baby is missing or deleted, the Realm is closed and 0 is returned.
        val baby = realm.where(Baby::class.java)
            .equalTo("babyId", babyId)
            .equalTo("deleted", false)
            .findFirst() ?: return 0.also { realm.close() }

        var pages = 0

        // 表紙
        if (options.isCoverEnabled) {
            pages++
        }

        if (options.isRecordEnabled && options.printScope != PdfSettings.PrintScope.NONE) {
            // DIARY_ONLY counts packed diary entries; every other scope except NONE counts
            // day-by-day record pages.
            if (options.printScope == PdfSettings.PrintScope.DIARY_ONLY) {
                pages += countDiaryPages(baby)
            } else {
                pages += countEventPages(baby)
            }
        }

        // 集計期間はレコードの一部なので、record と合わせて判定します
        if (options.isRecordEnabled && options.isSummaryEnabled()) {
            pages += countWeekPages(baby)
        }

        if (options.isGrowthEnabled) {
            // Each enabled growth chart adds exactly one page.
            if (options.isGrowth0Enabled) {
                pages++
            }
            if (options.isGrowth1Enabled) {
                pages++
            }
            if (options.isGrowth2Enabled) {
                pages++
            }
            if (options.isGrowth3Enabled) {
                pages++
            }
            if (options.isGrowthHeadEnabled) {
                pages++
            }
        }

        if (options.isFoodListAvailable) {
            pages += countSummaryPages(baby)
        }

        if (options.isBackCoverEnabled) {
            pages++
        }

        realm.close()
        return pages
    }
}
