/*
 * Shows an allergy survey web form in a WebView, prefilled with the birthday passed in the
 * launching intent. Guidelines are moved by the system bar insets, and the birthday is put into
 * the form URL before it loads.
 */
package jp.co.mivavio.piyolog.home.allergy.survey

import android.os.Bundle
import android.webkit.WebView
import androidx.constraintlayout.widget.Guideline
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.BaseActivity
import unnamed.EdgeSide
import unnamed.SurveyWebViewClient
import androidx.activity.enableEdgeToEdge
import unnamed.applyGuideLineInsets

class AllergySurveyActivity : BaseActivity() {

    private lateinit var webView: WebView
    private var birthday: String? = null

    /**
     * The single %s is replaced by the birthday in onCreate.
     */
    private val formUrl = "https://docs.google.com/forms/d/e/FORM_ID/viewform?usp=pp_url&entry.1676579860=%s"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window is drawn edge to edge before the layout is
        // inflated.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_allergy_survey)
        val topGuideline: Guideline = findViewById(2131363902)
        // The top and bottom guidelines take the system bar insets so the page stays clear of the
        // bars.
        topGuideline.applyGuideLineInsets(EdgeSide.Top)
        val bottomGuideline: Guideline = findViewById(2131363305)
        bottomGuideline.applyGuideLineInsets(EdgeSide.Bottom)

        val intent = intent
        if (intent != null) {
            intent.getStringExtra("baby_id")
            birthday = intent.getStringExtra("birthday") 
        }

        // Setup WebView
        webView = findViewById(R.id.webView)
        val webSettings = webView.settings
        // JavaScript and DOM storage are turned on for the form page.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        
        webView.webViewClient = SurveyWebViewClient(this, 0)
        
        // If no birthday extra was given, String.format writes the text "null" into the URL.
        val finalUrl = String.format(formUrl, birthday)
        webView.loadUrl(finalUrl)
    }
}
