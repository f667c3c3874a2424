/*
 * Lays out one diary entry as a framed PDF element: a header bar with the formatted date and an
 * age label, then the diary text with an optional photo, QR image and PLAY label on the right. The
 * companion object measures photo and text box sizes and splits long text into several
 * DiaryEntryPage instances, of which only the first carries images. Each instance reports its
 * height through measureHeight, which DiaryLayout uses to set bounds before drawing. The QR code
 * is written as a JPEG into the cache directory and drawn from that file path.
 */
package diary

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import android.util.SizeF
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import app.chart.ChartElement
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.common.BitMatrix
import app.image.ImageFiles
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer
import jp.co.mivavio.piyolog.pdf.PdfDrawer.TextAlign
import app.model.Baby
import app.model.DiaryEntry
import com.google.zxing.qrcode.QRCodeWriter
import app.common.DateUtils
import app.common.Localizer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Hashtable
import kotlin.math.max

/**
 * Bounds start as an empty rect, so the caller must set them before drawing (DiaryLayout does,
 * from measureHeight), because every drawing step offsets from bounds.
 */
class DiaryEntryPage(
    context: Context,
    private val baby: Baby,
    private val date: java.util.Date,
    private val diary: String,
    private val photoPath: String?,
    private val showPhoto: Boolean,
    private val qrText: String?,
    private val showQr: Boolean,
    private val showLabel: Boolean
): ChartElement(context, RectF(0f, 0f, 0f, 0f)) {

    companion object {
        /**
         * 写真の大きさを計算する
         */
        fun measurePhoto(context: Context, photoPath: String?, showLabel: Boolean): SizeF {
            // Returns zero size when the flag is off, when the path is null or blank, or when the
            // bitmap fails to load; a zero size tells measureTextBox to use the full width.
            if (!showLabel) {
                return SizeF(0f, 0f)
            }
            if (photoPath.isNullOrBlank()) {
                return SizeF(0f, 0f)
            }
            val photo = ImageFiles.loadBitmap(context, ImageFiles.fileNameOf(photoPath)) ?: return SizeF(0f, 0f)
            // Scales the longer side to 180 and keeps the aspect ratio: a 400x200 photo gives
            // ratio 2 and 180x90, and a 200x400 photo gives 0.5 and 90x180; a square photo takes
            // the else branch and yields 180x180.
            val ratio: Float = photo.width.toFloat() / photo.height
            val maxWidth: Float = 180f
            val maxHeight: Float = 180f
            val newSize: SizeF = if (photo.width > photo.height) {
                SizeF(maxWidth, maxWidth / ratio)
            } else {
                SizeF(ratio * maxHeight, maxHeight)
            }
            return newSize
        }

        /**
         * 日記テキストを表示するために必要なボックスの大きさを計算する
         */
        fun measureTextBox(context: Context, diary: String, maxWidth: Float, photoSize: SizeF): SizeF {
            var width: Float = maxWidth
            // With a photo, the text column loses the photo width plus a 15 gap: for maxWidth 455
            // and a 180x90 photo the box is 260 wide.
            if (photoSize.width != 0f || photoSize.height != 0f) {
                width = width - photoSize.width - 15f
            }
            // Text is measured at font size 8 and line spacing 2 inside 10 of padding per side, so
            // that 260 box wraps at 240.
            val textSize: PdfDrawer.TextSize = PdfDrawer.measureTextSize(diary, width - 10f * 2, 8f, 2f)
            // The box is tall enough for the photo with 15 above and below, or for the text with 6
            // above and below: a 90-high photo and 50-high text give max(120, 62) = 120.
            val height: Float = max(
                photoSize.height + 15f * 2,
                textSize.height + 6f * 2
            )
            // 高さの最小値は40とする
            return SizeF(width, max(height, 40f))
        }

        /**
         * 日記を表示するための擬似PDFページに書き込むのに必要な高さを計算する
         */
        fun measureTotalHeight(context: Context, diary: String, maxWidth: Float, photoSize: SizeF): Float {
            // The result is the header height from DiaryLayout.defaultSize (22) plus the text box
            // height, so the 120 box above gives 142.
            var height: Float = 0f
            // 見出しの高さ
            height += DiaryLayout.defaultSize.height
            // 日記テキストが表示の高さ
            val textBox: SizeF = measureTextBox(context, diary, maxWidth, photoSize)
            height += textBox.height
            return height
        }

        /**
         * 日記テキストを可変の大きさ（画像の大きさなど）で複数のページに分割する
         */
        fun splitDiaryText(
            context: Context, diary: String, maxWidth: Float, photoSize: SizeF, maxHeight: Float
        ): ArrayList<String> {
            Log.d("PDF2-debug", diary)
            val out: ArrayList<String> =
                arrayListOf<String>()
            val totalHeight: Float = measureTotalHeight(context, diary, maxWidth, photoSize)
            // The whole text is measured with the given photo size, and a total strictly below
            // maxHeight is returned as one piece.
            if (totalHeight < maxHeight) {
                // テキスト全体が1回で書ける範囲の場合はここで終了
                out.add(diary)
                return out
            }

            val splitDiary: List<String> = diary.split("\n")
            // A single line can't be split, so an oversized one-line text is returned as one piece
            // that may not fit.
            if (splitDiary.size == 1) {
                out.add(diary)
                return out
            }
            // 最後の行を除いたテキストで再帰的に呼び出す

            val newTextA: String = splitDiary.last()
            // Recurses on all lines but the last and grows the result one line at a time. Example:
            // if A, B, C overflow but A, B fit, the inner call returns [A\nB] and the result is
            // [A\nB, C]; if adding D still overflows, the result is [A\nB, C\nD]. The first piece
            // is the lines before the first overflowing prefix, or the first line alone, and the
            // second piece holds all later lines, which may still be too tall.
            val nearTextText: List<String> = splitDiaryText(
                context, splitDiary.dropLast(1).joinToString("\n"), maxWidth, photoSize, maxHeight
            )
            if (nearTextText.size == 0) {
                // 再帰的に呼び出した結果、変な値になった場合
                out.add(diary)
                return out
            }
            if (nearTextText.size == 1) {
                // 最後の行を末尾に加える
                out.add(nearTextText.first())
                out.add(newTextA)
                return out
            }
            if (nearTextText.size == 2) {
                out.add(nearTextText.first())
                out.add(nearTextText[1] + "\n" + newTextA)
                return out
            }

            return arrayListOf(diary)
        }

        /**
         * 可変の大きさでエントリを作成する.
         */
        fun createPages(context: Context, baby: Baby, dayLog: DiaryEntry, showPhoto: Boolean): ArrayList<DiaryEntryPage> {
            // The photo is measured only for the first page; the text is split at width 455 (470
            // minus 15) and height limit 766 (750 plus 16).
            val photoSize: SizeF = measurePhoto(context, dayLog.firstImageUrl, showPhoto)
            val diaryText: String = dayLog.diary

            val diaries: ArrayList<String> =
                splitDiaryText(context, diaryText, 470f - 15f, photoSize, 750f + 16f)

            val out: ArrayList<DiaryEntryPage> = arrayListOf()
            val date: java.util.Date = DateUtils.dateFromInt(dayLog.date)
            // diaries always has at least one element, because splitDiaryText adds one on every
            // path. The first page gets the first image as photoPath with hasImage() as showPhoto,
            // the second image URL as qrText with hasTwoImages() as showQr, and the caller's
            // showPhoto as showLabel.
            val createPage: DiaryEntryPage = DiaryEntryPage(
                context,
                baby,
                date,
                diaries[0],
                dayLog.firstImageUrl,
                dayLog.hasImage(),
                dayLog.secondImageUrl,
                dayLog.hasTwoImages(),
                showPhoto
            )
            out.add(createPage)

            // 2ページ目以降は画像を追加しない
            if (diaries.size > 1) {
                // The overflow piece is split again with no photo, and each first piece becomes
                // its own page. The loop ends because each split leaves either a strictly shorter
                // second piece or a single piece, and an empty second piece (text ending in a
                // newline) ends it without adding a page.
                var remain: String = diaries[1]
                while (true) {
                    if (remain.isEmpty()) {
                        break
                    }
                    val remainDiaries: ArrayList<String> = splitDiaryText(
                        context,
                        remain,
                        470f - 15f,
                        SizeF(0f, 0f),
                        750f + 16f
                    )
                    val pageText: String = remainDiaries[0]
                    // Later pages pass null paths and false flags, so no caption image or QR is
                    // drawn on them.
                    out.add(
                        DiaryEntryPage(
                            context,
                            baby,
                            date,
                            pageText,
                            null,
                            false,
                            null,
                            false,
                            showPhoto
                        )
                    )
                    if (remainDiaries.size > 1) {
                        remain = remainDiaries[1]
                    } else {
                        remain = ""
                    }
                }
            }

            return out
        }
    }

    private val borderColor: Int = pdf2Color

    /**
     * QRコードを表示するためのファイルを作成する
     */
    private fun createQrCodeFile(text: String): String {
        val writer: QRCodeWriter = QRCodeWriter()
        val hints: MutableMap<EncodeHintType, Any> = Hashtable()
        // Encodes the text as a 256x256 QR code with the UTF-8 character set and the lowest
        // error-correction level, L.
        hints[EncodeHintType.CHARACTER_SET] = "utf8"
        hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.L
        val matrix: BitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, 256, 256, hints)
        val encoded: Bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        encoded.eraseColor(Color.WHITE)
        // Each set module becomes a black pixel in the white bitmap; the loop bounds come from the
        // matrix, which the encode call requested at 256x256 to match the bitmap.
        for (x: Int in 0 until matrix.width) {
            for (y: Int in 0 until matrix.height) {
                encoded.setPixel(
                    x,
                    y,
                    if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                )
            }
        }
        // The bitmap is compressed to JPEG at quality 95 in memory before it is written to the
        // file.
        val jpegBytes: ByteArray = ByteArrayOutputStream().use {
            encoded.compress(Bitmap.CompressFormat.JPEG, 95, it)
            it.toByteArray()
        }
        // The name depends only on the date, so drawing the same day again overwrites the same
        // file. The returned path is passed to drawText.
        File(context.cacheDir, "qr_${DateUtils.fileDateString(date)}.jpg")
            .apply {
                writeBytes(jpegBytes)
            }
            .let {
                return it.path
            }
    }

    /**
     * 日記エントリの日付を表示する
     */
    private fun drawDate() {
        // No age label is drawn when birthdayValue is 0.
        if (baby.birthdayValue == 0) {
            return
        }
        val birthday: java.util.Date = baby.birthdayDate
        var label: String = ""
        // A positive millisecond difference means the entry date falls before the birthday and
        // gets the before-birth string; otherwise DateUtils.formatAge gives the age on that date.
        val daysFromBirth: Long = birthday.time - date.time
        if (daysFromBirth > 0) {
            // バースデーよりも前
            label = context.getString(R.string.date_util_before_birth)
        } else {
            label = DateUtils.formatAge(birthday, date);
        }
        // 日付を表示
        val size: SizeF = DiaryLayout.defaultSize
        // The label is right-aligned in the header row, from the end of the 128-wide title cell to
        // 10 short of the right edge, at size 10 in opaque black (-0x1000000 is 0xFF000000).
        PdfDrawer.drawWrappedText(
            label,
            offsetRect(RectF(size.width, 0f, bounds.width() - 10f, size.height)),
            10f,
            -0x1000000,
            TextAlign.RIGHT
        )
    }

    /**
     * 日記エントリの説明テキストを表示する
     */
    private fun drawTexts() {
        drawTitle()
        drawDate()
        drawDiaryText()
    }

    /**
     * タイトルを表示する
     */
    private fun drawTitle() {
        val size: SizeF = DiaryLayout.defaultSize
        // White, drawn over the header that drawBorder has already filled.
        PdfDrawer.drawWrappedText(
            formatDate(),
            offsetRect(RectF(0f, 0f, size.width, size.height)),
            10f,
            Color.WHITE,
            TextAlign.CENTER
        )
    }

    /**
     * 日記の内容を表示する
     */
    private fun drawDiaryText() {
        // The box width here comes from bounds.width(), whereas measureHeight uses the fixed 455,
        // so wrapping follows the bounds that DiaryLayout assigns.
        val photoSize: SizeF = measurePhoto(context, photoPath, showLabel)
        val textBoxSize: SizeF = measureTextBox(context, diary, bounds.width(), photoSize)
        // The text box is anchored to the bottom of bounds: when the bounds height equals
        // measureHeight's result, the text starts 6 below the 22-high header, at y = 28.
        val textOriginY: Float = bounds.height() - textBoxSize.height + 6
        val textSize: PdfDrawer.TextSize = PdfDrawer.measureTextSize(
            diary,
            textBoxSize.width - (10f * 2),
            8f,
            2f
        )
        PdfDrawer.drawWrappedTextWithSpacing(
            diary,
            offsetRect(
                RectF(
                    10f,
                    textOriginY,
                    textSize.width + 10,
                    textSize.height + textOriginY
                )
            ),
            8f,
            -0x1000000,
            TextAlign.LEFT,
            2f
        )

        // The caption image and QR appear only when both flags hold; the QR also needs showQr and
        // a non-null qrText.
        if (showPhoto && showLabel) {
            drawCaption(context, photoSize, textBoxSize)
            if (showQr && qrText != null) {
                drawQrCode(context, photoSize, textBoxSize, qrText)
            }
        }
    }

    /**
     * テキストボックスの枠を表示する
     */
    private fun drawBorder() {
        // header
        val headerSize: SizeF = DiaryLayout.defaultSize
        // The header is a 128x22 filled and stroked rounded rect, with radius 3 given only in the
        // first corner argument.
        PdfDrawer.fillAndStrokeRoundRect(
            offsetRect(RectF(0f, 0f, headerSize.width, headerSize.height)),
            3f,
            0f,
            0f,
            0f,
            borderColor,
            1f
        )

        // line
        val lineFrom: PointF = PointF(0f, headerSize.height)
        val lineTo: PointF = PointF(bounds.width(), headerSize.height)
        PdfDrawer.drawLine(offsetPoint(lineFrom), offsetPoint(lineTo), borderColor, 1f)

        // body
        PdfDrawer.drawRoundRect(offsetRect(RectF(0f, 0f, bounds.width(), bounds.height())), 3f, 3f, 3f, 3f, borderColor, 1f)
    }

    /**
     * 写真のキャプションを表示する
     */
    private fun drawCaption(context: Context, photoSize: SizeF, textBoxSize: SizeF) {
        // The photo is centred vertically in the text box and sits 15 from the right edge; a
        // 180x90 photo in a 120-high box starts 15 below the box top.
        val top: Float = bounds.height() - textBoxSize.height + (textBoxSize.height - photoSize.height) / 2
        val left: Float = bounds.width() - 15f - photoSize.width
        val right: Float = left + photoSize.width
        val bottom: Float = top + photoSize.height

        // Only the last path segment of photoPath is kept and resolved through ImageFiles, and
        // nothing is drawn for a null path.
        photoPath?.split("/")?.lastOrNull()?.apply {
            PdfDrawer.drawText(
                ImageFiles.getImageFile(context, this).path,
                offsetRect(RectF(left, top, right, bottom))
            )
        }
    }

    /**
     * 再生ボタンを表示する
     */
    private fun drawPlayButton(context: Context, photoSize: SizeF, textBoxSize: SizeF) {
        // When the photo sets the box height (photo height plus 30), the photo starts at 22 + 15,
        // so the label sits 1 below the photo's bottom.
        val top: Float = DiaryLayout.defaultSize.height + 15f + photoSize.height + 1f
        val txt = "PLAY"
        val txtSize = PdfDrawer.measureText(txt, 0f, 10f)
        val right: Float = bounds.width() - 15f
        // The label's left edge is placed 6 beyond the label's own width, measured in from the
        // right inset of 15.
        val left: Float = right - txtSize.width - 6f

        PdfDrawer.drawWrappedText(
            txt,
            offsetRect(RectF(left, top, left + txtSize.width, top + txtSize.height)),
            10f,
            -0x1000000,
            TextAlign.LEFT
        )

        // draw play triangle
        val ox: Float = left - 4.5f - 2.5f
        // Triangle 4.5 wide and 5.5 tall, ending 2.5 left of the label area, in black.
        val barSize: Float = 5.5f
        // The apex is at half the bar height, so the triangle points right toward the label.
        val oy: Float = top + 1.75f
        PdfDrawer.setFillColor(Color.BLACK)
        PdfDrawer.setStrokeColor(Color.BLACK)
        PdfDrawer.setLineWidth(1.5f)
        PdfDrawer.moveTo(offsetPoint(PointF(ox, oy)))
        PdfDrawer.lineTo(offsetPoint(PointF(ox + 4.5f, oy + barSize / 2)))
        PdfDrawer.lineTo(offsetPoint(PointF(ox, oy + barSize)))
        PdfDrawer.fillAndStroke()
    }

    /**
     * QRコードを表示する
     */
    private fun drawQrCode(context: Context, photoSize: SizeF, textBoxSize: SizeF, text: String) {
        // A QR JPEG is written on every draw before the frame and image are placed.
        val qrCodePath: String = createQrCodeFile(text)
        val borderWidth: Float = 2f
        val qrSizeValue: Float = 45f
        val qrSize: SizeF = SizeF(qrSizeValue, qrSizeValue)
        // The frame is 49 square (45 plus 2 per side), with its right edge at bounds.width() - 18
        // and its bottom 3 above the photo's bottom when the photo starts at 22 + 15, so it
        // overlaps the photo's lower right corner.
        val right: Float = bounds.width() - 15f - qrSize.width - 3f
        val left: Float = right - borderWidth * 2
        val top: Float = DiaryLayout.defaultSize.height + 15f + photoSize.height - qrSize.height - 3f - borderWidth * 2

        // Stroked in -1, which as an ARGB int is opaque white.
        PdfDrawer.strokeRect(
            offsetRect(
                RectF(
                    left, top,
                    left + qrSize.width + borderWidth * 2,
                    top + qrSize.height + borderWidth * 2
                )
            ),
            -0x00000001
        )

        PdfDrawer.drawText(
            qrCodePath,
            offsetRect(
                RectF(
                    left + borderWidth,
                    top + borderWidth,
                    left + borderWidth + qrSize.width,
                    top + borderWidth + qrSize.height
                )
            )
        )

        // PLAY
        drawPlayButton(context, photoSize, textBoxSize)
    }

    private fun formatDate(): String {
        val localizer: Localizer = Localizer.getInstance()
        return localizer.formatDate(date, true)
    }

    /**
     * The border goes first, so the white title drawn afterwards sits on the filled header.
     */
    override fun onDraw() {
        drawBorder()
        drawTexts()
    }

    /**
     * Header height plus the text box measured at the fixed width 455, the same width createPages
     * splits with; for example, 22 plus a 120 box gives 142.
     */
    fun measureHeight(): Float {
        var height: Float = 0f
        height += DiaryLayout.defaultSize.height
        val photoSize: SizeF = measurePhoto(context, photoPath, showLabel)
        val textBoxSize: SizeF =
            measureTextBox(context, diary, 470f - 15f, photoSize)
        height += textBoxSize.height
        return height
    }

}
