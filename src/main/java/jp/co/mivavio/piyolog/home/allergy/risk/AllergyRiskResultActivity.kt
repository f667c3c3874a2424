/*
 * Rebuilds the questionnaire answers from boolean extras, scores them, and shows one of three risk
 * levels with a matching color, texts and number of lit bars. Reaching the screen increments a
 * per-baby counter in the "PiyoLogData" shared preferences. The answers, birth year and month, and
 * the score are then sent once through AllergyRiskSurveyRepository on a background coroutine.
 * didSubmitSurvey, kept in the saved instance state, stops a recreated screen from sending again.
 * Buttons open the support screen or an external page, or close the screen.
 */
package jp.co.mivavio.piyolog.home.allergy.risk

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.constraintlayout.widget.Guideline
import jp.co.mivavio.piyolog.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AllergyRiskSurveyRepository
import app.model.DataManager
import jp.co.mivavio.piyolog.BaseActivity
import unnamed.EdgeSide
import app.common.HashUtil
import unnamed.JudgmentParams
import unnamed.RiskJudgment
import unnamed.RiskLevel
import unnamed.applyGuideLineInsets

/**
 * アレルギーリスク判定の結果画面。
 * 判定結果を表示し、アクションログを記録する。
 *
 * Intent extra:
 *  - "baby_id" (String)     : 対象の baby_id
 *  - "is_first_child"       (Boolean)
 *  - "father_has_atopic"    (Boolean)
 *  - "mother_has_atopic"    (Boolean)
 *  - "mother_has_allergy"   (Boolean)
 *  - "siblings_have_allergy"(Boolean)
 *  - "has_rash"             (Boolean)
 *  - "itchy_rash"           (Boolean)
 *  - "allow_trace"          (Boolean)
 */
class AllergyRiskResultActivity : BaseActivity() {

    companion object {
        /**
         * Bundle key under which onSaveInstanceState stores didSubmitSurvey and onCreate reads it
         * back.
         */
        private const val KEY_DID_SUBMIT_SURVEY = "did_submit_survey"
    }

    lateinit var riskJudgment: RiskJudgment

    lateinit var percentageLabel: TextView
    lateinit var riskLabel: TextView
    lateinit var descriptionLabel: TextView
    /**
     * Ten bars in order from 10 to 100. setPercentBars colors the first activeCount of them with
     * the theme color.
     */
    lateinit var percentViews: List<View>

    var didSubmitSurvey = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_allergy_risk_result)

        // Restored first so the send guard at the end sees the saved value. A fresh start has no
        // bundle and begins at false.
        didSubmitSurvey = savedInstanceState?.getBoolean(KEY_DID_SUBMIT_SURVEY) ?: false
        onBackPressedDispatcher.addCallback(
            onBackPressed = { finish() },
        )

        findViewById<Guideline>(R.id.top_guideline).applyGuideLineInsets(edge = EdgeSide.Top)
        findViewById<Guideline>(R.id.bottom_guideline).applyGuideLineInsets(edge = EdgeSide.Bottom)

        val babyId = intent.getStringExtra("baby_id")
        val baby = DataManager.getInstance().getBaby(this, babyId) ?: run {
            finish()
            return
        }

        // Missing extras default to false, so an absent answer scores the same as NO.
        val isFirstChild = intent.getBooleanExtra("is_first_child", false)
        val hasFatherHasAtopic = intent.getBooleanExtra("father_has_atopic", false)
        val hasMotherHasAtopic = intent.getBooleanExtra("mother_has_atopic", false)
        val hasMotherHasAllergy = intent.getBooleanExtra("mother_has_allergy", false)
        val hasSiblingsHaveAllergy = intent.getBooleanExtra("siblings_have_allergy", false)
        val hasHasRash = intent.getBooleanExtra("has_rash", false)
        val hasItchyRash = intent.getBooleanExtra("itchy_rash", false)
        val allowTrace = intent.getBooleanExtra("allow_trace", false)

        riskJudgment = RiskJudgment(baby).also {
            it.isFirstChild = isFirstChild
            it.fatherHasAtopic = hasFatherHasAtopic
            it.motherHasAtopic = hasMotherHasAtopic
            it.motherHasAllergy = hasMotherHasAllergy
            it.siblingsHaveAllergy = hasSiblingsHaveAllergy
            it.hasRash = hasHasRash
            it.itchyRash = hasItchyRash
            it.allowTrace = allowTrace
        }

        // 結果画面到達をログ記録
        val logType = "AllergyRiskJudgment:${baby.babyId.orEmpty()}"
        val prefs = getSharedPreferences("PiyoLogData", MODE_PRIVATE)
        val prevCount = prefs.getInt("action_log_$logType", 0)
        prefs.edit().putInt("action_log_$logType", prevCount + 1).apply()

        percentageLabel = findViewById(R.id.percentageLabel)
        riskLabel = findViewById(R.id.riskLabel)
        descriptionLabel = findViewById(R.id.descriptionLabel)
        percentViews = listOf(
            findViewById(R.id.percentView10),
            findViewById(R.id.percentView20),
            findViewById(R.id.percentView30),
            findViewById(R.id.percentView40),
            findViewById(R.id.percentView50),
            findViewById(R.id.percentView60),
            findViewById(R.id.percentView70),
            findViewById(R.id.percentView80),
            findViewById(R.id.percentView90),
            findViewById(R.id.percentView100),
        )

        findViewById<View>(R.id.contactButton).setOnClickListener {
            startActivity(AllergyRiskSupportActivity.createIntent(this))
        }
        findViewById<View>(R.id.facebookButton).setOnClickListener {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.allergy_risk_facebook_url)))
            )
        }
        findViewById<Button>(R.id.closeButton).setOnClickListener { finish() }

        // 生まれ月が1月または8月以降なら加点する
        val birthMonth = (riskJudgment.baby.birthday / 100) % 100
        // The highest possible score is 20, and itchyRash does not enter it. Example: month 9 (2)
        // + first child (1) + mother allergy (3) + rash (8) = 14.
        val riskScore =
            (if (birthMonth != 1 && birthMonth < 8) 0 else 2) +
            (if (riskJudgment.isFirstChild) 1 else 0) +
            (if (riskJudgment.fatherHasAtopic) 1 else 0) +
            (if (riskJudgment.motherHasAtopic) 1 else 0) +
            (if (riskJudgment.motherHasAllergy) 3 else 0) +
            (if (riskJudgment.siblingsHaveAllergy) 4 else 0) +
            (if (riskJudgment.hasRash) 8 else 0)

        // A score of 13 or more is HIGH, 8 to 12 is MIDDLE, and below 8 is LOW. The example 14 is
        // HIGH, the same answers without rash give 6 and LOW, and rash alone (8) reaches MIDDLE.
        val riskLevel = when {
            riskScore >= 13 -> RiskLevel.HIGH
            riskScore >= 8 -> RiskLevel.MIDDLE
            else -> RiskLevel.LOW
        }
        val colorRes = when (riskLevel) {
            RiskLevel.LOW -> R.color.piyolog_blue
            RiskLevel.MIDDLE -> R.color.piyolog_yellow
            RiskLevel.HIGH -> R.color.piyolog_express_red
        }
        val themeColor = getColor(colorRes)
        percentageLabel.setTextColor(themeColor)
        riskLabel.setTextColor(themeColor)

        // Each level sets its own percentage, level and description texts, and lights 1, 2 or 3 of
        // the ten bars.
        when (riskLevel) {
            RiskLevel.LOW -> {
                percentageLabel.setText(R.string.risk_percentage_low)
                riskLabel.setText(R.string.risk_level_beginner)
                descriptionLabel.setText(R.string.risk_description_beginner)
                setPercentBars(themeColor, activeCount = 1)
            }
            RiskLevel.MIDDLE -> {
                percentageLabel.setText(R.string.risk_percentage_middle)
                riskLabel.setText(R.string.risk_level_apprentice)
                descriptionLabel.setText(R.string.risk_description_apprentice)
                setPercentBars(themeColor, activeCount = 2)
            }
            RiskLevel.HIGH -> {
                percentageLabel.setText(R.string.risk_percentage_high)
                riskLabel.setText(R.string.risk_level_master)
                descriptionLabel.setText(R.string.risk_description_master)
                setPercentBars(themeColor, activeCount = 3)
            }
        }

        // 調査結果の送信は一度だけ行う
        if (didSubmitSurvey) return
        didSubmitSurvey = true

        val birthday = riskJudgment.baby.birthday
        // Uses the same YYYYMMDD split as the score. An unset birthday (0) sends null for both
        // year and month instead of zeros.
        val birthdayYear = if (birthday == 0) null else birthday / 10000
        val birthdayMonth = if (birthday == 0) null else (birthday / 100) % 100
        val judgedBabyId: String = riskJudgment.baby.babyId
        // With allowTrace, the consent key is the MD5 of the baby id joined with a fixed suffix;
        // without it, no hash is computed.
        val consentKey = if (riskJudgment.allowTrace) HashUtil.md5(judgedBabyId + "YOUR_SALT") else ""
        val params = JudgmentParams(
            birthdayYear = birthdayYear,
            birthdayMonth = birthdayMonth,
            isFirstChild = riskJudgment.isFirstChild,
            hasFatherHasAtopic = riskJudgment.fatherHasAtopic,
            hasMotherHasAtopic = riskJudgment.motherHasAtopic,
            hasMotherHasAllergy = riskJudgment.motherHasAllergy,
            hasSiblingsHaveAllergy = riskJudgment.siblingsHaveAllergy,
            hasHasRash = riskJudgment.hasRash,
            hasItchyRash = riskJudgment.itchyRash,
            score = riskScore,
            consentKey = consentKey,
        )
        // The application context and baby id are captured before launch, so the IO coroutine
        // holds no reference to this activity. Its scope is not tied to the activity's lifecycle,
        // so the send goes on after the screen closes.
        val appContext = applicationContext
        val surveyBabyId = riskJudgment.baby.babyId
        CoroutineScope(Dispatchers.IO).launch {
            AllergyRiskSurveyRepository.submit(params, appContext, surveyBabyId, consentKey)
        }
    }

    /**
     * Saves the send guard so a recreated screen skips the survey.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(KEY_DID_SUBMIT_SURVEY, didSubmitSurvey)
        super.onSaveInstanceState(outState)
    }

    /**
     * Bars with an index below activeCount get themeColor and the rest get the default color. For
     * example, activeCount 2 colors the 10 and 20 bars.
     */
    fun setPercentBars(themeColor: Int, activeCount: Int) {
        val defaultColor = getColor(R.color.piyolog_textview_default)
        percentViews.forEachIndexed { index, view ->
            view.setBackgroundColor(if (index < activeCount) themeColor else defaultColor)
        }
    }
}
