package jp.co.mivavio.piyolog.home.allergy.risk

import android.content.Context
import android.content.Intent
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.WebViewActivity

/** The allergy consultation page that the result screen's contact button opens, in the app's web view screen. */
class AllergyRiskSupportActivity : WebViewActivity() {

    companion object {
        fun createIntent(context: Context): Intent =
            Intent(context, AllergyRiskSupportActivity::class.java)
                .putExtra("url", context.getString(R.string.allergy_risk_support_url))
                .putExtra("title", context.getString(R.string.allergy_risk_support_title))
    }
}
