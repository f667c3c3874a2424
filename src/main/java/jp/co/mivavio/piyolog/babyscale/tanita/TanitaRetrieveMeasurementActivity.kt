package jp.co.mivavio.piyolog.babyscale.tanita

import scaledevice.TanitaConnection
import scaleactivity.TanitaBaseActivity
import android.os.Bundle
import android.util.Log
import androidx.activity.enableEdgeToEdge
import androidx.constraintlayout.widget.Guideline
import jp.co.mivavio.piyolog.R
import unnamed.EdgeSide
import unnamed.applyGuideLineInsets

class TanitaRetrieveMeasurementActivity : TanitaBaseActivity(),
    TanitaConnection.Listener,
    RetrieveMeasurementFragment.Listener
{
    // Assigned in onCreate; every connection callback below reads it, so none may arrive before
    // onCreate has run.
    private lateinit var topFragment: RetrieveMeasurementFragment

    override fun onExit() {
        // 切断して終了
        controller().close()
        finish()
    }

    override fun onDeviceConnected() {
        Log.d("Retrieve", "didConnectTNTDevice")

        topFragment.onConnected()
    }

    override fun onDeviceDisconnected() {
        // Only informs; the screen stays open after a disconnect or a failed connect.
        showMessage("ベビースケールとの接続が切断されました")
    }

    override fun onConnectFailed() {
        showMessage("ベビースケールに接続できませんでした")
    }

    override fun onClosed() {
        finish()
    }

    override fun onValuesChanged(type: Int, value: Int) {
        topFragment.updateValues(type, value)
    }

    override fun onMeasurementReceived(raw: Int, lastCnt: Int, data: Int, isHeight: Boolean, isPossibleHeight: Boolean) {
        topFragment.showMeasurement(raw, lastCnt, data, isHeight, isPossibleHeight)
    }

    override fun onReady() {
        super.onReady()

        // The fragment is told to start before this activity registers as listener, so value and
        // measurement callbacks from here reach an already started fragment.
        topFragment.startMeasurement()

        // リスナー追加
        controller().addListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tanita_retrieve)

        // フラグメントを初期化
        val top = findViewById<Guideline>(R.id.edgeTop)
        top.applyGuideLineInsets(EdgeSide.Top)
        val bottom = findViewById<Guideline>(R.id.edgeBottom)
        bottom.applyGuideLineInsets(EdgeSide.Bottom)

        val fragment = supportFragmentManager.beginTransaction()

        topFragment = RetrieveMeasurementFragment()
        fragment.replace(R.id.container, topFragment)
        fragment.addToBackStack("TOP")

        fragment.commit()

        initToolbar()
    }
}
