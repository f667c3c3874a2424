/*
 * Shows the first setup screen, where the user chooses to start a new record, join a shared one,
 * or take over existing data, and can also email support or open the EULA and privacy pages. Each
 * of the three setup choices logs an event and opens a sub-activity for a result under its own
 * request code. When any of them returns RESULT_OK, this screen also returns RESULT_OK and closes.
 * onCreate can skip the choice and open the share agreement straight away when launched with the
 * needed extras. onResume closes the screen with RESULT_OK whenever DataManager already reports
 * setup as done.
 */
package jp.co.mivavio.piyolog.setup

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import app.common.Localizer
import app.input.TouchFeedbackListener
import app.model.DataManager
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.AppController
import jp.co.mivavio.piyolog.R

//ユーザーが使い方を選択する画面
class SetupHomeActivity : BaseActivity() {

    /**
     * These request codes tell the three sub-flows apart in onActivityResult. All three are
     * handled the same way, but a result under any other code never closes this screen.
     */
    private val walkThroughRequest = 1
    private val agreementRequest = 2
    private val takeOverRequest = 3
    /**
     * Set once a sub-flow returns RESULT_OK. onResume then skips its own setup-done check, so it
     * does not call setResult and finish a second time while the activity is already finishing.
     */
    private var resultOk : Boolean = false

    /**
     * Bound in onCreate. Reading any of these before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var startButton : Button
    lateinit var shareButton : Button
    lateinit var takeOverButton: Button
    lateinit var contactButton: Button
    lateinit var eulaButton: Button
    lateinit var privacyButton: Button

    private fun openEula() {
        val uri = Uri.parse(getString(R.string.eula_url))
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun openPrivacy() {
        val uri = Uri.parse(getString(R.string.privacy_url))
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * Returns this package's versionName, or an empty string when the lookup throws
     * NameNotFoundException or versionName is null. It is used only to fill the contact email
     * body.
     */
    private fun getAppVersion (context: Context) : String {
        var result = ""
        val pm = context.packageManager
        try {
            val info = pm.getPackageInfo(context.packageName, 0)
            result = info.versionName ?: ""
        } catch(e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Opens the same agreement screen as the link path in onCreate, with mode 1, but without the
     * piyolog_id and code extras.
     */
    private fun startShareSetup() {
        val event = "setup_share"
        AppController.getInstance().logEvent(event)
        val i = Intent(applicationContext, SetupAgreementActivity::class.java)
        i.putExtra("mode",1)
        startActivityForResult(i, agreementRequest)
    }

    private fun startTakeOver() {
        val event = "setup_take_over"
        AppController.getInstance().logEvent(event)
        val i = Intent(applicationContext, SetupTakeOverActivity::class.java)
        startActivityForResult(i, takeOverRequest)
    }

    private fun startSetup() {
        val event = "setup_start"
        AppController.getInstance().logEvent(event)
        val i = Intent(applicationContext, SetupWalkThroughActivity::class.java)
        startActivityForResult(i, walkThroughRequest)
    }

    /**
     * Disables the tapped button for 1000 ms so a double tap cannot start the walk-through twice.
     * The delayed runnable turns it back on after that time, whether or not the sub-activity is
     * still open.
     */
    private fun onStartClick(view : View) {
        view.isEnabled = false
        val handler = Handler()
        handler.postDelayed( {reenableStartButton(view)}, 1000 )
        startSetup()
    }

    private fun reenableStartButton(view: View) {
        view.isEnabled = true
    }

    /**
     * Uses the same 1000 ms double-tap guard as onStartClick, applied to the share flow.
     */
    private fun onShareClick(view : View) {
        view.isEnabled = false
        val handler = Handler()
        handler.postDelayed( {reenableShareButton(view)}, 1000 )
        startShareSetup()
    }

    private fun reenableShareButton(view: View) {
        view.isEnabled = true
    }

    /**
     * Uses the same 1000 ms double-tap guard, applied to the take-over flow.
     */
    private fun onTakeOverClick(view : View) {
        view.isEnabled = false
        val handler = Handler()
        handler.postDelayed( {reenableTakeOverButton(view)}, 1000 )
        startTakeOver()
    }

    private fun reenableTakeOverButton(view: View) {
        view.isEnabled = true
    }

    private fun onContactClick(view: View) {
        sendContactEmail()
    }

    private fun onEulaClick(view: View) {
        openEula()
    }

    private fun onPrivacyClick(view: View) {
        openPrivacy()
    }

    /**
     * Builds a mailto ACTION_SENDTO intent whose recipient depends on Localizer.isJapanese. The
     * body holds device details below two blank lines. For example, OS "13", model "X1", app name
     * "App" and version "1.2" give "\n\nandroid:13\nX1\nApp V1.2\nNo User ID".
     */
    private fun sendContactEmail() {
        val selectorIntent = Intent(Intent.ACTION_SENDTO)
        selectorIntent.data = Uri.parse("mailto:")

        val emailIntent = Intent()
        emailIntent.action = Intent.ACTION_SENDTO
        emailIntent.data = Uri.parse("mailto:")

        if (Localizer.getInstance().isJapanese) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@helpdesk.example"))
        } else {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("info@company.example"))
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.fragment_setting_contact_subject))

        val context = applicationContext

        val appVersion = getAppVersion(context)
        val model = Build.MODEL
        val osVersion = Build.VERSION.RELEASE
        val appName = getString(R.string.app_name)
        emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\nandroid:" + osVersion + "\n" + model + "\n" + appName + " V" + appVersion + "\nNo User ID")

        // The selector makes only mailto handlers resolve the intent, while the outer intent still
        // carries the recipient, subject and body extras.
        emailIntent.selector = selectorIntent
        try {
            // If no email app is installed, the exception is only printed and the user sees
            // nothing happen.
            startActivity(emailIntent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Only a RESULT_OK under one of the three request codes closes this screen. Cancels, and
     * results under any other code, go to super and leave the user on the choice screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == walkThroughRequest || requestCode == agreementRequest || requestCode == takeOverRequest) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK)
                resultOk = true
                finish()
                return
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_home)

        startButton = findViewById(R.id.button_start)
        shareButton = findViewById(R.id.button_share)
        takeOverButton = findViewById(R.id.button_takeover)
        contactButton = findViewById(R.id.button_contact)
        eulaButton  = findViewById(R.id.eula_button)
        privacyButton = findViewById(R.id.privacy_button)

        startButton.setOnClickListener { onStartClick(it) }
        startButton.setOnTouchListener(TouchFeedbackListener())

        shareButton.setOnClickListener { onShareClick(it) }
        shareButton.setOnTouchListener(TouchFeedbackListener())

        takeOverButton.setOnClickListener { onTakeOverClick(it) }
        takeOverButton.setOnTouchListener(TouchFeedbackListener())

        contactButton.setOnClickListener { onContactClick(it)  }
        contactButton.setOnTouchListener(TouchFeedbackListener())

        // When both extras are present on first creation, the choice screen is skipped and the agreement screen
        // opens in share mode with both values forwarded. If either extra is missing, the normal
        // buttons are shown.
        val pId = intent.getStringExtra("piyolog_id")
        val code = intent.getStringExtra("code")

        if (savedInstanceState == null && pId != null && code != null) {
            val event = "setup_share"
            AppController.getInstance().logEvent(event)
            val i = Intent(applicationContext, SetupAgreementActivity::class.java)
            i.putExtra("mode",1)
            i.putExtra("piyolog_id", pId)
            i.putExtra("code", code)
            // The result comes back under agreementRequest, so a completed link flow closes this
            // screen the same way the share button flow does.
            startActivityForResult(i, agreementRequest)
        }

        eulaButton.setOnClickListener { onEulaClick(it) }
        privacyButton.setOnClickListener { onPrivacyClick(it) }
    }

    /**
     * Covers setup that was finished before the user returned here. resultOk prevents a second
     * finish after onActivityResult has already closed the screen.
     */
    override fun onResume() {
        super.onResume()
        if (!resultOk) {
            val dm = DataManager.getInstance()
            if (dm.isSetupDone(applicationContext)) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
