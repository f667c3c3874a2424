/*
 * Lays out a page's events in two side-by-side columns inside a rounded box. `onDraw` draws only
 * the border and the dashed centre divider. `drawContent` creates one `EventItem` child per event,
 * for the left column from `startIndex` and the right column from `endIndex`. Rows stack downward
 * from `bubblePadding` by each event's measured height. Each item gets first and last flags by
 * index and timer mode when the previous drawn event in its column shares its hour. Event types
 * listed in `enableEventPhotoTypes` get taller rows and thumbnails.
 */
package app.pdf.dayrecord

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import app.chart.ChartElement
import app.model.Baby
import app.model.BabyEvent
import app.model.EventType
import io.realm.RealmResults
import jp.co.mivavio.piyolog.pdf.PdfDrawer
import java.util.ArrayList
import java.util.Date

class EventList(context: Context, frame: RectF, private val date: Date, private val baby: Baby, private val events: RealmResults<BabyEvent>, private val layoutInfo: DiaryRecordPage.PageLayoutInfo, private val enableEventPhotoTypes: ArrayList<EventType>) : ChartElement(context, frame) {
    /**
     * Filled from `pdf2Color` and passed in the colour argument position for both the border and
     * the divider.
     */
    private val totalHeight: Int

    init {
        this.totalHeight = pdf2Color
    }

    private fun drawBorder() {
        val dims = DiaryRecordPage.dimensions

        val half = dims.borderWidth / 2
        val offsetBounds = size
        offsetBounds.inset(half, half)
        val r = dims.strokeGap
        PdfDrawer.drawRoundRect(offsetRect(offsetBounds), r, r, r, r, totalHeight, dims.borderWidth)
    }

    /**
     * Vertical line at half the width, running from 4 below the top to 4 above the bottom, drawn
     * in render mode 4 and then reset.
     */
    private fun drawDivider() {
        val dims = DiaryRecordPage.dimensions
        val cv = 2
        val x2 = bounds.width() / cv
        val x3 = bounds.height() - 4f
        val lbStart = PointF(x2.toFloat(), 4f)
        val lbEnd = PointF(x2.toFloat(), x3)
        PdfDrawer.setRenderMode(4)
        PdfDrawer.drawLine(offsetPoint(lbStart), offsetPoint(lbEnd), totalHeight, dims.borderWidth)
        PdfDrawer.resetRenderMode()
    }

    private fun drawLeftColumn() {
        val dims = DiaryRecordPage.dimensions

        val top0 = dims.bubblePadding
        var top = top0
        var prevEvent: BabyEvent? = null

        // Exclusive end: `startIndex` 3 with 4 left events draws indexes 3 to 6.
        val max = layoutInfo.startIndex + layoutInfo.leftEventCount

        for (i in layoutInfo.startIndex until max) {
            val event = events[i]
            // A null result is skipped without changing `top` or `prevEvent`, and the first and
            // last flags still go by index, so a null at either end leaves that flag unset.
            if (event == null) continue

            val right = bounds.width() / 2
            val bottom = top + PdfMeasure.measureEventHeight(context, event, enableEventPhotoTypes.contains(event.eventType))
            val frame = RectF(0f, top, right.toFloat(), bottom)

            val item = EventItem(context, frame, event, enableEventPhotoTypes.contains(event.eventType))
            if (i == layoutInfo.startIndex) {
                item.setFirst(true)
            }
            if (i == layoutInfo.startIndex + layoutInfo.leftEventCount - 1) {
                item.setLast(true)
            }

            // Compares only with the previous drawn event in this column; for example 9:10
            // followed by 9:40 prints the second row as ":40".
            val isTimer = prevEvent != null && prevEvent.hourPart == event.hourPart
            if (isTimer) {
                item.setTimerMode(true)
            }

            item.drawPhotosIfVaccine()

            addChild(item)
            prevEvent = event
            top = bottom
        }
    }

    private fun drawRightColumn() {
        val dims = DiaryRecordPage.dimensions

        val top0 = dims.bubblePadding
        var top = top0
        var prevEvent: BabyEvent? = null

        // The right column starts at `endIndex`, which comes from `layoutInfo`, independent of
        // `startIndex` and `leftEventCount`.
        val min = layoutInfo.endIndex
        val max = layoutInfo.endIndex + layoutInfo.rightEventCount


        for (i in min until max) {
            val event = events[i]
            if (event == null) continue

            // Occupies the right half of the box, from width/2 to the full width.
            val left = bounds.width() / 2f
            val right = left + bounds.width() / 2f
            val bottom = top + PdfMeasure.measureEventHeight(context, event, enableEventPhotoTypes.contains(event.eventType))
            val frame = RectF(left, top, right, bottom)

            val item = EventItem(context, frame, event, enableEventPhotoTypes.contains(event.eventType))

            if (i == layoutInfo.endIndex) {
                item.setFirst(true)
            }
            if (i == layoutInfo.endIndex + layoutInfo.rightEventCount - 1) {
                item.setLast(true)
            }

            val isTimer = prevEvent != null && prevEvent.hourPart == event.hourPart
            if (isTimer) {
                item.setTimerMode(true)
            }

            item.drawPhotosIfVaccine()

            addChild(item)
            prevEvent = event
            top = bottom
        }
    }

    private fun drawColumns() {
        drawLeftColumn()
        drawRightColumn()
    }

    /**
     * Items are created only when this is called; `onDraw` draws only the frame and divider.
     */
    fun drawContent() {
        drawColumns()
    }


    override fun onDraw() {
        drawBorder()
        drawDivider()
    }

}
