/*
 * Lists the account's supporters and lets the user accept pending requests or stop active ones.
 * loadSupporters fetches the list from SupporterRepository into `supporters`, and populateList
 * wraps it in a new SupporterAdapter each time. Tapping a row routes by status to a confirmation
 * dialog. Confirming shows a progress dialog, calls accept or stop on the repository, and on
 * success reloads the list; the reload's callback then dismisses that same dialog. A failure at
 * any stage dismisses the dialog and shows a generic error toast.
 */
package jp.co.mivavio.piyolog.supporter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Guideline
import app.input2.ProgressDialogFragment
import T8.AppState
import Z8.Supporter
import Z8.SupporterRepository
import Z8.SupporterStatus
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R
import app.common.Localizer
import unnamed.EdgeSide
import unnamed.applyGuideLineInsets
import unnamed.EdgeInsetsSpec
import androidx.core.view.ViewCompat

class SupporterListActivity : BaseActivity() {
    /**
     * The last loaded list, null until the first fetch succeeds. Item clicks index into it, and
     * populateList hands the adapter this same list, so row positions match.
     */
    var supporters: List<Supporter>? = null
    /**
     * Shared by accept, stop and the following reload. It is set to null after dismissal, so later
     * callbacks find nothing to dismiss.
     */
    var progressDialog: ProgressDialogFragment? = null

    /**
     * getCount dereferences the list with !!, so the adapter must not be attached before
     * setSupporters. populateList keeps that order.
     */
    private class SupporterAdapter : BaseAdapter() {
        private var supporters: List<Supporter>? = null

        fun setSupporters(supporters: List<Supporter>) {
            this.supporters = supporters
        }

        override fun getCount(): Int {
            return supporters!!.size
        }

        override fun getItem(position: Int): Any {
            return supporters!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * A new row view is inflated on every call. The parameter convertView is shadowed by the
         * local and never reused.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val supporter = supporters!![position]
            val convertView = LayoutInflater.from(parent.context)
                .inflate(R.layout.supporter_item, parent, false)
            val nameLabel = convertView.findViewById<TextView>(R.id.supporter_name)

            val babyLabel =
                convertView.findViewById<TextView>(R.id.supporter_baby)

            val statusLabel =
                convertView.findViewById<TextView>(R.id.supporter_status)
            val requestLabel =
                convertView.findViewById<TextView>(R.id.supporter_date)

            nameLabel.text = supporter.supporterId
            // The baby is looked up in local app state. A supporter whose baby is not found shows
            // "DELETED" and keeps the layout's default text color.
            val own = AppState.instance.findBaby(parent.context, supporter.babyId)
            val babyName =
                own?.nickname ?: "DELETED" // Baby may have been deleted
            babyLabel.text = babyName
            if (own != null) {
                babyLabel.setTextColor(parent.context.getColor(own.loadBabyColor(parent.context).getThemeColor()))
            }

            // For ACTIVE and REQUEST rows, the status text is joined with a role label: role 0
            // gives caregiver, any other value gives guardian. The other statuses show their
            // status text alone.
            when (supporter.status) {
                SupporterStatus.ACTIVE -> {
                    val status = parent.context.getString(R.string.supporter_status_active)
                    var role: String
                    if (supporter.role == 0) {
                        role = parent.context.getString(R.string.supporter_status_caregiver)
                    } else {
                        role = parent.context.getString(R.string.supporter_status_guardian)
                    }
                    statusLabel.text = status + role
                    // ACTIVE is the only status drawn in green; every other status uses the
                    // inactive text color.
                    statusLabel.setTextColor(parent.context.getColor(R.color.piyolog_green))
                }

                SupporterStatus.REQUEST -> {
                    val status = parent.context.getString(R.string.supporter_status_request)
                    var role: String
                    if (supporter.role == 0) {
                        role = parent.context.getString(R.string.supporter_status_caregiver)
                    } else {
                        role = parent.context.getString(R.string.supporter_status_guardian)
                    }
                    statusLabel.text = status + role
                    statusLabel.setTextColor(parent.context.getColor(R.color.piyolog_inactive_text))
                }

                SupporterStatus.STOP -> {
                    statusLabel.text = parent.context.getString(R.string.supporter_status_stop)
                    statusLabel.setTextColor(parent.context.getColor(R.color.piyolog_inactive_text))
                }

                SupporterStatus.DECLINED -> {
                    statusLabel.text = parent.context.getString(R.string.supporter_status_declined)
                    statusLabel.setTextColor(parent.context.getColor(R.color.piyolog_inactive_text))
                }

                SupporterStatus.CANCELED -> {
                    statusLabel.text = parent.context.getString(R.string.supporter_status_canceled)
                    statusLabel.setTextColor(parent.context.getColor(R.color.piyolog_inactive_text))
                }
            }

            val date = supporter.from
            if (date != null) {
                // The formatted date is substituted into the supporter_request_date format string.
                // A supporter with no from date gets a fixed string instead.
                val dateStr = Localizer.getInstance().formatDate(date, false)
                var request = parent.context.getString(R.string.supporter_request_date)
                request = String.format(request, dateStr)
                requestLabel.text = request
            } else {
                requestLabel.text = parent.context.getString(R.string.supporter_no_request_date)
            }

            return convertView
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_supporter_list)

        // Apply edge-to-edge insets
        val topGuideline = findViewById<Guideline>(R.id.top_guideline)
        topGuideline.applyGuideLineInsets(EdgeSide.Top)
        val bottomGuideline = findViewById<Guideline>(R.id.bottom_guideline)
        bottomGuideline.applyGuideLineInsets(EdgeSide.Bottom)

        val toolbar = findViewById<Toolbar>(R.id.supporter_toolbar)
        toolbar.setTitle(R.string.settings_menu_supporter_list)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        // Assigned before loadSupporters and the click listener use it, since reading the lateinit
        // property earlier would throw.
        listView = findViewById<ListView>(R.id.supporter_list)
        ViewCompat.setOnApplyWindowInsetsListener(listView, EdgeInsetsSpec(EdgeSide.Bottom, 0))

        // The first load runs with no progress dialog, so its dismiss calls do nothing.
        loadSupporters()

        // ask to accept or stop the tapped supporter
        listView!!.setOnItemClickListener { parent, view, position, id ->
            val supporter = if (supporters != null) supporters!![position] else null
            if (supporter == null) {
                return@setOnItemClickListener
            }
            onSupporterClicked(supporter)
        }
    }

    lateinit var listView: ListView

    private fun loadSupporters() {
        val account = AppState.instance.account
        val token = AppState.instance.token
        SupporterRepository.instance.fetchSupporters(
            account.id,
            token,
            object : SupporterRepository.FetchCallback {
                override fun onLoaded(data: ArrayList<Supporter>) {
                    // The list is stored and the adapter rebuilt before any progress dialog left
                    // open by accept or stop is dismissed.
                    supporters = data
                    populateList()
                    progressDialog?.dismiss()
                    progressDialog = null
                }

                // On failure the previously shown list stays on screen.
                override fun onFailure() {
                    progressDialog?.dismiss()
                    progressDialog = null
                    showErrorToast()
                }
            }
        )
    }

    private fun onSupporterClicked(supporter: Supporter) {
        // Only ACTIVE and REQUEST rows lead to an action; taps on the other statuses do nothing.
        when (supporter.status) {
            SupporterStatus.ACTIVE -> showActiveConfirm(supporter)
            SupporterStatus.REQUEST -> showRequestConfirm(supporter)
            SupporterStatus.STOP, SupporterStatus.DECLINED, SupporterStatus.CANCELED -> Unit
        }
    }

    private fun showRequestConfirm(supporter: Supporter) {
        // When the supporter's baby is no longer found locally, no dialog is shown.
        val baby = AppState.instance.findBaby(this, supporter.babyId) ?: return
        var message = getString(R.string.supporter_accept_confirm_message)
        message = String.format(message, baby.nickname, supporter.supporterId)
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.supporter_accept_confirm_ok) { _, _ ->
                sendRequest(supporter)
            }
            .setNegativeButton(R.string.alert_cancel_title, null)
            .show()
    }

    private fun sendRequest(supporter: Supporter) {
        // The status is checked again against the supporter captured when the dialog opened,
        // before any request is sent.
        if (supporter.status != SupporterStatus.REQUEST) return
        val account = AppState.instance.account
        val token = AppState.instance.token

        progressDialog = ProgressDialogFragment()
        progressDialog!!.show(supportFragmentManager, "Progress")

        SupporterRepository.instance.acceptRequest(account.id, token, supporter,
            object : SupporterRepository.AcceptCallback {
                override fun onSuccess() {
                    // Success does not dismiss the progress dialog itself. loadSupporters'
                    // callbacks do that, so the dialog stays up across both network calls.
                    loadSupporters()
                }

                override fun onFailure() {
                    progressDialog?.dismiss()
                    progressDialog = null
                    showErrorToast()
                }
            }
        )
    }

    private fun showActiveConfirm(supporter: Supporter) {
        val baby = AppState.instance.findBaby(this, supporter.babyId) ?: return
        var message = getString(R.string.supporter_stop_confirm_message)
        message = String.format(message, baby.nickname, supporter.supporterId)

        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.supporter_stop_confirm_ok) { _, _ ->
                stopSupporter(supporter)
            }
            .setNegativeButton(R.string.alert_cancel_title, null)
            .show()
    }

    private fun stopSupporter(supporter: Supporter) {
        // The same guard as in sendRequest, so only an ACTIVE supporter is sent to stopSupporter.
        if (supporter.status != SupporterStatus.ACTIVE) return
        val account = AppState.instance.account
        val token = AppState.instance.token

        progressDialog = ProgressDialogFragment()
        progressDialog!!.show(supportFragmentManager, "Progress")

        SupporterRepository.instance.stopSupporter(account.id, token, supporter,
            object : SupporterRepository.StopCallback {
                override fun onSuccess() {
                    // As with accepting, the dialog is dismissed by the reload's callbacks, not
                    // here.
                    loadSupporters()
                }

                override fun onFailure() {
                    progressDialog?.dismiss()
                    progressDialog = null
                    showErrorToast()
                }
            }
        )
    }

    private fun populateList() {
        val adapter = SupporterAdapter()
        // The adapter is created before the null check. When the list is null, the list view keeps
        // whatever adapter it already had.
        if (this.supporters == null) return
        adapter.setSupporters(supporters!!)
        listView!!.setAdapter(adapter)
    }

    private fun showErrorToast() {
        Toast.makeText(this, R.string.http_error_message, Toast.LENGTH_SHORT).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up button closes the screen, and the event is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
