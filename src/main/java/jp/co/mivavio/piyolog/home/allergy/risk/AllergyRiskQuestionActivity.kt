/*
 * Collects yes/no answers to the allergy risk questionnaire for one baby and passes them to
 * AllergyRiskResultActivity as boolean extras. Each answer view reports changes through
 * onSelectionChanged, which re-runs updateItchyRashState and updateShowResultButton. The
 * itchy-rash question is usable only while the rash answer is YES, and the result button is
 * enabled only once isAllAnswered holds. Question labels are built from the nickname, with an
 * honorific added when it lacks one. A RESULT_OK from the result screen is passed upward with
 * setResult before this screen finishes, so the start screen closes too.
 */
package jp.co.mivavio.piyolog.home.allergy.risk

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.Guideline
import jp.co.mivavio.piyolog.R
import app.model.DataManager
import jp.co.mivavio.piyolog.BaseActivity
import unnamed.EdgeSide
import unnamed.RiskJudgment
import unnamed.applyGuideLineInsets

/**
 * アレルギーリスク判定の質問画面。
 *
 * Intent extra:
 *  - "baby_id" (String): 対象の baby_id
 */
class AllergyRiskQuestionActivity : BaseActivity() {

    lateinit var riskJudgment: RiskJudgment

    lateinit var showResultButton: Button
    lateinit var confirmCheckBox: CheckBox
    /**
     * Container of the itchy-rash question. It is dimmed and disabled together with
     * itchyRashSelectionView while the rash answer is not YES.
     */
    lateinit var itchyRashQuestionLayout: View

    // 各質問の回答ビュー
    lateinit var isFirstChildSelectionView: AllergyRiskSelectionView
    lateinit var fatherHasAtopicSelectionView: AllergyRiskSelectionView
    lateinit var motherHasAtopicSelectionView: AllergyRiskSelectionView
    lateinit var motherHasAllergySelectionView: AllergyRiskSelectionView
    lateinit var siblingsHaveAllergySelectionView: AllergyRiskSelectionView
    lateinit var hasRashSelectionView: AllergyRiskSelectionView
    lateinit var itchyRashSelectionView: AllergyRiskSelectionView

    /**
     * Forwards RESULT_OK to the caller and finishes. Any other result code keeps this screen open
     * with its current answers.
     */
    val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_allergy_risk_question)

        findViewById<Guideline>(R.id.top_guideline).applyGuideLineInsets(edge = EdgeSide.Top)
        findViewById<Guideline>(R.id.bottom_guideline).applyGuideLineInsets(edge = EdgeSide.Bottom)

        val babyId = intent.getStringExtra("baby_id")
        val baby = DataManager.getInstance().getBaby(this, babyId) ?: run {
            finish()
            return
        }
        riskJudgment = RiskJudgment(baby)

        showResultButton = findViewById(R.id.showResultButton)
        confirmCheckBox = findViewById(R.id.confirmCheckBox)
        itchyRashQuestionLayout = findViewById(R.id.itchyRashQuestionLayout)
        isFirstChildSelectionView = findViewById(R.id.isFirstChildSelectionView)
        fatherHasAtopicSelectionView = findViewById(R.id.fatherHasAtopicSelectionView)
        motherHasAtopicSelectionView = findViewById(R.id.motherHasAtopicSelectionView)
        motherHasAllergySelectionView = findViewById(R.id.motherHasAllergySelectionView)
        siblingsHaveAllergySelectionView = findViewById(R.id.siblingsHaveAllergySelectionView)
        hasRashSelectionView = findViewById(R.id.hasRashSelectionView)
        itchyRashSelectionView = findViewById(R.id.itchyRashSelectionView)

        findViewById<TextView>(R.id.backButton).setOnClickListener { finish() }
        // Each answer extra is true only for YES, so NO and an unanswered NONE both arrive as
        // false. allow_trace comes from the checkbox, which does not gate the button.
        showResultButton.setOnClickListener {
            resultLauncher.launch(
                Intent(this, AllergyRiskResultActivity::class.java)
                    .putExtra("baby_id", babyId)
                    .putExtra("is_first_child", isFirstChildSelectionView.state == AllergyRiskSelectionView.SelectionState.YES)
                    .putExtra("father_has_atopic", fatherHasAtopicSelectionView.state == AllergyRiskSelectionView.SelectionState.YES)
                    .putExtra("mother_has_atopic", motherHasAtopicSelectionView.state == AllergyRiskSelectionView.SelectionState.YES)
                    .putExtra("mother_has_allergy", motherHasAllergySelectionView.state == AllergyRiskSelectionView.SelectionState.YES)
                    .putExtra("siblings_have_allergy", siblingsHaveAllergySelectionView.state == AllergyRiskSelectionView.SelectionState.YES)
                    .putExtra("has_rash", hasRashSelectionView.state == AllergyRiskSelectionView.SelectionState.YES)
                    .putExtra("itchy_rash", itchyRashSelectionView.state == AllergyRiskSelectionView.SelectionState.YES)
                    .putExtra("allow_trace", confirmCheckBox.isChecked)
            )
        }

        // 質問文の動的設定
        val baseName: String = baby.nickname
        val childNameSuffix = listOf("くん", "クン", "君", "ちゃん", "チャン", "さん", "サン", "たん", "タン", "ちん", "チン")
        // A nickname ending in any listed honorific is used unchanged; otherwise it is formatted
        // with question_name_suffix_default. For example, "ハナちゃん" stays as it is, while "ハナ" goes
        // through that string.
        val nameWithSuffix = if (childNameSuffix.any { baseName.endsWith(it) }) {
            baseName
        } else {
            getString(R.string.question_name_suffix_default, baseName)
        }

        findViewById<TextView>(R.id.isFirstChildQuestionLabel).text =
            getString(R.string.question_name_first, nameWithSuffix)
        findViewById<TextView>(R.id.fatherHasAtopicQuestionLabel).text =
            getString(R.string.question_name_father_atopic, nameWithSuffix)
        findViewById<TextView>(R.id.motherHasAtopicQuestionLabel).text =
            getString(R.string.question_name_mother_atopic, nameWithSuffix)
        findViewById<TextView>(R.id.motherHasAllergyQuestionLabel).text =
            getString(R.string.question_name_mother_allergy, nameWithSuffix)
        findViewById<TextView>(R.id.siblingsHaveAllergyQuestionLabel).text =
            getString(R.string.question_name_siblings_allergy, nameWithSuffix)

        // 全質問への回答を監視
        getSelectionViews().forEach { view ->
            view.onSelectionChanged = { updateItchyRashState(); updateShowResultButton() }
        }
        itchyRashSelectionView.onSelectionChanged = { updateShowResultButton() }

        // Runs once so that the dimmed itchy question and the button state match the initial
        // answers before any input.
        updateItchyRashState()
        updateShowResultButton()
    }

    /**
     * Lists the always-shown questions. itchyRashSelectionView is left out because it is required
     * only when the rash answer is YES, which isAllAnswered checks separately.
     */
    fun getSelectionViews(): List<AllergyRiskSelectionView> = listOf(
        isFirstChildSelectionView,
        fatherHasAtopicSelectionView,
        motherHasAtopicSelectionView,
        motherHasAllergySelectionView,
        siblingsHaveAllergySelectionView,
        hasRashSelectionView,
    )

    /**
     * Returns false while any of the six main answers is NONE, or while rash is YES and the
     * itchy-rash answer is still NONE. For example, rash NO with itchy-rash NONE counts as
     * complete.
     */
    fun isAllAnswered(): Boolean {
        if (getSelectionViews().any { it.state == AllergyRiskSelectionView.SelectionState.NONE }) return false
        if (hasRashSelectionView.state == AllergyRiskSelectionView.SelectionState.YES &&
            itchyRashSelectionView.state == AllergyRiskSelectionView.SelectionState.NONE
        ) return false
        return true
    }

    /**
     * Rash NO and rash unanswered both count as no rash. In that case resetState is called on the
     * itchy-rash view and the question is disabled at 30% opacity. Rash YES restores full opacity
     * and input.
     */
    fun updateItchyRashState() {
        val hasRash = hasRashSelectionView.state == AllergyRiskSelectionView.SelectionState.YES
        if (!hasRash) itchyRashSelectionView.resetState()
        itchyRashQuestionLayout.isEnabled = hasRash
        itchyRashQuestionLayout.alpha = if (hasRash) 1f else 0.3f
        itchyRashSelectionView.isEnabled = hasRash
    }

    /**
     * Keeps the button's enabled state and opacity (35% when disabled) in step with isAllAnswered.
     * It runs after every answer change.
     */
    fun updateShowResultButton() {
        val allowed = isAllAnswered()
        showResultButton.isEnabled = allowed
        showResultButton.alpha = if (allowed) 1f else 0.35f
    }
}
