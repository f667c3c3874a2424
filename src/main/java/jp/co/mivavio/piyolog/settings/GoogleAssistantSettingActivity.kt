/*
 * Lets the user link a Google account to the app's sync account and choose which baby the
 * assistant settings apply to. onCreate builds a sign-in client that asks for email and an ID
 * token, and prepares a hidden list of babies that are not deleted, sorted by createdAt. onStart
 * either restarts interactive sign-in for an expired cached account or links a cached one
 * silently; an interactive result comes back through onActivityResult to linkAccount. Both link
 * paths send the ID token to SyncApiClient, and once linked, loadAssistantSettings fetches the
 * stored choice and refreshBabyList checks the matching row. Tapping a row saves a new choice,
 * while the sign-in flag, the single progress dialog and the button's enabled state are shared by
 * all these callbacks.
 */
package jp.co.mivavio.piyolog.settings

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.SignInButton
import app.input2.ProgressDialogFragment
import com.google.android.gms.common.api.ApiException
import io.realm.RealmResults
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.menu.AccountLinkActivity
import app.model.Baby
import app.model.DataManager
import app.image.LegacyBabyUnitSettings
import app.image.SyncApiClient
import com.google.android.gms.tasks.Task

class GoogleAssistantSettingActivity : BaseActivity() {
    private var signInClient: GoogleSignInClient? = null
    private var signInButton: SignInButton? = null
    private var progressDialog: ProgressDialogFragment? = null
    /**
     * Set just before the sign-in screen is launched and cleared when its SIGN_IN result arrives,
     * so onStart does not launch a second sign-in while one is outstanding.
     */
    private var signInInProgress = false

    private var accountLabel: TextView? = null

    lateinit var selectBabyListView: ListView
    lateinit var selectBabyTextView: TextView

    private var babyAdapter: ArrayAdapter<String>? = null
    /**
     * Live Realm results queried once in onCreate; list positions index straight into them because
     * refreshBabyList adds names in the same order.
     */
    lateinit var babies: RealmResults<Baby>
    /**
     * Last settings loaded from or saved to the server; its babyId decides which row
     * refreshBabyList checks, and while it is null no saved choice exists.
     */
    private var selectedBaby: LegacyBabyUnitSettings? = null

    /**
     * Request code for the sign-in intent, matched in onActivityResult.
     */
    private val SIGN_IN = 12093
    /**
     * Request code handed to the Play services error dialog.
     */
    private val REQUEST_GOOGLE_PLAY_SERVICES = 18245

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_google_assistant_setting_activity)

        val toolbar = findViewById<Toolbar>(R.id.top_bar)
        setSupportActionBar(toolbar)
        // Configure the action bar and set its title
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setTitle(getString(R.string.fragment_setting_google_assistant_settings))

        // Sign-in options based on the default sign-in, configured with the server client id
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(getString(R.string.google_oauth_server_client_id))
            .build()

        signInClient = GoogleSignIn.getClient(this, gso)

        this.signInButton = findViewById(R.id.google_sign_in_button)

        signInButton?.setOnClickListener { startSignIn() }

        this.accountLabel = findViewById(R.id.google_account_label)

        this.selectBabyListView = findViewById<ListView>(R.id.select_baby_list_view)!!
        this.selectBabyTextView = findViewById(R.id.select_baby_text_view)!!

        // Both stay hidden until loadAssistantSettings shows them after a successful or existing
        // link.
        selectBabyListView.visibility = View.INVISIBLE
        selectBabyTextView.visibility = View.INVISIBLE

        // The same ordered results back both the adapter rows and the click lookup.
        this.babies = DataManager.getInstance()
            .realm
            .where(Baby::class.java)
            .equalTo("deleted", false)
            .findAll()
            .sort("createdAt")

        this.selectBabyListView.choiceMode = ListView.CHOICE_MODE_SINGLE

        // Starts empty; refreshBabyList fills it once settings have loaded or failed to load.
        val babyNames = ArrayList<String>()
        babyAdapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked, babyNames)
        selectBabyListView.adapter = babyAdapter
        // Saving starts on the tap itself; after the server answers, refreshBabyList rebuilds the
        // rows and checks the row matching whatever selectedBaby then holds.
        selectBabyListView.setOnItemClickListener { parent, view, position, id ->
            val baby = babies[position]!!

            this.saveSelectedBaby(baby.babyId)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.d("AccountLink", "on activity result:" + requestCode)

        // Only the sign-in request code is handled; other codes just reach the super call above.
        when (requestCode) {
            SIGN_IN -> {
                Log.d("AccountLink", "on google sign in result")
                // Cleared before handling so a later onStart may start sign-in again.
                signInInProgress = false
                val result = GoogleSignIn.getSignedInAccountFromIntent(data)
                this.handleSignInResult(result)
            }
        }
    }

    private fun handleSignInResult(result: Task<GoogleSignInAccount>) {
        Log.d("AccountLink", "handle google sign in result")
        try {
            // getResult throws ApiException when sign-in failed, which signs the client out and
            // re-enables the button through resetSignIn.
            val account = result.getResult(ApiException::class.java)
            if (account != null) {
                // Disabled before linking so a second tap can't start another sign-in while the
                // request is in flight. A failed result returns the screen to its signed-out state.
                signInButton?.isEnabled = false
                linkAccount(account, false)
            }
            else {
                Log.d("AccountLink", "no account")
            }
        }
        catch (e: ApiException) {
            Log.w("GoogleSignIn", "result : failed code=" + e.statusCode)
            resetSignIn()
        }
    }

    override fun onStart() {
        super.onStart()

        // Null here means no cached account, which leaves the screen signed out with the button
        // enabled.
        val signedIn = GoogleSignIn.getLastSignedInAccount(this)

        // An expired account goes through interactive sign-in again. Any other cached account
        // is linked silently, without the progress dialog.
        if (signedIn != null && signedIn.isExpired()) {
            if (!signInInProgress) {
                startSignIn()
            }
        }
        else if (signedIn != null) {
            signInButton?.isEnabled = false
            linkSilently(signedIn)
        }
    }

    private fun startSignIn() {
        // When Play services are unavailable nothing is launched and the in-progress flag stays
        // false.
        if (!checkPlayServices()) {
            return
        }

        val signInIntent = signInClient?.signInIntent
        if (signInIntent != null) {
            // The flag is set only when an intent is actually launched.
            signInInProgress = true
            startActivityForResult(signInIntent, SIGN_IN)
        }
    }

    private fun updateAccountLabel(account: GoogleSignInAccount?) {
        // A null account hides the label and the baby list; a non-null one shows only the label,
        // with the email appended straight after the label text, while the list is revealed by
        // loadAssistantSettings.
        if (account == null) {
            accountLabel?.visibility = View.INVISIBLE
            selectBabyTextView.visibility = View.INVISIBLE
            selectBabyListView.visibility = View.INVISIBLE
        }
        else {
            accountLabel?.visibility = View.VISIBLE
            accountLabel?.text = getString(R.string.account_link_google_account_label_text) + account.email
        }
    }

    /**
     * Unlike linkAccount, this shows no progress or toast. On success or an existing link it goes
     * straight to loading the settings, and failure re-enables the sign-in button.
     */
    private fun linkSilently(acct: GoogleSignInAccount) {
        signInButton?.isEnabled = false
        // Returns without contacting the server when either value is missing.
        val userId = DataManager.getInstance().getUserId() ?: return
        val measurement = DataManager.getInstance().getMeasurement() ?: return
        val idTokenString = acct.idToken

        // Same call as linkAccount except that relink is false and the fifth argument is true.
        SyncApiClient.getInstance().linkGoogleAccount(userId, measurement, idTokenString, false, true,
            object : SyncApiClient.GoogleAccountLinkListener {
                override fun onFailure() {
                    signInButton?.isEnabled = true
                }

                // Conflict outcomes still raise dialogs on this silent path, and their confirm
                // buttons go on to linkAccount with relink true.
                override fun onNoneLinked() {
                    showNotLinkedDialog()
                }

                override fun onAnotherClient() {
                    showAnotherClientDialog()
                }

                override fun onAlreadyLinked() {
                    updateAccountLabel(acct)
                    loadAssistantSettings(acct)
                }

                override fun onDifferentAccount() {
                    showDifferentAccountDialog()
                }

                override fun onSuccess() {
                    updateAccountLabel(acct)
                    loadAssistantSettings(acct)
                }
            })
    }

    /**
     * relink is false for a fresh sign-in result and true when the user confirms one of the
     * conflict dialogs. Progress appears only after both ids are found, so the early returns leave
     * no dialog open.
     */
    private fun linkAccount(acct: GoogleSignInAccount, relink: Boolean) {
        Log.d("AccountLink", "try to link google account")
        val userId = DataManager.getInstance().getUserId() ?: return
        val measurement = DataManager.getInstance().getMeasurement() ?: return

        showProgress()

        val idTokenString = acct.idToken

        SyncApiClient.getInstance().linkGoogleAccount(userId, measurement, idTokenString, relink, false,
            object : SyncApiClient.GoogleAccountLinkListener {
                // Each outcome dismisses the progress dialog before showing its toast or dialog.
                override fun onFailure() {
                    hideProgress()
                    showLinkFailure()
                }

                override fun onNoneLinked() {
                    hideProgress()
                    showNotLinkedDialog()
                }

                override fun onAnotherClient() {
                    hideProgress()
                    showAnotherClientDialog()
                }

                // Already linked is handled exactly like a new link.
                override fun onAlreadyLinked() {
                    hideProgress()
                    showLinkCompleted()
                }

                override fun onDifferentAccount() {
                    hideProgress()
                    showDifferentAccountDialog()
                }

                override fun onSuccess() {
                    hideProgress()
                    showLinkCompleted()
                }
            })
    }

    /**
     * Only one progress dialog exists at a time: a call while one is showing does nothing, and the
     * next hideProgress dismisses it for every caller.
     */
    private fun showProgress() {
        if (progressDialog != null) {
            return
        }

        progressDialog = ProgressDialogFragment.newInstance(getString(R.string.activity_setup_loading))
        progressDialog?.show(supportFragmentManager, "progress")
    }

    private fun hideProgress() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            // Cleared so the next showProgress creates a fresh dialog.
            progressDialog = null
        }
    }

    private fun showLinkFailure() {
        Toast.makeText(this, R.string.account_link_failed_to_link_message, Toast.LENGTH_LONG)
            .show()
        // A failed link also signs out and returns the screen to its signed-out state.
        resetSignIn()
    }

    private fun showLinkCompleted() {
        Toast.makeText(this, R.string.account_link_completion, Toast.LENGTH_LONG).show()

        // Uses the currently cached account rather than the one passed to linkAccount; if none is
        // cached the label and list are hidden and no settings load.
        val account = GoogleSignIn.getLastSignedInAccount(this)
        updateAccountLabel(account)
        if (account != null) {
            loadAssistantSettings(account)
        }
    }

    private fun showNotLinkedDialog() {
        // Only this dialog gives its cancel button an action, signing out through resetSignIn; the
        // other two conflict dialogs leave the sign-in state as it is on cancel.
        AccountLinkActivity.AlertDialogFragment.createTwoButtonDialog(
            getText(R.string.account_link_not_linked_message),
            getText(R.string.account_link_button_link),
            getText(R.string.cancel),
            { dialog, which ->
                val account = GoogleSignIn.getLastSignedInAccount(this@GoogleAssistantSettingActivity)
                // Confirming re-links the cached account with relink true; without a cached
                // account the button does nothing.
                if (account != null) {
                    linkAccount(account, true)
                }
            },
            { dialog, which -> resetSignIn() }).show(
            supportFragmentManager,
            "not linked"
        )
    }

    private fun showAnotherClientDialog() {
        AccountLinkActivity.AlertDialogFragment.createTwoButtonDialog(
            getText(R.string.account_link_another_client_message),
            getText(R.string.account_link_button_change),
            getText(R.string.cancel),
            { dialog, which ->
                val account = GoogleSignIn.getLastSignedInAccount(this@GoogleAssistantSettingActivity)
                // Re-links with relink true, as in the not-linked dialog.
                if (account != null) {
                    linkAccount(account, true)
                }
            }
        ).show(supportFragmentManager, "different google account")
    }

    private fun showDifferentAccountDialog() {
        AccountLinkActivity.AlertDialogFragment.createTwoButtonDialog(
            getText(R.string.account_link_different_message),
            getText(R.string.account_link_button_change),
            getText(R.string.cancel),
            { dialog, which ->
                val account = GoogleSignIn.getLastSignedInAccount(this@GoogleAssistantSettingActivity)
                // Re-links with relink true, as in the not-linked dialog.
                if (account != null) {
                    linkAccount(account, true)
                }
            }
        ).show(supportFragmentManager, "different google account")
    }

    /**
     * signOut clears the cached account, so the next onStart finds none and does not link
     * silently.
     */
    private fun resetSignIn() {
        signInClient?.signOut()
        signInButton?.isEnabled = true
        updateAccountLabel(null)
    }

    /**
     * Returns true only when Play services report SUCCESS.
     */
    private fun checkPlayServices(): Boolean {
        val googleApi = GoogleApiAvailability.getInstance()
        val result = googleApi.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            // These three and user-resolvable codes get a resolution dialog. Any other failure code
            // stops sign-in without telling the user.
            if (result == ConnectionResult.SERVICE_MISSING
                || result == ConnectionResult.API_UNAVAILABLE
                || result == ConnectionResult.SERVICE_DISABLED
                || googleApi.isUserResolvableError(result)) {
                // getErrorDialog may return null for a code without a dialog, hence the safe call.
                val dialog = googleApi.getErrorDialog(this, result, REQUEST_GOOGLE_PLAY_SERVICES, null)
                dialog?.show()
            }

            return false
        }

        return true
    }

    /**
     * The list is shown before the request, so the heading and rows appear at once; on failure
     * selectedBaby keeps its earlier value (null on the first load) and the rows are still filled.
     */
    private fun loadAssistantSettings(account: GoogleSignInAccount) {
        selectBabyTextView.visibility = View.VISIBLE
        selectBabyListView.visibility = View.VISIBLE

        this.showProgress()

        // Authenticates with the ID token requested through requestIdToken in onCreate.
        SyncApiClient.getInstance().getGoogleAssistantSettings(account.idToken, object : SyncApiClient.AssistantSettingsListener {
            override fun onLoaded(settings: LegacyBabyUnitSettings) {
                selectedBaby = settings
                hideProgress()
                refreshBabyList()
            }

            override fun onFailure() {
                hideProgress()
                refreshBabyList()
            }
        })
    }

    /**
     * Rebuilds all rows from babies and checks the one whose id matches selectedBaby. Example:
     * babies A (id a) and B (id b) with a selected id of b give rows [A, B], checkedPosition 1,
     * and row 1 checked.
     */
    private fun refreshBabyList() {
        babyAdapter?.clear()

        var checkedPosition = -1
        val selectedBabyId = if (selectedBaby != null) selectedBaby!!.babyId else ""

        // With duplicate ids, the last matching index wins.
        for (i in 0 until babies.size) {
            val baby = babies[i]!!
            babyAdapter?.add(baby.nicknameValue)
            if (baby.babyId == selectedBabyId) {
                checkedPosition = i
            }
        }

        babyAdapter?.notifyDataSetChanged()

        // With no match, setItemChecked is not called and the list's current check state is left
        // as it is.
        if (checkedPosition >= 0) {
            this.selectBabyListView.setItemChecked(checkedPosition, true)
        }
    }

    /**
     * Needs a cached account for its token; without one it shows a short error toast and sends
     * nothing.
     */
    private fun saveSelectedBaby(babyId: String) {
        val account = GoogleSignIn.getLastSignedInAccount(this)
        if (account == null) {
            Toast.makeText(this, "エラー", Toast.LENGTH_SHORT).show()
            return
        }

        // The settings carry the tapped baby's id and are filled by loadSharedUnits before being
        // sent.
        val settings = LegacyBabyUnitSettings(babyId)
        settings.loadSharedUnits()

        showProgress()

        SyncApiClient.getInstance().setGoogleAssistantSettings(account.idToken, settings, object :
            SyncApiClient.SetSettingsListener {
            override fun onSuccess() {
                // selectedBaby changes only on success; on failure it keeps its old value and the
                // list is rebuilt from that.
                selectedBaby = settings
                hideProgress()
                refreshBabyList()
            }

            override fun onFailure() {
                Toast.makeText(applicationContext, "エラー", Toast.LENGTH_SHORT).show()
                hideProgress()
                refreshBabyList()
            }
        })
    }
}
