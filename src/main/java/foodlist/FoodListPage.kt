/*
 * Lays out the baby's food list across PDF pages: a baby header, a column-heading row, then one
 * FoodRow per food from FoodMaster, each row as tall as its memo needs. draw walks the foods in
 * order and starts a new page whenever the next row would cross contentRect.bottom. countPages
 * replays the same filtering and height arithmetic without drawing, so its count follows what draw
 * produces. Both loops must keep the same skip rule, row heights and start offset (60 for the
 * header plus 16 for the column headings), or the count and the output diverge.
 */
package foodlist

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.util.SizeF
import app.food.Food
import app.food.FoodMaster
import app.food.FoodGroup
import app.model.Baby
import app.model.FoodRecord
import app.model.FoodStatus
import app.pdf.BasePageRenderer
import jp.co.mivavio.piyolog.pdf.PdfDrawer

class FoodListPage(context: Context, private val baby: Baby,
    private val hideUnrecorded: Boolean, private val showNickname: Boolean) : BasePageRenderer(context) {
  companion object {
    private val checkSize = SizeF(12f, 12f)
    private val iconSize = SizeF(14f, 14f)
    private val dotSize = SizeF(12f, 12f)
  }

  private val foodSource = FoodMaster(context, baby)

  /**
   * Advances the page counter held by the base renderer and resets drawing state before the next
   * page's headers are drawn.
   */
  private fun nextPage() {
    drawCount += 1
    PdfDrawer.resetGraphicsState()
  }

  /**
   * The divider goes at the row's top edge, so the line under the final row is added by the
   * caller. Returns the y where the next row starts.
   */
  private fun drawFoodRow(food: Food, top: Float): Float {
    val foodRecord = foodSource.findFoodRecord(food)
    val height = rowHeight(foodRecord)
    val frame = RectF(contentRect.left, top, contentRect.right, top + height)
    FoodRow(context, frame, food, foodRecord).draw()
    drawDivider(top)
    return top + height
  }

  private fun drawDivider(y: Float) {
    val start = contentRect.left
    val end = contentRect.right
    PdfDrawer.setRenderMode(3)
    PdfDrawer.drawLine(PointF(start, y), PointF(end, y), Color.BLACK, 0.5f)
  }

  private fun drawListHeader(top: Float): Float {
    val textTop = top + 0f
    val textBottom = top + 16f

    val eatenTextFrame = RectF(contentRect.left + 6, textTop, contentRect.left + 6 + 100, textBottom)
    PdfDrawer.drawWrappedText("食べた", eatenTextFrame, 6f, Color.BLACK, PdfDrawer.TextAlign.LEFT)

    // Column x positions mirror FoodRow: 6 + 12 check + 12 gap + 14 icon + 6 puts the name column
    // at left+50. The term columns start 96 later and are 20 wide each, so the headings sit over
    // each row's dots.
    val itemTextFrame = RectF(eatenTextFrame.left + checkSize.width + 12f + iconSize.width + 6f,
        textTop, eatenTextFrame.left + checkSize.width + 12f + iconSize.width + 6f + 100, textBottom)
    PdfDrawer.drawWrappedText("食材", itemTextFrame, 6f, Color.BLACK, PdfDrawer.TextAlign.LEFT)

    val earlyTextFrame = RectF(itemTextFrame.left + 96, textTop, itemTextFrame.left + 96 + 20, textBottom)
    PdfDrawer.drawWrappedText("初期", earlyTextFrame, 6f, Color.BLACK, PdfDrawer.TextAlign.CENTER)
    val midTextFrame = RectF(earlyTextFrame.right, textTop, earlyTextFrame.right + 20, textBottom)
    PdfDrawer.drawWrappedText("中期", midTextFrame, 6f, Color.BLACK, PdfDrawer.TextAlign.CENTER)
    val lateTextFrame = RectF(midTextFrame.right, textTop, midTextFrame.right + 20, textBottom)
    PdfDrawer.drawWrappedText("後期", lateTextFrame, 6f, Color.BLACK, PdfDrawer.TextAlign.CENTER)
    val perfectTextFrame = RectF(lateTextFrame.right, textTop, lateTextFrame.right + 20, textBottom)
    PdfDrawer.drawWrappedText("完了気", perfectTextFrame, 6f, Color.BLACK, PdfDrawer.TextAlign.CENTER)

    // 26 past the last term column's left edge matches the row's date column at name+96+60+26.
    val firstEatenTextFrame = RectF(perfectTextFrame.left + 26, textTop, perfectTextFrame.left + 26 + 100, textBottom)
    PdfDrawer.drawWrappedText("初めて食べた日", firstEatenTextFrame, 6f, Color.BLACK, PdfDrawer.TextAlign.LEFT)

    // 66 past the date heading equals the row's 60-wide date frame plus its 6 gap, aligning with
    // the memo column.
    val memoTextFrame = RectF(firstEatenTextFrame.left + 66, textTop, firstEatenTextFrame.left + 66 + 100, textBottom)
    PdfDrawer.drawWrappedText("メモ", memoTextFrame, 6f, Color.BLACK, PdfDrawer.TextAlign.LEFT)
    drawDivider(textBottom)

    return textBottom
  }

  private fun drawBabyHeader() {
    val headerFrame = RectF(contentRect.left, contentRect.top, contentRect.right, contentRect.top + 40)
    BabyHeader(context, headerFrame, baby, showNickname).draw()
  }

  /**
   * Rows are at least 24 tall. A memo is measured with the same 157 width, 7 text size and 2
   * spacing FoodRow wraps it with, plus 6 padding above and below. For example, a memo measuring
   * 30 high gives max(42, 24) = 42.
   */
  private fun rowHeight(foodRecord: FoodRecord?): Float {
    if (foodRecord == null) return 24f
    val memo = foodRecord.memo
    if (memo.isNullOrBlank()) return 24f
    val textSize = PdfDrawer.measureTextSize(memo, 157f, 7f, 2f)
    return kotlin.math.max(textSize.height + 6 * 2f, 24f)
  }

  override fun draw() {
    super.draw()
    val headerHeight = 60f
    // Rows start 60 below the content top, leaving room for the 40-tall baby header.
    val rowTopY = contentRect.top + headerHeight

    val bottomY = contentRect.bottom

    drawBabyHeader()
    var rowBottomY = drawListHeader(rowTopY)
    for (food in foodSource.getFoods(null, FoodGroup.ALL)) {
      val foodRecord = foodSource.findFoodRecord(food)
      // With hideUnrecorded set, foods with no record or still marked YET are skipped and take no
      // space.
      if (hideUnrecorded && (foodRecord == null || foodRecord.statusEnum == FoodStatus.YET)) continue
      val height = rowHeight(foodRecord)
      // Before a row that would overrun the page, the current page is closed with a divider.
      // Drawing then stops if this is the last page, or continues on a fresh page with both
      // headers repeated.
      if (rowBottomY + height > bottomY) {
        drawDivider(rowBottomY)
        if (lastPage) return
        nextPage()
        drawBabyHeader()
        rowBottomY = drawListHeader(rowTopY)
      }
      rowBottomY = drawFoodRow(food, rowBottomY)
    }
    drawDivider(rowBottomY)
  }

  fun countPages(): Int {
    val headerHeight = 60f
    // Adding 16 matches the height drawListHeader returns, so counting starts where draw's first
    // row does. For example, with content from 0 to 800, rows begin at 76 and thirty 24-tall rows
    // end at 796, so a thirty-first row starts page 2.
    val rowTopY = contentRect.top + headerHeight + 16

    val bottomY = contentRect.bottom
    var pageCount = 1
    var rowBottomY = rowTopY
    for (food in foodSource.getFoods(null, FoodGroup.ALL)) {
      val foodRecord = foodSource.findFoodRecord(food)
      if (hideUnrecorded && (foodRecord == null || foodRecord.statusEnum == FoodStatus.YET)) continue
      val height = rowHeight(foodRecord)
      if (rowBottomY + height > bottomY) {
        pageCount += 1
        rowBottomY = rowTopY
      }
      rowBottomY += height
    }
    return pageCount
  }
}
