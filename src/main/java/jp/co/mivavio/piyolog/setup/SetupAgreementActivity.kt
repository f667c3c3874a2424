/*
 * Agreement step of setup. The EULA and privacy buttons open URLs in an external viewer. The agree
 * button starts either baby registration or share setup, chosen by the "mode" extra. When either
 * child returns RESULT_OK, this activity also finishes with RESULT_OK, which passes completion up
 * the setup chain. Each button is disabled for 1000 ms after a tap, so a double tap cannot open
 * two screens.
 */
package jp.co.mivavio.piyolog.setup

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.widget.Button
import app.input.TouchFeedbackListener
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.AppController
import jp.co.mivavio.piyolog.R

class SetupAgreementActivity : BaseActivity() {

    lateinit var eulaButton: Button
    lateinit var privacyButton: Button
    lateinit var agreeButton: Button
    /**
     * These codes are never compared in onActivityResult. Any child activity that returns
     * RESULT_OK closes this screen.
     */
    private val registerRequestCode = 1
    private val shareRequestCode = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_agreement)

        eulaButton = findViewById(R.id.button_eula)
        privacyButton = findViewById(R.id.button_privacy)
        agreeButton = findViewById(R.id.button_agree)

        eulaButton.setOnTouchListener(TouchFeedbackListener())
        eulaButton.setOnClickListener {
            onEulaClicked()
        }
        privacyButton.setOnTouchListener(TouchFeedbackListener())
        privacyButton.setOnClickListener {
            onPrivacyClicked()
        }
        agreeButton.setOnTouchListener(TouchFeedbackListener())
        agreeButton.setOnClickListener {
            onAgreeClicked()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or other result leaves the user here to agree again. The URL viewers are
        // started without a result, so they never reach this method.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun onEulaClicked() {
        // For example, a tap at time t re-enables the button at t + 1000 ms. Handler() binds to
        // the calling thread's looper, here the main thread, so the re-enable runs on the UI
        // thread.
        eulaButton.isEnabled = false
        Handler().postDelayed({ eulaButton.isEnabled = true }, 1000)
        openEulaUrl()
    }

    private fun onPrivacyClicked() {
        privacyButton.isEnabled = false
        Handler().postDelayed({ privacyButton.isEnabled = true }, 1000)
        openPrivacyUrl()
    }

    private fun onAgreeClicked() {
        agreeButton.isEnabled = false
        Handler().postDelayed({ agreeButton.isEnabled = true }, 1000)
        proceedAfterAgreement()
    }

    private fun proceedAfterAgreement() {
        // A missing extra defaults to 0, which opens baby registration. Any other value, such as
        // 1, opens share setup.
        when (intent.getIntExtra("mode", 0)) {
        // baby ready
            0 -> openBabyRegistration()
            else -> openShareSetup()
        }
    }

    private fun openBabyRegistration() {
        AppController.getInstance().logEvent("setup_agree_register")
        startActivityForResult(Intent(applicationContext, SetupBabyReadyActivity::class.java), registerRequestCode)
    }

    private fun openShareSetup() {
        AppController.getInstance().logEvent("setup_agree_share")
        // Both extras pass through unchanged to SetupShareActivity. If either is absent, a null
        // value is forwarded.
        val piyologId = intent.getStringExtra("piyolog_id")
        val code = intent.getStringExtra("code")

        val nextIntent = Intent(applicationContext, SetupShareActivity::class.java)
        nextIntent.putExtra("piyolog_id", piyologId)
        nextIntent.putExtra("code", code)
        startActivityForResult(nextIntent, shareRequestCode)
    }

    private fun openEulaUrl() {
        val eulaUrl = getString(R.string.eula_url)
        // The view intent has no explicit target, so the system picks the app that opens the URL.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(eulaUrl))
        startActivity(intent)
    }

    private fun openPrivacyUrl() {
        val privacyUrl = getString(R.string.privacy_url)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl))
        startActivity(intent)
    }

}
