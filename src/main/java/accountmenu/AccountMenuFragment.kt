/*
 * Runs the account screen: it fills in the user id, builds three tappable lists that open other
 * screens or help pages, and asks SyncApiClient for the client profile using the baby's name and
 * measurement from DataManager. When the profile arrives, bindClientInfo shows it, caches it in
 * clientInfo and passes it to DataManager. Renaming and deleting both depend on that shared
 * DataManager state. A rename sends the new name to the server under a progress dialog and then
 * loads the profile again. Deletion needs more than ten taps and a confirmation, then marks the
 * client DELETED, wipes local data and ends the process.
 */
package accountmenu

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import app.billing.PurchaseManager
import app.common.Localizer
import app.image.SyncApiClient
import app.input2.ConfirmDialogFragment
import app.input2.ProgressDialogFragment
import app.model.DataManager
import app.model.MemberRole
import app.model.UserProfile

import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.menu.AccountLinkActivity
import jp.co.mivavio.piyolog.menu.ClientListActivity
import jp.co.mivavio.piyolog.menu.OpenLinkListActivity
import jp.co.mivavio.piyolog.menu.ShareCodeForSharingActivity
import jp.co.mivavio.piyolog.menu.ShareCodeForTakeoverActivity

import kotlin.system.exitProcess

class AccountMenuFragment : Fragment() {
    /**
     * Has a public getter but can only be set by showProgressDialog, so it always holds the most
     * recently shown dialog, which closeProgressDialog dismisses.
     */
    var progressDialog: ProgressDialogFragment? = null
        private set
    /**
     * These views are assigned in onCreateView, but only when the host activity is an
     * AppCompatActivity. Reading one before that throws UninitializedPropertyAccessException.
     */
    lateinit var piyoLogIdTextView: TextView
    lateinit var userNameTextView: TextView
    lateinit var supportNameTextView: TextView
    lateinit var editNameButton: ImageButton
    lateinit var deleteAccountButton: Button
    lateinit var shareListView: ListView
    lateinit var takeoverListView: ListView
    lateinit var openLinkListView: ListView

    /**
     * Stays null until bindClientInfo succeeds; editName does nothing while it is null.
     */
    private var clientInfo: UserProfile? = null
    /**
     * Counts delete-button taps since the screen was created or since the confirm dialog last
     * opened.
     */
    private var deleteTapCount = 0

    companion object Factory {
        fun create(): AccountMenuFragment = AccountMenuFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val contentView = inflater.inflate(R.layout.fragment_account_menu_top, container, false)
        val toolbar: Toolbar = contentView.findViewById(R.id.top_bar)
        toolbar.setTitle(R.string.fragment_menu_function_account_title)
        // If the host is not an AppCompatActivity, the bare layout is returned without a toolbar,
        // view fields, lists or click listeners.
        val activity = activity as? AppCompatActivity ?: return contentView
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        activity.supportActionBar?.setDisplayShowHomeEnabled(true)
        // Needed so that onOptionsItemSelected receives the toolbar's Up button.
        setHasOptionsMenu(true)

        piyoLogIdTextView             = contentView.findViewById(R.id.piyolog_id_text_view)
        piyoLogIdTextView.text = DataManager.getInstance().userId

        userNameTextView             = contentView.findViewById(R.id.name_text_view)
        supportNameTextView     = contentView.findViewById(R.id.support_name_text_view)
        editNameButton              = contentView.findViewById(R.id.edit_name_button)
        deleteAccountButton     = contentView.findViewById(R.id.delete_account_button)

        shareListView           = contentView.findViewById(R.id.share_list_view)
        takeoverListView        = contentView.findViewById(R.id.takeover_list_view)
        openLinkListView        = contentView.findViewById(R.id.open_link_list_view)

        // The fetch is asynchronous and its callbacks write to the view fields, so those fields
        // must be assigned first, as they are above.
        loadClientInfo()

        setupLists()

        editNameButton.setOnClickListener {
            editName()
        }

        deleteAccountButton.setOnClickListener {
            countDeleteTap()
        }

        // 無料ユーザーの場合はサブユーザー管理を表示しない
        if (!PurchaseManager.getInstance().isPremium()) {
            // Only the list is hidden; its adapter and click listener stay set.
            shareListView.visibility = View.GONE
        }

        return contentView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up button closes the host activity, and the call still falls through to the
            // superclass result.
            android.R.id.home -> {
                activity?.finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupLists() {
        setupShareList()
        setupTakeoverList()
        setupOpenLinkList()
    }

    private fun setupOpenLinkList() {
        val arrayList = ArrayList<String>()
        arrayList.add(getString(R.string.fragment_account_menu_linked_services))

        // A detached fragment returns here before the adapter is set, leaving the list empty.
        val context = context ?: return
        val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, arrayList)
        openLinkListView.adapter = adapter
        // There is only one entry, so the position is ignored.
        openLinkListView.setOnItemClickListener { _, _, position, _ ->
            openOpenLinkList()
        }
    }

    private fun setupShareList() {
        val arrayList = ArrayList<String>()
        arrayList.add(getString(R.string.fragment_account_menu_code_for_sharing))
        arrayList.add(getString(R.string.fragment_account_menu_users))

        // The help entry is added only for Japanese or English. In other locales, position 2 never
        // exists and openShareHelp cannot be reached.
        if (Localizer.getInstance().isJapanese || Localizer.getInstance().isEnglish) {
            arrayList.add(getString(R.string.fragment_account_menu_how_to_share))
        }

        val context = context ?: return
        val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, arrayList)
        shareListView.adapter = adapter
        shareListView.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                0   -> openShareCodeForSharing()
                1   -> openClientList()
                2   -> openShareHelp()
            }
        }
    }

    private fun setupTakeoverList() {
        val arrayList = ArrayList<String>()
        arrayList.add(getString(R.string.fragment_account_menu_account_link))
        arrayList.add(getString(R.string.fragment_account_menu_code_for_takeover))

        // Same locale rule as the share list: without it, the list has two rows and
        // openTakeoverHelp is unreachable.
        if (Localizer.getInstance().isJapanese || Localizer.getInstance().isEnglish) {
            arrayList.add(getString(R.string.fragment_account_menu_how_to_takeover))
        }

        val context = context ?: return
        val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, arrayList)
        takeoverListView.adapter = adapter
        takeoverListView.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                0   -> openAccountLink()
                1   -> openShareCodeForTakeover()
                2   -> openTakeoverHelp()
            }
        }
    }

    /**
     * Shows a dialog with an EditText prefilled with the cached name; confirming passes the edited
     * profile to updateClientName.
     */
    private fun editName() {
        val clientInfo = clientInfo ?: return
        val context = context ?: return

        val editText = EditText(context)
        editText.setText(clientInfo.name, TextView.BufferType.NORMAL)
        AlertDialog.Builder(context)
            .setTitle(getString(R.string.activity_client_list_edit_user_name))
            .setView(editText)
            .setPositiveButton(R.string.ok,
                DialogInterface.OnClickListener { dialog, whichButton ->
                    val name = editText.text.toString()
                    // Blank input closes the dialog with no change and no request.
                    if (name.isEmpty()) return@OnClickListener
                    // The cached profile object is changed in place before the server answers; the
                    // reload after the update replaces it.
                    clientInfo.name = name
                    updateClientName(clientInfo)
                })
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun openClientList() {
        val context = context ?: return
        startActivity(Intent(context, ClientListActivity::class.java))
    }

    private fun openShareCodeForSharing() {
        val context = context ?: return
        startActivity(Intent(context, ShareCodeForSharingActivity::class.java))
    }

    private fun openShareCodeForTakeover() {
        val context = context ?: return
        startActivity(Intent(context, ShareCodeForTakeoverActivity::class.java))
    }

    private fun openShareHelp() {
        // The URL comes from a string resource and is handed to whichever app handles ACTION_VIEW
        // for it.
        val url = getString(R.string.share_help_url)
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    private fun openTakeoverHelp() {
        val url = getString(R.string.takeover_help_url)
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    private fun openAccountLink() {
        val context = context ?: return
        startActivity(Intent(context, AccountLinkActivity::class.java))
    }

    private fun openOpenLinkList() {
        val context = context ?: return
        startActivity(Intent(context, OpenLinkListActivity::class.java))
    }

    private fun loadClientInfo() {
        // If either the baby profile or the measurement is missing, the method returns silently
        // and the labels keep their layout defaults.
        val baby = DataManager.getInstance().babyProfile ?: return
        val measurement = DataManager.getInstance().measurement ?: return
        SyncApiClient.getInstance().getClientInfo(baby.name, measurement, object : SyncApiClient.ClientInfoListener {
            override fun onFailure() {
                showLoadError()
            }
            override fun onLoaded(userProfile: UserProfile?) {
                // A null profile is handled the same as a network failure.
                if (userProfile == null) {
                    showLoadError()
                    return
                }
                bindClientInfo(userProfile)
            }
        })
    }

    // データの読み込みに失敗したとき
    private fun showLoadError() {
        // Sets a fixed English message in the name field and hides the support name;
        // editNameButton keeps whatever visibility it had.
        userNameTextView.text = "Failed To Load"
        supportNameTextView.visibility = View.INVISIBLE
    }

    // 画面にユーザー情報を表示する
    private fun bindClientInfo(userProfile: UserProfile) {
        // Cached so that editName can prefill and edit this profile.
        clientInfo = userProfile

        userNameTextView.text = userProfile.name
        supportNameTextView.visibility = View.VISIBLE
        // The support name is wrapped in square brackets, so a value X is shown as "[X]".
        supportNameTextView.text = "[" + userProfile.supportName + "]"
        editNameButton.visibility = View.VISIBLE

        // Admins are shown in pink and all other roles in blue. If the fragment has detached, both
        // branches return before DataManager.setClientInfo runs.
        if (userProfile.role == MemberRole.ADMIN) {
            val context = context ?: return
            userNameTextView.setTextColor(ContextCompat.getColor(context, R.color.baby_color_pink))
        } else {
            val context = context ?: return
            userNameTextView.setTextColor(ContextCompat.getColor(context, R.color.baby_color_blue))
        }

        DataManager.getInstance().setClientInfo(userProfile)
    }

    private fun showProgressDialog() {
        // Each call creates a fresh dialog under the "Progress" tag and replaces the stored
        // reference.
        progressDialog = ProgressDialogFragment()
        progressDialog?.show(parentFragmentManager, "Progress")
    }

    private fun closeProgressDialog() {
        progressDialog?.dismiss()
    }

    /**
     * Sends only the client id and the new name, with null for the other two fields.
     */
    private fun updateClientName(userProfile: UserProfile) {
        val piyoLogId = DataManager.getInstance().userId ?: return
        val measurement = DataManager.getInstance().measurement ?: return
        showProgressDialog()
        SyncApiClient.getInstance().updateClient(piyoLogId, measurement, userProfile.clientId, userProfile.name,
            null, null, object : SyncApiClient.UpdateClientListener {
                // Success and failure are handled alike: close the dialog and reload. After a
                // failed update, the screen therefore shows the server's name again instead of the
                // edited one.
                override fun onFailure() {
                    closeProgressDialog()
                    loadClientInfo()
                }
                override fun onUpdated(userProfile: UserProfile) {
                    closeProgressDialog()
                    loadClientInfo()
                }
            })
    }

    /**
     * Taps 1 through 10 each show a toast. The eleventh tap makes the count 11, which passes the
     * check, resets it to 0 and opens the confirmation.
     */
    private fun countDeleteTap() {
        deleteTapCount++
        if (deleteTapCount > 10) {
            deleteTapCount = 0
            showDeleteConfirm()
        }
        else {
            Toast.makeText(context, R.string.account_delete_count, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showDeleteConfirm() {
        val title = getString(R.string.account_delete_alert_title)
        val message = getString(R.string.account_delete_alert_message)
        // Only the click handler passed here calls deleteAccount; dismissing the dialog any other
        // way deletes nothing.
        val dialog = ConfirmDialogFragment.newInstance(title, message,
            DialogInterface.OnClickListener { dialog, which ->
                deleteAccount()
            })
        dialog.show(parentFragmentManager, "Account")
    }

    private fun clearDataAndExit() {
        // Clears the in-memory data first, then the "PiyoLogData" preferences file.
        DataManager.getInstance().clear()
        val prefs = requireContext().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        // commit writes to disk synchronously, so the clear finishes before exitProcess stops the
        // process; apply could leave the write unfinished.
        prefs.edit().clear().commit()
        // Ends the whole process with status 0 rather than just finishing the activity.
        exitProcess(0)
    }

    private fun deleteAccount() {
        val piyoLogId = DataManager.getInstance().userId ?: return
        val measurement = DataManager.getInstance().measurement ?: return
        showProgressDialog()
        // Passes measurement.value in the client-id slot, null for the name and the DELETED
        // status.
        SyncApiClient.getInstance().updateClient(piyoLogId, measurement, measurement.value, null,
            null, UserProfile.UserStatus.DELETED, object : SyncApiClient.UpdateClientListener {
                // Both outcomes call clearDataAndExit, so local data is erased and the app exits
                // even if the server request fails.
                override fun onFailure() {
                    clearDataAndExit()
                }
                override fun onUpdated(userProfile: UserProfile) {
                    clearDataAndExit()
                }
            })
    }

}
