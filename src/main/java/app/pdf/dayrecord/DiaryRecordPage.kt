/*
 * Lays out and draws one day's record as one or more PDF pages, each with a day header, a
 * sleep-time column on the left and, to its right, a two-column event list, a chunk of diary text,
 * or both. layoutPages measures every event and splits the diary into page-sized chunks. It uses
 * findDiaryStartPage to pick the page where the first chunk shares space with events, and it fills
 * pageLayoutInfos with one entry per page. draw and pageCount rerun that layout, then drawPage
 * renders each entry, advancing the drawer between pages. On the first page a 26-high daily events
 * row is drawn when the day has any of the types hasFeedingEvents checks, and the page splitting
 * reserves room for it.
 */
package app.pdf.dayrecord

import android.content.Context
import android.graphics.RectF
import android.util.Log
import android.util.SizeF
import app.chart.ChartElement
import app.common.DateUtils
import app.model.Baby
import app.model.BabyEvent
import app.model.DiaryEntry
import app.model.EventType
import app.pdf.BasePageRenderer
import io.realm.RealmResults
import jp.co.mivavio.piyolog.pdf.PdfDrawer

/**
 * enableEventPhotoTypes decides which event types are measured and drawn with their photo;
 * hasDiary gates all diary measuring.
 */
class DiaryRecordPage(
    context: Context,
    private val baby: Baby,
    private val events: RealmResults<BabyEvent>,
    private val dayLog: DiaryEntry,
    private val hasDiary: Boolean,
    private val showEventDate: Boolean,
    private val enableEventPhotoTypes: ArrayList<EventType>,
    private val showDiaryDetails: Boolean
) : BasePageRenderer(context) {

    /**
     * Day shown on every page, decoded from the integer date stored on the diary entry.
     */
    private val date = DateUtils.dateFromInt(dayLog.date)

    /**
     * What a page carries to the right of the sleep column: an event list above a diary block,
     * events alone, or diary alone.
     */
    enum class PageContent {
        BOTH,
        EVENT_ONLY,
        DIARY_ONLY
    }

    /**
     * Per-page layout result read by drawPage, EventList and DiaryPage; startIndex and endIndex
     * are positions in eventHeights where the left and right columns begin, and availableHeight is
     * the height the events were split against.
     */
    class PageLayoutInfo {
        var startIndex = 0
        var leftEventCount = 0
        var endIndex = 0
        var rightEventCount = 0
        var availableHeight = 0f
        var showsDiaryHeader = false
        var diaryHeight = 0f
        var content: PageContent = PageContent.BOTH
        var diaryText = ""
    }

    /**
     * Rebuilt by every layoutPages call; only the first chunk may share a page with events.
     */
    private var diaryChunks = arrayListOf<DiaryChunk>()
    private var eventHeights = arrayListOf<EventHeight>()
    private var pageLayoutInfos = arrayListOf<PageLayoutInfo>()

    /**
     * Moves output to a new page by bumping the inherited drawCount and resetting the drawer's
     * graphics state, so no state carries over from the previous page.
     */
    private fun advancePage() {
        drawCount++
        PdfDrawer.resetGraphicsState()
    }

    // Returns the page on which the diary begins to share space with the events.
    private fun findDiaryStartPage(
        availableHeight: Float,
        eventHeights: List<EventHeight>
    ): Int {
        // With no events the diary starts on the first page.
        if (eventHeights.isEmpty()) return 0

        var diaryStartPage = -1
        val isFirst = hasFeedingEvents(events)
        var pageIndex = 0
        var startIndex = 0

        while (diaryStartPage == -1 && startIndex < eventHeights.size) {
            val remainingEvents = eventHeights.subList(startIndex, eventHeights.size)
            if (fitsOnOnePage(remainingEvents, availableHeight)) {
                // availableHeight equals the full page only when availableDiaryHeight found too
                // little room beside the first chunk, so the diary moves to the page after the
                // last event page.
                if (availableHeight == pageSize.height) {
                    diaryStartPage = pageIndex + 1
                } else {
                    diaryStartPage = pageIndex
                }
                break
            }
            var height = pageSize.height
            if (pageIndex == 0 && isFirst) {
                height -= (columnGap + 26f)
            }
            // Splits against a full event page; the loop always advances because
            // splitEventsByHeight places at least one event from a non-empty list.
            val range = splitEventsByHeight(remainingEvents, height)
            startIndex += range.left + range.right
            pageIndex++
        }
        // Reached when the events never fit beside the diary, so the diary follows the last event
        // page.
        if (diaryStartPage == -1) {
            diaryStartPage = pageIndex
        }
        return diaryStartPage
    }

    /**
     * Height left for events on a page that also holds a diary chunk of height usedHeight.
     * Example: 200 leaves 736 - 200 - 26 = 510, and 510 - 12 is not below 48, so 736 - 200 - 6 =
     * 530 is returned; at 660, 50 - 12 = 38 < 48, so the full page height comes back, which
     * callers read as no sharing.
     */
    private fun availableDiaryHeight(usedHeight: Float): Float {
        // No diary: events get the whole page.
        if (usedHeight == 0f) return pageSize.height

        // 26f is the height of the daily events row
        val remaining = pageSize.height - usedHeight - 26f
        if (remaining - (columnGap * 2) < minDiaryHeight * 2) {
            return pageSize.height
        }
        return pageSize.height - usedHeight - columnGap
    }

    /**
     * Rebuilds pageLayoutInfos from scratch: event pages first, each split into two columns, then
     * pages for diary chunks not yet placed.
     */
    private fun layoutPages() {
        var diarySize = SizeF(0f, 0f)
        diaryChunks = arrayListOf()
        if (hasDiary) {
            if (showDiaryDetails && dayLog.hasImage()) {
                diarySize = PdfMeasure.measureHeader(context, dayLog)
            }
            if (dayLog.diary.isNotBlank()) {
                diaryChunks = splitDiary(dayLog.diary, diarySize, pageSize.height)
            } else if (showDiaryDetails && dayLog.hasImage()) {
                // A diary with only a picture still gets one chunk: the header height plus padding
                // above and below, e.g. 100 + 30 = 130.
                val height = diarySize.height + (diaryPadding * 2)
                diaryChunks.add(DiaryChunk("", height))
            }
        }

        val isFirst = hasFeedingEvents(events)
        // Height of the first diary chunk, or 0 with no diary; 0 keeps diaryStartPageIndex at -1,
        // so no event page is marked BOTH.
        val lastDiaryHeight = diaryChunks.firstOrNull()?.height ?: 0f
        var availableHeight = availableDiaryHeight(lastDiaryHeight)

        eventHeights = events.mapTo(ArrayList()) { event -> EventHeight(event, measureEvent(event)) }
        var diaryStartPageIndex = -1
        if (lastDiaryHeight > 0) {
            diaryStartPageIndex = findDiaryStartPage(availableHeight, eventHeights)
        }
        pageLayoutInfos.clear()
        var startIndex = 0
        var pageIndex = 0
        Log.d("PDF", "eventHeights count = ${eventHeights.size}")
        while (startIndex < eventHeights.size) {
            Log.d("PDF", "event index = $startIndex")
            var height = pageSize.height
            // The shared page splits its events against the room left beside the first diary
            // chunk.
            if (pageIndex == diaryStartPageIndex) height = availableHeight

            // Page 0 gives up a row and a gap to the daily events row; drawPage tests the same
            // condition before drawing it.
            if (pageIndex == 0 && isFirst) {
                height -= (columnGap + 26f)
            }
            val remainingEvents = eventHeights.subList(startIndex, eventHeights.size)
            val range = splitEventsByHeight(remainingEvents, height)
            val info = PageLayoutInfo()
            info.startIndex = startIndex
            info.leftEventCount = range.left
            // The right column starts right after the left column's events.
            info.endIndex = startIndex + range.left
            info.rightEventCount = range.right
            info.availableHeight = height
            startIndex += range.left + range.right
            if (pageIndex == diaryStartPageIndex) {
                info.content = PageContent.BOTH
                // The shared page holds the first diary chunk, whose height availableHeight was
                // derived from.
                info.diaryText = diaryChunks.firstOrNull()?.text ?: ""
                info.diaryHeight = diaryChunks.firstOrNull()?.height ?: 0f
                info.showsDiaryHeader = showDiaryDetails && dayLog.hasImage()
            } else {
                info.content = PageContent.EVENT_ONLY
            }
            pageLayoutInfos.add(info)
            pageIndex++
        }
        // Adds pages for remaining diary chunks. With no diary the bound is 0 + (-1), so nothing
        // runs. Example: start page 2 and three chunks with events ending on page 1 adds pages 2,
        // 3 and 4.
        while (pageIndex < diaryChunks.size + diaryStartPageIndex) {
            val info = PageLayoutInfo()
            // Events never reached the start page, so the first chunk goes here and shares the
            // page only when the room beside it is above twice the minimum diary height and below
            // a full page.
            if (pageIndex == diaryStartPageIndex) {
                info.diaryText = diaryChunks.firstOrNull()?.text ?: ""
                info.diaryHeight = diaryChunks.firstOrNull()?.height ?: 0f
                info.showsDiaryHeader = showDiaryDetails && dayLog.hasImage()
                info.availableHeight = availableDiaryHeight(info.diaryHeight)
                if (info.availableHeight > minDiaryHeight*2 && info.availableHeight < pageSize.height) {
                    info.content = PageContent.BOTH
                } else {
                    info.content = PageContent.DIARY_ONLY
                }
            } else {
                Log.d("PDF", "pageIndex = $pageIndex")
                Log.d("PDF", "diaryStartPageIndex = $diaryStartPageIndex")
                info.content = PageContent.DIARY_ONLY
                // Chunk index counts from the start page; each later chunk gets a full page
                // height.
                info.diaryText = diaryChunks[pageIndex - diaryStartPageIndex].text
                info.diaryHeight = pageSize.height
            }
            pageLayoutInfos.add(info)
            pageIndex++
        }
    }

    // True when the events fit into at most two columns of the given height.
    private fun fitsOnOnePage(
        heights: List<EventHeight>,
        availableHeight: Float
    ): Boolean {
        // Each column must leave room for a 26 row and a gap. Example: limit 100 with heights 60,
        // 50, 40: 60, then 110 opens a second column at 50, then 90 fits, so true; a further 30
        // would open a third column and return false.
        val limit = availableHeight - 26f - columnGap
        var splitCount = 0
        var current = 0f

        for (item in heights) {
            // An event taller than a whole column can never fit.
            if (item.height > limit) return false
            current += item.height
            if (current > limit) {
                splitCount++
                current = item.height
            }
            if (splitCount > 1) return false
        }
        return true
    }

    /**
     * Draws page index from its layout entry; the cursor offsetTop moves down past the daily row,
     * then the event area, and the diary fills what is left.
     */
    private fun drawPage(index: Int) {
        Log.d("PDF", "record page content:" + index)
        val rect = this.contentRect
        // 40f is the height of the page header
        val headerRect = RectF(rect.left, rect.top, rect.right, rect.top + 40f)
        // The header receives this page's index and the total page count.
        val headerGraph = DayHeaderPage(context, headerRect, date, baby, index, pageLayoutInfos.size, showEventDate)
        headerGraph.draw()

        // Sleep column, 44 wide, from just under the header to the content bottom; everything else
        // is placed to its right.
        val rectGraph = RectF(
            rect.left,
            headerGraph.bounds.bottom + columnGap,
            rect.left + eventColumnWidth,
            rect.bottom
        )
        val sleepTimeGraph: ChartElement = SleepTimeGraph(context, rectGraph, date, baby, events)
        sleepTimeGraph.draw()

        var offsetTop = sleepTimeGraph.bounds.top
        // Same condition layoutPages used to shrink page 0, so the reserved row and gap are
        // consumed here.
        if (index == 0 && hasFeedingEvents(events)) {
            val ftemp = RectF(
                sleepTimeGraph.bounds.right + columnGap,
                offsetTop,
                rect.right,
                offsetTop + 26f
            )
            val dailyEventView = DailyEventsView(context, ftemp, date, baby, events)
            dailyEventView.draw()
            offsetTop += (dailyEventView.bounds.height() + columnGap)
        }
        val layoutInfo = pageLayoutInfos[index]
        if (layoutInfo.content != PageContent.DIARY_ONLY) {
            var bottomOffset = 0f
            when (layoutInfo.content) {
                PageContent.EVENT_ONLY -> {
                    bottomOffset = rect.bottom - offsetTop
                }

                PageContent.BOTH -> {
                    // Leaves room below the events for the diary chunk plus one gap.
                    bottomOffset = rect.bottom - offsetTop - layoutInfo.diaryHeight - columnGap
                }

                PageContent.DIARY_ONLY -> {
                }
            }
            val erect = RectF(
                sleepTimeGraph.bounds.right + columnGap,
                offsetTop,
                rect.right,
                offsetTop + bottomOffset
            )
            // layoutInfo tells EventList which slice of events goes in each column.
            val event = EventList(context, erect, date, baby, events, layoutInfo, enableEventPhotoTypes)
            event.drawContent()
            event.draw()
            offsetTop += bottomOffset + columnGap
        }
        // The diary runs from the cursor to the content bottom on BOTH and DIARY_ONLY pages.
        if (layoutInfo.content != PageContent.EVENT_ONLY) {
            val drect = RectF(
                sleepTimeGraph.bounds.right + columnGap,
                offsetTop,
                rect.right,
                rect.bottom
            )
            val page = DiaryPage(context, drect, date, baby, dayLog, layoutInfo)
            page.draw()
        }
    }

    /**
     * Layout sizes shared with the other page parts; pageSize is the height all page splitting is
     * measured against.
     */
    companion object dimensions {
        private val eventGap = 6f
        val sectionGap = 10f
        val dayPadding = 8f
        val cellPadding = 8f
        val lineSpacing = 8f
        val labelGap = 7f
        val marginSmall = 5f
        private val columnGap = 6f
        val pageSize = SizeF(405f, 736f)
        private val eventColumnWidth = 44f
        val iconSize = SizeF(22f, 22f)
        val borderWidth = 1f
        val strokeGap = 3f
        val minDiaryHeight = 24f
        val bubblePadding = 4f
        val photoHeight = 124f
        val thumbnailSize = 80f
        val headerHeight = 10f
        val photoGap = 6f
        val diaryPadding = 15f
        val maxPhotoHeight = 180f
        val hairline = 2f
    }

    /**
     * Reruns the whole layout on each read.
     */
    val pageCount: Int
        get() {
            this.layoutPages()
            return pageLayoutInfos.size
        }

    /**
     * Lays out afresh, then draws every page, advancing before each page after the first.
     */
    override fun draw() {
        Log.d("PDF", "record page draw content")
        super.draw()
        this.layoutPages()
        Log.d("PDF", "record page count:" + pageLayoutInfos.size)
        for (index in pageLayoutInfos.indices) {
            if (index > 0) advancePage()

            drawPage(index)
        }
    }

    /**
     * Pairs an event with its measured height; the splitting code reads only height.
     */
    private class EventHeight(
        private val event: BabyEvent,
        val height: Float
    )

    /**
     * Event counts for the left and right columns, counted from the start of the list passed to
     * splitEventsByHeight.
     */
    private class IndexRange(
        val left: Int,
        val right: Int
    )

    /**
     * A piece of diary text and the height it takes when drawn.
     */
    private class DiaryChunk(
        val text: String,
        val height: Float
    )

    /**
     * Includes the event's photo in the height only when its type is enabled for photos.
     */
    private fun measureEvent(event: BabyEvent): Float {
        val usePhoto = enableEventPhotoTypes.contains(event.eventType)
        return PdfMeasure.measureEventHeight(context, event, usePhoto)
    }

    /**
     * True when any event has one of seven types (the three milk types, sleep begin or end, pee or
     * poo), found by a Realm query on typeRawValue.
     */
    private fun hasFeedingEvents(events: RealmResults<BabyEvent>): Boolean {
        return (events.where()
            .beginGroup()
            .equalTo("typeRawValue", EventType.MOTHERS_MILK.rawValue)
            .or()
            .equalTo("typeRawValue", EventType.MILK.rawValue)
            .or()
            .equalTo("typeRawValue", EventType.MILKING.rawValue)
            .or()
            .equalTo("typeRawValue", EventType.SLEEP_BEGIN.rawValue)
            .or()
            .equalTo("typeRawValue", EventType.SLEEP_END.rawValue)
            .or()
            .equalTo("typeRawValue", EventType.PEE.rawValue)
            .or()
            .equalTo("typeRawValue", EventType.POO.rawValue)
            .endGroup()
            .count() > 0)
    }

    // Splits the events into a left and a right column that fit the given height.
    private fun splitEventsByHeight(
        heights: List<EventHeight>,
        areaHeight: Float
    ): IndexRange {
        Log.d("PDF", "event area height = $areaHeight")
        Log.d("PDF", "event count = ${heights.size}")
        // Greedy fill with a limit of areaHeight - 8. The first overflow closes the left column
        // and the overflowing event opens the right; the second overflow returns without that
        // event. Example: limit 100 with 40, 50, 30, 60, 20 gives left 40, 50, right 30, 60, and
        // 20 overflows, so (2, 2).
        var current = 0f
        val padding = bubblePadding
        var rightCount = 0
        var leftCount = 0
        for (item in heights) {
            current += item.height
            rightCount++
            if (current > areaHeight - padding * 2) {
                if (leftCount != 0) {
                    return IndexRange(leftCount, rightCount - 1)
                } else {
                    // A lone event taller than the column takes the left column alone, and the
                    // right column starts empty after it.
                    if (rightCount == 1) {
                        leftCount = 1
                        rightCount = 0
                        current = 0f
                    } else {
                        leftCount = rightCount - 1
                        rightCount = 1
                        current = item.height
                    }
                }
            }
        }
        // Everything fit in one column, so it all goes left.
        if (leftCount == 0) {
            leftCount = rightCount
            rightCount = 0
        }
        Log.d("PDF", "left = $leftCount")
        Log.d("PDF", "right = $rightCount")
        return IndexRange(leftCount, rightCount)
    }

    private class DiarySplit(
        val text: String,
        val height: Float,
        val remainder: String?
    )

    /**
     * Drops last lines until the text measures under maxHeight; dropped lines become the
     * remainder, in order. Example: lines A, B, C where only A and B fit: the inner call returns
     * A+B with no remainder, so this returns A+B with remainder C.
     */
    private fun splitDiaryText(
        text: String,
        size: SizeF,
        maxHeight: Float
    ): DiarySplit {
        val data = PdfMeasure.measureDiaryText(text, size)
        if (data.height < maxHeight) {
            return DiarySplit(text, data.height, null)
        } else {
            val parts = text.split("\n")
            // A single line that is too tall is kept whole and reported as exactly maxHeight.
            if (parts.size == 1) {
                return DiarySplit(text, maxHeight, null)
            }
            val splitText = parts.last()
            val diffText = parts.subList(0, parts.size - 1).joinToString("\n")
            val beforeData = splitDiaryText(diffText, size, maxHeight)
            // A blank inner remainder is dropped, so the remainder does not start with an empty
            // line.
            if (beforeData.remainder == null || beforeData.remainder.isBlank()) {
                return DiarySplit(beforeData.text, beforeData.height, splitText)
            } else {
                return DiarySplit(beforeData.text, beforeData.height, beforeData.remainder + "\n" + splitText)
            }
        }
    }

    /**
     * Cuts the diary into chunks until no remainder is left; null text gives an empty list.
     */
    private fun splitDiary(
        text: String?,
        size: SizeF,
        maxHeight: Float
    ): ArrayList<DiaryChunk> {
        val output = arrayListOf<DiaryChunk>()
        var remaining = text
        var first = size
        while (true) {
            if (remaining == null) break

            val data = splitDiaryText(remaining, first, maxHeight)
            output.add(DiaryChunk(data.text, data.height))
            remaining = data.remainder
            // Only the first chunk is measured with the header size.
            first = SizeF(0f, 0f)
        }
        return output
    }
}
