/*
 * Collects a user ID and passcode, typed, passed in launch extras or filled from a QR scan, and
 * confirms them with the sync API before forcing a sync. A submit runs submitCredentials, then
 * confirmShareCode, then sendSetupRequest, and on success onSetupSuccess, which ends the activity
 * with RESULT_OK. The progress dialog is the shared state: it is shown once per submit and
 * dismissed on each failure branch. The QR path checks camera permission in openQrScanner, which
 * onRequestPermissionsResult calls again after a grant, and the scanner's string comes back
 * through onActivityResult to handleScannedCode.
 */
package jp.co.mivavio.piyolog.setup

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import jp.co.mivavio.piyolog.BaseActivity
import com.appsflyer.AppsFlyerLib
import app.input2.ProgressDialogFragment
import jp.co.mivavio.piyolog.AppController
import jp.co.mivavio.piyolog.CameraPermitActivity
import jp.co.mivavio.piyolog.R
import app.common.ActionLogger
import app.model.DataManager
import app.model.Measurement
import app.image.SyncApiClient
import app.input.TouchFeedbackListener
import java.util.regex.Pattern

/**
 * Setup for SHARE user
 */
class SetupShareActivity : BaseActivity() {

    /**
     * Bound in onCreate right after setContentView; touching any of these four before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userIdEditText: EditText
    lateinit var qrButton: Button
    lateinit var codeEditText: EditText
    lateinit var sendButton: Button

    /**
     * Non-null only between showProgressDialog and dismissProgressDialog; the success path
     * finishes the activity without clearing it.
     */
    private var progressDialog: ProgressDialogFragment? = null

    /**
     * Tells callbacks apart: this code is matched in onRequestPermissionsResult, REQUEST_READ_QR
     * in onActivityResult.
     */
    private val REQUEST_CAMERA_PERMISSION = 123
    private val REQUEST_READ_QR = 867

    /**
     * 旧ぴよログのQRコードかを判定する
     */
    private fun isLegacyKangarooUrl(url: String): Boolean {
        // Compiled on each call; with both anchors, find succeeds only when the whole string
        // starts with the prefix, and the captured group is never read.
        val pattern = Pattern.compile("^jp.co.example.Kangaroo://(.*)$")
        val m = pattern.matcher(url)
        return m.find()
    }

    /**
     * 共有元应用的QRコードかを判定する
     */
    private fun isSharedAppUrl(url: String): Boolean {
        // Same test as isLegacyKangarooUrl with another prefix; handleScannedCode runs it second.
        val pattern = Pattern.compile("^jp.co.example.piyolog://(.*)$")
        val m = pattern.matcher(url)
        return m.find()
    }

    /**
     * 同步设置成功后的共同处理。
     */
    private fun onSetupSuccess() {
        // The customer ID goes to AppsFlyer only when one is stored; the events below are logged
        // either way.
        val customerId = DataManager.getInstance().getUserId()
        if (customerId != null) {
            AppsFlyerLib.getInstance().setCustomerUserId(customerId)
        }
        AppController.getInstance().logEvent("shared_baby")
        AppController.getInstance().logEvent("login")
        ActionLogger.logActionWithTime(applicationContext, "shared_baby")
        // RESULT_OK tells the launching screen that setup finished; failure paths never set a
        // result.
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * 关闭进度对话框
     */
    private fun dismissProgressDialog() {
        // Clearing the reference makes a second call a no-op, so several failure branches can each
        // call this safely.
        progressDialog?.let {
            it.dismiss()
            progressDialog = null
        }
    }

    /**
     * Open CameraPermitActivity
     */
    private fun openCameraPermitScreen() {
        val intentToNextView = Intent(applicationContext, CameraPermitActivity::class.java)
        startActivity(intentToNextView)
    }

    private fun openQrScanner() {
        // Granted opens the scanner; denied with a rationale opens the explanation screen, started
        // without a result, so the user must tap again; any other case shows the system prompt.
        when (checkSelfPermission(Manifest.permission.CAMERA)) {
            PackageManager.PERMISSION_GRANTED -> {
                // qr 画面へ
                val intentToNextView = Intent(applicationContext, QRReadActivity::class.java)
                startActivityForResult(intentToNextView, REQUEST_READ_QR)
            }
            PackageManager.PERMISSION_DENIED -> {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    openCameraPermitScreen()
                } else {
                    requestPermissions(
                        arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION
                    )
                }
            }
            else -> requestPermissions(
                arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION
            )
        }
    }

    /**
     * Both rejecting checks run before the field is written; any other text, even a non-URL, goes
     * into the user ID field as is, and nothing is submitted.
     */
    private fun handleScannedCode(data: String) {
        if (isLegacyKangarooUrl(data)) {
            Toast.makeText(this, "旧ぴよログのコードです", Toast.LENGTH_SHORT).show()
            return
        }
        if (isSharedAppUrl(data)) {
            Toast.makeText(this, "共有元アプリを最新にアップデートしてください", Toast.LENGTH_SHORT)
                .show()
            return
        }
        userIdEditText.setText(data)
    }

    /**
     * Parameters are nullable for the extras path. The user ID is checked first, so with both
     * empty only the ID message shows and no request is sent.
     */
    private fun submitCredentials(userId: String?, code: String?) {
        if (userId.isNullOrEmpty()) {
            Toast.makeText(
                applicationContext,
                R.string.activity_input_code_input_user_id_message,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (code.isNullOrEmpty()) {
            Toast.makeText(
                applicationContext,
                R.string.activity_input_code_input_passcode_message,
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(codeEditText.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        // Shown before the async call; every confirm or sync branch except full success must
        // dismiss it.
        showProgressDialog()

        val api = SyncApiClient.getInstance()
        api.confirmShareCode(
            userId,
            code,
            SyncApiClient.ShareCodeType.SHARE,
            object : SyncApiClient.ConfirmCodeListener {
                override fun onConfirmed(
                    fetchedUserId: String?,
                    measurement: Measurement?
                ) {
                    // A confirmed reply missing either value closes the dialog with no message to
                    // the user.
                    if (fetchedUserId == null || measurement == null) {
                        dismissProgressDialog()
                        return
                    }
                    // The dialog stays open across this second request.
                    sendSetupRequest(fetchedUserId, measurement)
                }

                override fun onInvalidCode() {
                    dismissProgressDialog()
                    Toast.makeText(
                        applicationContext,
                        R.string.activity_input_code_invalid_error,
                        Toast.LENGTH_SHORT
                    ).show()
                }

                override fun onError() {
                    dismissProgressDialog()
                    Toast.makeText(
                        applicationContext,
                        R.string.activity_input_code_connection_error,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        )
    }

    /**
     * The "progress" tag is what onCreate looks up after the activity is recreated.
     */
    private fun showProgressDialog() {
        progressDialog = ProgressDialogFragment.newInstance(getString(R.string.activity_input_code_loading))
        progressDialog?.show(supportFragmentManager, "progress")
    }

    private fun sendSetupRequest(userId: String, measurement: Measurement?) {
        val api = SyncApiClient.getInstance()
        api.forceSyncToAppWithClient(userId,
            measurement,
            object : SyncApiClient.ForceSyncListener {
                // onFailure and onCancel differ only in the message: response error versus
                // connection error.
                override fun onFailure() {
                    Toast.makeText(
                        this@SetupShareActivity, R.string.activity_setup_response_error,
                        Toast.LENGTH_SHORT
                    ).show()
                    dismissProgressDialog()
                }

                override fun onCancel() {
                    Toast.makeText(
                        this@SetupShareActivity, R.string.activity_setup_connection_error,
                        Toast.LENGTH_SHORT
                    ).show()
                    dismissProgressDialog()
                }

                // The dialog is not dismissed here; onSetupSuccess finishes the activity.
                override fun onSuccess() {
                    onSetupSuccess()
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled scans, other request codes and a missing "qr_code" extra are all ignored.
        if (requestCode == REQUEST_READ_QR && resultCode == Activity.RESULT_OK) {
            val qrData = data?.getStringExtra("qr_code")
            if (qrData != null) {
                handleScannedCode(qrData)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_share)

        userIdEditText = findViewById(R.id.user_id_edit_text)
        qrButton = findViewById(R.id.button_qr)
        codeEditText = findViewById(R.id.passcord_edit_text)
        sendButton = findViewById(R.id.button_send)

        // Pre-fills from launch extras; a missing extra gives null, which leaves the field empty.
        val userId = intent.getStringExtra("piyolog_id")
        userIdEditText.setText(userId)

        val code = intent.getStringExtra("code")
        codeEditText.setText(code)

        qrButton.setOnTouchListener(TouchFeedbackListener())
        qrButton.setOnClickListener {
            // Disables the button for 1000 ms to drop repeat taps: a second tap 300 ms later is
            // ignored. The posted runnable re-enables it whatever the outcome.
            it.isEnabled = false
            Handler().postDelayed({ it.isEnabled = true }, 1000)
            openQrScanner()
        }

        sendButton.setOnTouchListener(TouchFeedbackListener())
        sendButton.setOnClickListener {
            it.isEnabled = false
            Handler().postDelayed({ it.isEnabled = true }, 1000)
            // Input is trimmed, so " abc " is sent as "abc" and a field of only spaces becomes
            // empty and is rejected.
            submitCredentials(
                userIdEditText.text.toString().trim(),
                codeEditText.text.toString().trim()
            )
        }

        // Auto-submits only on first creation when both extras are present. These values are sent untrimmed, unlike
        // the button path, and empty strings are still stopped by the checks in submitCredentials.
        if (savedInstanceState != null) {
            (supportFragmentManager.findFragmentByTag("progress") as? ProgressDialogFragment)?.dismiss()
        } else if (userId != null && code != null) {
            submitCredentials(userId, code)
        }
    }

    /**
     * Adds nothing beyond the superclass; no request or listener is cancelled here.
     */
    override fun onDestroy() {
        super.onDestroy()
    }

    // カメラのリクエストコールバック
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CAMERA_PERMISSION -> {
                // An empty result array, as from an interrupted request, counts as a denial. A
                // grant calls openQrScanner again, which now takes the granted branch.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openQrScanner()
                } else {
                    Toast.makeText(
                        applicationContext, R.string.activity_input_code_no_camera_permission,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
