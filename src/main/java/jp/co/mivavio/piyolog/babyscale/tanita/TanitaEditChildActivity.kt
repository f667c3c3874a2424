/*
 * Edits which children are registered on the scale. A top fragment opens first; from there a child
 * is picked, the step 2 screen follows, and a retrieve fragment is shown while the device manager
 * is asked to retrieve the stored entries, with this activity as listener. Loaded entries are kept
 * here and served back to the number selection screen. That screen can either save the chosen
 * child into a slot or, after two confirmation dialogs, remove a slot. Device connection events go
 * to the retrieve fragment, and failures appear as messages.
 */
package jp.co.mivavio.piyolog.babyscale.tanita

import A8.DeviceManager
import B8.TanitaBaseActivity
import B8.UserInformationHost
import B8.UserInformationSaveListener
import android.app.AlertDialog
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.constraintlayout.widget.Guideline
import d9.UserInformation
import app.model.Baby
import jp.co.mivavio.piyolog.R
import unnamed.EdgeSide
import unnamed.applyGuideLineInsets

class TanitaEditChildActivity : TanitaBaseActivity(),
    UserInformationHost,
    TopFragment.Listener,
    BabyFragment.Listener,
    Step1Fragment.Listener,
    Step2Fragment.Listener,
    RetrieveFragment.Listener,
    DeviceManager.DeviceStateListener,
    SelectNumberFragment.Listener,
    UserInformationSaveListener
{
    // Filled by onUserInformationsLoaded and read back through getUserInformations; it stays empty
    // until the device has answered.
    private var userInformations: List<UserInformation> = ArrayList()

    // Set only in onBabySelected; saveUserInformation needs it to be non-null.
    private var baby: Baby? = null

    private var retrieveFragment: RetrieveFragment? = null

    //region Activity lifecycle method

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView( R.layout.activity_fragment )

        findViewById<Guideline>(R.id.guide_top).applyGuideLineInsets(EdgeSide.Top)
        val bottomGuideline = findViewById<Guideline>(R.id.guide_bottom)
        bottomGuideline.applyGuideLineInsets(EdgeSide.Bottom)

        val fragmentTransaction = this.supportFragmentManager.beginTransaction()
        fragmentTransaction.add( R.id.frameLayout, TopFragment() )
        fragmentTransaction.addToBackStack("TOP")
        fragmentTransaction.commit()

        showTopPage()
    }

    //endregion

    //region Fragment.Listener

    override fun onFinish()
    {
        this.deviceManager.disconnect()
        // With flag 0 the pop stops at the "TOP" entry and keeps it, so the top fragment is shown
        // again, whereas backToTop removes only the newest entry.
        this.supportFragmentManager.popBackStack("TOP", 0 )
    }

    override fun onStep2()
    {
        this.replaceFragment( Step2Fragment.newInstance("子どもの追加登録", true ), "STEP2" )
    }

    override fun loadUserInformations(): List<UserInformation> = this.deviceManager.loadUserInformationList()

    override fun onStep3()
    {
        // Kept in a field so onDeviceConnected can tell this fragment to connect. retrieve starts
        // only after the fragment has been stored and handed to replaceFragment.
        val retrieveFragment = RetrieveFragment()
        this.retrieveFragment = retrieveFragment
        this.replaceFragment( retrieveFragment, "RETRIEVE_USER_INFORMAITONS" )

        this.deviceManager.retrieve(this)
    }

    //endregion

    //region TopPageFragmentListener

    override fun backToTop()
    {
        this.deviceManager.disconnect()
        this.supportFragmentManager.popBackStack()
    }

    override fun showBabySelect()
    {
        this.replaceFragment( BabyFragment.newInstance( true ), "SELECT_BABY")
    }

    //endregion

    //region BabySelectListener

    override fun onBabySelected(baby: Baby)
    {
        this.baby = baby
        this.replaceFragment( Step2Fragment.newInstance("子どもの追加登録", true ), "STEP2" )
    }

    //endregion

    //region DeviceManager.DeviceStateListener

    override fun onDeviceConnected()
    {
        this.retrieveFragment?.connect()
    }

    override fun onDeviceDisconnected()
    {
        this.showMessage("ベビースケールとの接続が切断されました")
    }

    override fun onDeviceConnectFailed()
    {
        this.showMessage("ベビースケールに接続できませんでした")
    }

    //endregion

    //region RetrieverFragmentListener

    override fun onUserInformationsLoaded(userInformations: List<UserInformation>)
    {
        this.userInformations = userInformations

        this.replaceFragment( SelectNumberFragment.newInstance(true), "SELECT_USER_NUMBER")
    }

    //endregion

    //region SelectInformationFragmentListener

    override fun getUserInformations(): List<UserInformation> = this.userInformations

    override fun saveUserInformation(userInformation: UserInformation, index: Int )
    {
        // baby!! throws NullPointerException unless onBabySelected ran earlier in this activity.
        // The save is started before the save fragment is shown, the opposite order from the two
        // pairing activities.
        this.deviceManager.saveUserInformation(this.baby!!, userInformation, index )

        this.replaceFragment( SaveFragment.newInstance(true), "SAVE_USER_INFORMATION")
    }

    // region @ SelectInformationFragmentListener

    override fun showRecordWarningDialog(position: Int)
    {
        // First of two confirmations. The user is asked whether measured records were already
        // fetched; only "yes" opens the removal dialog, and "no" just closes this one.
        AlertDialog.Builder( this )
            .setMessage("登録の解除前に計測済みの記録を取得しておいてください。\n記録は取得済みですか？")
            .setPositiveButton("はい") { dialog, which -> this.showRemoveDialog(position) }
            .setNegativeButton("いいえ", null )
            .create()
            .show()
    }

    private fun showRemoveDialog(position: Int) {

        // position is zero-based while the message counts from one, so position 0 reads as No.1.
        AlertDialog.Builder( this )
            .setMessage("No.${position+1}の登録を解除しますか？")
            .setPositiveButton("解除する") { dialog, which -> this.removeUser(position) }
            .setNegativeButton("キャンセル", null )
            .create()
            .show()
    }

    private fun removeUser(position: Int)
    {
        // The same zero-based position from the dialog is passed to the device manager unchanged.
        this.deviceManager.deleteUserInformation(position)

        this.showMessage("登録を解除しました")
    }

    // endregion

    //endregion

    //region SaveFragmentListener

    override fun onUserInformationSaved(userInformation: UserInformation, index: Int )
    {
        this.showMessage("子どもの登録が完了しました")
    }

    //endregion

}
