/*
 * Draws one food row inside its frame, mapping local coordinates through offsetRect and loading
 * images by file name from a resources folder under the app's files directory. From left to right
 * it places a status mark, the food's icon, its Japanese name with an optional caution icon, four
 * cooking-term dots, the first-eaten date and a wrapped memo. The icons and the name are
 * positioned against a fixed 24-point band at the top, so a row made taller by
 * FoodListPage.rowHeight grows only the memo area.
 */
package foodlist

import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import android.util.SizeF
import app.chart.ChartElement
import app.common.DateUtils
import app.common.Localizer
import app.food.AllergyLevel
import app.food.Food
import app.model.FoodRecord
import app.model.FoodStatus
import jp.co.mivavio.piyolog.pdf.PdfDrawer
import java.io.File

class FoodRow(context: Context, frame: RectF, private val food: Food, private val foodRecord: FoodRecord?) : ChartElement(context, frame) {
  companion object {
    /**
     * These sizes must match FoodListPage's column arithmetic so the headings line up with the row
     * contents.
     */
    private val checkSize = SizeF(12.0f, 12.0f)
    private val iconSize = SizeF(14.0f, 14.0f)
    private val dotSize = SizeF(12.0f, 12.0f)
  }

  override fun onDraw() {
    drawRow()
  }

  private fun drawCheckbox(frame: RectF) {
    val filePath = File(context.filesDir, "resources").path + "/pdf_food_checkbox.png"
    PdfDrawer.drawTextBox(filePath, offsetRect(frame))
  }

  private fun drawRow() {
    val checkboxFrame = RectF(6f, (24f - checkSize.height) / 2, 6f + checkSize.width, (24f + checkSize.height) / 2)
    // The status decides what fills the checkbox frame. No record or YET shows an empty checkbox,
    // and DONE draws a check image over the checkbox. LIKE, NORMAL, DISLIKE and ALLERGY show their
    // own image instead of the checkbox, and any other status leaves the frame empty.
    val statusIconName = if (foodRecord != null) {
      when (foodRecord.statusEnum) {
        FoodStatus.YET -> {
          drawCheckbox(checkboxFrame)
          null
        }
        FoodStatus.DONE -> {
          drawCheckbox(checkboxFrame)
          "pdf_food_check.png"
        }
        FoodStatus.LIKE -> "pdf_food_like.png"
        FoodStatus.NORMAL -> "pdf_food_ok.png"
        FoodStatus.DISLIKE -> "pdf_food_dislike.png"
        FoodStatus.ALLERGY -> "pdf_food_allergy.png"
        else -> null
      }
    } else {
      drawCheckbox(checkboxFrame)
      null
    }
    val resourcesPath = File(context.filesDir, "resources").path
    if (statusIconName != null) {
      val statusIconPath = resourcesPath + "/" + statusIconName
      PdfDrawer.drawTextBox(statusIconPath, offsetRect(checkboxFrame))
    }

    // draw icon
    val iconFrame = RectF(checkboxFrame.right + 12, (24f - iconSize.height) / 2, checkboxFrame.right + 12 + iconSize.width,
        (24f + iconSize.height) / 2)
    val iconPath = resourcesPath + "/" + food.getPdfIconName()
    PdfDrawer.drawTextBox(iconPath, offsetRect(iconFrame))

    // draw text
    val textFrame = RectF(iconFrame.right + 6, 0f, iconFrame.right + 6 + 90, 24f)
    PdfDrawer.drawWrappedText(food.nameJp, offsetRect(textFrame), 7f, Color.BLACK, PdfDrawer.TextAlign.LEFT)

    // The caution icon is placed 6 past the measured width of the name, so it follows the text
    // rather than a fixed column.
    if (food.allergy != AllergyLevel.NONE) {
      val textSize = PdfDrawer.measureText(food.nameJp, 0f, 7f)
      val cautionIconSize = SizeF(12f, 12f)
      val cautionIconFrame = RectF(textFrame.left + textSize.width + 6, (24f - cautionIconSize.height) / 2,
          textFrame.left + textSize.width + 6 + cautionIconSize.width,
          (24f - cautionIconSize.height) / 2 + cautionIconSize.height)
      PdfDrawer.drawTextBox(resourcesPath + "/pdf_food_caution.png", offsetRect(cautionIconFrame))
    }

    // draw cooking level
    val cookingLevelDotFrame = RectF(textFrame.left + 96 + (20f - dotSize.width) / 2, (24f - dotSize.height) / 2,
        textFrame.left + 96 + (20f - dotSize.width) / 2 + dotSize.width, (24f + dotSize.height) / 2)
    PdfDrawer.drawTextBox(resourcesPath + "/" + food.earlyTerm.getPdfAssetName(), offsetRect(cookingLevelDotFrame))

    cookingLevelDotFrame.offset(20f, 0f)
    PdfDrawer.drawTextBox(resourcesPath + "/" + food.midTerm.getPdfAssetName(), offsetRect(cookingLevelDotFrame))

    cookingLevelDotFrame.offset(20f, 0f)
    PdfDrawer.drawTextBox(resourcesPath + "/" + food.lateTerm.getPdfAssetName(), offsetRect(cookingLevelDotFrame))

    cookingLevelDotFrame.offset(20f, 0f)
    PdfDrawer.drawTextBox(resourcesPath + "/" + food.completionTerm.getPdfAssetName(), offsetRect(cookingLevelDotFrame))

    // draw DoneDate
    val dateFrame = RectF(textFrame.left + 96 + 20 * 3 + 26, 0f, textFrame.left + 96 + 20 * 3 + 26 + 60, 24f)
    // A date appears only for a record past YET with a positive dateNumber, so a zero dateNumber
    // leaves the column blank.
    if (foodRecord != null && foodRecord.statusEnum != FoodStatus.YET && foodRecord.dateNumber > 0) {
      val date = DateUtils.dateFromInt(foodRecord.dateNumber)
      val localizer = Localizer.getInstance()
      PdfDrawer.drawWrappedText(localizer.formatDate(date, false), offsetRect(dateFrame), 7f, Color.BLACK, PdfDrawer.TextAlign.LEFT)
    }

    // draw memo
    val memoFrame = RectF(dateFrame.right + 6, 0f, dateFrame.right + 6 + 157, bounds.height())
    if (foodRecord != null && foodRecord.memo.isNotBlank()) {
      PdfDrawer.drawWrappedTextWithSpacing(foodRecord.memo, offsetRect(memoFrame), 7f, Color.BLACK, PdfDrawer.TextAlign.LEFT, 2f)
    }
  }
}
