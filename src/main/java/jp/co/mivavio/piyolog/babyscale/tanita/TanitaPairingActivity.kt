package jp.co.mivavio.piyolog.babyscale.tanita

import A8.Area
import A8.DeviceManager
import B8.TanitaBaseActivity
import B8.UserInformationHost
import B8.UserInformationSaveListener
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.enableEdgeToEdge
import androidx.constraintlayout.widget.Guideline
import com.google.firebase.analytics.FirebaseAnalytics
import d9.UserInformation
import app.model.Baby
import jp.co.mivavio.piyolog.R
import app.common.AppSettings
import unnamed.EdgeSide
import unnamed.applyGuideLineInsets

/**
 * First-time pairing flow: start, agreement, baby, area, steps 0 to 3, connect, pick a user
 * number, save. Each screen is shown from the previous fragment's listener callback.
 */
class TanitaPairingActivity : TanitaBaseActivity(),
    DeviceManager.DeviceStateListener,
    StartFragment.Listener,
    AgreeFragment.Listener,
    Step0Fragment.Listener,
    BabyFragment.Listener,
    AreaFragment.Listener,
    Step1Fragment.Listener,
    Step2Fragment.Listener,
    Step3Fragment.Listener,
    UserInformationSaveListener,
    UserInformationHost,
    SelectNumberFragment.Listener
{
    private var area = Area.NONE

    private var userInformations: List<UserInformation> = ArrayList()

    private var baby: Baby? = null

    private var stepFragment: Step3Fragment? = null

    //region Activity life cycle method

    override fun onCreate(savedInstanceState: Bundle?)
    {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView( R.layout.activity_pairing )

        findViewById<Guideline>(R.id.guide_top).applyGuideLineInsets(EdgeSide.Top)
        val bottomGuideline = findViewById<Guideline>(R.id.guide_bottom)
        bottomGuideline.applyGuideLineInsets(EdgeSide.Bottom)

        // "TOP" marks StartFragment. returnToTop pops with flag 0, so StartFragment itself stays.
        val fragmentTransaction = this.supportFragmentManager.beginTransaction()
        fragmentTransaction.add( R.id.frameLayout, StartFragment() )
        fragmentTransaction.addToBackStack( "TOP" )
        fragmentTransaction.commit()
    }

    //endregion

    override fun returnToTop()
    {
        this.deviceManager.disconnect()
        this.supportFragmentManager.popBackStack("TOP", 0 )
    }

    override fun onPrepared()
    {
        // Runs when the base activity reports it is prepared. Only then does the flow move on to
        // baby selection.
        super.onPrepared()

        Log.d("bluetooth", "complete ready")
        this.showBaby()
    }

    //region @ Start

    override fun onFinish()
    {
        // Leaving the whole flow releases the device manager. returnToTop only disconnects,
        // because the flow can start again from the top.
        this.deviceManager.release()

        this.finish()
    }

    override fun onAgree()
    {
        this.showAgree()
    }

    private fun showAgree()
    {
        val fragment = AgreeFragment()

        this.replaceFragment( fragment, "AGREE")
    }

    //endregion

    //region @ BabyFragment.Listener

    override fun onBabySelected(baby: Baby) {
        this.baby = baby

        this.showArea()
    }

    //endregion

    //region @ AreaFragment.Listener

    override fun onAreaSelected(area: Area)
    {
        this.area = area
        // Kept locally and also set on the device manager before the connecting steps begin.
        this.deviceManager.setArea(area)

        this.showStep0()
    }

    //endregion

    override fun onBack()
    {
        this.showTopPage()
    }

    //region Step0Fragment.Listener

    override fun onStep1()
    {
        this.showStep1()
    }

    //endregion

    //region @ Step1Fragment.Listener

    override fun onStep2()
    {
        this.showStep2()
    }

    //endregion

    //region @ Step3Fragment.Listener

    override fun attachDeviceListener()
    {
        // Step3Fragment calls this when it is ready for connection events. Connect callbacks reach
        // this activity only after this registration.
        this.deviceManager.attachListener(this)
    }

    //endregion

    //region DeviceManager.DeviceStateListener

    override fun onDeviceConnected()
    {
        Log.d("Pairing", "did connect TNTDevice")

        // stepFragment is null until showStep3 runs, so earlier connect events are dropped.
        stepFragment?.connect()
    }

    override fun onDeviceDisconnected()
    {
        Log.d("Pairing", "did disconnect to connect TNTDevice")
        this.showMessage("ベビースケールとの接続が切断されました")
    }

    override fun onDeviceConnectFailed()
    {
        Log.d("Pairing", "did failed to connect TNTDevice")
        this.showMessage("ベビースケールに接続できませんでした")
    }

    override fun loadUserInformations(): List<UserInformation> = this.deviceManager.loadUserInformationList()

    override fun onUserInformationsLoaded(userInformations: List<UserInformation>)
    {
        this.userInformations = userInformations

        this.showSelectNumber()
    }

    //endregion

    //region @ Step2Fragment.Listener

    override fun onStep3()
    {
        this.showStep3()
    }

    //endregion

    //region @ SelectInformationFragmentListener

    override fun getUserInformations(): List<UserInformation> = this.userInformations

    override fun saveUserInformation(userInformation: UserInformation, index: Int)
    {
        // SaveFragment is shown before the save starts.
        this.showSave()

        // Requires onBabySelected to have run, because `!!` throws if baby is null.
        this.deviceManager.saveUserInformation(this.baby!!, userInformation, index)
    }

    //endregion

    //region SaveFragmentListener

    override fun onUserInformationSaved(userInformation: UserInformation, index: Int )
    {
        Log.d("Pairing", "complete save user information")

        // Logged once per completed pairing, with no parameters.
        FirebaseAnalytics.getInstance(this ).a("tanita_complete_pairing", null )

        // A finished pairing turns the record button on and turns recording weight with nursing
        // off.
        AppSettings.putBoolean(this, "baby_scale_enable_record_button", true )
        AppSettings.putBoolean(this, "baby_scale_record_weight_with_nurse", false )

        AlertDialog.Builder( this )
            .setMessage("ペアリング設定が完了しました")
            .setPositiveButton("OK") { dialog, which -> this.finishAndOpenHelp(dialog, which) }
            .create()
            .show()
    }

    private fun finishAndOpenHelp(dialog: DialogInterface, which: Int)
    {
        // finish only schedules the close, so this context can still start the help screen
        // afterwards.
        this.finish()
        this.startActivity(Intent( this, TanitaHelpActivity::class.java ))
    }

    //endregion

    //region Display methods

    private fun showStep0()
    {
        this.replaceFragment(Step0Fragment(), "STEP0" )
    }

    private fun showStep1()
    {
        this.replaceFragment(Step1Fragment(), "STEP1" )
    }

    private fun showStep2()
    {
        this.replaceFragment(Step2Fragment(), "STEP2" )
    }

    private fun showStep3()
    {
        val fragment = Step3Fragment()

        this.replaceFragment( fragment, "STEP3" )

        // Assigned after the replace. Connect events arriving before this line are ignored.
        this.stepFragment = fragment
    }

    private fun showSelectNumber()
    {
        this.replaceFragment( SelectNumberFragment(), "SELECT_NUMBER")
    }

    private fun showBaby()
    {
        this.replaceFragment( BabyFragment(), "BABY")
    }

    private fun showArea()
    {
        this.replaceFragment( AreaFragment(), "AREA" )
    }

    private fun showSave()
    {
        this.replaceFragment( SaveFragment(), "SAVE")
    }

    //endregion

}
