/*
 * Lets the user pick a colour theme for the selected baby during setup and previews it. Theme
 * buttons change only the in-memory selection, and refreshTheme repaints the heading, next button,
 * step progress and preview from it. refreshTheme also runs in onResume, so returning from the
 * purchase screen re-evaluates the premium lock. Next saves the theme to the selected baby and
 * opens SetupAccountLinkActivity, whose OK result finishes this screen with OK.
 */
package jp.co.mivavio.piyolog.setup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import jp.co.mivavio.piyolog.BaseActivity
import app.billing.PurchaseManager
import app.common.AppSettings
import app.input.TouchFeedbackListener
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.purchase.PurchaseActivity
import jp.co.mivavio.piyolog.util.StepProgressView
import jp.co.mivavio.piyolog.util.ThemePreviewView
import app.model.BabyColorTheme
import app.model.DataManager

class SetupBabyColorActivity : BaseActivity() {

    /**
     * Starts from the theme stored in AppSettings, read when the activity object is constructed.
     */
    private var selectedTheme: BabyColorTheme = AppSettings.getBabyColor()
    private val requestCode = 1

    lateinit var nextButton: Button
    lateinit var topTextView: TextView
    lateinit var stepProgressView: StepProgressView
    lateinit var themePreviewView: ThemePreviewView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_baby_color)

        nextButton = findViewById<View>(R.id.button_next) as Button
        topTextView = findViewById<View>(R.id.textView8) as TextView
        stepProgressView = findViewById<View>(R.id.step_progress_view) as StepProgressView
        themePreviewView = findViewById<View>(R.id.preview_view) as ThemePreviewView

        nextButton.setOnTouchListener(TouchFeedbackListener())
        nextButton.setOnClickListener {
            // Disabled for one second so that repeated taps do not open the account link screen
            // twice.
            it.isEnabled = false
            Handler().postDelayed({ it.isEnabled = true }, 1000)
            openAccountLink()
        }

        findViewById<TextView>(R.id.premium_button_text_view)
            .setOnClickListener { openPurchase() }

        // The preview gets the nickname, birthday and sex only when a selected baby exists;
        // otherwise setBabyInfo is not called.
        val baby = DataManager.getInstance().getSelectedBaby(applicationContext)
        if (baby != null) {
            themePreviewView.setBabyInfo(
                baby.nickname,
                baby.birthdayValue,
                baby.sexEnum
            )
        }
    }

    // 選択中の theme を反映.
    override fun onResume() {
        super.onResume()
        refreshTheme()
    }

    /** theme ボタン tap = theme 切替 (遷移しない). */
    fun onClickThemeButton(view: View) {
        // The view's tag must be a String holding an integer code for BabyColorTheme.fromCode; any
        // other tag throws here.
        val index = Integer.parseInt(view.tag as String)
        selectedTheme = BabyColorTheme.fromCode(index)
        refreshTheme()
    }

    /** 選択 theme 反映 = 表示 colour + 次へ button + preview. */
    private fun refreshTheme() {
        // The same resource id is read both as a single colour, for the text and the progress
        // tint, and as a state list, for the button background.
        val themeColor = ContextCompat.getColor(applicationContext, selectedTheme.getThemeColor())
        val themeColorStateList =
            ContextCompat.getColorStateList(applicationContext, selectedTheme.getThemeColor())

        topTextView.setTextColor(themeColor)
        nextButton.backgroundTintList = themeColorStateList
        stepProgressView.tint = themeColor
        // Forces StepProgressView to redraw with the new tint.
        stepProgressView.invalidate()
        themePreviewView.setThemeColor(selectedTheme)

        // 課金状態によって次へ button を制限
        val nextButton = this@SetupBabyColorActivity.findViewById<View>(R.id.button_next) as Button
        val premiumGroup = this@SetupBabyColorActivity.findViewById<Group>(
            R.id.premium_group
        )
        // Highlighted themes are locked for non-premium users: next is disabled and dimmed and the
        // premium group is shown. Such a theme can be previewed but not saved. INVISIBLE keeps the
        // group's space in the layout.
        if (selectedTheme.isHighlighted() && !PurchaseManager.getInstance().isPremium()) {
            nextButton.isEnabled = false
            nextButton.alpha = 0.5f
            premiumGroup.visibility = View.VISIBLE
        } else {
            nextButton.isEnabled = true
            nextButton.alpha = 1.0f
            premiumGroup.visibility = View.INVISIBLE
        }
    }

    private fun openPurchase() {
        val intent = Intent(applicationContext, PurchaseActivity::class.java)
        startActivity(intent)
    }

    /** アカウントリンク画面へ遷移. The chosen theme is saved for the selected baby first. */
    private fun openAccountLink() {
        // Skipped silently when no baby is selected; the account link screen opens either way.
        DataManager.getInstance().getSelectedBaby(applicationContext)?.saveBabyColor(this, selectedTheme)
        val intent = Intent(applicationContext, SetupAccountLinkActivity::class.java)
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
