/*
 * Shows the baby scale settings screen, hosts TanitaSettingFragment and opens the repairing, child
 * editing and area change activities when the fragment asks. Unpairing runs as a chain of three
 * dialogs. onRetrieve asks whether measured records were already retrieved, and its positive
 * button opens showUnpairDialog. That dialog's positive button calls unpair, which unpairs through
 * TanitaConnection.manager and then shows a notice whose OK finishes the activity.
 */
package jp.co.mivavio.piyolog.babyscale.tanita

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.enableEdgeToEdge
import androidx.constraintlayout.widget.Guideline
import scaledevice.TanitaConnection
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R
import unnamed.EdgeSide
import unnamed.applyGuideLineInsets

class TanitaSettingActivity : BaseActivity(), TanitaSettingFragment.Listener {

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up button closes this screen directly, and the item is reported as
            // handled.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun openRepairing() {
        startActivity(Intent(this, TanitaRepairingActivity::class.java))
    }

    override fun openEditChild() {
        startActivity(Intent(this, TanitaEditChildActivity::class.java))
    }

    override fun openChangeArea() {
        startActivity(Intent(this, TanitaChangeAreaActivity::class.java))
    }

    /// 連携解除の前に記録を取得済みか確認
    override fun onRetrieve() {
        val activity = this

        // Answering no dismisses the dialog through its null listener, so nothing is unpaired;
        // answering yes moves on to the second confirmation.
        AlertDialog.Builder(this)
                .setMessage("連携の解除前に計測済みの記録を取得しておいてください。\n記録は取得済みですか？")
                .setPositiveButton("はい") { di, i ->
                    activity.showUnpairDialog()
                }
                .setNegativeButton("いいえ", null)
                .create().show()
    }

    /// 連携解除
    private fun showUnpairDialog() {
        val activity = this

        AlertDialog.Builder(this)
                .setMessage("ベビースケールとの連携を解除してもよろしいですか？")
                .setPositiveButton("OK") { di, i ->
                    activity.unpair()
                }
                .setNegativeButton("キャンセル", null)
                .create().show()
    }

    /// 連携解除
    private fun unpair() {
        // Unpairing happens before the notice is shown, so the notice reports a step that is
        // already done, and the activity closes only after the user taps OK.
        TanitaConnection.manager.unpair(this)

        val activity = this

        AlertDialog.Builder(this)
                .setMessage("ベビースケールとの連携を解除しました")
                .setPositiveButton("OK") { di, i ->
                    activity.finish()
                }
                .create().show()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tanita_setting)

        // フラグメントを初期化
        val top = findViewById<Guideline>(R.id.edgeTop)
        top.applyGuideLineInsets(EdgeSide.Top)
        val bottom = findViewById<Guideline>(R.id.edgeBottom)
        bottom.applyGuideLineInsets(EdgeSide.Bottom)

        val fragment = supportFragmentManager.beginTransaction()

        fragment.replace(R.id.container, TanitaSettingFragment())
        fragment.addToBackStack("TOP")

        fragment.commit()
    }
}
