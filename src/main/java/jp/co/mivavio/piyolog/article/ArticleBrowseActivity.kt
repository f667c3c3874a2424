/*
 * Fetches an article over HTTP from the URL in the intent, parses it, and fills a vertical layout
 * with the views each parsed block builds. For non-premium users, a medium-rectangle ad is added
 * after the article. onCreate sets the toolbar and title from intent extras and then starts the
 * fetch. OkHttp callbacks run off the main thread, so success is posted to the main looper and
 * failure goes through runOnUiThread. The parser is kept in article once rendered, and the ad in
 * adView.
 */
package jp.co.mivavio.piyolog.article

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.article.ArticleParser
import app.billing.PurchaseManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.URL

class ArticleBrowseActivity : BaseActivity() {
    lateinit var toolbar: Toolbar
    lateinit var contentLayout: LinearLayout
    private var adView: AdView? = null

    private var article: ArticleParser? = null

    /**
     * A new OkHttpClient is built for each call. The request is enqueued asynchronously and ends
     * in either renderArticle or showLoadFailure.
     */
    private fun fetchArticle(url: URL) {
        val request = Request.Builder().url(url).build()
        val call = OkHttpClient.Builder().build().newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                showLoadFailure()
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after reading. A non-2xx status yields null, so a 404
                // and a 200 with an empty body both go to showLoadFailure.
                val articleString = response.use { if (it.isSuccessful) it.body?.string() else null }
                if (articleString.isNullOrEmpty()) {
                    showLoadFailure()
                    return
                }
                // This callback runs on an OkHttp worker thread, but views may only be changed on
                // the main thread.
                Handler(Looper.getMainLooper()).post {
                    renderArticle(articleString)
                }
            }
        })
    }

    private fun renderArticle(articleString: String) {
        // parse must run before addArticleViews reads getBlocks.
        val parser = ArticleParser(articleString)
        article = parser
        parser.parse()
        addArticleViews(parser)
    }

    private fun addArticleViews(parser: ArticleParser) {
        // Blocks are appended in parser order, and one block may add several views, so the ad
        // always comes after all article content.
        for (block in parser.getBlocks()) {
            for (view in block.buildViews(this)) {
                contentLayout.addView(view)
            }
        }
        // Ads are shown only to users without a premium purchase
        if (!PurchaseManager.getInstance().isPremium()) {
            addAdView()
        }
    }

    private fun addAdView() {
        val adView = AdView(this)
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE)
        adView.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        adView.layoutParams = layoutParams
        contentLayout.addView(adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        this.adView = adView
    }

    private fun showLoadFailure() {
        // Called from the network callback thread, so switch to the UI thread first
        runOnUiThread {
            Toast.makeText(applicationContext, R.string.failed_to_load, Toast.LENGTH_LONG).show()
            // Closing the screen means a failed load does not leave an empty article page open.
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_browse)
        toolbar = findViewById(R.id.top_bar)
        contentLayout = findViewById(R.id.content_layout)
        setSupportActionBar(toolbar)
        // The !! relies on setSupportActionBar above having installed the toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        val articleTitle = intent.getStringExtra("title")
        toolbar.title = articleTitle
        title = articleTitle
        val url = intent.getStringExtra("url")
        // Without a url extra nothing is fetched, and the page shows only the toolbar.
        if (url == null) {
            return
        }
        // URL throws MalformedURLException for a string with no known protocol, and it is not
        // caught here.
        fetchArticle(URL(url))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate reports android.R.id.home, and this handler finishes
        // the activity instead of navigating elsewhere.
        if (item.itemId == android.R.id.home) {
            this.finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
