/*
 * Draws a cover-style page for one baby's PDF log inside the margin box that BasePageRenderer
 * supplies. draw() runs in a fixed order. It draws the design's decoration bands first, then the
 * chosen central picture, then the title and date range near the top, and finally the name and
 * birthday near the bottom. Every picture helper centres its box on contentRect and scales a
 * stored pixel size by 0.24. The text helpers shift page-relative rects from the companion object
 * by contentRect's left and top. Bundled images are read from a "resources" folder in the app's
 * files directory, and their names are picked from the cover setting and the baby's colour.
 */
package app.pdf

import android.content.Context
import android.graphics.Color
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.Size
import android.util.SizeF

import app.model.Baby
import jp.co.mivavio.piyolog.pdf.PdfDrawer
import jp.co.mivavio.piyolog.pdf.PdfDrawer.TextAlign

import java.io.File
import java.util.Date

/**
 * The settings object chooses the design, the central picture and the texts; fromDate and toDate
 * are used only to build the date-range line.
 */
class BabyLogPage(
    context: Context,
    private val baby: Baby,
    private val content: PdfCoverSettings,
    private val fromDate: Date,
    private val toDate: Date
) : BasePageRenderer(context) {

    private fun drawHeaderText() {
        // The name is placed in titleRect shifted by contentRect's origin, so with the 70/30
        // margins its box runs from y 625 to 665, drawn at 30pt and centred.
        PdfDrawer.drawWrappedText(
            content.getNameOrDefault(context, baby),
            RectF(titleRect).also { it.offset(contentRect.left, contentRect.top) },
            30f,
            Color.BLACK,
            TextAlign.CENTER
        )

        val birthday = content.getBirthdayOrDefault(context, baby)
        // The birthday line is skipped when the settings return null or an empty string, which
        // leaves the space under the name blank.
        if (!birthday.isNullOrEmpty()) {
            PdfDrawer.drawWrappedText(
                birthday,
                RectF(subtitleRect).also { it.offset(contentRect.left, contentRect.top) },
                15f,
                Color.BLACK,
                TextAlign.CENTER
            )
        }
    }

    /**
     * Fills a disc 10pt wider than the circular photo, using the main colour. The photo is 896 ×
     * 0.24 = 215.04 across, so its radius is 107.52 and the disc radius is 117.52.
     */
    private fun drawCircleOutline() {
        val center = PointF(contentRect.centerX(), contentRect.centerY())
        val photoSize = SizeF(
            circlePhotoSize.width * 0.24f,
            circlePhotoSize.height * 0.24f
        )
        val radius = photoSize.width / 2

        PdfDrawer.setFillColor(pdfMainColor)
        PdfDrawer.setLineWidth(1f)

        // The two half arcs, 360 to 180 and then 180 to 0 degrees, together trace the whole circle
        // before fillPath.
        PdfDrawer.arcTo(center, radius + 10f, 360f, 180f)
        PdfDrawer.arcTo(center, radius + 10f, 180f, 0f)
        PdfDrawer.fillPath()
    }

    /**
     * Builds one path from the photo square grown by 10pt on each side plus a circle of the
     * photo's own radius, then strokes that path in white.
     */
    private fun drawPhotoFrame() {
        val center = PointF(contentRect.centerX(), contentRect.centerY())
        val photoSize = SizeF(
            circlePhotoSize.width * 0.24f,
            circlePhotoSize.height * 0.24f
        )
        val radius = photoSize.width / 2

        val rect = RectF(
            center.x - photoSize.width / 2,
            center.y - photoSize.height / 2,
            center.x + photoSize.width / 2,
            center.y + photoSize.height / 2
        )
        // Negative insets enlarge the rect, so each side grows from 215.04 to 235.04 and the rect
        // stays centred.
        rect.inset(-10f, -10f)

        PdfDrawer.setStrokeColor(Color.WHITE)
        PdfDrawer.moveTo(PointF(rect.left, rect.top))
        PdfDrawer.lineTo(PointF(rect.right, rect.top))
        PdfDrawer.lineTo(PointF(rect.right, rect.bottom))
        PdfDrawer.lineTo(PointF(rect.left, rect.bottom))
        PdfDrawer.lineTo(PointF(rect.left, rect.top))

        // The circle is added to the same path after the square closes, so a single strokePath
        // draws both outlines.
        PdfDrawer.arcTo(center, radius, 360f, 180f)
        PdfDrawer.arcTo(center, radius, 180f, 0f)

        PdfDrawer.strokePath()
    }

    private fun drawCirclePhoto() {
        // Returns without drawing when no photo path is set; drawMainPicture still draws the frame
        // and the outline after this.
        val path = content.getCirclePhotoPath(context) ?: return

        val center = PointF(contentRect.centerX(), contentRect.centerY())
        val photoSize = SizeF(
            circlePhotoSize.width * 0.24f,
            circlePhotoSize.height * 0.24f
        )

        // This is the same centred 215.04pt square that the frame and the outline are sized from.
        val rect = RectF(
            center.x - photoSize.width / 2,
            center.y - photoSize.height / 2,
            center.x + photoSize.width / 2,
            center.y + photoSize.height / 2
        )

        PdfDrawer.drawText(path, rect)
    }

    private fun drawMainPicture() {
        // Only the four listed characters draw anything; any other character leaves the centre of
        // the page empty.
        when (content.character) {
            // The photo is issued first, then the white frame, then the filled disc, each later
            // call coming after the earlier ones in the drawing order.
            PdfCoverSettings.CoverCharacter.PHOTO_CIRCLE1 -> {
                drawCirclePhoto()
                drawPhotoFrame()
                drawCircleOutline()
            }

            PdfCoverSettings.CoverCharacter.PHOTO_SQUARE1 -> {
                drawSquarePhotoImage()
                drawSquarePhoto()
            }

            PdfCoverSettings.CoverCharacter.PIYO_NORMAL -> {
                drawPiyoNormal()
            }

            PdfCoverSettings.CoverCharacter.PIYO_BABY -> {
                drawPiyoBaby()
            }

            else -> {}
        }
    }

    private fun drawPiyoBaby() {
        val center = PointF(contentRect.centerX(), contentRect.centerY())
        // The box scales 1251 × 1043 by 0.24 to 300.24 × 250.32 and is centred on contentRect; the
        // image name depends on the character and the baby's colour.
        val charaSize = SizeF(
            piyoBabySize.width * 0.24f, piyoBabySize.height * 0.24f
        )
        val rect = RectF(
            center.x - charaSize.width / 2,
            center.y - charaSize.height / 2,
            center.x + charaSize.width / 2,
            center.y + charaSize.height / 2
        )
        val imageName = content.character.getCharacterImageName(baby.loadBabyColor(context))
        val imagePath = File(context.filesDir, "resources").path + "/" + imageName
        PdfDrawer.drawTextBox(imagePath, rect)
    }

    private fun drawPiyoNormal() {
        val center = PointF(contentRect.centerX(), contentRect.centerY())
        // The box scales 947 × 768 by 0.24 to 227.28 × 184.32 and is centred the same way as the
        // other pictures.
        val charaSize = SizeF(
            piyoNormalSize.width * 0.24f, piyoNormalSize.height * 0.24f
        )
        val rect = RectF(
            center.x - charaSize.width / 2,
            center.y - charaSize.height / 2,
            center.x + charaSize.width / 2,
            center.y + charaSize.height / 2
        )
        val imageName = content.character.getCharacterImageName(baby.loadBabyColor(context))
        val imagePath = File(context.filesDir, "resources").path + "/" + imageName
        PdfDrawer.drawTextBox(imagePath, rect)
    }

    /**
     * Outlines the square photo's box in the main colour at 1pt, after growing it by 10pt on each
     * side.
     */
    private fun drawSquarePhoto() {
        val center = PointF(contentRect.centerX(), contentRect.centerY())
        val photoSize = SizeF(
            squarePhotoSize.width * 0.24f,
            squarePhotoSize.height * 0.24f
        )
        val rect = RectF(
            center.x - photoSize.width / 2,
            center.y - photoSize.height / 2,
            center.x + photoSize.width / 2,
            center.y + photoSize.height / 2
        )

        // This grows 245.76 × 184.56 to 265.76 × 204.56 around the same centre.
        rect.inset(-10f, -10f)
        PdfDrawer.drawRect(rect, pdfMainColor, 1f)
    }

    private fun drawSquarePhotoImage() {
        // Reads the same photo path as the circle layout and returns early when there is none;
        // drawSquarePhoto still draws the border afterwards.
        val path = content.getCirclePhotoPath(context) ?: return

        val center = PointF(contentRect.centerX(), contentRect.centerY())
        val photoSize = SizeF(
            squarePhotoSize.width * 0.24f,
            squarePhotoSize.height * 0.24f
        )

        val rect = RectF(
            center.x - photoSize.width / 2,
            center.y - photoSize.height / 2,
            center.x + photoSize.width / 2,
            center.y + photoSize.height / 2
        )

        PdfDrawer.drawText(path, rect)
    }

    private fun drawDecoration() {
        // DEFAULT gets thin rounded bands, LEAF and SPACE share the image banners, and any other
        // design draws no decoration.
        when (content.design) {
            PdfCoverSettings.CoverDesign.DEFAULT -> {
                drawRoundBorders()
            }

            PdfCoverSettings.CoverDesign.LEAF, PdfCoverSettings.CoverDesign.SPACE -> {
                drawLeafBorders()
            }

            else -> {}
        }
    }

    private fun drawRoundBorders() {
        // cornerRadius is 6, so each band is 12pt tall with fully rounded ends.
        val cornerRadius = 12f / 2

        // The top band is centred 55pt (half the banner height) below contentRect.top, and the
        // bottom band sits 55pt above contentRect.bottom; both span the full content width.
        val topRect = RectF(
            contentRect.left,
            contentRect.top + bannerSize.height / 2 - cornerRadius,
            contentRect.right,
            contentRect.top + bannerSize.height / 2 + cornerRadius
        )
        val topCR = Path().apply {
            addRoundRect(topRect, cornerRadius, cornerRadius, Path.Direction.CW)
        }
        val botrRect = RectF(
            contentRect.left,
            contentRect.bottom - bannerSize.height / 2 - cornerRadius,
            contentRect.right,
            contentRect.bottom - bannerSize.height / 2 + cornerRadius
        )
        val botCR = Path().apply {
            addRoundRect(botrRect, cornerRadius, cornerRadius, Path.Direction.CW)
        }
        val strokeColor = pdfMainColor
        // Only these strokeRoundRect calls draw anything, both in pdfMainColor with the same
        // radius at every corner.
        PdfDrawer.strokeRoundRect(topRect, cornerRadius, cornerRadius, cornerRadius, cornerRadius, strokeColor)
        PdfDrawer.strokeRoundRect(
            botrRect, cornerRadius, cornerRadius, cornerRadius, cornerRadius, pdfMainColor
        )
    }

    private fun drawLeafBorders() {
        // Keeps the leaf image's aspect ratio at the 585pt banner width: 459 × 585 / 2480 ≈
        // 108.27pt. Int times Float yields Float, so nothing is truncated.
        val bannerHeight = leafImageSize.height * bannerSize.width / leafImageSize.width
        // The banners start at x 0 rather than contentRect.left and sit flush with the top and
        // bottom edges of contentRect.
        val topRect = RectF(
            0f, contentRect.top, bannerSize.width, contentRect.top + bannerHeight
        )
        val baseDir = File(context.filesDir, "resources")
        // The top and bottom images are chosen separately from the design and the baby's colour,
        // and both are loaded from the same resources folder.
        val fileName = content.design.getTopImageName(baby.loadBabyColor(context))
        val path = baseDir.path + "/" + fileName
        PdfDrawer.drawTextBox(path, topRect)

        val bottomRect = RectF(
            0f, contentRect.bottom - bannerHeight, bannerSize.width, contentRect.bottom
        )
        val fileName2 = content.design.getBottomImageName(baby.loadBabyColor(context))
        val path2 = baseDir.path + "/" + fileName2
        PdfDrawer.drawTextBox(path2, bottomRect)
    }

    private fun drawDateRange() {
        // The title uses babyNameRect, so with the margins it fills y 140 to 180 at 30pt; the date
        // range under it uses babyBirthRect, which gives y 190 to 210 at 15pt.
        PdfDrawer.drawWrappedText(
            content.getTitleOrDefault(context),
            RectF(babyNameRect).also { it.offset(contentRect.left, contentRect.top) },
            30f,
            Color.BLACK,
            TextAlign.CENTER
        )

        val dateRange = content.getDateRangeOrDefault(context, fromDate, toDate)
        // An empty date-range string draws nothing.
        if (dateRange.isNotEmpty()) {
            PdfDrawer.drawWrappedText(
                dateRange,
                RectF(babyBirthRect).also { it.offset(contentRect.left, contentRect.top) },
                15f,
                Color.BLACK,
                TextAlign.CENTER
            )
        }
    }

    override fun draw() {
        // Decorations are issued before the picture and the texts, so those come later in the
        // drawing order.
        super.draw()
        drawDecoration()
        drawMainPicture()
        drawDateRange()
        drawHeaderText()
    }

    companion object {
        /**
         * Rects are in page points measured from the page origin and are offset by contentRect
         * when used; the Size values are image pixel sizes that are scaled by 0.24 wherever they
         * are drawn.
         */
        private val bannerSize = SizeF(585f, 110f)
        private val babyNameRect = RectF(0f, 110f, 445f, 150f)
        private val babyBirthRect = RectF(0f, 160f, 445f, 180f)

        private val titleRect = RectF(0f, 595f, 445f, 635f)
        private val subtitleRect = RectF(0f, 645f, 445f, 665f)
        private val leafImageSize = Size(2480, 459)
        private val piyoNormalSize = Size(947, 768)
        private val piyoBabySize = Size(1251, 1043)
        private val circlePhotoSize = Size(896, 896)
        private val squarePhotoSize = Size(1024, 769)
    }
}
