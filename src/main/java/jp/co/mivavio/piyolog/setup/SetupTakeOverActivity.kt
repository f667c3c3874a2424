/*
 * Lets a user carry existing records into this install, either by entering a user ID and code (the
 * ID can be filled from a QR scan) or by signing in with Google. Both paths end in forceSyncToApp,
 * whose success calls finishTakeOver to log events, return RESULT_OK and close the screen. The
 * progressDialog field is shared: each network path shows it first and each failure callback
 * dismisses it, while on success the dialog goes away with the activity. Camera permission, the QR
 * scanner and Google sign-in reply through onRequestPermissionsResult and onActivityResult, which
 * tell them apart by the three request codes.
 */
package jp.co.mivavio.piyolog.setup

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.appsflyer.AppsFlyerLib
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

import jp.co.mivavio.piyolog.BaseActivity

import app.image.SyncApiClient

import app.common.Localizer
import app.common.ActionLogger

import java.util.regex.Matcher
import java.util.regex.Pattern

import app.input2.ProgressDialogFragment

import jp.co.mivavio.piyolog.AppController
import jp.co.mivavio.piyolog.CameraPermitActivity
import jp.co.mivavio.piyolog.R

import app.input.TouchFeedbackListener

import app.model.DataManager
import app.model.MemberRole
import app.model.Measurement

class SetupTakeOverActivity : BaseActivity() {

    /**
     * The three request codes must stay distinct, since onRequestPermissionsResult and
     * onActivityResult route replies only by comparing against them.
     */
    private val permissionRequestCode = 123
    private val qrRequestCode = 867
    private val googleSignInRequestCode = 12093

    /**
     * Nullable because both are set in onCreate; the client is also used to sign out after a
     * failed Google login or an account with no linked data.
     */
    private var googleSignInButton: com.google.android.gms.common.SignInButton? = null
    private var signInClient: GoogleSignInClient? = null

    /**
     * Bound in onCreate; reading any of these before setContentView and findViewById run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userIdEditText:EditText
    lateinit var qrButton:Button
    lateinit var codeEditText:EditText
    lateinit var sendButton:Button
    lateinit var forgetIdTextView:TextView

    /**
     * Holds the dialog shown by showProgressDialog, or null once dismissProgressDialog has run.
     */
    private var progressDialog: ProgressDialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_take_over)

        userIdEditText = findViewById(R.id.user_id_edit_text)
        qrButton = findViewById(R.id.button_qr)
        codeEditText = findViewById(R.id.passcord_edit_text)
        sendButton = findViewById(R.id.button_send)
        forgetIdTextView = findViewById(R.id.forget_id_text_view)

        qrButton.setOnTouchListener(TouchFeedbackListener())
        qrButton.setOnClickListener {
            // Disabling the button for 1000 ms stops a quick double tap from starting two
            // permission requests or two QR screens.
            it.isEnabled = false
            Handler().postDelayed({ it.isEnabled = true }, 1000)
            requestCameraOrOpenQr()
        }

        sendButton.setOnTouchListener(TouchFeedbackListener())
        sendButton.setOnClickListener {
            // Disabling for 1000 ms keeps a double tap from sending two confirmShareCode calls.
            it.isEnabled = false
            Handler().postDelayed({ it.isEnabled = true }, 1000)
            // Both fields are trimmed, so input of only spaces reaches submitCode as an empty
            // string and is rejected there.
            submitCode(userIdEditText.text.trim().toString(), codeEditText.text.trim().toString())
        }

        // The ID token requested with the server client ID is what handleGoogleAccount later sends
        // to loginWithGoogle; without requestIdToken, account.idToken would be null.
        val gso = GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(getString(R.string.google_oauth_server_client_id))
            .build()
        signInClient = GoogleSignIn.getClient(
            this, gso)

        googleSignInButton = findViewById(R.id.google_sign_in_button)
        // If signInClient were null the tap does nothing; otherwise the reply arrives in
        // onActivityResult under googleSignInRequestCode.
        googleSignInButton?.setOnClickListener {
            val signInIntent = signInClient?.signInIntent
            if (signInIntent != null) {
                startActivityForResult(signInIntent, googleSignInRequestCode)
            }
        }

        // The forgotten-ID link is wired only for Japanese; elsewhere it is hidden, so
        // sendTakeOverEmail is reached only under the Japanese locale.
        if (Localizer.getInstance().isJapanese) {
            forgetIdTextView.setOnClickListener {
                sendTakeOverEmail()
            }
        } else {
            forgetIdTextView.visibility = View.GONE
        }
    }

    /**
     * Opens a mail composer prefilled with a Japanese template for reissuing the ID and take-over
     * code, plus OS release, device model, app name and version, and the literal No User ID.
     */
    private fun sendTakeOverEmail(){
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse("mailto:")

        val intent = Intent()
        intent.action = Intent.ACTION_SENDTO
        intent.data = Uri.parse("mailto:")

        if (Localizer.getInstance().isJapanese) {
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@helpdesk.example"))
        } else {
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("info@company.example"))
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.fragment_setting_contact_subject)+"[引き継ぎ]")

        val context = applicationContext
        val versionName = getAppVersionName(context)
        val model = android.os.Build.MODEL
        intent.putExtra(
            Intent.EXTRA_TEXT, "引き継ぎのため、IDと引き継ぎ用コードの再発行をします。\n" +
                    "返信には数営業日かかる場合があります。\n" +
                    "また、返信が迷惑メールに入ってしまうことがあります。ご注意ください。\n\n" +
                    "【以下の項目を記載してください】\n\n" +
                    "赤ちゃんのニックネーム：\n" +
                    "赤ちゃんの生年月日：\n" +
                    "出生身長：\n" +
                    "出生体重：\n\n" +
                    "*再発行のため、これ以外の記録の情報もお尋ねする場合があります。ご了承ください。\n\n" +
                    "android:${android.os.Build.VERSION.RELEASE}\n$model\n" +
                    "${context.getString(R.string.app_name)} V${versionName}\n" +
                    "No User ID"
        )
        // Setting a mailto: intent as selector limits the resolver to mail apps, while the outer
        // intent still carries the recipient, subject and body extras.
        intent.selector = emailIntent
        // If no mail app is installed, the ActivityNotFoundException is only printed and the tap
        // has no visible effect.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Already granted opens QRReadActivity; denied with a rationale sends the user to
     * CameraPermitActivity; otherwise the system dialog is requested and its answer returns
     * through onRequestPermissionsResult.
     */
    private fun requestCameraOrOpenQr() {
        val hasPermission = checkSelfPermission(Manifest.permission.CAMERA)
        if (hasPermission == PackageManager.PERMISSION_DENIED) {
            // 許可請求が初回か、許可しない設定にされているか
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                openCameraPermit()
            } else {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), permissionRequestCode)
            }
        } else if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(Intent(applicationContext, QRReadActivity::class.java), qrRequestCode)
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), permissionRequestCode)
        }
    }

    private fun openCameraPermit() {
        val intent = Intent(applicationContext, CameraPermitActivity::class.java)
        startActivity(intent)
    }

    /**
     * On grant, re-entering requestCameraOrOpenQr now finds the permission granted and launches
     * the scanner; an empty grantResults, as when the request is interrupted, counts as a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == permissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestCameraOrOpenQr()
            } else {
                Toast.makeText(applicationContext, R.string.activity_input_code_no_camera_permission, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled scan or a missing qr_code extra leaves the user ID field unchanged.
        if (requestCode == qrRequestCode && resultCode == RESULT_OK) {
            val result = data?.getStringExtra("qr_code")
            result?.let {
                handleScannedCode(it)
            }
        }

        // This branch does not check resultCode: a cancelled or failed sign-in still yields a
        // Task, which handleSignInResult sees as an ApiException and logs.
        if (requestCode == googleSignInRequestCode) {
            Log.d("AccountLink", "on google sign in result")
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    /**
     * Scanned strings starting with either app URL prefix are rejected with a toast; anything else
     * goes into the user ID field, not the code field, so the user still types the code.
     */
    private fun handleScannedCode(code: String) {
        if (isKangarooCode(code)) {
            val toast = Toast.makeText(this, "旧ぴよログのコードです", Toast.LENGTH_SHORT)
            toast.show()
            return
        }
        if (isSharedAppCode(code)) {
            val toast = Toast.makeText(this, "共有元アプリを最新にアップデートしてください", Toast.LENGTH_SHORT)
            toast.show()
            return
        }
        userIdEditText.setText(code)
    }

    /**
     * Validation runs before any network call, the user ID first, so with both fields empty only
     * the user ID message shows.
     */
    private fun submitCode(userId: String?, password: String?) {
        if (userId.isNullOrEmpty()) {
            Toast.makeText(applicationContext, R.string.activity_input_code_input_user_id_message, Toast.LENGTH_SHORT).show()
            return
        }
        if (password.isNullOrEmpty()) {
            Toast.makeText(applicationContext, R.string.activity_input_code_input_passcode_message, Toast.LENGTH_SHORT).show()
            return
        }

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(codeEditText.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

        showProgressDialog()
        SyncApiClient.getInstance().confirmShareCode(
            userId,
            password,
            SyncApiClient.ShareCodeType.TAKEOVER,
            object: SyncApiClient.ConfirmCodeListener {
                override fun onInvalidCode() {
                    dismissProgressDialog()
                    Toast.makeText(applicationContext, R.string.activity_input_code_invalid_error, Toast.LENGTH_SHORT).show()
                }

                override fun onError() {
                    dismissProgressDialog()
                    Toast.makeText(applicationContext, R.string.activity_input_code_connection_error, Toast.LENGTH_SHORT).show()
                }

                // A confirmation lacking an account ID or measurement closes the dialog silently,
                // with no toast.
                override fun onConfirmed(accountId: String?, measurement: Measurement?) {
                    if (accountId == null || measurement == null) {
                        dismissProgressDialog()
                        return
                    }
                    // The dialog stays open here; forceSyncToApp dismisses it on failure or
                    // cancel, and on success the activity finishes.
                    forceSyncToApp(accountId, measurement)
                }
            })
    }

    /**
     * Replaces the field without dismissing any earlier dialog, so each show needs a matching
     * dismissProgressDialog before the next one.
     */
    private fun showProgressDialog() {
        progressDialog = ProgressDialogFragment.newInstance(getString(R.string.activity_share_code_loading))
        progressDialog?.show(supportFragmentManager, "progress")
    }

    /**
     * Shared end point of both take-over paths: code is the account ID from confirmShareCode or
     * the user ID from the Google login.
     */
    private fun forceSyncToApp(code: String, measurement: Measurement) {
        SyncApiClient.getInstance().forceSyncToAppWithClient(
            code,
            measurement,
            object: SyncApiClient.ForceSyncListener {
                override fun onFailure() {
                    Toast.makeText(this@SetupTakeOverActivity, R.string.activity_setup_response_error, Toast.LENGTH_SHORT).show()
                    dismissProgressDialog()
                }

                override fun onCancel() {
                    Toast.makeText(this@SetupTakeOverActivity, R.string.activity_setup_connection_error, Toast.LENGTH_SHORT).show()
                    dismissProgressDialog()
                }

                override fun onSuccess() {
                    // The dialog is not dismissed here; finishTakeOver ends the activity instead.
                    finishTakeOver()
                }
            })
    }

    private fun finishTakeOver() {
        // The AppsFlyer customer ID is set only if DataManager has a user ID after the sync.
        DataManager.getInstance().getUserId()?.let {
            AppsFlyerLib.getInstance().setCustomerUserId(it)
        }
        AppController.getInstance().logEvent("take_over_baby")
        AppController.getInstance().logEvent("login")

        ActionLogger.logActionWithTime(applicationContext, "take_over_baby")

        // RESULT_OK tells the launching activity the take-over finished; leaving by back press
        // gives it the default cancelled result.
        setResult(Activity.RESULT_OK)

        finish()
    }

    /**
     * Pattern.find with the ^ and $ anchors matches only when the whole string starts with this
     * prefix; the prefix followed by abc returns true, the same text after a leading space returns
     * false.
     */
    private fun isKangarooCode(code: String): Boolean {
        val p: Pattern = Pattern.compile("^jp.co.mivavio.Kangaroo://(.*)$")
        val m: Matcher = p.matcher(code)
        if (m.find()) {
            return true
        }
        return false
    }

    private fun isSharedAppCode(code: String): Boolean {
        val p: Pattern = Pattern.compile("^jp.co.mivavio.piyolog://(.*)$")
        val m: Matcher = p.matcher(code)
        if (m.find()) {
            return true
        }
        return false
    }

    /**
     * Returns an empty string if the package cannot be found, so the email body then shows just V
     * after the app name.
     */
    private fun getAppVersionName(context: Context): String {
        val pm = context.packageManager
        return try {
            val pInfo = pm.getPackageInfo(context.packageName, 0)
            pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Clearing the reference makes a second call a no-op, which matters because more than one
     * callback may dismiss.
     */
    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    // googleアクセス
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        // getResult rethrows a failed sign-in as ApiException; its status code is only logged and
        // the user sees no message.
        Log.d("AccountLink", "handle google sign in result")
        try {
            val account = completedTask.getResult(ApiException::class.java)
            if (account != null) {
                handleGoogleAccount(account)
            } else {
                Log.d("AccountLink", "no account")
            }
        } catch (e: ApiException) {
            Log.w("GoogleSignIn", "result : failed code=" + e.statusCode)
        }
    }

    private fun handleGoogleAccount(account: GoogleSignInAccount) {
        showProgressDialog()
        // idToken is present only because the options built in onCreate requested it; it is passed
        // as the login credential.
        val accountId = account.idToken
        SyncApiClient.getInstance().loginWithGoogle(accountId, object: SyncApiClient.GoogleLoginListener {
            override fun onFailure() {
                dismissProgressDialog()
                Toast.makeText(this@SetupTakeOverActivity, R.string.activity_setup_network_error, Toast.LENGTH_LONG).show()
                // Every Google path that ends without a take-over calls signInClient?.signOut(),
                // including onError through showNoDataLinked.
                signInClient?.signOut()
            }

            override fun onLoggedIn(
                accountUserId: String?,
                height: Int,
                gender: String?,
                weightUnit: MemberRole?
            ) {
                // A null user ID, gender or weightUnit is treated as no linked data: the dialog
                // closes, a message shows and the Google account is signed out.
                if (accountUserId == null || gender == null || weightUnit == null) {
                    dismissProgressDialog()
                    showNoDataLinked()
                    return
                }

                forceSyncWithMeasurement(accountUserId, height, gender, weightUnit)
            }

            override fun onError() {
                dismissProgressDialog()
                showNoDataLinked()
            }
        })
    }

    /**
     * Builds a Measurement from the login fields so the Google path reaches forceSyncToApp with
     * the same arguments as the code path: height via setValue, gender via setLabel, weightUnit
     * via setRole.
     */
    private fun forceSyncWithMeasurement(accountId: String, height: Int, gender: String, weightUnit: MemberRole ){
        val measurement = Measurement()
        measurement.setValue(height)
        measurement.setLabel(gender)
        measurement.setRole(weightUnit)

        forceSyncToApp(accountId, measurement)
    }

    /**
     * Signing out after the toast clears the cached Google account, so a later sign-in tap shows
     * the account picker again instead of reusing the same account.
     */
    private fun  showNoDataLinked() {
        val toast = Toast.makeText(this, getText(R.string.activity_take_over_no_data_is_linked_to_google),
            Toast.LENGTH_LONG)
        toast.show()
        signInClient?.signOut()
    }
}
