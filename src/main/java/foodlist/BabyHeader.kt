/*
 * Draws the header band of a food-list PDF page inside the frame it receives. It draws a rounded
 * strip along the bottom 6 points. A left-aligned title and a right-aligned printed-on date sit 4
 * points above that strip, and the nickname goes at the top right when enabled and not blank.
 * Every rectangle is built in the element's own coordinates and passed through offsetRect before
 * reaching PdfDrawer.
 */
package foodlist

import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import android.text.format.DateFormat
import app.chart.ChartElement
import app.common.Language
import app.model.Baby
import jp.co.mivavio.piyolog.pdf.PdfDrawer
import java.util.Date

class BabyHeader(context: Context, frame: RectF, private val baby: Baby, private val showNickname: Boolean) : ChartElement(context, frame) {
  companion object {
  }

  private val textColor = pdf2Color

  override fun onDraw() {
    drawBorder()
    drawFoodListTitle()
    if (showNickname) drawNickname()
    drawPrintedDate()
  }

  private fun drawPrintedDate() {
    val date = Date()
    // The platform picks the locale's best ordering of year, abbreviated month and day, and the
    // current time is used, so the date shown is the moment of rendering.
    val pattern = DateFormat.getBestDateTimePattern(Language.DEFAULT.locale, "yyyyMMMd")
    val dateString = String.format("%s時点", DateFormat.format(pattern, date).toString())
    val size = PdfDrawer.measureText(dateString, 0f, 12f)
    // The right edge is 16 in from the frame. For example, a 500×40 frame and 80×14 text give left
    // 404, top 16, right 484 and bottom 30.
    val frame = RectF(bounds.width() - 16 - size.width, bounds.height() - 6 - 4 - size.height,
        bounds.width() - 16, bounds.height() - 6 - 4)
    PdfDrawer.drawWrappedText(dateString, offsetRect(frame), 12f, Color.BLACK, PdfDrawer.TextAlign.RIGHT)
  }

  private fun drawBorder() {
    val cornerRadius = 3f
    PdfDrawer.strokeRoundRect(offsetRect(RectF(0f, bounds.height() - 6, bounds.width(), bounds.height())),
        cornerRadius, cornerRadius, cornerRadius, cornerRadius, textColor)
  }

  private fun drawNickname() {
    // A blank nickname draws nothing even when showNickname is true.
    if (baby.nickname.isBlank()) return
    val size = PdfDrawer.measureText(baby.nickname, 0f, 10f)
    val frame = RectF(bounds.width() - 16 - size.width, 0f, bounds.width() - 16, 0f + size.height)
    PdfDrawer.drawWrappedText(baby.nickname, offsetRect(frame), 10f, textColor, PdfDrawer.TextAlign.RIGHT)
  }

  private fun drawFoodListTitle() {
    val title = "離乳食食材リスト"
    val size = PdfDrawer.measureText(title, 0f, 12f)
    PdfDrawer.drawWrappedText(title, offsetRect(RectF(16f, bounds.height() - 6 - 4 - size.height,
        16 + size.width, bounds.height() - 6 - 4)), 12f, Color.BLACK, PdfDrawer.TextAlign.LEFT)
  }
}
