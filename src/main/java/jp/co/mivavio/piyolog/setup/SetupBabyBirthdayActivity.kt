/*
 * Collects a birthday, or a due date when the `is_before_born` extra is set, for a baby whose
 * nickname and sex arrive as intent extras, and registers it. Tapping register checks the network,
 * builds a BabyProfile and Baby keyed by a random UUID, shows a progress dialog and asks
 * SyncApiClient to create a user. On success the server uid replaces that UUID and an admin
 * Measurement is made. Analytics events are sent, and all three objects are written to Realm in
 * one transaction before SetupBabyDoneActivity opens. An OK result from that screen finishes this
 * one with OK as well.
 */
package jp.co.mivavio.piyolog.setup

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.Button
import android.widget.Toast
import jp.co.mivavio.piyolog.BaseActivity
import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import app.common.DateUtils
import app.common.Localizer
import app.input2.ProgressDialogFragment
import app.image.SyncApiClient
import app.input.TouchFeedbackListener
import jp.co.mivavio.piyolog.AppController
import jp.co.mivavio.piyolog.R
import app.model.Baby
import app.model.BabyProfile
import app.model.DataManager
import app.model.LengthUnit
import app.model.Measurement
import app.model.MemberRole
import app.model.Sex
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import android.view.View

class SetupBabyBirthdayActivity : BaseActivity() {

    /**
     * A birthYear of 0 marks that no date is set, and birthMonth and birthDay are only read when
     * it is non-zero. The month is 1-based here, unlike in DatePicker.
     */
    private var birthYear = 0
    private var birthMonth = 0
    private var birthDay = 0
    private var nickname: String = ""
    /**
     * onCreate replaces this with the `sex` extra, which has the same default. It becomes an enum
     * through Sex.fromCode at registration.
     */
    private var sex: Int = 2

    /**
     * Non-null only while the registration progress dialog is showing; dismissProgress clears it.
     */
    private var progressFragment: ProgressDialogFragment? = null
    /** `is_before_born` intent extra — 出産前 (予定日入力) かどうか。 */
    private var beforeBorn: Boolean = false
    /**
     * Request code for SetupBabyDoneActivity. onActivityResult looks only at the result code, not
     * at this value.
     */
    private val requestCode = 1

    lateinit var birthdayButton: Button
    lateinit var resetBirthdayButton: Button
    lateinit var registerButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Selects the layout. It later also decides whether the date is stored as a due date or a
        // birthday, and which way the picker is bounded.
        beforeBorn = intent.getBooleanExtra("is_before_born", false)
        if (beforeBorn) {
            setContentView(R.layout.activity_setup_baby_birthday2)
        } else {
            setContentView(R.layout.activity_setup_baby_birthday)
        }

        birthdayButton = findViewById<View>(R.id.button_birth) as Button
        resetBirthdayButton = findViewById<View>(R.id.button_reset) as Button
        registerButton = findViewById<View>(R.id.button_register) as Button

        birthdayButton.setOnTouchListener(TouchFeedbackListener())
        birthdayButton.setOnClickListener { showDatePicker() }
        resetBirthdayButton.setOnTouchListener(TouchFeedbackListener())
        resetBirthdayButton.setOnClickListener { resetBirthday() }
        registerButton.setOnClickListener {
            // Disables the button for one second to absorb repeated taps. The timer re-enables it
            // whatever the registration outcome.
            it.isEnabled = false
            Handler().postDelayed({ it.isEnabled = true }, 1000)
            submitRegistration()
        }

        nickname = intent.getStringExtra("nickname") ?: ""
        sex = intent.getIntExtra("sex", 2)
    }

    private fun resetBirthday() {
        // Only the year is cleared. updateBirthdayText, the date picker and submitRegistration all
        // treat year 0 as no date, so any stale month and day are ignored.
        birthYear = 0
        updateBirthdayText()
    }

    private fun setBirthDate(year: Int, month: Int, dayOfMonth: Int) {
        birthYear = year
        birthMonth = month
        birthDay = dayOfMonth
        updateBirthdayText()
    }

    private fun updateBirthdayText() {
        // Shows the no-due-date or no-birthday string while no date is set. Otherwise it shows the
        // date formatted by Localizer from the 1-based month.
        val birthdayStr =
            if (birthYear == 0) if (beforeBorn) getString(R.string.activity_setup_baby_no_due_date) else getString(R.string.activity_setup_baby_no_birthday)
            else Localizer.getInstance().formatFullDate(birthYear, birthMonth, birthDay)
        birthdayButton.text = birthdayStr
    }

    private fun showDatePicker() {
        var year = birthYear
        // With no date yet, the picker opens on today. Month and day are written to the fields,
        // but the year stays local, so cancelling the dialog still leaves year 0 and no date set.
        if (year == 0) {
            val calendar = Calendar.getInstance()
            year = calendar[Calendar.YEAR]
            // Calendar.MONTH is 0-based: January is 0 and becomes birthMonth 1. The picker below
            // gets birthMonth - 1, which is 0 again, and the callback adds 1 back.
            birthMonth = calendar[Calendar.MONTH] + 1
            birthDay = calendar[Calendar.DATE]
        }
        val dialog = DatePickerDialog(this@SetupBabyBirthdayActivity,
            { _, y, monthOfYear, dayOfMonth -> setBirthDate(y, monthOfYear + 1, dayOfMonth) },
            year,
            (birthMonth - 1),
            birthDay)
        // A due date may only be today or later, and a birthday only today or earlier.
        if (beforeBorn) {
            dialog.datePicker.minDate = System.currentTimeMillis()
        } else {
            dialog.datePicker.maxDate = System.currentTimeMillis()
        }
        dialog.show()
    }

    private fun submitRegistration() {
        // Without a connection the user only sees a toast: nothing is built and no dialog is
        // shown.
        if (!AppController.isNetworkConnected(applicationContext)) {
            Toast.makeText(this@SetupBabyBirthdayActivity, R.string.activity_setup_baby_network_error, Toast.LENGTH_SHORT).show()
            return
        }

        // Temporary id. uploadBaby sends it to createUser, and onCreated overwrites both the
        // profile name and the baby user id with the uid returned.
        val userId = UUID.randomUUID().toString()

        val profile = BabyProfile()
        profile.setName(userId)

        // yyyyMMdd 形式の整数 (未入力は 0)
        val yearMonthDate = if (birthYear == 0) 0 else birthYear * 10000 + birthMonth * 100 + birthDay
        val baby = Baby()
        baby.updateUserId(userId)
        baby.updateNickname(nickname)
        // The encoded value goes to exactly one of the two date fields, picked by beforeBorn; the
        // other is not set here.
        if (beforeBorn) {
            baby.updateDueDate(yearMonthDate)
        } else {
            baby.updateBirthday(yearMonthDate)
        }
        baby.updateSexFrom(Sex.fromCode(sex))

        // Shown before the asynchronous createUser call. Dismissed on failure or once the baby is saved.
        showProgress()
        uploadBaby(profile, baby)
    }

    private fun showProgress() {
        progressFragment = ProgressDialogFragment.newInstance(getString(R.string.activity_setup_baby_register_progress))
        // Returns early if newInstance gave null, leaving progressFragment null so that
        // dismissProgress does nothing.
        val fv = progressFragment ?: return
        fv.show(supportFragmentManager, "progress")
    }

    private fun dismissProgress() {
        val fragment = progressFragment
        if (fragment != null) {
            // dismissAllowingStateLoss does not throw if the state is already saved, which matters
            // because this runs from the createUser callback. Clearing the field makes a second
            // call a no-op.
            fragment.dismissAllowingStateLoss()
            progressFragment = null
        }
    }

    private fun logRegistrationEvent(eventName: String, baby: Baby) {
        // Buckets the date for the `day` parameter. Before birth, no due date or a positive
        // daysBetween gives no_birthday, -365 or less gives -365+, and any other value is sent as
        // the number. After birth, no birthday gives no_birthday, a negative difference gives
        // before_born, and 100 or more gives 100+. So 0 to 99 are sent as numbers, for example 42
        // as "42".
        val dateInfo =
            if (beforeBorn) {
                if (baby.dueDateValue == 0) {
                    "no_birthday"
                } else {
                    val birthDateDiff = DateUtils.daysBetween(baby.dueDate, Date())
                    if (birthDateDiff > 0) {
                        "no_birthday"
                    } else if (birthDateDiff <= -365) {
                        "-365+"
                    } else {
                        String.format("%d", birthDateDiff)
                    }
                }
            } else {
                if (baby.birthdayValue == 0) {
                    "no_birthday"
                } else {
                    val birthDateDiff = DateUtils.daysBetween(baby.birthdayDate, Date())
                    if (birthDateDiff < 0) {
                        "before_born"
                    } else if (birthDateDiff >= 100) {
                        "100+"
                    } else {
                        String.format("%d", birthDateDiff)
                    }
                }
            }
        Log.d("Send Conversion", eventName)

        val app = AppController.getInstance()
        // The same bundle feeds two Firebase events: eventName here and SIGN_UP at the end.
        // Facebook gets a completed-registration event with method app, and AppsFlyer gets a fixed
        // event name with no values.
        val firebaseAnalytics = FirebaseAnalytics.getInstance(app.applicationContext)
        // firebase
        val firebaseBundle = Bundle()
        firebaseBundle.putString("day", dateInfo)
        firebaseAnalytics.logEvent(eventName, firebaseBundle)
        // facebook analytics
        val facebookBundle = Bundle()
        facebookBundle.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD,"app")
        val fbLogger = AppEventsLogger.newLogger(app)
        fbLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, facebookBundle)
        // appsflyer
        AppsFlyerLib.getInstance().logEvent(applicationContext, "piyolog_register_baby", null)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, firebaseBundle)
    }

    private fun saveBaby(profile: BabyProfile, measurement: Measurement, baby: Baby) {
        // Runs only on the createUser success path, so analytics fire for registrations the server
        // accepted, before anything is stored locally.
        logRegistrationEvent("register_baby", baby)

        AppsFlyerLib.getInstance().setCustomerUserId(profile.name)

        // Only an exact match with Locale.US picks yards. Every other default locale, including
        // other English ones, gets meters.
        val lengthUnit =
            if (Locale.getDefault() == Locale.US) LengthUnit.YARD else LengthUnit.METER

        profile.setUnit(lengthUnit)

        // save to database
        val realm = DataManager.getInstance().getRealm()
        // All three objects are copied in one transaction, so the profile, the admin measurement
        // and the baby are committed together.
        realm.beginTransaction()
        realm.copyToRealm(profile)
        realm.copyToRealm(measurement)
        realm.copyToRealm(baby)
        realm.commitTransaction()

        // The progress dialog is dismissed only after the commit, and then the done screen opens;
        // that screen reads the selected baby from DataManager.
        dismissProgress()
        openDoneScreen()
    }

    private fun onRegisterFailed() {
        // The built profile and baby stay unsaved. The user can tap register again, which starts
        // over with a new UUID.
        Toast.makeText(this@SetupBabyBirthdayActivity, R.string.activity_setup_baby_failed_to_register, Toast.LENGTH_SHORT).show()
        dismissProgress()
    }

    private fun openDoneScreen() {
        val intent = Intent(applicationContext, SetupBabyDoneActivity::class.java)
        // Passed on so the done screen shows a due date instead of a birthday.
        intent.putExtra("is_before_born", beforeBorn)
        startActivityForResult(intent, requestCode)
    }

    private fun uploadBaby(profile: BabyProfile, baby: Baby) {
        val authUser = SyncApiClient.getInstance()
        // The server receives the profile's current name, which is the temporary UUID.
        authUser.createUser(profile.name, object : SyncApiClient.CreateUserListener {
            override fun onFailure() {
                onRegisterFailed()
            }

            override fun onCreated(uid: String, color: Int, labelIcon: String) {
                // register to local database
                // 自動生成されるユーザIDを保存
                profile.setName(uid)

                // 自分の権限は管理者
                val measurement = Measurement()
                // The server's color and label icon become this member's Measurement, marked ADMIN
                // for the registering user.
                measurement.setValue(color)
                measurement.setLabel(labelIcon)
                measurement.setRole(MemberRole.ADMIN)

                baby.updateUserId(uid)
                // The baby id is the uid plus "-1"; for example, uid abc gives abc-1.
                baby.updateBabyId(uid + "-" + 1)
                saveBaby(profile, measurement, baby)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // An OK result from the done screen, including the one its back press sends, finishes this
        // screen with OK for its own caller. Any other result keeps the user here.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
