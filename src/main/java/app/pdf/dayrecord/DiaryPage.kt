/*
 * Draws one day's diary box into the PDF as a `ChartElement`. `onDraw` strokes a rounded border
 * and measures the day-log header, using a zero size when `layoutInfo.showsDiaryHeader` is false.
 * It then measures the diary text and draws a title with the wrapped text below it. With the
 * header shown, it passes the first image's file path to `PdfDrawer` at the top right. When the
 * day has two images, it renders the second URL as a QR code JPEG in the cache directory and draws
 * it with a PLAY label and triangle. Every frame is built in local coordinates and passed through
 * `offsetRect` or `offsetPoint` before reaching `PdfDrawer`.
 */
package app.pdf.dayrecord

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.util.SizeF
import app.chart.ChartElement
import app.image.ImageFiles
import app.model.Baby
import app.model.DiaryEntry
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date
import java.util.Hashtable

class DiaryPage(context: Context, frame: RectF, private val date: Date, private val baby: Baby, private val dayLog: DiaryEntry, private val layoutInfo: DiaryRecordPage.PageLayoutInfo) : ChartElement(context, frame) {

    /**
     * Filled from `pdf2Color` and passed to `PdfDrawer` in the colour argument position for the
     * title text and the border.
     */
    private val contentHeight: Int

    init {
        this.contentHeight = pdf2Color
    }

    /**
     * Encodes the URL as a 256×256 QR matrix with UTF-8 and error-correction level L. It paints
     * set modules black and all others white, compresses the bitmap to a JPEG at quality 95, and
     * returns the written file's path for `drawQrCode` to pass to `PdfDrawer`.
     */
    private fun writeQrCodeFile(url: String): String {
        val writer = QRCodeWriter()
        val hints = Hashtable<EncodeHintType, Any>()
        hints[EncodeHintType.CHARACTER_SET] = "utf8"  // 文字コード
        hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.L
        // `QRCodeWriter` scales the matrix to the requested size, so the loops below cover the
        // same 256×256 area as the bitmap.
        val matrix = writer.encode(url, BarcodeFormat.QR_CODE, 256, 256, hints)
        val bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        // 背景を白に
        bmp.eraseColor(Color.argb(255, 255, 255, 255))
        // ドットを黒に
        for (x in 0 until matrix.width) {
            for (y in 0 until matrix.height) {
                if (matrix.get(x, y)) {
                    bmp.setPixel(x, y, Color.argb(255, 0, 0, 0))
                } else {
                    bmp.setPixel(x, y, Color.argb(255, 255, 255, 255))
                }
            }
        }


        // `toByteArray` is taken inside `use`, before the stream is closed, so the JPEG bytes
        // leave the block as the result.
        val jpegBytes = ByteArrayOutputStream().use { byteArrayOutputStream ->
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, byteArrayOutputStream)
            byteArrayOutputStream.toByteArray()
        }


        // The name depends only on the date, so drawing the same day again overwrites the same
        // file.
        val file = File(context.cacheDir, "qr_${dayLog.date}.jpg")
        file.writeBytes(jpegBytes)

        return file.path
    }

    /**
     * The title frame's right edge is `bounds.width() + x - 2*headerHeight`; with width 300 and
     * `headerHeight` 10 that gives 290. The diary text then starts 2 less than `photoGap` below
     * the title's bottom, wrapped to `imageSize.width - 2*headerHeight`.
     */
    private fun drawTitle(imageSize: SizeF) {
        val dims = DiaryRecordPage.dimensions

        val x = dims.headerHeight
        val y = dims.photoGap + 2f
        val w = bounds.width() + x - 2 * dims.headerHeight
        val diaryTitleFrame = RectF(x, y, w, dims.photoGap + dims.sectionGap)

        val string = context.getString(R.string.pdf_diary)
        PdfDrawer.drawWrappedText(string, offsetRect(diaryTitleFrame), dims.sectionGap,
                contentHeight, PdfDrawer.TextAlign.LEFT)

        val dx = diaryTitleFrame.left
        val dy = diaryTitleFrame.bottom + dims.photoGap - 2f

        val dmx = imageSize.width - 2 * dims.headerHeight
        val diarySize = PdfDrawer.measureTextSize(layoutInfo.diaryText, dmx,
                dims.dayPadding, dims.hairline)

        val dw = diarySize.width
        val diaryFrame = RectF(dx, dy, dx + dw, dy + diarySize.height)
        PdfDrawer.drawWrappedTextWithSpacing(layoutInfo.diaryText, offsetRect(diaryFrame), dims.dayPadding,
                Color.BLACK, PdfDrawer.TextAlign.LEFT, dims.hairline)
    }


    /**
     * Insetting by half the stroke width keeps the stroke inside the bounds; a `borderWidth` of 1
     * insets each side by 0.5, and all four corners use `strokeGap` as radius.
     */
    private fun drawBorder() {
        val dims = DiaryRecordPage.dimensions
        val linewidth = dims.borderWidth / 2
        val offsetBounds = size
        offsetBounds.inset(linewidth, linewidth)
        val r = dims.strokeGap
        PdfDrawer.drawRoundRect(offsetRect(offsetBounds), r, r, r, r, contentHeight, dims.borderWidth)
    }

    /**
     * Right-aligns a box of `logSize` inside `diaryPadding`; with width 300, padding 8 and a log
     * width of 100, x is 192.
     */
    private fun drawRightHeader(logSize: SizeF, imageSize: SizeF) {
        val dims = DiaryRecordPage.dimensions

        val x = bounds.width() - dims.diaryPadding - logSize.width
        val y = dims.diaryPadding

        val fileImageUrl = ImageFiles.fileNameOf(dayLog.firstImageUrl)
        val frame = RectF(x, y, x + logSize.width, y + logSize.height)
        PdfDrawer.drawText(ImageFiles.getImageFile(context, fileImageUrl).path, offsetRect(frame))
    }

    /**
     * The label sits 1 below the header box and 6 left of the padded right edge. The triangle ends
     * 2.5 left of the label: for a label at x=200 it spans x 193 to 197.5, with its tip at
     * mid-height of the 5.5-tall shape.
     */
    private fun drawPlayLabel(logSize: SizeF, imageSize: SizeF) {
        val dims = DiaryRecordPage.dimensions

        val y = dims.diaryPadding + logSize.height + 1

        val sz = PdfDrawer.measureText("PLAY", 0f, 10f)
        val x = bounds.width() - dims.diaryPadding - sz.width - 6f

        val frame = RectF(x, y, x + sz.width, y + sz.height)
        PdfDrawer.drawWrappedText("PLAY", offsetRect(frame), 10f,
                Color.BLACK, PdfDrawer.TextAlign.LEFT)

        // 三角形 △
        val h = 5.5f
        val w = 4.5f
        val x1 = x - w - 2.5f
        val y1 = y + 1.75f
        val x2 = x1 + w
        val y2 = y1 + h / 2
        val x3 = x1
        val y3 = y1 + h

        PdfDrawer.setFillColor(Color.BLACK)
        PdfDrawer.setStrokeColor(Color.BLACK)
        PdfDrawer.setLineWidth(1.5f)
        PdfDrawer.moveTo(offsetPoint(PointF(x1, y1)))
        PdfDrawer.lineTo(offsetPoint(PointF(x2, y2)))
        PdfDrawer.lineTo(offsetPoint(PointF(x3, y3)))
        PdfDrawer.fillAndStroke()

    }

    private fun drawQrCode(logSize: SizeF, imageSize: SizeF, url: String) {
        val code = writeQrCodeFile(url)

        val qrSize = 45f
        val dims = DiaryRecordPage.dimensions
        val x = bounds.width() - dims.diaryPadding - qrSize - 3f
        val pad = 2f
        // Evaluates to 0, so the white outline frame and the QR image frame coincide.
        val qrPadding = pad - pad
        // Places the 45-point code so its bottom is 3 above the header box's bottom and its right
        // edge is 3 inside the padded right edge; the PLAY label then goes just below the header.
        val y = dims.diaryPadding + logSize.height - qrSize - 3f - qrPadding

        val sx = x + qrPadding
        val sy = y + qrPadding

        PdfDrawer.strokeRect(offsetRect(RectF(x, y, x + qrSize + qrPadding, y + qrSize + qrPadding)), Color.WHITE)
        PdfDrawer.drawText(code, offsetRect(RectF(sx, sy, sx + qrSize, sy + qrSize)))

        drawPlayLabel(logSize, imageSize)
    }



    /**
     * The border is drawn first, and `logSize` must be known before `measureDiary`, because the
     * diary area is measured from it.
     */
    override fun onDraw() {
        drawBorder()

        val logSize = if (layoutInfo.showsDiaryHeader) {
            PdfMeasure.measureDayLog(context, dayLog)
        } else {
            SizeF(0f, 0f)
        }
        val imageSize = PdfMeasure.measureDiary(layoutInfo.diaryText, logSize)
        drawTitle(imageSize)

        if (layoutInfo.showsDiaryHeader) {
            drawRightHeader(logSize, imageSize)

            // 動画があればQRコードを表示
            if (dayLog.hasTwoImages()) {
                val videoUrl = dayLog.secondImageUrl
                drawQrCode(logSize, imageSize, videoUrl)
            }
        }
    }

}
