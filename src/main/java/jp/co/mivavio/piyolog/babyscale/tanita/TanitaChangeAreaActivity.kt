/*
 * Runs the flow for changing the scale's area setting. An area list fragment opens first. Choosing
 * an area stores it in the device manager, swaps in a connect fragment and asks the device manager
 * to update its information, with this activity as the listener. Connection callbacks are passed
 * to the stored connect fragment, while disconnects, failures and completion show as messages.
 */
package jp.co.mivavio.piyolog.babyscale.tanita

import A8.Area
import A8.DeviceManager
import B8.TanitaBaseActivity
import android.os.Bundle
import android.util.Log
import androidx.activity.enableEdgeToEdge
import androidx.constraintlayout.widget.Guideline
import jp.co.mivavio.piyolog.R
import unnamed.EdgeSide
import unnamed.applyGuideLineInsets

class TanitaChangeAreaActivity : TanitaBaseActivity(),
    AreaFragment.Listener,
    ConnectFragment.Listener,
    DeviceManager.DeviceConnectionListener
{
    private var connectFragment: ConnectFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView( R.layout.activity_fragment )

        findViewById<Guideline>(R.id.guide_top).applyGuideLineInsets(EdgeSide.Top)
        val bottomGuideline = findViewById<Guideline>(R.id.guide_bottom)
        bottomGuideline.applyGuideLineInsets(EdgeSide.Bottom)

        val fragmentTransaction = this.supportFragmentManager.beginTransaction()
        fragmentTransaction.add( R.id.frameLayout, AreaFragment.newInstance(true) )
        fragmentTransaction.addToBackStack( "TOP" )
        fragmentTransaction.commit()

        showTopPage()
    }

    override fun backToTop()
    {
        // Disconnects before popping one back stack entry, so leaving the connect screen also
        // drops the device link.
        deviceManager.disconnect()
        this.supportFragmentManager.popBackStack()
    }

    private fun attachView()
    {
        this.deviceManager.updateInformations(this)
    }

    override fun onPrepared()
    {
        super.onPrepared()
    }

    //region AreaFragment.Listener

    override fun onAreaSelected(area: Area)
    {
        this.deviceManager.setArea(area)

        // The fragment is stored before attachView starts the update, so onDeviceConnected can
        // reach it when the device answers.
        val connectFragment = ConnectFragment()
        this.connectFragment = connectFragment
        this.replaceFragment(connectFragment, "UPDATE")
        attachView()
    }

    //endregion

    //region DeviceManager.DeviceConnectionListener

    override fun onDeviceConnected()
    {
        // Because the call is null-safe, a connection reported before an area was chosen does
        // nothing here.
        this.connectFragment?.connect()
    }

    override fun onDeviceDisconnected()
    {
        Log.d("Area", "did disconnect to connect TNTDevice")
        this.showMessage("ベビースケールとの接続が切断されました")
    }

    override fun onDeviceConnectFailed()
    {
        Log.d("Area", "did failed to connect TNTDevice")
        this.showMessage("ベビースケールに接続できませんでした")
    }

    //endregion

    override fun onUpdateComplete() {
        Log.d("Area", "complete update informations")
        this.showMessage("設定が完了しました")
    }

}
