/*
 * Lets the user pick a color theme for one baby and hands the choice back to the calling screen.
 * The caller passes a baby id and a theme code as intent extras, and onCreate turns the code into
 * selectedColor. onCreate then binds the 24 theme buttons, and each button click replaces
 * selectedColor and calls updateSelection, which redraws the selection marks, the preview and the
 * premium notices. The done button returns the id and the chosen code with RESULT_OK. If the theme
 * is highlighted and the user is not premium, it shows a dialog that leads to the purchase screen
 * instead. onResume re-reads premium status each time the screen comes back into view.
 */
package jp.co.mivavio.piyolog.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import app.billing.PurchaseManager
import app.common.ActionLogger
import app.model.BabyColorTheme
import app.model.DataManager
import androidx.appcompat.app.AlertDialog
import com.google.firebase.analytics.FirebaseAnalytics
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.purchase.PurchaseActivity
import jp.co.mivavio.piyolog.util.ThemePreviewView

/**
 * Every view field is lateinit and is assigned only in onCreate, so updateSelection must not run
 * before onCreate has bound them; otherwise Kotlin throws UninitializedPropertyAccessException.
 */
class ColorSettingActivity : BaseActivity() {

    /**
     * The theme chosen on screen: set from the intent in onCreate, replaced by each button click,
     * and read by updateSelection and the done button.
     */
    lateinit var selectedColor: BabyColorTheme

    /**
     * Plain Buttons that updateSelection only toggles; onResume never touches their images.
     */
    lateinit var colorSelectButtonDefault: Button
    lateinit var colorSelectButtonBlue: Button
    lateinit var colorSelectButtonGreen: Button
    lateinit var colorSelectButtonYellow: Button
    lateinit var colorSelectButtonGrape: Button
    lateinit var colorSelectButtonGray: Button
    lateinit var colorSelectButtonClassic: Button
    lateinit var colorSelectButtonBeige: Button

    /**
     * ImageButtons whose images onResume clears when the user is premium; for other users the
     * layout's images stay.
     */
    lateinit var colorSelectButtonOrange: ImageButton
    lateinit var colorSelectButtonCider: ImageButton
    lateinit var colorSelectButtonSumire: ImageButton
    lateinit var colorSelectButtonFramingo: ImageButton
    lateinit var colorSelectButtonSpring: ImageButton
    lateinit var colorSelectButtonSummer: ImageButton
    lateinit var colorSelectButtonAutumn: ImageButton
    lateinit var colorSelectButtonWinter: ImageButton
    lateinit var colorSelectButtonForest: ImageButton
    lateinit var colorSelectButtonGrass: ImageButton

    /**
     * Handled like the ImageButton group above, both in updateSelection and in onResume.
     */
    lateinit var colorSelectButtonDullPink: ImageButton
    lateinit var colorSelectButtonDullBlue: ImageButton
    lateinit var colorSelectButtonDullGreen: ImageButton
    lateinit var colorSelectButtonVividYellow: ImageButton
    lateinit var colorSelectButtonDullPurple: ImageButton
    lateinit var colorSelectButtonRed: ImageButton

    lateinit var previewView: ThemePreviewView

    /**
     * updateSelection shows premiumTextView for a highlighted theme when the user is not premium,
     * and premiumTextView2 for a highlighted theme when the user is premium; it hides both for any
     * other theme.
     */
    lateinit var premiumTextView: TextView
    lateinit var premiumTextView2: TextView
    lateinit var doneButton: Button

    /**
     * Stays empty when the launch intent carries no id; it is echoed back unchanged in the result
     * intent.
     */
    private var babyId: String = ""

    /**
     * The same two keys are used to read the launch intent and to write the result intent, so a
     * caller uses babyIdKey and currentColorKey for both directions.
     */
    companion object {
        private const val EXTRA_BABY_ID = "baby_id"
        private const val EXTRA_CURRENT_COLOR = "current_color"

        /**
         * Exposes the private constant through a getter that Java callers can reach as a static
         * member.
         */
        @JvmStatic
        val babyIdKey: String get() = EXTRA_BABY_ID

        @JvmStatic
        val currentColorKey: String get() = EXTRA_CURRENT_COLOR
    }

    /**
     * The positive button leads to the purchase flow; the negative button has a null listener, so
     * it only dismisses the dialog.
     */
    private fun showPremiumDialog() {
        AlertDialog.Builder(this)
            .setMessage(R.string.premium_color_caution)
            .setPositiveButton(R.string.detail) { _, _ -> openPurchase() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Logs the same event name to both ActionLogger and Firebase Analytics, then opens
     * PurchaseActivity with plain startActivity, not for a result, so the refresh after returning
     * comes from onResume.
     */
    private fun openPurchase() {
        ActionLogger.logActionWithTime(this, "show_purchase")
        FirebaseAnalytics.getInstance(this).logEvent("show_purchase", null)
        startActivity(Intent(this, PurchaseActivity::class.java))
    }

    /**
     * Clears all 24 buttons first so that a previous choice does not stay marked; switching from
     * BLUE to RED, for example, unselects Blue in the clearing pass and then selects Red in the
     * when below.
     */
    private fun updateSelection() {
        colorSelectButtonDefault.isSelected = false
        colorSelectButtonBlue.isSelected = false
        colorSelectButtonGreen.isSelected = false
        colorSelectButtonYellow.isSelected = false
        colorSelectButtonOrange.isSelected = false
        colorSelectButtonGray.isSelected = false
        colorSelectButtonCider.isSelected = false
        colorSelectButtonSumire.isSelected = false
        colorSelectButtonGrape.isSelected = false
        colorSelectButtonFramingo.isSelected = false
        colorSelectButtonSpring.isSelected = false
        colorSelectButtonSummer.isSelected = false
        colorSelectButtonAutumn.isSelected = false
        colorSelectButtonWinter.isSelected = false
        colorSelectButtonForest.isSelected = false
        colorSelectButtonGrass.isSelected = false
        colorSelectButtonClassic.isSelected = false
        colorSelectButtonBeige.isSelected = false
        colorSelectButtonDullPink.isSelected = false
        colorSelectButtonDullBlue.isSelected = false
        colorSelectButtonDullGreen.isSelected = false
        colorSelectButtonVividYellow.isSelected = false
        colorSelectButtonDullPurple.isSelected = false
        colorSelectButtonRed.isSelected = false

        // Only the button matching selectedColor ends up selected after this block.
        when (selectedColor) {
            BabyColorTheme.DEFAULT -> colorSelectButtonDefault.isSelected = true
            BabyColorTheme.BLUE -> colorSelectButtonBlue.isSelected = true
            BabyColorTheme.GREEN -> colorSelectButtonGreen.isSelected = true
            BabyColorTheme.YELLOW -> colorSelectButtonYellow.isSelected = true
            BabyColorTheme.ORANGE -> colorSelectButtonOrange.isSelected = true
            BabyColorTheme.GRAY -> colorSelectButtonGray.isSelected = true
            BabyColorTheme.CIDER -> colorSelectButtonCider.isSelected = true
            BabyColorTheme.SUMIRE -> colorSelectButtonSumire.isSelected = true
            BabyColorTheme.GRAPE -> colorSelectButtonGrape.isSelected = true
            BabyColorTheme.FRAMINGO -> colorSelectButtonFramingo.isSelected = true
            BabyColorTheme.SPRING -> colorSelectButtonSpring.isSelected = true
            BabyColorTheme.SUMMER -> colorSelectButtonSummer.isSelected = true
            BabyColorTheme.AUTUMN -> colorSelectButtonAutumn.isSelected = true
            BabyColorTheme.WINTER -> colorSelectButtonWinter.isSelected = true
            BabyColorTheme.FOREST -> colorSelectButtonForest.isSelected = true
            BabyColorTheme.GRASS -> colorSelectButtonGrass.isSelected = true
            BabyColorTheme.CLASSIC -> colorSelectButtonClassic.isSelected = true
            BabyColorTheme.BEIGE -> colorSelectButtonBeige.isSelected = true
            BabyColorTheme.DULL_PINK -> colorSelectButtonDullPink.isSelected = true
            BabyColorTheme.DULL_BLUE -> colorSelectButtonDullBlue.isSelected = true
            BabyColorTheme.DULL_GREEN -> colorSelectButtonDullGreen.isSelected = true
            BabyColorTheme.VIVID_YELLOW -> colorSelectButtonVividYellow.isSelected = true
            BabyColorTheme.DULL_PURPLE -> colorSelectButtonDullPurple.isSelected = true
            BabyColorTheme.RED -> colorSelectButtonRed.isSelected = true
        }

        // プレビューを更新
        previewView.setThemeColor(selectedColor)

        // プレミアムメッセージの表示制御
        if (selectedColor.isHighlighted()) {
            // The early return skips the final line, so premiumTextView2 is left visible only on
            // this path.
            if (PurchaseManager.getInstance().isPremium()) {
                premiumTextView.visibility = View.INVISIBLE
                premiumTextView2.visibility = View.VISIBLE
                return
            }
            // Falls through to the last line, which hides premiumTextView2, so a non-premium user
            // sees only the first notice.
            premiumTextView.visibility = View.VISIBLE
        } else {
            premiumTextView.visibility = View.INVISIBLE
        }

        premiumTextView2.visibility = View.INVISIBLE
    }

    /**
     * The steps run in a fixed order: read the extras, bind every view, attach the listeners, and
     * only then call updateSelection, because it reads selectedColor and every view field.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_color_setting)

        // Intentからパラメータを取得
        babyId = intent.getStringExtra(EXTRA_BABY_ID) ?: ""
        // A missing extra yields 0, and that 0 is what gets passed to fromCode.
        val currentColorCode = intent.getIntExtra(EXTRA_CURRENT_COLOR, 0)
        selectedColor = BabyColorTheme.fromCode(currentColorCode)

        colorSelectButtonDefault = findViewById(R.id.color_select_default)
        colorSelectButtonBlue = findViewById(R.id.color_select_blue)
        colorSelectButtonGreen = findViewById(R.id.color_select_green)
        colorSelectButtonYellow = findViewById(R.id.color_select_yellow)
        colorSelectButtonGrape = findViewById(R.id.color_select_grape)
        colorSelectButtonGray = findViewById(R.id.color_select_gray)
        colorSelectButtonClassic = findViewById(R.id.color_select_classic)
        colorSelectButtonBeige = findViewById(R.id.color_select_beige)

        colorSelectButtonOrange = findViewById(R.id.color_select_orange)
        colorSelectButtonCider = findViewById(R.id.color_select_cider)
        colorSelectButtonSumire = findViewById(R.id.color_select_sumire)
        colorSelectButtonFramingo = findViewById(R.id.color_select_framingo)
        colorSelectButtonSpring = findViewById(R.id.color_select_spring)
        colorSelectButtonSummer = findViewById(R.id.color_select_summer)
        colorSelectButtonAutumn = findViewById(R.id.color_select_autumn)
        colorSelectButtonWinter = findViewById(R.id.color_select_winter)
        colorSelectButtonForest = findViewById(R.id.color_select_forest)
        colorSelectButtonGrass = findViewById(R.id.color_select_grass)

        colorSelectButtonDullPink = findViewById(R.id.color_select_dull_pink)
        colorSelectButtonDullBlue = findViewById(R.id.color_select_dull_blue)
        colorSelectButtonDullGreen = findViewById(R.id.color_select_dull_green)
        colorSelectButtonVividYellow = findViewById(R.id.color_select_vivid_yellow)
        colorSelectButtonDullPurple = findViewById(R.id.color_select_dull_purple)
        colorSelectButtonRed = findViewById(R.id.color_select_red)

        previewView = findViewById(R.id.preview_view)

        premiumTextView = findViewById(R.id.premium_text_view)
        premiumTextView2 = findViewById(R.id.premium_text_view2)

        doneButton = findViewById(R.id.done_button)

        // Each listener only swaps selectedColor and redraws; nothing is returned to the caller
        // until the done button is pressed.
        colorSelectButtonDefault.setOnClickListener {
            selectedColor = BabyColorTheme.DEFAULT
            updateSelection()
        }
        colorSelectButtonBlue.setOnClickListener {
            selectedColor = BabyColorTheme.BLUE
            updateSelection()
        }
        colorSelectButtonGreen.setOnClickListener {
            selectedColor = BabyColorTheme.GREEN
            updateSelection()
        }
        colorSelectButtonYellow.setOnClickListener {
            selectedColor = BabyColorTheme.YELLOW
            updateSelection()
        }
        colorSelectButtonOrange.setOnClickListener {
            selectedColor = BabyColorTheme.ORANGE
            updateSelection()
        }
        colorSelectButtonGray.setOnClickListener {
            selectedColor = BabyColorTheme.GRAY
            updateSelection()
        }
        colorSelectButtonCider.setOnClickListener {
            selectedColor = BabyColorTheme.CIDER
            updateSelection()
        }
        colorSelectButtonSumire.setOnClickListener {
            selectedColor = BabyColorTheme.SUMIRE
            updateSelection()
        }
        colorSelectButtonGrape.setOnClickListener {
            selectedColor = BabyColorTheme.GRAPE
            updateSelection()
        }
        colorSelectButtonFramingo.setOnClickListener {
            selectedColor = BabyColorTheme.FRAMINGO
            updateSelection()
        }
        colorSelectButtonSpring.setOnClickListener {
            selectedColor = BabyColorTheme.SPRING
            updateSelection()
        }
        colorSelectButtonSummer.setOnClickListener {
            selectedColor = BabyColorTheme.SUMMER
            updateSelection()
        }
        colorSelectButtonAutumn.setOnClickListener {
            selectedColor = BabyColorTheme.AUTUMN
            updateSelection()
        }
        colorSelectButtonWinter.setOnClickListener {
            selectedColor = BabyColorTheme.WINTER
            updateSelection()
        }
        colorSelectButtonForest.setOnClickListener {
            selectedColor = BabyColorTheme.FOREST
            updateSelection()
        }
        colorSelectButtonGrass.setOnClickListener {
            selectedColor = BabyColorTheme.GRASS
            updateSelection()
        }
        colorSelectButtonClassic.setOnClickListener {
            selectedColor = BabyColorTheme.CLASSIC
            updateSelection()
        }
        colorSelectButtonBeige.setOnClickListener {
            selectedColor = BabyColorTheme.BEIGE
            updateSelection()
        }
        colorSelectButtonDullPink.setOnClickListener {
            selectedColor = BabyColorTheme.DULL_PINK
            updateSelection()
        }
        colorSelectButtonDullBlue.setOnClickListener {
            selectedColor = BabyColorTheme.DULL_BLUE
            updateSelection()
        }
        colorSelectButtonDullGreen.setOnClickListener {
            selectedColor = BabyColorTheme.DULL_GREEN
            updateSelection()
        }
        colorSelectButtonVividYellow.setOnClickListener {
            selectedColor = BabyColorTheme.VIVID_YELLOW
            updateSelection()
        }
        colorSelectButtonDullPurple.setOnClickListener {
            selectedColor = BabyColorTheme.DULL_PURPLE
            updateSelection()
        }
        colorSelectButtonRed.setOnClickListener {
            selectedColor = BabyColorTheme.RED
            updateSelection()
        }

        // The first draw of the selection, preview and premium notices, made once every field it
        // touches has been assigned.
        updateSelection()

        doneButton.setOnClickListener {
            // The same condition that makes updateSelection show premiumTextView: a highlighted
            // theme blocks completion unless PurchaseManager reports premium.
            if (selectedColor.isHighlighted() && !PurchaseManager.getInstance().isPremium()) {
                showPremiumDialog()
                return@setOnClickListener
            } else {
                // 結果を呼び出し元に返す
                val resultIntent = Intent()
                // Echoes the baby id so the caller can tell which baby the chosen color belongs
                // to.
                resultIntent.putExtra(EXTRA_BABY_ID, babyId)
                // The result carries the theme's code rather than the enum, under the same key the
                // launch intent used for the current color.
                resultIntent.putExtra(EXTRA_CURRENT_COLOR, selectedColor.code)
                setResult(Activity.RESULT_OK, resultIntent)
                // Closes the screen; the caller receives RESULT_OK together with resultIntent.
                finish()
            }
        }

        // 赤ちゃん情報を取得してプレビューに設定
        val baby = DataManager.getInstance().getBaby(this, babyId)
        // If getBaby returns null, setBabyInfo is skipped and the preview receives only the theme
        // color from updateSelection.
        baby?.let {
            previewView.setBabyInfo(
                it.nickname,
                it.getBirthdayValue(),
                it.sexEnum
            )
        }
    }

    /**
     * onResume also runs right after onCreate, so updateSelection runs twice on first display;
     * after a return from PurchaseActivity it redraws the notices using the current premium state.
     */
    override fun onResume() {
        super.onResume()
        updateSelection()

        // Clears the images of all 16 ImageButtons only when the user is premium; nothing in this
        // method sets them back for a non-premium user.
        if (PurchaseManager.getInstance().isPremium()) {
            colorSelectButtonOrange.setImageDrawable(null)
            colorSelectButtonCider.setImageDrawable(null)
            colorSelectButtonSumire.setImageDrawable(null)
            colorSelectButtonFramingo.setImageDrawable(null)
            colorSelectButtonSpring.setImageDrawable(null)
            colorSelectButtonSummer.setImageDrawable(null)
            colorSelectButtonAutumn.setImageDrawable(null)
            colorSelectButtonWinter.setImageDrawable(null)
            colorSelectButtonForest.setImageDrawable(null)
            colorSelectButtonGrass.setImageDrawable(null)

            colorSelectButtonDullPink.setImageDrawable(null)
            colorSelectButtonDullBlue.setImageDrawable(null)
            colorSelectButtonDullGreen.setImageDrawable(null)
            colorSelectButtonVividYellow.setImageDrawable(null)
            colorSelectButtonDullPurple.setImageDrawable(null)
            colorSelectButtonRed.setImageDrawable(null)
        }
    }
}
