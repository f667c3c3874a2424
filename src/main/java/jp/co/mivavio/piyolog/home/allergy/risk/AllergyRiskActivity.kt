/*
 * Shows the start screen of the allergy risk check for one baby. It looks up the baby from the
 * "baby_id" extra, puts the nickname and birthday text in a label, and tints an image with the
 * baby's theme color. The start button opens AllergyRiskQuestionActivity with the same id through
 * resultLauncher, and a RESULT_OK coming back closes this screen too. If no baby is found, the
 * screen finishes and returns before any view is filled.
 */
package jp.co.mivavio.piyolog.home.allergy.risk

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.Guideline
import jp.co.mivavio.piyolog.R
import app.model.DataManager
import jp.co.mivavio.piyolog.BaseActivity
import unnamed.EdgeSide
import unnamed.RiskJudgment
import unnamed.applyGuideLineInsets

/**
 * アレルギーリスク判定の開始画面。
 *
 * Intent extra:
 *  - "baby_id" (String): 対象の baby_id
 */
class AllergyRiskActivity : BaseActivity() {

    lateinit var riskJudgment: RiskJudgment

    lateinit var birthdayLabel: TextView
    lateinit var piyoImageView: ImageView
    lateinit var startButton: Button

    /**
     * Registered as a property initializer so that registration happens before the activity
     * reaches STARTED, as the Activity Result API requires. Any result code other than RESULT_OK
     * leaves this screen open.
     */
    val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate, and the top and bottom guidelines then
        // take the system bar insets so content stays clear of the bars.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_allergy_risk)

        findViewById<Guideline>(R.id.top_guideline).applyGuideLineInsets(edge = EdgeSide.Top)
        findViewById<Guideline>(R.id.bottom_guideline).applyGuideLineInsets(edge = EdgeSide.Bottom)

        birthdayLabel = findViewById(R.id.birthdayLabel)
        piyoImageView = findViewById(R.id.piyoImageView)
        startButton = findViewById(R.id.startButton)

        findViewById<TextView>(R.id.closeButton).setOnClickListener { finish() }

        val babyId = intent.getStringExtra("baby_id")
        val baby = DataManager.getInstance().getBaby(this, babyId) ?: run {
            finish()
            return
        }
        riskJudgment = RiskJudgment(baby)

        // 誕生日が未設定 (0) の場合は代わりの文言を表示する
        val birthdayText = if (baby.birthday == 0) {
            getString(R.string.birthday_not_set)
        } else {
            baby.birthdayText
        }
        birthdayLabel.text = "${baby.nickname}\n$birthdayText"

        piyoImageView.setColorFilter(getColor(baby.loadBabyColor(this).getThemeColor()))

        startButton.setOnClickListener {
            resultLauncher.launch(
                Intent(this, AllergyRiskQuestionActivity::class.java).putExtra("baby_id", babyId)
            )
        }
    }
}
