package app.pdf.dayrecord

import android.content.Context
import android.graphics.BitmapFactory
import android.util.SizeF
import app.image.ImageFiles
import app.common.Localizer
import app.model.BabyEvent
import app.model.DiaryEntry
import app.model.EventType
import jp.co.mivavio.piyolog.pdf.PdfDrawer

/**
 * Sizes of the parts of a day record page, measured the same way EventItem and DiaryPage draw
 * them, so the page layout and the drawing agree.
 */
object PdfMeasure {

    /** Pixel size of a stored photo, or null when the file is missing or cannot be read. */
    private fun imagePixelSize(context: Context, url: String?): SizeF? {
        if (url.isNullOrBlank()) return null
        val file = ImageFiles.getImageFile(context, ImageFiles.fileNameOf(url))
        if (!file.exists()) return null
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.path, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        return SizeF(options.outWidth.toFloat(), options.outHeight.toFloat())
    }

    /** Scales size down (never up) to fit maxWidth x maxHeight, keeping its aspect ratio. */
    private fun fit(size: SizeF?, maxWidth: Float, maxHeight: Float): SizeF {
        if (size == null) return SizeF(maxWidth, maxHeight * 0.75f)
        val scale = minOf(maxWidth / size.width, maxHeight / size.height, 1f)
        return SizeF(size.width * scale, size.height * scale)
    }

    /** Height of the vaccine cells: two 7-tall cells per row, rows bubblePadding apart. */
    @JvmStatic
    fun measureVaccineExtra(event: BabyEvent): Float {
        val count = event.vaccine?.vaccinations?.size ?: 0
        val rows = (count + 1) / 2
        return rows * (DiaryRecordPage.bubblePadding + 7f)
    }

    /** The event's photo fitted into a thumbnailSize square. */
    @JvmStatic
    fun measureThumbnailSize(context: Context, event: BabyEvent): SizeF {
        val url = event.imageUrlParts.firstOrNull()
        val size = DiaryRecordPage.thumbnailSize
        return fit(imagePixelSize(context, url), size, size)
    }

    /**
     * Height of one EventItem: the 24-tall top line, the vaccine cells and memo below it, and the
     * thumbnail under everything when photos of its type are printed.
     */
    @JvmStatic
    fun measureEventHeight(context: Context, event: BabyEvent, usePhoto: Boolean): Float {
        var height = 24f
        val yMargin = (24f - 2 * DiaryRecordPage.lineSpacing) / 2
        val extra = if (event.eventType == EventType.VACCINE && Localizer.getInstance().isJapanese)
            measureVaccineExtra(event) else 0f
        val memo = event.memoValue
        var bottom = 24f - yMargin + 1f + extra
        if (memo != null && memo.isNotBlank()) {
            bottom += PdfDrawer.measureText(memo, 124f, DiaryRecordPage.labelGap).height
        }
        if (bottom + 3f > height) height = bottom + 3f
        if (usePhoto && event.hasImage()) {
            height += measureThumbnailSize(context, event).height + 8f
        }
        return height
    }

    /** The diary photo shown at the top right of the diary box, or zero without a photo. */
    @JvmStatic
    fun measureDayLog(context: Context, dayLog: DiaryEntry): SizeF {
        if (!dayLog.hasImage()) return SizeF(0f, 0f)
        return fit(imagePixelSize(context, dayLog.firstImageUrl),
                DiaryRecordPage.pageSize.width / 2, DiaryRecordPage.maxPhotoHeight)
    }

    /** Same as measureDayLog: the header (photo) part of a diary that the page layout reserves. */
    @JvmStatic
    fun measureHeader(context: Context, dayLog: DiaryEntry): SizeF = measureDayLog(context, dayLog)

    /**
     * Size of the diary box for text next to a photo of logSize: the width left for the title and
     * text column, and the height of title, text and padding (at least the photo's height).
     */
    @JvmStatic
    fun measureDiary(text: String, logSize: SizeF): SizeF {
        val width = if (logSize.width > 0f)
            DiaryRecordPage.pageSize.width - logSize.width - DiaryRecordPage.diaryPadding
        else
            DiaryRecordPage.pageSize.width
        val textWidth = width - 2 * DiaryRecordPage.headerHeight
        val textHeight = if (text.isEmpty()) 0f else
            PdfDrawer.measureTextSize(text, textWidth, DiaryRecordPage.dayPadding, DiaryRecordPage.hairline).height
        var height = DiaryRecordPage.photoGap * 2 + DiaryRecordPage.sectionGap + textHeight + DiaryRecordPage.diaryPadding
        val photoHeight = if (logSize.height > 0f) logSize.height + DiaryRecordPage.diaryPadding * 2 else 0f
        if (photoHeight > height) height = photoHeight
        return SizeF(width, height)
    }

    /** The box height a diary text needs next to a header of size (used to split long diaries). */
    @JvmStatic
    fun measureDiaryText(text: String, size: SizeF): SizeF = measureDiary(text, size)
}
