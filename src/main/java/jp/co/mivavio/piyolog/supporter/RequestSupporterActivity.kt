package jp.co.mivavio.piyolog.supporter

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import app.input2.ProgressDialogFragment
import T8.AppState
import app.model.Baby
import Y8.RequestHost
import Y8.RequestState
import Z8.SupporterRepository
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R
import java.util.Date
import unnamed.EdgeSide
import unnamed.applyGuideLineInsets

/**
 * Wizard host for asking to become a supporter. Each step fragment reports back through one of the
 * listener interfaces, and the answers collect in state until submitRequest sends them.
 */
class RequestSupporterActivity : BaseActivity(), RequestHost,
    MenuFragment.MenuListener, IdCodeFragment.IdCodeListener,
    BirthDateFragment.BirthDateListener, ScreenNameFragment.ScreenNameListener,
    PeriodFragment.PeriodListener, RoleFragment.RoleListener {
    private val menuFragment = MenuFragment()
    private var baby: Baby? = null
    override var state = RequestState()

    private var progressDialog: ProgressDialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.content_request_supporter)

        // Apply edge-to-edge insets
        val topGuideline = findViewById<Guideline>(R.id.top_guideline)
        topGuideline.applyGuideLineInsets(EdgeSide.Top)
        val bottomGuideline = findViewById<Guideline>(R.id.bottom_guideline)
        bottomGuideline.applyGuideLineInsets(EdgeSide.Bottom)


        // The menu fragment is the first wizard step. It is committed before the session check, so
        // it is already in place if the activity finishes at once.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.wizard_fragment, menuFragment)
        transaction.addToBackStack("root")
        transaction.commit()

        // When the session has expired the activity finishes without reading the link. The toast
        // uses the application context because this activity is closing.
        if (!AppState.instance.checkSession(this)) {
            Toast.makeText(applicationContext, R.string.session_expired_message, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        val intent = intent
        val data = intent.data
        // A link fills in the id and code only when both query parameters are present. If either
        // one is missing, state keeps its previous values.
        val supporterId = data?.getQueryParameter("supporter_id")
        val code = data?.getQueryParameter("code")
        if (supporterId != null && code != null) {
            Log.d("Supporter Link",
                "id=" + supporterId + " code=" + code
            )
            state.supporterId = supporterId
            state.code = code
        }

    }

    override fun onIdCodeEntered(supporterId: String, code: String) {
        state.supporterId = supporterId
        state.code = code
    }

    override fun showBabyFragment() {
        val f = BirthDateFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.wizard_fragment, f)
        transaction.addToBackStack("baby")
        transaction.commit()
    }

    override fun showPeriodFragment() {
        val date = state.birthDate
        // A missing birth date is passed on as 0. onBirthDateSelected turns 0 back into null, so 0
        // means "no date" in both directions.
        val time = date?.time ?: 0L

        val f: Fragment = PeriodFragment.create(time)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.wizard_fragment, f)
        transaction.addToBackStack("period")
        transaction.commit()
    }

    override fun showIdCodeFragment() {
        val f: Fragment =
            IdCodeFragment.create(state.supporterId, state.code)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.wizard_fragment, f)
        transaction.addToBackStack("idCode")
        transaction.commit()
    }

    override fun showRoleFragment() {
        val f: Fragment = RoleFragment.create(state.role)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.wizard_fragment, f)
        transaction.addToBackStack("role")
        transaction.commit()
    }

    override fun onBabySelected(baby: Baby) {
        // initialize screenName with previous entry if we come back to the fragment
        val originalName = if (state.baby == baby) state.screenName else ""
        // The baby is only held here. It reaches state in onScreenNameEntered, so a baby that was
        // picked without confirming a name never gets submitted.
        this.baby = baby

        val f: Fragment =
            ScreenNameFragment.create(baby.nickname, originalName)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.wizard_fragment, f)
        transaction.addToBackStack("screenName")
        transaction.commit()
    }

    override fun onRoleSelected(role: Int) {
        state.role = role
        // This records that the user made a choice, whatever role value was chosen.
        state.roleSelected = true
    }

    override fun onBirthDateSelected(dateValue: Long) {
        state.birthDate = if (dateValue == 0L) null else Date(
            dateValue
        )
        state.birthDateSelected = true
    }

    override fun onScreenNameEntered(screenName: String) {
        state.baby = baby
        state.screenName = screenName
    }

    override fun submitRequest() {
        Log.d("Supporter", "Request")
        val account = AppState.instance.account
        val token = AppState.instance.token
        // Without a confirmed baby nothing is sent and no progress dialog appears.
        val babyId = state.baby?.id ?: return
        val date = state.birthDate
        // The birth date goes out as epoch milliseconds, or 0 when none was chosen.
        val birthDateValue = date?.time ?: 0L
        showProgress()

        SupporterRepository.instance.requestSupporter(
            account.id,
            token,
            state.screenName,
            babyId,
            birthDateValue,
            state.role,
            state.supporterId,
            state.code,
            object : SupporterRepository.RequestCallback {
                override fun onSuccess() {
                    dismissProgress()
                    // Only a successful request closes the wizard on OK. After a failure the user
                    // stays on the current step and can retry.
                    showMessageDialog(getString(R.string.supporter_request_success), true)
                }

                override fun onFailure() {
                    dismissProgress()
                    showMessageDialog(
                        getString(R.string.supporter_request_failure),
                        false
                    )
                }
            })
    }

    private fun showMessageDialog(message: String, finishOnOk: Boolean) {
        val dialog = AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.alert_ok_title) { _, _ ->
                if (finishOnOk) finish()
            }
            .create()
        dialog.show()
    }

    private fun showProgress() {
        // Each call replaces the stored dialog, so dismissProgress closes only the most recent
        // one.
        progressDialog = ProgressDialogFragment.newInstance("")
        progressDialog?.show(supportFragmentManager, "progress")
    }

    private fun dismissProgress() {
        progressDialog?.dismiss()
    }
}
