/*
 * Setup screen that links a Google account to the app user, or lets the user skip. Tapping sign-in
 * checks Play services, launches the sign-in intent, and sends the returned account through
 * handleSignInResult to linkGoogleAccount with force false. The SyncApiClient listener then picks
 * the next step. Success or an already-linked account saves the DONE status and finishes. A
 * not-linked result or another client opens a dialog whose link button retries with force true,
 * while its cancel button signs out. A different account opens a dialog whose change button also
 * retries with force true. A failure shows a toast and signs out. Skip, back and a successful link
 * all finish with RESULT_OK.
 */
package jp.co.mivavio.piyolog.setup

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.widget.Button
import android.widget.Toast
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import app.common.AccountLinkChecker
import app.image.SyncApiClient
import app.input2.ProgressDialogFragment
import app.model.DataManager
import jp.co.mivavio.piyolog.BaseActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.SignInButton
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.menu.AccountLinkActivity
import com.google.android.gms.tasks.Task

class SetupAccountLinkActivity : BaseActivity() {

    /**
     * Non-null only while a progress dialog is showing. showProgressDialog sets it and
     * dismissProgressDialog clears it, so the null check in showProgressDialog depends on every
     * listener callback dismissing it first.
     */
    private var progressDialog: ProgressDialogFragment? = null
    private var signInClient: GoogleSignInClient? = null
    private var signInButton: SignInButton? = null
    /**
     * The only request code onActivityResult acts on.
     */
    private val googleSignInRequestCode = 12093
    /**
     * Handed to the Play services error dialog. onActivityResult does not match it, so a result
     * returned under this code only reaches super.
     */
    private val playServicesRequestCode = 18245

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_account_link)
        skipButton = findViewById(R.id.button_skip)
        // requestIdToken with the server client id is what makes account.idToken available for
        // linkGoogleAccount to send to SyncApiClient.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.google_oauth_server_client_id))
                .build()
        signInClient = GoogleSignIn.getClient(this, options)
        signInButton = findViewById(R.id.google_sign_in_button)
        signInButton?.setOnClickListener { onGoogleSignInClicked() }
        skipButton.setOnClickListener { onSkipClicked() }
    }

    private fun startGoogleSignIn() {
        // When Play services are unavailable, checkPlayServices may already have shown its own
        // error dialog, and sign-in is not started.
        if (!checkPlayServices()) {
            return
        }

        val client = signInClient
        // signInClient is assigned in onCreate. If the intent is null, the tap does nothing.
        val intent = client?.signInIntent

        if (intent != null) {
            startActivityForResult(intent, googleSignInRequestCode)
        }
    }

    /**
     * Back is treated like skip: the activity sets RESULT_OK and finishes before the default key
     * handling runs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK)
            finish()
            return false
        } else {
            return super.onKeyDown(keyCode, event)
        }
    }

    private fun onGoogleSignInClicked() {
        startGoogleSignIn()
    }

    private fun onSkipClicked() {
        setResult(RESULT_OK)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results for any other request code get only the super handling above.
        if (requestCode == googleSignInRequestCode) { // google sign in
            Log.d("AccountLink", "on google sign in result")
            // The account comes back wrapped in a Task, which handleSignInResult unwraps.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    /**
     * True only for an availability result of 0. Any other code returns false, and codes outside
     * the listed and user-resolvable ones show nothing.
     */
    private fun checkPlayServices(): Boolean {
        val availability = GoogleApiAvailability.getInstance()
        val resultCode = availability.isGooglePlayServicesAvailable(this)
        if (resultCode != ConnectionResult.SUCCESS) {
            // only these and user-resolvable codes get the Play services error dialog
            if (resultCode == ConnectionResult.SERVICE_MISSING || resultCode == ConnectionResult.SERVICE_DISABLED
                || resultCode == ConnectionResult.API_UNAVAILABLE || availability.isUserResolvableError(resultCode)) {
                val dialog = availability.getErrorDialog(this, resultCode, playServicesRequestCode, null)
                dialog?.show()
            }
            return false
        }

        return true
    }

    private fun showProgressDialog() {
        // Prevents a second ProgressDialogFragment from stacking on top of one that is already
        // showing.
        if (progressDialog != null) {
            return
        }

        progressDialog = ProgressDialogFragment.newInstance(
                getString(R.string.activity_setup_loading))
        progressDialog?.show(supportFragmentManager, "progress")
    }

    private fun dismissProgressDialog() {
        progressDialog?.let {
            it.dismiss()
            progressDialog = null
        }
    }

    /**
     * Bound to the change button of the different-account dialog. It retries with the last
     * signed-in account and force true, and does nothing when no account is cached.
     */
    private fun onChangeAccountClicked(dialog: DialogInterface, which: Int) {
        val account = GoogleSignIn.getLastSignedInAccount(this)
        account?.let {
            linkGoogleAccount(it, true)
        }

    }

    /**
     * Bound to the link button of the not-linked dialog. Like onChangeAccountClicked, it retries
     * the link with force true.
     */
    private fun onLinkAccountClicked(dialog: DialogInterface, which: Int) {
        val account = GoogleSignIn.getLastSignedInAccount(this)
        account?.let {
            linkGoogleAccount(it, true)
        }

    }

    /**
     * Signing out clears the cached Google account, so the next sign-in tap begins a new sign-in.
     */
    private fun onNotLinkedCancelClicked(dialog: DialogInterface, which: Int) {
        signOutGoogle()
    }

    /**
     * force is false on the first attempt after sign-in and true on retries from either dialog.
     * Each listener callback dismisses the progress dialog before its next step, so the dialog
     * closes on every reported outcome.
     */
    private fun linkGoogleAccount(account: GoogleSignInAccount, force: Boolean) {
        Log.d("AccountLink", "try to link google account")

        // Both guards return before showProgressDialog, so a missing user id or measurement value
        // silently skips linking without leaving a dialog open.
        val piyologId = DataManager.getInstance().userId ?: return

        val client = DataManager.getInstance().measurement ?: return

        showProgressDialog()

        val idToken = account.idToken
        // Logs only whether a token exists, so the token value never reaches logcat.
        Log.d("AccountLink", "idToken present = ${idToken != null}")

        SyncApiClient.getInstance().linkGoogleAccount(
                piyologId,
                client,
                idToken,
                force,
                false,
                object : SyncApiClient.GoogleAccountLinkListener {
                    // onNoneLinked and onAnotherClient lead to the same not-linked dialog.
                    override fun onNoneLinked() {
                        dismissProgressDialog()
                        showNotLinkedDialog()
                    }

                    // An account that is already linked finishes the same way as a new link.
                    override fun onAlreadyLinked() {
                        dismissProgressDialog()
                        finishLinkSuccess()
                    }

                    override fun onAnotherClient() {
                        dismissProgressDialog()
                        showNotLinkedDialog()
                    }

                    override fun onDifferentAccount() {
                        dismissProgressDialog()
                        showDifferentAccountDialog()
                    }

                    override fun onSuccess() {
                        dismissProgressDialog()
                        finishLinkSuccess()
                    }

                    // The user stays on this screen and can tap sign-in again after the sign-out.
                    override fun onFailure() {
                        dismissProgressDialog()
                        showLinkFailedToast()
                    }

                })
    }

    private fun handleSignInResult(task: Task<GoogleSignInAccount>) {
        Log.d("AccountLink", "handle google sign in result")
        try {
            // Passing ApiException::class.java makes a failed sign-in throw, and the catch below
            // handles it. Both that failure and a null account are only logged, and the screen
            // stays open.
            val account = task.getResult(ApiException::class.java)
            if (account != null) {
                linkGoogleAccount(account, false)
            } else {
                Log.d("AccountLink", "no account")
            }

        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w("GoogleSignIn", "result : failed code=" + e.statusCode)
        }

    }

    private fun showDifferentAccountDialog() {
        val message = getText(R.string.account_link_different_message)
        val changeText = getText(R.string.account_link_button_change)
        val cancelText = getText(R.string.cancel)

        // Only a positive listener is passed here, so cancel just closes the dialog and keeps the
        // Google sign-in, unlike the cancel button of the not-linked dialog.
        AccountLinkActivity.AlertDialogFragment.createTwoButtonDialog(
                message,
                changeText,
                cancelText,
                DialogInterface.OnClickListener { dialog, which -> onChangeAccountClicked(dialog, which) })
                .show(supportFragmentManager, "different google account")
    }

    private fun showNotLinkedDialog() {
        val message = getText(R.string.account_link_not_linked_message)
        val linkText = getText(R.string.account_link_button_link)
        val cancelText = getText(R.string.cancel)

        AccountLinkActivity.AlertDialogFragment.createTwoButtonDialog(
                message,
                linkText,
                cancelText,
                DialogInterface.OnClickListener { dialog, which -> onLinkAccountClicked(dialog, which) },
                DialogInterface.OnClickListener { dialog, which -> onNotLinkedCancelClicked(dialog, which) })
                .show(supportFragmentManager, "not linked")
    }

    private fun signOutGoogle() {
        signInClient?.signOut()
    }

    private fun showLinkFailedToast() {
        Toast.makeText(this, R.string.account_link_failed_to_link_message, Toast.LENGTH_LONG).show()
        // Signing out after a failed link means the next attempt does not reuse the same cached
        // account.
        signOutGoogle()
    }

    private fun finishLinkSuccess() {
        Toast.makeText(this, R.string.account_link_completion, Toast.LENGTH_LONG).show()
        // The status is saved before finishing, so AccountLinkChecker reads DONE even if the
        // caller ignores the result.
        AccountLinkChecker().saveStatus(this, AccountLinkChecker.AccountLinkStatus.DONE)
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Assigned in onCreate before its click listener is set. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var skipButton: Button
}
