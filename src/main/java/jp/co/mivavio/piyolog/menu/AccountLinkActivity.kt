/*
 * Links and unlinks the signed-in Google account with the app's server account, and shows the link
 * state with a sign-in button, an unlink button and an account label. onStart checks Play
 * Services, then either starts a new Google sign-in or verifies the cached account and asks
 * SyncApiClient for the server link status. A sign-in result comes back through onActivityResult
 * to handleSignInResult and then linkAccount. Each server outcome closes the shared progress
 * dialog and then shows a toast or a follow-up dialog. Confirming that dialog calls linkAccount
 * again with needToConfirm set to true. All dialogs are AlertDialogFragment instances shown under
 * fixed tags, and onCreate uses those tags to re-show them after recreation.
 */
package jp.co.mivavio.piyolog.menu

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import app.common.AccountLinkChecker
import app.image.SyncApiClient
import app.input2.ProgressDialogFragment
import app.model.DataManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R

class AccountLinkActivity : BaseActivity() {

    /**
     * Built in onCreate. It supplies the sign-in intent for startSignIn and is signed out by
     * resetLinkUi.
     */
    private var signInClient: GoogleSignInClient? = null
    /**
     * This button and linkOffButton are always set as a pair: the sign-in button is disabled while
     * the link-off button is visible (linked), and enabled while it is invisible (not linked).
     */
    private var signInButton: SignInButton? = null
    /**
     * Non-null only between showProgress and dismissProgress. Its null state is what keeps at most
     * one progress dialog open.
     */
    private var progressDialog: ProgressDialogFragment? = null
    private var accountLabel: TextView? = null
    private var linkOffButton: ImageButton? = null
    /**
     * onActivityResult compares against this code to tell the Google sign-in result apart from
     * other results.
     */
    private val signInRequestCode = 12093
    /**
     * Handed only to the Play Services error dialog in checkPlayServices. onActivityResult does
     * not handle it.
     */
    private val playServicesRequestCode = 18245

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_link)
        // support toolbar
        val toolbar = findViewById<Toolbar>(R.id.top_bar)
        setSupportActionBar(toolbar)
        // action bar with up navigation and title
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setTitle(R.string.account_link_title)
        // The ID token is requested with the server client ID so that linkAccount and
        // verifyAccount can send account.idToken to the server. The email is requested for
        // showAccountLabel.
        val conf = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.google_oauth_server_client_id))
                .build()
        signInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, conf)
        signInButton = findViewById(R.id.google_sign_in_button)
        signInButton?.setOnClickListener { _ ->
            startSignIn()
        }
        linkOffButton = findViewById(R.id.google_link_off_button)
        linkOffButton?.setOnClickListener { _ ->
            showUnlinkDialog()
        }
        accountLabel = findViewById(R.id.google_account_label)
        // A dialog that the system restored after recreation has lost its texts and listeners, so it is shown again.
        mapOf("link off" to ::showUnlinkDialog, "not linked" to ::showNotLinkedDialog,
            "another client" to ::showAnotherClientDialog, "different google account" to ::showDifferentAccountDialog).forEach { (tag, show) ->
            (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.let { it.dismiss(); show() }
        }
    }

    override fun onStart() {
        super.onStart()
        // Both buttons start in the neutral state (neither sign-in nor unlink available) until a
        // server answer or a sign-in result sets them. If Play Services is unavailable, they stay
        // that way.
        signInButton?.isEnabled = false
        linkOffButton?.visibility = View.INVISIBLE
        if (!checkPlayServices()) {
            return
        }
        // This is the cached account from a previous sign-in, or null if the device has none.
        val account = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(this)
        // An expired account is not verified. A fresh sign-in runs instead, and its result arrives
        // later in onActivityResult.
        if (account != null && account.isExpired) {
            // This account is expired
            Log.d("GoogleAccount", "Account is expired")
            startSignIn()
        } else {
            // verifyAccount and refreshLinkStatus both send asynchronous server requests, and
            // either callback may run first. verifyAccount drives the label and dialogs, while
            // refreshLinkStatus drives the buttons.
            if (account != null) {
                verifyAccount(account)
            }
            refreshLinkStatus()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("AccountLink", "on activity result:" + requestCode)
        // Any other request code, including the Play Services dialog code, only reaches the super
        // call.
        if (requestCode === signInRequestCode) {
            Log.d("AccountLink", "on google sign in result")
            val task = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // back up button pressed
                this.finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        Log.d("AccountLink", "handle google sign in result")
        try {
            // An ApiException thrown here is caught below and logged with its code; the buttons are then
            // set from the server link status.
            val account = completedTask
                .getResult(ApiException::class.java)
            // The buttons are switched to the linked state before the server answers, so a second
            // sign-in cannot be started while linkAccount is in progress.
            if (account != null) {
                signInButton?.isEnabled = false
                linkOffButton?.visibility = View.VISIBLE
                linkAccount(account, false)
            } else {
                Log.d("AccountLink", "no account")
            }
        } catch (e: ApiException) {
            Log.w("GoogleSignIn", "result : failed code=" + e.statusCode)
            refreshLinkStatus()
        }
    }

    /**
     * Returns true only for SUCCESS. For example, SERVICE_MISSING shows the Google error dialog
     * and returns false, while a result that is not in the list and not user-resolvable returns
     * false with no dialog.
     */
    private fun checkPlayServices(): Boolean {
        val googleAPI = com.google.android.gms.common.GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            // only these and user-resolvable result codes get an error dialog
            if (result == ConnectionResult.SERVICE_MISSING || result == ConnectionResult.SERVICE_DISABLED
                || result == ConnectionResult.API_UNAVAILABLE || googleAPI.isUserResolvableError(result)) {
                val dialog = googleAPI.getErrorDialog(this, result, playServicesRequestCode, null)
                dialog?.show()
            }
            return false
        }
        return true
    }

    /**
     * Every path into the Google sign-in screen goes through here, so Play Services is checked
     * again before the intent is launched.
     */
    private fun startSignIn() {
        if (!checkPlayServices()) {
            return
        }
        val client = signInClient
        val intent = client?.signInIntent
        if (intent != null) {
            startActivityForResult(intent, signInRequestCode)
        }
    }

    /**
     * Asks the server whether a Google link exists for the current user and measurement. It does
     * nothing if either is missing.
     */
    private fun refreshLinkStatus() {
        val accountId = DataManager.getInstance().getUserId()
        if (accountId == null) {
            return
        }
        val patientId = DataManager.getInstance().getMeasurement()
        if (patientId == null) {
            return
        }
        val apiClient = SyncApiClient.getInstance()
        apiClient.getAccountLinkStatus(accountId, patientId, object : SyncApiClient.AccountLinkStatusListener {
            override fun onStatus(googleLinked: Boolean?, facebookLinked: Boolean?, googleExpired: Boolean?, facebookExpired: Boolean?) {
                // Only the Google flag is read, and the Facebook and expiry arguments are ignored.
                // A linked result also records DONE with AccountLinkChecker.
                if (googleLinked!!) {
                    signInButton?.isEnabled = false
                    linkOffButton?.visibility = View.VISIBLE
                    AccountLinkChecker().saveStatus(this@AccountLinkActivity, AccountLinkChecker.AccountLinkStatus.DONE)
                    return
                }
                signInButton?.isEnabled = true
                linkOffButton?.visibility = View.INVISIBLE
            }
            // On failure the buttons stay as onStart left them: sign-in disabled and link-off
            // hidden.
            override fun onFailure() {
            }
        })
    }

    /**
     * Sends the Google ID token to the server to link it to the current user. It returns before
     * showing progress if the user ID or measurement is missing.
     */
    private fun linkAccount(account: GoogleSignInAccount, needToConfirm: Boolean) {
        Log.d("AccountLink", "try to link google account")
        val accountId = DataManager.getInstance().getUserId()
        if (accountId == null) {
            return
        }
        val patientId = DataManager.getInstance().getMeasurement()
        if (patientId == null) {
            return
        }
        val idToken = account.idToken
        Log.d("AccountLink", "idToken present = " + (idToken != null))
        showProgress()
        // needToConfirm is false for the first attempt after sign-in and true when the user
        // confirms one of the follow-up dialogs.
        val force = needToConfirm
        val ignoreExist = false
        // Success and already-linked count as the same outcome. The other three server answers
        // each open the dialog that lets the user retry with force set.
        val listener = object : SyncApiClient.GoogleAccountLinkListener {
            override fun onSuccess() {
                dismissProgress()
                showLinkCompleteMessage()
            }
            override fun onAlreadyLinked() {
                dismissProgress()
                showLinkCompleteMessage()
            }
            override fun onAnotherClient() {
                dismissProgress()
                showAnotherClientDialog()
            }
            override fun onNoneLinked() {
                dismissProgress()
                showNotLinkedDialog()
            }
            override fun onDifferentAccount() {
                dismissProgress()
                showDifferentAccountDialog()
            }
            override fun onFailure() {
                dismissProgress()
                showLinkFailedMessage()
            }
        }
        // ignoreExist is false here, while verifyAccount passes true with the same force of false.
        val apiClient = SyncApiClient.getInstance()
        apiClient.linkGoogleAccount(accountId, patientId, idToken, force, ignoreExist, listener)
    }

    /**
     * Returns early while a dialog is already open, so overlapping requests share one progress
     * dialog.
     */
    private fun showProgress() {
        if (progressDialog != null) {
            return
        }
        val message = getString(R.string.activity_setup_loading)
        progressDialog = ProgressDialogFragment.newInstance(message)
        progressDialog?.show(supportFragmentManager, "progress")
    }

    /**
     * The null check and reset make a second call do nothing, and let the next request open a
     * fresh dialog.
     */
    private fun dismissProgress() {
        if (progressDialog != null) {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    /**
     * Asks the server to remove the Google link for the current user and measurement.
     */
    private fun unlinkAccount(account: GoogleSignInAccount) {
        val accountId = DataManager.getInstance().getUserId()
        if (accountId == null) {
            return
        }
        val patientId = DataManager.getInstance().getMeasurement()
        if (patientId == null) {
            return
        }
        showProgress()
        // Success and not-linked both end as unlinked and reset the UI. Already-linked,
        // another-client and different-account only close the progress dialog and leave the
        // buttons unchanged.
        val listener = object : SyncApiClient.GoogleAccountLinkListener {
            override fun onSuccess() {
                dismissProgress()
                showUnlinkCompleteMessage()
            }
            override fun onAlreadyLinked() {
                dismissProgress()
            }
            override fun onAnotherClient() {
                dismissProgress()
            }
            override fun onNoneLinked() {
                dismissProgress()
                showUnlinkCompleteMessage()
            }
            override fun onDifferentAccount() {
                dismissProgress()
            }
            override fun onFailure() {
                dismissProgress()
                showUnlinkFailedMessage()
            }
        }

        val apiClient = SyncApiClient.getInstance()
        apiClient.unlinkGoogleAccount(accountId, patientId, listener)
    }

    /**
     * Offers three choices: unlink on the server, sign out on the device only, or cancel.
     */
    private fun showUnlinkDialog() {
        val message = this.getText(R.string.account_link_unlink_message)
        val okText = this.getText(R.string.account_link_button_unlink)
        val logoutText = this.getText(R.string.account_link_button_logout_only)
        val cancelText = this.getText(R.string.cancel)
        // Unlinks using whichever account is cached when the button is pressed. If there is none,
        // nothing happens.
        val positiveListener = android.content.DialogInterface.OnClickListener { _, _ ->
            val account = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(this)
            if (account != null) {
                unlinkAccount(account)
            }
        }
        // The device-only sign-out resets the UI and the Google sign-in without any server
        // request.
        val noticeListener = android.content.DialogInterface.OnClickListener { _, _ ->
            resetLinkUi()
        }
        // No negative listener is passed, so cancel only dismisses. The "link off" tag must match
        // the map in onCreate for the dialog to be restored.
        val dialog = AlertDialogFragment.createThreeButtonDialog(message,
            okText, logoutText, cancelText, positiveListener, noticeListener)
        dialog.show(supportFragmentManager, "link off")
    }

    /**
     * A null account hides the label. Otherwise the label shows the prefix string followed by the
     * account email.
     */
    private fun showAccountLabel(account: GoogleSignInAccount?) {
        if (account == null) {
            accountLabel?.visibility = View.INVISIBLE
            return
        }
        accountLabel?.visibility = View.VISIBLE
        accountLabel?.text = getString(R.string.account_link_google_account_label_text) + account.email
    }

    /**
     * Checks the cached account against the server without a progress dialog or toasts. It shows
     * the label when the link holds, and a dialog when it does not.
     */
    private fun verifyAccount(account: GoogleSignInAccount) {
        // The sign-in button is disabled before the ID checks, so it stays disabled if the user ID
        // or measurement is missing.
        signInButton?.isEnabled = false
        val accountId = DataManager.getInstance().getUserId()
        if (accountId == null) {
            return
        }
        val patientId = DataManager.getInstance().getMeasurement()
        if (patientId == null) {
            return
        }
        val idToken = account.idToken
        Log.d("AccountLink", "idToken present:" + (idToken != null))
        val ignoreExist = true
        val force = false
        val listener = object : SyncApiClient.GoogleAccountLinkListener {
            override fun onSuccess() {
                showAccountLabel(account)
            }
            override fun onAlreadyLinked() {
                showAccountLabel(account)
            }
            // Another-client and not-linked both open the not-linked dialog here, whereas
            // linkAccount opens the another-client dialog for the former.
            override fun onAnotherClient() {
                showNotLinkedDialog()
            }
            override fun onNoneLinked() {
                showNotLinkedDialog()
            }
            override fun onDifferentAccount() {
                showDifferentAccountDialog()
            }
            override fun onFailure() {
                /* nothing to do */
            }
        }
        val apiClient = SyncApiClient.getInstance()
        apiClient.linkGoogleAccount(accountId, patientId, idToken, force, ignoreExist, listener)
    }

    /**
     * Stores its message, button texts and listeners in plain fields set by the factories, not in
     * arguments. That is why onCreate dismisses and rebuilds these dialogs after recreation.
     */
    internal class AlertDialogFragment : DialogFragment() {
        private var message: CharSequence? = null
        private var positiveText: CharSequence? = null
        private var neutralText: CharSequence? = null
        private var negativeText: CharSequence? = null
        private var positiveListener: DialogInterface.OnClickListener? = null
        private var neutralListener: DialogInterface.OnClickListener? = null
        private var negativeListener: DialogInterface.OnClickListener? = null

        /**
         * A button is added only if its text is non-null. A button with a null listener only
         * dismisses the dialog when pressed.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(requireActivity())
            builder.setMessage(message)
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, positiveListener)
            }
            if (neutralText != null) {
                builder.setNeutralButton(neutralText, neutralListener)
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, negativeListener)
            }
            return builder.create()
        }

        companion object {
            /**
             * The neutral text stays null, so this factory produces at most a positive and a
             * negative button.
             */
            fun createTwoButtonDialog(message: CharSequence?,
                                      positiveText: CharSequence?,
                                      negativeText: CharSequence?,
                                      positiveListener: DialogInterface.OnClickListener?,
                                      negativeListener: DialogInterface.OnClickListener? = null): AlertDialogFragment {
                val frag = AlertDialogFragment()
                frag.message = message
                frag.positiveText = positiveText
                frag.negativeText = negativeText
                frag.positiveListener = positiveListener
                frag.negativeListener = negativeListener
                return frag
            }
            /**
             * Used by showUnlinkDialog. The positive, neutral and negative listeners map to the
             * unlink, sign-out-only and cancel buttons in that order.
             */
            fun createThreeButtonDialog(message: CharSequence?,
                                        positiveText: CharSequence?,
                                        neutralText: CharSequence?,
                                        negativeText: CharSequence?,
                                        positiveListener: DialogInterface.OnClickListener?,
                                        neutralListener: DialogInterface.OnClickListener?,
                                        negativeListener: DialogInterface.OnClickListener? = null): AlertDialogFragment {
                val frag = AlertDialogFragment()
                frag.message = message
                frag.positiveText = positiveText
                frag.neutralText = neutralText
                frag.negativeText = negativeText
                frag.positiveListener = positiveListener
                frag.neutralListener = neutralListener
                frag.negativeListener = negativeListener
                return frag
            }
        }
    }

    /**
     * Also resets the buttons and label, because the server now has no Google link.
     */
    private fun showUnlinkCompleteMessage() {
        Toast.makeText(this, R.string.account_link_unlink_complete_message, Toast.LENGTH_LONG).show()
        resetLinkUi()
    }

    /**
     * The buttons are not changed here, because handleSignInResult already put them in the linked
     * state. The label reads the cached account, which the sign-in has just updated.
     */
    private fun showLinkCompleteMessage() {
        Toast.makeText(this, R.string.account_link_completion, Toast.LENGTH_LONG).show()
        val account = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(this)
        showAccountLabel(account)
        AccountLinkChecker().saveStatus(this, AccountLinkChecker.AccountLinkStatus.DONE)
    }

    /**
     * A failed link signs out and returns to the unlinked state, so the user can pick an account
     * again.
     */
    private fun showLinkFailedMessage() {
        Toast.makeText(this, R.string.account_link_failed_to_link_message, Toast.LENGTH_LONG).show()
        resetLinkUi()
    }

    private fun showUnlinkFailedMessage() {
        Toast.makeText(this, R.string.account_link_failed_to_unlink_message, Toast.LENGTH_LONG).show()
        resetLinkUi()
    }

    /**
     * Puts the screen in the unlinked state: the Google client is signed out, sign-in is enabled,
     * link-off is hidden and the label is hidden.
     */
    private fun resetLinkUi() {
        signInClient?.signOut()
        signInButton?.isEnabled = true
        linkOffButton?.visibility = View.INVISIBLE
        showAccountLabel(null)
    }

    /**
     * Confirming re-links the cached account with needToConfirm true. Cancel only dismisses, so
     * the buttons stay as they were.
     */
    private fun showAnotherClientDialog() {
        val message = this.getText(R.string.account_link_another_client_message)
        val positive = this.getText(R.string.account_link_button_change)
        val negative = this.getText(R.string.cancel)
        val positiveListener = android.content.DialogInterface.OnClickListener { _, _ ->
            val account = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(this)
            if (account != null) {
                linkAccount(account, true)
            }
        }
        AlertDialogFragment.createTwoButtonDialog(message,
            positive, negative, positiveListener).show(supportFragmentManager, "another client")
    }

    /**
     * Confirming re-links with needToConfirm true. Unlike the other two link dialogs, cancel here
     * also resets the UI and signs out.
     */
    private fun showNotLinkedDialog() {
        val message = this.getText(R.string.account_link_not_linked_message)
        val linkText = this.getText(R.string.account_link_button_link)
        val cancelText = this.getText(R.string.cancel)
        val positiveListener = android.content.DialogInterface.OnClickListener { _, _ ->
            val account = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(this)
            if (account != null) {
                linkAccount(account, true)
            }
        }
        val negativeListener = android.content.DialogInterface.OnClickListener { _, _ ->
            resetLinkUi()
        }
        val dialog = AlertDialogFragment.createTwoButtonDialog(message,
            linkText, cancelText, positiveListener, negativeListener)
        dialog.show(supportFragmentManager, "not linked")
    }

    /**
     * Same flow as showAnotherClientDialog but with its own message and tag. The tag must match
     * the map in onCreate.
     */
    private fun showDifferentAccountDialog() {
        val message = this.getText(R.string.account_link_different_message)
        val okText = this.getText(R.string.account_link_button_change)
        val cancelText = this.getText(R.string.cancel)
        val positiveListener = android.content.DialogInterface.OnClickListener { _, _ ->
            val account = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(this)
            if (account != null) {
                linkAccount(account, true)
            }
        }
        AlertDialogFragment.createTwoButtonDialog(message,
            okText, cancelText, positiveListener).show(supportFragmentManager, "different google account")
    }
}
