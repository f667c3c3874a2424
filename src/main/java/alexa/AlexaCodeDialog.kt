/*
 * Shows a title-less dialog that, as soon as it is built, asks SyncApiClient for a LINK-type share
 * code for the current user and measurement and writes the returned code into its text view. On
 * failure it shows a long toast and dismisses itself. When no user id or measurement is available,
 * no request is made and the text view keeps whatever the layout gives it. The cache map is
 * emptied each time the dialog's view is destroyed.
 */
package alexa

import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.image.SyncApiClient
import jp.co.mivavio.piyolog.R
import app.model.DataManager
import app.model.Measurement

/**
 * Alexaコード表示ダイアログ
 */
class AlexaCodeDialog : DialogFragment() {


    /**
     * Assigned in onCreateDialog before fetchAndShowCode runs, so the success callback can write
     * to it; reading it earlier throws.
     */
    lateinit var codeTextView: TextView


    val cache: MutableMap<Any, Any> = mutableMapOf<Any, Any>()
    fun clearCache() {
        cache.clear()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fragment_alexa_code_dialog)

        // UI部品初期化
        codeTextView = dialog.findViewById(R.id.code_text_view)

        // Must come after codeTextView is assigned, because the success callback writes into it.
        fetchAndShowCode()
        return dialog
    }

    /**
     * Alexa連携用のコードを取得して表示する。
     */
    private fun fetchAndShowCode() {

        // A missing user id or measurement returns silently, with no toast and no dismiss.
        val requestParam: String = DataManager.getInstance().getUserId() ?: return
        val measurement: Measurement = DataManager.getInstance().getMeasurement() ?: return
        SyncApiClient.getInstance().createShareCode(
            requestParam,
            measurement,
            measurement.getRole(),
            SyncApiClient.ShareCodeType.LINK,
            object : SyncApiClient.CreateCodeListener {
                override fun onCreated(code: String, expireTime: Long) {
                    codeTextView.setText(code)
                }

                override fun onFailure() {

                    // If the fragment is no longer attached, activity is null and the failure is
                    // dropped, since getString would throw without a context.
                    val activity: FragmentActivity = this@AlexaCodeDialog.activity ?: return
                    Toast.makeText(activity, getString(R.string.alexa_code_failed), Toast.LENGTH_LONG).show()
                    dismiss()
                }
            }
        )
    }

    companion object
}
