/*
 * Handles a link that carries "id" and "code" query parameters and turns it into a setup run on a
 * device with no local data. onCreate stops early when data already exists or either parameter is
 * missing; otherwise startSetup broadcasts a finish-setup action and starts SetupHomeActivity for
 * request 1. When that screen returns OK, onActivityResult writes preference flags, logs baby
 * statistics to Firebase Analytics and opens MainActivity; any other result just closes this
 * screen.
 */
package jp.co.mivavio.piyolog

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.analytics.FirebaseAnalytics
import app.common.DateUtils
import app.model.Baby
import app.model.DataManager
import jp.co.mivavio.piyolog.setup.SetupHomeActivity
import java.util.Date

class ShareLinkActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("Launch", "share link activity start")
        Log.d("Share Link", "on create")
        super.onCreate(savedInstanceState)

        // データが存在しないかチェック
        // データが存在する場合は中止する
        if (DataManager.getInstance().hasData(this)) {
            Toast.makeText(applicationContext, "You already have some data.\nPlease delete data and try again.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        val appLinkData : Uri? = intent.data
        val baseUrl = appLinkData?.getQueryParameter("id")
        val code = appLinkData?.getQueryParameter("code")
        // Both parameters are required; a link with only one of them is dropped with nothing but a
        // log line.
        if ((baseUrl == null) || (code == null)) {
            Log.d("Share Link", "no id/code")
            finish()
            return
        }
        Log.d("Share Link", "id=$baseUrl code=$code")

        startSetup(baseUrl, code)
    }

    // セットアップ画面に進む
    private fun startSetup(baseUrl: String, passcode: String) {
        // セットアップ終了を通知する
        val intent1 = Intent()
        intent1.action = "jp.co.mivavio.piyolog.FINISH_SETUP"
        // Sent through LocalBroadcastManager, so only receivers registered in this process get the
        // action.
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent1)

            // セットアップ画面を表示
        val intent2 = Intent(application, SetupHomeActivity::class.java)
        intent2.putExtra("piyolog_id", baseUrl)
        intent2.putExtra("code", passcode)
        startActivityForResult(intent2, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
                // アプリ起動
                val pref = getSharedPreferences("PiyoLogData", MODE_PRIVATE)
                val editor = pref.edit()
                editor.putBoolean("migration_v3", true)
                editor.putBoolean("migration_v5", true)
                editor.putBoolean("migration_input_type_order", true)
                // Picks growth curve source 1 when the localized "lang" string is "ja" and 0 for
                // any other language.
                editor.putInt("growth_curve_source", if (getString(R.string.lang) == "ja") 1 else 0)
                editor.apply()

                openMainScreen()
            } else {
                finish()
            }
        }
    }

    private fun openMainScreen() {
        Log.d("ShareLink", "move to main")
        logBabyStats()

        val intent = Intent(application, MainActivity::class.java)
        intent.putExtra("date", Date().time)
        startActivity(intent)
        finish()
    }

    private fun logBabyStats() {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext)
        // Only babies not flagged as deleted are counted and reported.
        val babies = DataManager.getInstance().getRealm().where(Baby::class.java).equalTo("deleted", false).findAll()
        val babiesCount = babies.size
        val paramsCount = Bundle()
        paramsCount.putString("count", String.format("%d", babiesCount))
        firebaseAnalytics.logEvent("baby_count", paramsCount)
        if (babies.isNotEmpty()) {
            for (baby in babies) {
                val paramsMonth = Bundle()
                // Each baby yields one "baby_month" event: "none" without a birthday value,
                // "before_born" for a negative month count, "48+" above 48, otherwise the number
                // itself; for example 50 months logs "48+" while 48 logs "48".
                val month: String = if (baby.birthdayValue == 0) {
                    "none"
                } else {
                    val v = DateUtils.monthsBetween(baby.birthdayDate, Date())
                    if (v < 0) {
                        "before_born"
                    } else if (v > 48) {
                        "48+"
                    } else {
                        String.format("%d", v)
                    }
                }
                paramsMonth.putString("month", month)
                firebaseAnalytics.logEvent("baby_month", paramsMonth)
            }
        }
    }
}
