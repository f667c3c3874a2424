/*
 * Shows the client list to an admin member and lets them rename clients, grant admin rights,
 * suspend, resume or delete them. onCreate sets up the toolbar and a hidden bottom sheet. Then
 * loadClients fetches the list through SyncApiClient, drops deleted and supporter entries and
 * hands the result to ClientAdapter. Tapping a row calls selectClient, which fills the bottom
 * sheet with actions chosen by status and role; tapping the same row again hides it. Each action
 * changes the UserProfile locally, then sends one updateClient request behind the shared progress
 * dialog and reloads the list on success.
 */
package jp.co.mivavio.piyolog.menu

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.image.SyncApiClient
import app.input2.ProgressDialogFragment
import app.model.DataManager
import app.model.MemberRole
import app.model.UserProfile
import app.model.UserProfile.UserStatus
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R

class ClientListActivity : BaseActivity() {

    lateinit var listView: ListView
    lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>
    lateinit var menuListView: ListView
    lateinit var menuClientNameTextView: TextView

    /**
     * Filtered list from the last successful load, null until then. Its order matches the list
     * view rows, so a tapped position indexes straight into it.
     */
    var clients: List<UserProfile>? = null
    /**
     * Client whose actions the bottom sheet is showing, or null when the sheet is hidden.
     * Comparing against it lets a second tap on the same row close the sheet.
     */
    private var selectedClient: UserProfile? = null
    /**
     * Most recent progress dialog. Each request path dismisses it when it finishes, and
     * loadClients checks it before deciding to show a new one.
     */
    var progressDialog: ProgressDialogFragment? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_client_list)

        val toolbar = findViewById<Toolbar>(R.id.top_bar)
        toolbar.setTitle(R.string.activity_client_list_title)
        setSupportActionBar(toolbar)

        // The action bar is non-null because setSupportActionBar was just given the toolbar. The
        // up arrow it enables is handled in onOptionsItemSelected.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        listView = findViewById(R.id.list_view)
        menuListView = findViewById(R.id.menu_list)
        menuClientNameTextView = findViewById(R.id.menu_title_text_view)
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.bottom_sheet))
        // The sheet starts hidden and is only expanded by selectClient after a row is tapped.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

        loadClients()

        // Position i indexes clients directly because ClientAdapter shows that same list in the
        // same order. If clients is still null, the tap is ignored.
        listView.setOnItemClickListener { adapterView, view, i, l ->
            clients?.get(i)?.let { selectClient(it) }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        // Home still falls through to the superclass after finish, so the returned value comes
        // from BaseActivity.
        return super.onOptionsItemSelected(item)
    }

    private fun showClients() {
        clients?.size?.let { Log.d("clients", "count=${it}") }
        val adapter = ClientAdapter().apply {
            // This return exits showClients itself, not just the apply block. With no loaded list,
            // the list view keeps its previous adapter.
            setClients(clients ?: return)
        }
        listView.adapter = adapter
    }

    private fun selectClient(client: UserProfile) {
        // Without a current measurement the tap does nothing at all, not even hiding an open
        // sheet.
        val measurement = DataManager.getInstance().measurement ?: return

        val bottomMenuTitles: MutableList<String>
        if (selectedClient == client) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            selectedClient = null
        } else {
            bottomMenuTitles = ArrayList()
            // Example: an active non-admin client who is not the current member gets three
            // entries, in this order: grant admin, edit name and stop sharing.
            if (client.status === UserStatus.ACTIVE) {
                if (client.role === MemberRole.ADMIN) {
                    bottomMenuTitles.add(getString(R.string.activity_client_list_edit_user_name))
                    // The current member's own row, where clientId equals measurement.value,
                    // leaves out stop sharing, so its listener only ever receives index 0.
                    if (measurement.value != client.clientId) bottomMenuTitles.add(getString(R.string.activity_client_list_stop_sharing))
                    // Each branch installs its own listener. Its indices must line up with the
                    // order in which the titles were added above, or a tap would run the wrong
                    // action.
                    menuListView.onItemClickListener = object : AdapterView.OnItemClickListener {
                        override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                            // The sheet is hidden and the selection cleared before acting, so the
                            // next tap on any row opens the sheet again.
                            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                            selectedClient = null
                            when (i) {
                                0 -> {
                                    editClientName(client)
                                }
                                1 -> {
                                    suspendClient(client)
                                }
                            }
                        }
                    }
                } else {
                    bottomMenuTitles.add(getString(R.string.activity_client_list_grant_admin_rights_title))
                    bottomMenuTitles.add(getString(R.string.activity_client_list_edit_user_name))
                    // For the current member's own row in this branch, only grant admin and edit
                    // name are listed, so index 2 never arrives.
                    if (measurement.value != client.clientId) bottomMenuTitles.add(getString(R.string.activity_client_list_stop_sharing))
                    menuListView.onItemClickListener = object : AdapterView.OnItemClickListener {
                        override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                            selectedClient = null
                            when (i) {
                                0 -> {
                                    confirmGrantAdmin(client)
                                }
                                1 -> {
                                    editClientName(client)
                                }
                                2 -> {
                                    suspendClient(client)
                                }
                            }
                        }
                    }
                }
            } else {
                // Clients that are not ACTIVE are offered resume sharing and delete instead.
                bottomMenuTitles.add(getString(R.string.activity_client_list_resume_sharing))
                bottomMenuTitles.add(getString(R.string.activity_client_list_delete_user))
                menuListView.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                        selectedClient = null
                        when (i) {
                            0 -> {
                                reactivateClient(client)
                            }
                            1 -> {
                                confirmDeleteClient(client)
                            }
                        }
                    }
                }
            }
            // The menu adapter is rebuilt on every open because the titles depend on the selected
            // client.
            val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, bottomMenuTitles)
            menuListView.adapter = adapter
            menuClientNameTextView.text = client.name
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            selectedClient = client
        }
    }

    /**
     * The role is only sent after OK is pressed; cancel leaves the client untouched.
     */
    private fun confirmGrantAdmin(client: UserProfile) {
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.activity_client_list_grant_admin_rights_message))
                .setPositiveButton(R.string.ok) { _, _ ->
                    updateClientRole(client, MemberRole.ADMIN)
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    private fun editClientName(client: UserProfile) {
        val editText = EditText(this)
        editText.setText(client.name, TextView.BufferType.NORMAL)
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.activity_client_list_edit_user_name))
                .setView(editText)
                .setPositiveButton(R.string.ok) { _, _ ->
                    val name = editText.text.toString()
                    // An empty name closes the dialog without changing the client or sending
                    // anything.
                    if (name.isEmpty()) {
                        return@setPositiveButton
                    }
                    // The object is changed before sending because saveClientName reads
                    // client.name to build the request.
                    client.name = name
                    saveClientName(client)
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    private fun confirmDeleteClient(client: UserProfile) {
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.activity_client_list_delete_user_confirm))
                .setPositiveButton(R.string.menu_title_delete) { _, _ ->
                    client.status = UserStatus.DELETED
                    // updateClientStatus sends client.status, so the status is set first. The next
                    // load then filters DELETED clients out of the list.
                    updateClientStatus(client)
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    private fun reactivateClient(client: UserProfile) {
        // Sets the status locally, then sends it through the shared status update path.
        client.status = UserStatus.ACTIVE
        updateClientStatus(client)
    }

    private fun suspendClient(client: UserProfile) {
        client.status = UserStatus.SUSPEND
        updateClientStatus(client)
    }

    private fun saveClientName(client: UserProfile) {
        // Returns before any dialog is shown when there is no user id or no measurement.
        val familyId = DataManager.getInstance().userId ?: return
        val measurement = DataManager.getInstance().measurement ?: return

        progressDialog = ProgressDialogFragment()
        progressDialog!!.show(supportFragmentManager, "Progress")

        // The update methods each pass one of name, role or status and null for the other two;
        // here only the name is given.
        SyncApiClient.getInstance().updateClient(familyId, measurement, client.clientId, client.name, null, null, object : SyncApiClient.UpdateClientListener {
            override fun onUpdated(client: UserProfile?) {
                // The reload's onLoaded dismisses the progress dialog. On failure this path only
                // dismisses it, with no toast and no reload.
                loadClients()
            }

            override fun onFailure() {
                progressDialog?.dismiss()
            }
        })
    }

    private fun updateClientRole(client: UserProfile, role: MemberRole) {
        client.role = role
        val familyId = DataManager.getInstance().userId ?: return
        val measurement = DataManager.getInstance().measurement ?: return

        progressDialog = ProgressDialogFragment()
        progressDialog!!.show(supportFragmentManager, "Progress")

        // Only the role argument is non-null in this request.
        SyncApiClient.getInstance().updateClient(familyId, measurement, client.clientId, null, client.role, null, object : SyncApiClient.UpdateClientListener {
            override fun onUpdated(client: UserProfile?) {
                loadClients()
            }

            override fun onFailure() {
                progressDialog?.dismiss()
                Toast.makeText(this@ClientListActivity, "Failed", Toast.LENGTH_SHORT).show()
                // Reloading after a failure replaces the locally modified objects with freshly
                // loaded ones, so the rows show the server's data again.
                loadClients()
            }
        })
    }

    private fun updateClientStatus(client: UserProfile) {
        val familyId = DataManager.getInstance().userId ?: return
        val measurement = DataManager.getInstance().measurement ?: return

        progressDialog = ProgressDialogFragment()
        progressDialog!!.show(supportFragmentManager, "Progress")

        // Only the status argument is non-null in this request; the same dialog and reload
        // handling follows as for a role change.
        SyncApiClient.getInstance().updateClient(familyId, measurement, client.clientId, null, null, client.status, object : SyncApiClient.UpdateClientListener {
            override fun onUpdated(client: UserProfile?) {
                loadClients()
            }

            override fun onFailure() {
                progressDialog?.dismiss()
                Toast.makeText(this@ClientListActivity, "Failed", Toast.LENGTH_SHORT).show()
                loadClients()
            }
        })
    }

    /**
     * Runs on start and after every successful update. It needs a user id, a measurement and the
     * ADMIN role, and otherwise returns silently.
     */
    private fun loadClients() {
        val familyId = DataManager.getInstance().userId ?: return
        val measurement = DataManager.getInstance().measurement ?: return
        // Only admins load the client list
        if (measurement.role !== MemberRole.ADMIN) {
            return
        }

        // A new dialog is created only when one already exists and it is not added.
        if (progressDialog != null && !progressDialog!!.isAdded) {
            progressDialog = ProgressDialogFragment()
            progressDialog!!.show(supportFragmentManager, "Progress")
        }

        SyncApiClient.getInstance().getClientList(familyId, measurement, object : SyncApiClient.ClientListListener {
            override fun onLoaded(loaded: List<UserProfile>?) {
                // Dismisses whichever dialog the triggering update showed before the list is
                // replaced.
                progressDialog?.dismiss()

                // Example: loading an active admin A, a deleted user B and a supporter C keeps
                // only A. A null result leaves clients null, so showClients keeps the old adapter.
                clients = loaded?.mapNotNull {
                    if (it.status === UserStatus.DELETED || it.role === MemberRole.SUPPORTER) null else it
                }

                showClients()
            }

            override fun onFailure() {
                progressDialog?.dismiss()
                Toast.makeText(this@ClientListActivity, "Failed", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Adapter over the filtered list. setClients must run before the adapter is attached, because
     * the count and lookups assume a non-null list; showClients does this inside apply.
     */
    private class ClientAdapter : BaseAdapter() {

        private var clients: List<UserProfile>? = null

        override fun getCount(): Int {
            return clients!!.size
        }

        override fun getItem(i: Int): Any {
            return clients!![i]
        }

        override fun getItemId(i: Int): Long {
            // The position doubles as the id, so ids only identify a row within the current list.
            return i.toLong()
        }

        override fun getView(i: Int, convertView: View?, parent: ViewGroup): View {
            val client = clients!![i]

            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.cell_client_list, parent, false)

            val nameTextView = view.findViewById<TextView>(R.id.name_text_view)
            val supportNameTextView = view.findViewById<TextView>(R.id.support_name_text_view)

            nameTextView.text = client.name
            supportNameTextView.text = "[" + client.supportName + "]"

            // Role picks the name colour. The suspended check below overrides it with grey and
            // adds a suffix.
            when (client.role) {
                MemberRole.ADMIN -> nameTextView.setTextColor(ContextCompat.getColor(parent.context, R.color.main_pink))
                MemberRole.USER -> nameTextView.setTextColor(ContextCompat.getColor(parent.context, R.color.theme_blue))
                MemberRole.SUPPORTER -> nameTextView.setTextColor(ContextCompat.getColor(parent.context, R.color.theme_green))
            }

            if (client.status === UserStatus.SUSPEND) {
                nameTextView.setTextColor(ContextCompat.getColor(parent.context, R.color.gray))
                nameTextView.text = client.name + parent.context.getString(R.string.activity_client_list_suspended)
            }

            // A row is the current member's own when its clientId equals measurement.value, the
            // same test selectClient uses. Its text is replaced with the "myself" suffix, which
            // drops any suspended suffix but keeps the grey colour.
            val myClientId = DataManager.getInstance().measurement.value
            if (client.clientId == myClientId) {
                nameTextView.text = client.name + parent.context.getString(R.string.activity_client_list_myself)
            }

            return view
        }

        fun setClients(clients: List<UserProfile>) {
            this.clients = clients
        }
    }
}
