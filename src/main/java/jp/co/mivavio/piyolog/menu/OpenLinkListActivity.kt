/*
 * Shows the user's linked service accounts in a list, and a bottom sheet lets the user suspend,
 * resume or delete one of them. Loading runs as a chain of callbacks: the client list first, then
 * the link accounts, then one application-info request for each application id not yet cached.
 * Each request starts from the previous one's success callback, and the list is built only when
 * every id is resolved. A status change is written into the LinkedAccount at once, then sent to
 * the server. If the request fails, the status is put back from statusBeforeSync; if it succeeds,
 * the link accounts are reloaded through the same chain.
 */
package jp.co.mivavio.piyolog.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.image.SyncApiClient
import app.input2.ProgressDialogFragment
import app.model.DataManager
import app.model.LinkedAccount
import app.model.LinkedApp
import app.model.UserProfile
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.util.Calendar
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R

/**
 * Screen state lives in the fields below, and every callback in the chain reads or writes them.
 */
class OpenLinkListActivity : BaseActivity() {
    lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>
    lateinit var menuListView: ListView
    lateinit var menuClientNameTextView: TextView
    /**
     * The account whose menu is open, so that tapping the same row again hides the sheet instead
     * of reopening it.
     */
    private var selectedLinkAccount: LinkedAccount?= null
    /**
     * One slot shared by suspend, resume and delete, holding the status from before the most
     * recent change so onFailure can put it back.
     */
    private var statusBeforeSync: LinkedAccount.Status? = null
    var progressDialog: ProgressDialogFragment? = null

    /**
     * Stays null until the client list loads; profiles marked DELETED are dropped on load.
     */
    var clientInfos: List<UserProfile>? = null
    /**
     * Stays null until the link list loads; accounts marked DELETED are dropped, so row positions
     * index this filtered list.
     */
    var linkAccounts: List<LinkedAccount>? = null
    /**
     * Distinct application ids in the order first seen. The list is never cleared between reloads,
     * and an id is removed only when its lookup returns no result.
     */
    private val applicationIds: ArrayList<String> = ArrayList()
    /**
     * Cache of application info keyed by application id, kept across reloads, so a later reload
     * fetches only ids not already cached.
     */
    val applicationInfos: HashMap<String, LinkedApp> = HashMap<String, LinkedApp>()

    lateinit var listView: ListView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_open_link_list)

        val toolbar = findViewById<Toolbar>(R.id.top_bar).also{it.setTitle(R.string.fragment_account_menu_linked_services)}
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        listView = findViewById<ListView>(R.id.list_view)

        menuListView = findViewById<ListView>(R.id.menu_list)

        menuClientNameTextView = findViewById<TextView>(R.id.menu_title_text_view)


        val bottomSheet = findViewById<LinearLayout>(R.id.bottom_sheet)
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
        // The sheet starts hidden, and showLinkAccountMenu expands it.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

        // Starts the load chain: clients, then link accounts, then application infos.
        fetchClientInfos()

        // The position indexes linkAccounts directly, and the adapter was built from that same
        // list.
        listView.setOnItemClickListener { adapterView, view, position, id ->
            val linkAccountList = linkAccounts
            if(linkAccountList != null){
                val linkAccount = linkAccountList[position]
                showLinkAccountMenu(linkAccount)
            }
        }

    }

    private fun onAllDataLoaded(){
        progressDialog?.dismiss()
        refreshListAdapter()
    }

    /**
     * Builds a new adapter each time. If linkAccounts or clientInfos is still null, it returns
     * before the list's adapter is replaced, so the old rows stay on screen.
     */
    private fun refreshListAdapter(){
        val adapter = LinkAccountAdapter()
        adapter.setLinkAccounts(linkAccounts ?: return)
        adapter.setClientInfos(clientInfos ?: return)

        adapter.setApplicationInfos(applicationInfos ?: return)
        listView.adapter = adapter
    }

    private fun showLinkAccountMenu(linkAccount: LinkedAccount){
        // A second tap on the account whose sheet is showing closes the sheet and clears the
        // selection.
        if(selectedLinkAccount  == linkAccount && bottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN){
            selectedLinkAccount = null
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            return
        }
        // The menu positions map to the when branches below. An ACTIVE account gets 0 = stop; any
        // other status gets 0 = resume and 1 = delete. The click listener is replaced on every
        // call so that it captures this account.
        val options = ArrayList<String>()
        if(linkAccount.status == LinkedAccount.Status.ACTIVE){
            options.add(getString(R.string.activity_link_list_stop_link))
            menuListView.setOnItemClickListener { parent, view, position, id ->
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                when(position){
                    0 -> suspendLinkAccount(linkAccount)
                }
            }
        } else {
            options.add(getString(R.string.activity_link_list_resume_link))
            options.add(getString(R.string.menu_title_delete))
            menuListView.setOnItemClickListener { parent, view, position, id ->
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                when(position){
                    0 -> resumeLinkAccount(linkAccount)
                    1 -> confirmDeleteLinkAccount(linkAccount)
                }
            }
        }


        // If the client or application info is not found, this returns without expanding the
        // sheet, even though the menu listener above is already set.
        val clientInfo = findClientInfo(linkAccount.clientId) ?: return
        val applicationInfo = applicationInfos!!.get(linkAccount.applicationId)
        if(applicationInfo != null) {
            val menuAdapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, options)
            menuListView.adapter = menuAdapter
            // For example, app "Foo" and client "Taro" with support name "Bar" give the title "Foo
            // - Taro[Bar]".
            menuClientNameTextView.text = "${applicationInfo?.appNameJp} - ${clientInfo.name}[${clientInfo.supportName}]"

            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            selectedLinkAccount = linkAccount
        }


    }

    /**
     * Deletion happens only after the user confirms in this dialog; cancel changes nothing.
     */
    private fun confirmDeleteLinkAccount(linkAccount: LinkedAccount){
        val builder = AlertDialog.Builder(this)

        // タイトルを設定
        builder.setTitle(getString(R.string.acitvity_link_list_delete_link_confirm))

        // 削除ボタンの動作を設定
        builder.setPositiveButton(R.string.menu_title_delete) { dialog, which ->
            statusBeforeSync = linkAccount.status
            // The account is marked DELETED locally before the request, and syncLinkAccount's
            // onFailure restores the saved status.
            linkAccount.status = LinkedAccount.Status.DELETED
            syncLinkAccount(linkAccount)
        }

        // キャンセルボタンの動作を設定
        builder.setNegativeButton(R.string.cancel, null)

        // アラートダイアログを表示
        builder.show()
    }

    /**
     * Marks the account SUSPEND locally, after saving its old status for rollback, and then syncs
     * it.
     */
    private fun suspendLinkAccount(linkAccount: LinkedAccount){
        statusBeforeSync = linkAccount.status
        linkAccount.status = LinkedAccount.Status.SUSPEND
        syncLinkAccount(linkAccount)
    }

    /**
     * Marks the account ACTIVE locally, after saving its old status for rollback, and then syncs
     * it.
     */
    private fun resumeLinkAccount(linkAccount: LinkedAccount){
        statusBeforeSync = linkAccount.status
        linkAccount.status = LinkedAccount.Status.ACTIVE
        syncLinkAccount(linkAccount)
    }

    /**
     * Returns without a request or a dialog if DataManager has no userId or measurement.
     */
    private fun syncLinkAccount(linkAccount: LinkedAccount){
        val token = DataManager.getInstance().userId ?: return
        val measurement = DataManager.getInstance().measurement ?: return

        progressDialog = ProgressDialogFragment()
        // This dialog is dismissed either by onFailure or at the end of the reload chain in
        // fetchNextApplicationInfo.
        progressDialog!!.show(supportFragmentManager, "Progress")

        SyncApiClient.getInstance().updateLinkAccount(token, measurement, linkAccount.linkId, linkAccount.status, object : SyncApiClient.UpdateLinkListener {
            override fun onUpdated(linkId: String, status: LinkedAccount.Status) {
                // Success reloads only the link accounts (not the clients), which runs
                // collectApplicationIds and ends by rebuilding the list.
                fetchLinkAccounts()
            }

            override fun onFailure() {
                // Puts back the status saved before this change, so the local object matches the
                // server again.
                statusBeforeSync?.let { linkAccount.status = it }
                progressDialog?.dismiss()
            }
        })
    }

    /**
     * Linear search that returns the first profile with this clientId, or null when none matches
     * or clientInfos is not loaded.
     */
    private fun findClientInfo(clientId: Int): UserProfile?{
        clientInfos?.forEach {
            if(it.clientId == clientId){
                return it
            }
        }
        return null
    }

    /**
     * Adds only new ids: accounts with application ids A, B, A give [A, B]. It then starts
     * fetching the ones not cached.
     */
    private fun collectApplicationIds(){
        val linkAccountList = linkAccounts ?: return
        for(linkAccount in linkAccountList){
            if(!applicationIds.contains(linkAccount.applicationId)){
                applicationIds.add(linkAccount.applicationId)
            }
        }
        fetchNextApplicationInfo()
    }

    /**
     * Fetches the first uncached id and returns; that request's callback calls this again, so the
     * requests run one at a time. For example, with ids [A, B] and A cached, this fetches B. On
     * the next call nothing is uncached, so the chain finishes.
     */
    private fun fetchNextApplicationInfo(){
        for(applicationId in applicationIds){
            if(!applicationInfos.containsKey(applicationId)){
                fetchApplicationInfo(applicationId)
                return
            }
        }
        progressDialog?.dismiss()
        onAllDataLoaded()
    }

    private fun fetchApplicationInfo(applicationId: String){
        val token = DataManager.getInstance().userId ?: return
        val measurement = DataManager.getInstance().measurement ?: return

        SyncApiClient.getInstance().getLinkApplicationInfo(token, measurement, applicationId, object : SyncApiClient.LinkAppInfoListener {
            override fun onLoaded(linkedApp: LinkedApp?) {
                // Only a non-null result is cached; an id with no result is dropped before moving on.
                if(linkedApp != null) applicationInfos[applicationId] = linkedApp else applicationIds.remove(applicationId)
                // Dropping the id when the result is null is what lets this call move past it;
                // otherwise the loop would pick the same uncached id again.
                fetchNextApplicationInfo()
            }

            // A failure stops the chain, so the list is not rebuilt from this load.
            override fun onFailure() {
                progressDialog?.dismiss()
                Toast.makeText(this@OpenLinkListActivity, "Failed", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun fetchClientInfos(){
        val token = DataManager.getInstance().userId ?: return
        val measurement = DataManager.getInstance().measurement ?: return

        // A dialog that is already showing is reused, so the progress dialogs do not stack.
        if(progressDialog == null || !progressDialog!!.isAdded){
            progressDialog = ProgressDialogFragment()
            progressDialog!!.show(supportFragmentManager, "Progress")
        }

        SyncApiClient.getInstance().getClientList(token, measurement, object : SyncApiClient.ClientListListener {
            override fun onLoaded(list: List<UserProfile>?) {
                // A null list leaves clientInfos null, so refreshListAdapter later returns before
                // changing the list.
                clientInfos = list?.filter { userProfile -> userProfile.status != UserProfile.UserStatus.DELETED }

                fetchLinkAccounts()

            }

            override fun onFailure() {
                progressDialog?.dismiss()
                Toast.makeText(this@OpenLinkListActivity, "Failed", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun fetchLinkAccounts(){
        val token = DataManager.getInstance().userId ?: return
        val measurement = DataManager.getInstance().measurement ?: return

        SyncApiClient.getInstance().getLinkAccountList(token, measurement, object : SyncApiClient.LinkAccountListListener {
            override fun onLoaded(list: ArrayList<LinkedAccount>?) {
                // A null list leaves linkAccounts null, and collectApplicationIds then returns
                // without ending the chain.
                linkAccounts = list?.filter { linkAccount -> linkAccount.status != LinkedAccount.Status.DELETED }

                collectApplicationIds()
            }

            override fun onFailure() {
                progressDialog?.dismiss()
                Toast.makeText(this@OpenLinkListActivity, "Failed", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * The home (up) button finishes the activity; the event is still passed to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // メニューアイテムをクリックした際の処理を記述します。
        // ここでItemのIDを確認して適切な処理を実行します。
        when (item.itemId) {
            android.R.id.home -> {
                // 戻るボタンがクリックされた場合の処理
                this.finish()   // アクティビティを終了して前の画面に戻る
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Holds its own references to the activity's lists and map, set by refreshListAdapter before
     * the adapter is attached.
     */
    private class LinkAccountAdapter : BaseAdapter() {
        private var linkAccounts: List<LinkedAccount>? = null
        private var clientInfos: List<UserProfile>? = null
        private var applicationInfos: Map<String, LinkedApp>? = null

        /**
         * The same first-match lookup as the activity's, run against the profiles given to this
         * adapter.
         */
        private fun findClientInfo(clientId: Int): UserProfile?{
            clientInfos?.forEach{
                if(it.clientId == clientId){
                    return it
                }
            }
            return null
        }

        fun setApplicationInfos(applicationInfos: Map<String, LinkedApp>){
            this.applicationInfos = applicationInfos
        }

        fun setClientInfos(clientInfos: List<UserProfile>){
            this.clientInfos = clientInfos
        }

        fun setLinkAccounts(linkAccounts: List<LinkedAccount>?) {
            this.linkAccounts = linkAccounts
        }

        /**
         * Assumes setLinkAccounts got a non-null list; refreshListAdapter returns before attaching
         * the adapter when it would not.
         */
        override fun getCount(): Int {
            return linkAccounts!!.size
        }

        override fun getItem(position: Int): Any {
            return linkAccounts!!.get(position)
        }

        override fun getItemId(position: Int): Long {
            // The row id is the position, since the accounts carry no numeric key.
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val linkAccount = getItem(position) as LinkedAccount

            val layoutInflater = LayoutInflater.from(parent.context)
            // A new row is inflated on every call; convertView is not reused.
            val view: View = layoutInflater.inflate(R.layout.cell_link_account_list, parent, false)

            val appNameTextView = view.findViewById<TextView>(R.id.app_name_text_view)
            val nameTextView = view.findViewById<TextView>(R.id.name_text_view)
            val supportNameTextView = view.findViewById<TextView>(R.id.support_name_text_view)
            val linkedDateTextView = view.findViewById<TextView>(R.id.linked_date_text_view)

            // When an application has no cached info, its row shows fallback text instead of the
            // app name.
            val applicationInfo = applicationInfos?.get(linkAccount.applicationId)
            if(applicationInfo == null){
                appNameTextView.text = "Failed to load app info"
            } else {
                appNameTextView.text = applicationInfo.appNameJp
            }

            val clientInfo = findClientInfo(linkAccount.clientId)
            if(clientInfo == null){
                nameTextView.text = "Unknown"
                supportNameTextView.text = ""
            } else {
                nameTextView.text = clientInfo.name
                supportNameTextView.text = "[${clientInfo.supportName}]"

            }
            // createdAt is read as epoch milliseconds and shown in the device's date and time
            // formats.
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = linkAccount.createdAt
            val dateFormat = android.text.format.DateFormat.getDateFormat(parent.context)
            val timeFormat = android.text.format.DateFormat.getTimeFormat(parent.context)

            linkedDateTextView.text = "Linked at: ${dateFormat.format(calendar.time)} ${timeFormat.format(calendar.time)}"

            // A suspended account's app name is grayed, and its text is replaced with the name
            // followed by the suspended label.
            if(linkAccount.status == LinkedAccount.Status.SUSPEND){
                val suspendedString = parent.context.getString(R.string.activity_client_list_suspended)
                appNameTextView.setTextColor(ContextCompat.getColor(parent.context, R.color.gray))
                appNameTextView.text = "${applicationInfo?.appNameJp}${suspendedString}"
            }

            return view
        }
    }


}
