/*
 * Pairs the scale again on a shorter path than the full pairing flow. It opens on child selection,
 * then goes straight to the step 2 screen, the connecting step, number selection and saving. The
 * connecting step calls attachDeviceListener so the device manager reports to this activity. This
 * activity passes connections on to that step and keeps the loaded entries until the number screen
 * reads them back. Success ends with a message rather than a dialog.
 */
package jp.co.mivavio.piyolog.babyscale.tanita

import A8.DeviceManager
import B8.TanitaBaseActivity
import B8.UserInformationHost
import B8.UserInformationSaveListener
import android.os.Bundle
import android.util.Log
import androidx.activity.enableEdgeToEdge
import androidx.constraintlayout.widget.Guideline
import d9.UserInformation
import app.model.Baby
import jp.co.mivavio.piyolog.R
import unnamed.EdgeSide
import unnamed.applyGuideLineInsets

class TanitaRepairingActivity : TanitaBaseActivity(),
    DeviceManager.DeviceStateListener,
    BabyFragment.Listener,
    Step2Fragment.Listener,
    Step3Fragment.Listener,
    UserInformationSaveListener,
    UserInformationHost,
    SelectNumberFragment.Listener
{
    // Empty until onUserInformationsLoaded; getUserInformations hands this list to the number
    // selection screen.
    private var userInformations: List<UserInformation> = ArrayList()
    private var baby: Baby? = null
    // Set in onStep3 after the swap; until then onDeviceConnected does nothing.
    private var stepFragment: Step3Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView( R.layout.activity_fragment )

        findViewById<Guideline>(R.id.guide_top).applyGuideLineInsets(EdgeSide.Top)
        val bottomGuideline = findViewById<Guideline>(R.id.guide_bottom)
        bottomGuideline.applyGuideLineInsets(EdgeSide.Bottom)

        val fragmentTransaction = this.supportFragmentManager.beginTransaction()
        fragmentTransaction.add( R.id.frameLayout, BabyFragment() )
        fragmentTransaction.addToBackStack( "TOP" )
        // The child list is the "TOP" entry here, so returnToTop lands back on child selection.
        fragmentTransaction.commit()
    }

    override fun returnToTop()
    {
        // Disconnects but keeps the device manager, unlike onFinish, which releases it and closes
        // the activity.
        this.deviceManager.disconnect()
        this.supportFragmentManager.popBackStack("TOP", 0 )
    }

    //region @ Step3Fragment.Listener

    override fun attachDeviceListener()
    {
        this.deviceManager.attachListener(this)
    }

    //endregion

    //region DeviceManager.DeviceStateListener

    override fun onDeviceConnected()
    {
        Log.d("Repairing", "did connect TNTDevice")

        stepFragment?.connect()
    }

    override fun onDeviceDisconnected()
    {
        Log.d("Repairing", "did disconnect to connect TNTDevice")
        this.showMessage("ベビースケールとの接続が切断されました")
    }

    override fun onDeviceConnectFailed()
    {
        Log.d("Repairing", "did failed to connect TNTDevice")
        this.showMessage("ベビースケールに接続できませんでした")
    }

    override fun onFinish()
    {
        this.deviceManager.release()

        this.finish()
    }

    override fun loadUserInformations(): List<UserInformation> = this.deviceManager.loadUserInformationList()

    override fun onUserInformationsLoaded(userInformations: List<UserInformation>)
    {
        this.userInformations = userInformations

        this.showSelectNumber()
    }

    //endregion

    //region BabySelectFragmentListener

    override fun onBabySelected(baby: Baby)
    {
        this.baby = baby

        // Area and the first instruction steps are skipped; the chosen child leads straight to
        // Step2.
        this.showStep2()
    }

    //endregion

    //region @ Step2Fragment.Listener

    override fun onStep3()
    {
        val fragment = Step3Fragment()

        this.replaceFragment( fragment, "STEP3" )

        this.stepFragment = fragment
    }

    //endregion

    //region @ SelectInformationFragmentListener

    override fun getUserInformations(): List<UserInformation> = this.userInformations

    override fun saveUserInformation(userInformation: UserInformation, index: Int )
    {
        this.showSave()

        // baby!! throws unless onBabySelected ran before; the save fragment is already shown when
        // the save starts.
        this.deviceManager.saveUserInformation( this.baby!!, userInformation, index )
    }

    //endregion

    //region SaveFragmentListener

    override fun onUserInformationSaved(userInformation: UserInformation, index: Int )
    {
        // Unlike full pairing, no analytics event, settings change or help screen follows here.
        this.showMessage("ペアリング設定が完了しました")
    }

    //endregion

    //region Display methods

    private fun showStep2()
    {
        this.replaceFragment( Step2Fragment(), "STEP2" )
    }

    private fun showSelectNumber()
    {
        this.replaceFragment( SelectNumberFragment(), "SELECT_NUMBER")
    }

    private fun showSave()
    {
        this.replaceFragment( SaveFragment(), "SAVE")
    }

    //endregion

}
