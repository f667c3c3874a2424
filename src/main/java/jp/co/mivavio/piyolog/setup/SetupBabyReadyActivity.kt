/*
 * Runs the first screen of the baby setup chain. Two buttons let the user say whether the baby is
 * already born or not yet born. Either button logs the agreement event and opens
 * SetupBabyNameActivity, passing the choice as is_before_born. When a later screen reports
 * RESULT_OK, this screen passes the same result to its own caller and finishes.
 */
package jp.co.mivavio.piyolog.setup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.AppController
import jp.co.mivavio.piyolog.R

class SetupBabyReadyActivity : BaseActivity() {
    var valueMap = mutableMapOf<Any, Any>()

    private val requestCode = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_baby_ready)

        findViewById<Button>(R.id.button_next).setOnClickListener { view ->
            onNextClick(view)
        }
        findViewById<Button>(R.id.button_before_born).setOnClickListener { view ->
            onBeforeBornClick(view)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onNextClick(sender: View) {
        startNameActivity(false)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onBeforeBornClick(sender: View) {
        startNameActivity(true)
    }

    /**
     * Both buttons pass through here, so each tap logs the event once, whichever path is chosen.
     */
    private fun startNameActivity(isBeforeBorn: Boolean) {
        // 「登録に同意」のイベントログ
        AppController.getInstance().logEvent("setup_agree_register")

        val intent = Intent(applicationContext, SetupBabyNameActivity::class.java)
        intent.putExtra("is_before_born", isBeforeBorn)
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK closes the chain; a cancelled result leaves this screen open for another
        // choice.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
