/*
 * Draws one event row of the day-record PDF. The top 24 points hold the time, icon, type label and
 * summary text, and the area below holds the memo, an optional centred thumbnail, and vaccination
 * cells. `EventList` sets the first, last and timer flags and calls `drawPhotosIfVaccine` before
 * adding the item. `onDraw` reads those flags to choose a minute-only time and to decide whether
 * to draw the top and bottom rules. The type label and summary text share one 124-point frame near
 * the right edge, aligned left and right respectively.
 */
package app.pdf.dayrecord

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.util.SizeF
import app.chart.ChartElement
import app.common.IconThemeManager
import app.common.Localizer
import app.image.ImageFiles
import app.model.BabyEvent
import app.model.EventType
import app.model.Vaccination
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer

class EventItem(context: Context, frame: RectF, private val event: BabyEvent, private val showMiddleDivider: Boolean) : ChartElement(context, frame) {
    /**
     * Flags set by `EventList`: a row that is not first gets a top rule, a last row gets a bottom
     * rule, and timer mode marks a row whose hour equals the previous row's.
     */
    private var isFirst: Boolean = false
    private var isLast: Boolean = false
    private var timerMode: Boolean = false

    fun setFirst(isFirst: Boolean) {
        this.isFirst = isFirst
    }

    fun setLast(isLast: Boolean) {
        this.isLast = isLast
    }

    fun setTimerMode(timerMode: Boolean) {
        this.timerMode = timerMode
    }

    /**
     * AM is left-aligned and PM is right-aligned in the same 22-point box between x 18 and 40, the
     * box the time label occupies on its right side.
     */
    private fun drawAm() {
        val string = context.getString(R.string.am)
        val st = DiaryRecordPage.dimensions.marginSmall

        PdfDrawer.drawWrappedText(string,
                offsetRect(RectF(18f, 3f, 40f, st + 3f)),
                DiaryRecordPage.dimensions.marginSmall, Color.BLACK,
                PdfDrawer.TextAlign.LEFT)
    }

    private fun drawAmPm() {
        val loc = Localizer.getInstance()
        val hour = event.hourPart
        val isAm = loc.isAm(hour)
        if (isAm) {
            drawAm()
        } else {
            drawPm()
        }
    }

    /**
     * The rule sits on the row's bottom edge, inset 4 from each side with width 0.5. Render mode 3
     * is set only for this line and is paired with `resetRenderMode`.
     */
    private fun drawBottomLine() {
        val right = bounds.width() - 4f
        val y = bounds.height()
        val start = PointF(4f, y)
        val end = PointF(right, y)
        PdfDrawer.setRenderMode(3)

        PdfDrawer.drawLine(offsetPoint(start), offsetPoint(end), Color.BLACK, 0.5f)
        PdfDrawer.resetRenderMode()
    }

    private fun drawIcon() {
        val times = 2
        // Centres a block of icon plus 176 points, then shifts it right by 40. With width 280 and
        // a 22-point icon, x = (280 − 198) / 2 + 40 = 81, and y = 1 centres the icon in the
        // 24-point row.
        val left0 = (bounds.width() - (ICON_SIZE.width + 164f + 12f)) / times + 40f
        val x = left0
        val y = (24f - ICON_SIZE.height) / times

        val factory = IconThemeManager.instance
        val path = factory.getResourcePath(context, event.eventType)
        val xx = x + ICON_SIZE.width
        val frame = RectF(x, y, xx, y + ICON_SIZE.height)
        PdfDrawer.drawTextBox(path, offsetRect(frame))
    }

    /**
     * Draws the memo below the main row, skipping null or blank memos. The font starts at
     * `labelGap` and shrinks by 10% per pass, for example 8 → 7.2 → 6.48, until the measured
     * height fits between `baseY` and the page height.
     */
    private fun drawNote() {
        val memo = event.memoValue
        if (memo == null || memo.isBlank()) {
            return
        }

        val extraHeight: Float
        if (event.eventType == EventType.VACCINE && Localizer.getInstance().isJapanese) {
            extraHeight = PdfMeasure.measureVaccineExtra(event)
        } else {
            extraHeight = 0f
        }

        val lineHeight = DiaryRecordPage.dimensions.lineSpacing
        // Margin that vertically centres two lines in the 24-point row; with `lineSpacing` 8 it is
        // 4, so `baseY` is 24 − 4 + 1 = 21 when there is no vaccine extra.
        val yMargin = (24f - 2 * lineHeight) / 2
        val baseY = 24f - yMargin + extraHeight + 1f
        val x = bounds.width() - 124f - 12f
        val y = baseY

        var size = PdfDrawer.measureText(memo, 124f, DiaryRecordPage.dimensions.labelGap)
        var fs = DiaryRecordPage.dimensions.labelGap
        var maxHeight = DiaryRecordPage.dimensions.pageSize.height - baseY
        // Leaves 0.5 less height when this row also shows a thumbnail.
        if (showMiddleDivider && event.hasImage()) {
            maxHeight -= 0.5f
        }
        while (size.height > maxHeight) {
            fs *= 0.9f
            size = PdfDrawer.measureText(memo, 124f, fs)
        }
        val frame = RectF(x, y, x + size.width, y + size.height)
        PdfDrawer.drawWrappedText(memo, offsetRect(frame), fs,
                Color.BLACK, PdfDrawer.TextAlign.LEFT)
    }

    private fun drawPm() {
        val string = context.getString(R.string.pm)
        val st = DiaryRecordPage.dimensions.marginSmall

        PdfDrawer.drawWrappedText(string,
                offsetRect(RectF(18f, 3f, 40f, st + 3f)),
                DiaryRecordPage.dimensions.marginSmall, Color.BLACK,
                PdfDrawer.TextAlign.RIGHT)
    }

    /**
     * Shares the type label's 124×24 frame but is right-aligned. A null or empty summary draws
     * nothing.
     */
    private fun drawRightText() {
        val text = event.summaryText ?: return
        if (text.isEmpty()) return

        val x = bounds.width() - 124f - 12f
        val frame = RectF(x, 0f, x + 124f, 24f)
        PdfDrawer.drawWrappedText(text, offsetRect(frame),
                DiaryRecordPage.dimensions.lineSpacing, Color.BLACK,
                PdfDrawer.TextAlign.RIGHT)
    }

    /**
     * Only rows whose event type enables photos and whose event has an image get a thumbnail. It
     * is centred horizontally with its bottom 4 above the row's bottom, and its file path is
     * passed to `drawText`.
     */
    private fun drawSubtitle() {
        if (!showMiddleDivider) return
        if (!event.hasImage()) return

        val imageSize = PdfMeasure.measureThumbnailSize(context, event)
        val x = (bounds.width() - imageSize.width) / 2
        val y = bounds.height() - imageSize.height - 4f

        val imageFileName = ImageFiles.fileNameOf(event.imageUrlValue)
        PdfDrawer.drawText(ImageFiles.getImageFile(context, imageFileName).path,
                offsetRect(RectF(x, y, x + imageSize.width, y + imageSize.height)))
    }

    /**
     * Timer rows show only the minutes, for example a `minutePart` of 5 prints ":05". Other rows
     * use `Localizer`'s clock format and add an AM/PM label when 24-hour format is off.
     */
    private fun drawTime() {
        var timeLabel: String
        if (timerMode) {
            timeLabel = String.format(":%02d", event.minutePart)
        } else {
            val gmt = Localizer.getInstance()
            timeLabel = gmt.formatClockTime(event.hourPart, event.minutePart)
        }
        PdfDrawer.drawWrappedText(timeLabel,
                offsetRect(RectF(0f, 0f, 40f, 24f)),
                DiaryRecordPage.dimensions.cellPadding, Color.BLACK,
                PdfDrawer.TextAlign.RIGHT)

        if (timerMode) {
        } else {
            val use24Hr = Localizer.getInstance().use24HourFormat
            if (!use24Hr) {
                drawAmPm()
            }
        }
    }

    /**
     * In timer mode the rule starts where the icon block begins (same formula with 4 instead of
     * 12), leaving the time column open; with width 280 that is (280 − 190) / 2 + 40 = 85.
     */
    private fun drawTopLine() {

        val left = if (timerMode) {
            val times = 2
            val x = (bounds.width() - (ICON_SIZE.width + 164f + 4f)) / times + 40f
            x
        } else {
            4f
        }

        val right = bounds.width() - 4f
        val y = 0f
        val start = PointF(left, y)
        val end = PointF(right, y)
        PdfDrawer.setRenderMode(3)
        PdfDrawer.drawLine(offsetPoint(start), offsetPoint(end), Color.BLACK, 0.5f)
        PdfDrawer.resetRenderMode()
    }

    private fun drawTypeLabel() {
        val x = bounds.width() - 124f - 12f
        val frame = RectF(x, 0f, x + 124f, 24f)
        PdfDrawer.drawWrappedText(event.eventType.label, offsetRect(frame),
                DiaryRecordPage.dimensions.lineSpacing, Color.BLACK,
                PdfDrawer.TextAlign.LEFT)
    }

    /**
     * Places one 62×7 `SleepType` cell per vaccination in two columns: even indexes go left, odd
     * ones 62 to the right, and each pair moves down by `bubblePadding` + 7. For index 3 that is
     * the right column, one step down. Cells are added as children rather than drawn here.
     */
    private fun drawPhotoThumbnails() {
        val vaccineRecord = event.vaccine
        if (vaccineRecord == null) return

        val x = bounds.width() - 124f - 12f
        val yMargin = (24f - DiaryRecordPage.dimensions.lineSpacing * 2) / 2

        val sy = 24f - yMargin + 1f
        var i = 0
        val vaccinationCount = vaccineRecord.vaccinations.size
        while (i < vaccinationCount) {
            val vaccination = vaccineRecord.vaccinations[i]

            val xPos = if (i % 2 == 0) {
                x
            } else {
                x + 62f
            }
            val yPos = sy + (DiaryRecordPage.dimensions.bubblePadding + 7f) * (i / 2)

            val frame = RectF(xPos, yPos, xPos + 62f, yPos + 7f)

            val cell = SleepType(context, frame, vaccination)
            addChild(cell)

            i += 1
        }
    }

    /**
     * Only vaccine events with a Japanese locale get vaccination cells, the same condition under
     * which `drawNote` adds `measureVaccineExtra` to the memo's start.
     */
    fun drawPhotosIfVaccine() {
        if (event.eventType == EventType.VACCINE && Localizer.getInstance().isJapanese) {
            drawPhotoThumbnails()
        }
    }

    override fun onDraw() {
        drawTime()
        drawIcon()
        drawTypeLabel()
        drawRightText()
        drawNote()
        drawSubtitle()

        if (!isFirst) {
            drawTopLine()
        }

        if (isLast) {
            drawBottomLine()
        }
    }

    companion object {
        /**
         * 22 points leaves a 1-point margin above and below inside the 24-point row.
         */
        private val ICON_SIZE = SizeF(22f, 22f)
    }

}
