/*
 * Shows one custom-format native ad inside a menu row and routes taps on it. loadAd builds a
 * request targeted by the stored babies' birth dates. The loader's two callbacks then feed
 * onAdLoaded, which fills the views and keeps the ad, and onAdClicked, which tries the deep link
 * before the web link. A tap anywhere on the view either forwards the click to the kept ad or
 * opens the purchase screen, depending on the locale.
 */
package jp.co.mivavio.piyolog.menu

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import com.google.firebase.analytics.FirebaseAnalytics

import app.common.DateUtils
import app.common.Localizer

import java.util.Date

import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.purchase.PurchaseActivity

import app.model.Baby
import app.model.DataManager

class MenuAdView : RelativeLayout {
    lateinit var imageView: ImageView
    lateinit var titleTextView: TextView
    lateinit var bodyTextView: TextView
    lateinit var ctaTextView: TextView
    private var nativeAd: NativeCustomFormatAd? = null
    private var adLoader: AdLoader? = null
    /**
     * Set by the first loadAd call and never cleared, so each view requests an ad at most once.
     */
    private var loadRequested = false

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * The two-argument constructor delegates here, so both paths inflate the layout and attach the
     * click listener.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews(context)
    }

    private fun resetViews() {
        imageView.setImageResource(0)
        titleTextView.text = ""
        bodyTextView.text = ""
        ctaTextView.text = ""
        // INVISIBLE rather than GONE keeps the layout space; bindAd makes it visible again.
        ctaTextView.visibility = View.INVISIBLE
    }

    /**
     * Only an exact match of the whole link opens the purchase screen; any other or null value
     * returns false, so onAdClicked falls back to the web link.
     */
    private fun handleDeepLink(deepLink: CharSequence?): Boolean {
        deepLink?.let {
            val link = it.toString()
            Log.d("Ad", "handle deep link: $link")
            if (link == "jp.co.mivavio.piyolog://open=premium") {
                openPurchase()
                return true
            }
        }
        return false
    }

    private fun openWebLink(webLink: CharSequence?): Boolean {
        webLink?.let {
            val link = it.toString()
            val uri = Uri.parse(link) ?: return false
            val intent = Intent(Intent.ACTION_VIEW, uri)
            context?.let { ctx ->
                ctx.startActivity(intent)
                return true
            }
        }
        return false
    }

    private fun initViews(context: Context) {
        View.inflate(context, R.layout.view_menu_ad, this)
        imageView = findViewById(R.id.ad_image_view)
        titleTextView = findViewById(R.id.ad_title_text_view)
        bodyTextView = findViewById(R.id.ad_body_text_view)
        ctaTextView = findViewById(R.id.ad_cta_text_view)
        setOnClickListener { onViewClicked(it) }
    }

    private fun onViewClicked(view: View) {
        performAdClick()
    }

    private fun bindAd(ad: NativeCustomFormatAd) {
        titleTextView.text = ad.getText("Title")
        bodyTextView.text = ad.getText("Body")

        val image = ad.getImage("Image")
        imageView.setImageDrawable(image?.drawable)

        ctaTextView.text = ad.getText("CallToAction")
        ctaTextView.visibility = View.VISIBLE

        // The impression is recorded as soon as the assets are bound, and the ad is kept so
        // performAdClick can forward taps to it.
        ad.recordImpression()

        nativeAd = ad
    }

    private fun openPurchase() {
        val context = context ?: return
        FirebaseAnalytics.getInstance(context).logEvent("show_purchase_from_ad", null)
        val intent = Intent(context, PurchaseActivity::class.java)
        context.startActivity(intent)
    }

    /**
     * In a Japanese locale the tap goes to the ad, whose click callback onAdClicked handles it;
     * before an ad has loaded nativeAd is null and the tap does nothing. Other locales open
     * purchase directly.
     */
    private fun performAdClick() {
        Log.d("Ad", "perform ad click")
        if (Localizer.getInstance().isJapanese) {
            nativeAd?.performClick("CallToAction")
        } else {
            openPurchase()
        }
    }

    private fun onAdLoaded(ad: NativeCustomFormatAd) {
        bindAd(ad)
    }

    private fun onAdClicked(ad: NativeCustomFormatAd, assetName: String) {
        Log.d("Ad", "handle ad click")
        if (handleDeepLink(ad.getText("DeepLink")) == true) {
            return
        }
        openWebLink(ad.getText("WebLink"))
    }

    fun loadAd() {
        if (loadRequested) {
            return
        }
        loadRequested = true

        resetViews()

        // Starts high so that with no babies, or none with a nonzero birthday, no targeting is
        // added. Otherwise it ends as the smallest non-negative daysBetween result; future
        // birthdays are skipped.
        var minMonth = 10000
        val babies = DataManager.getInstance().realm.where(Baby::class.java).equalTo("deleted", false).findAll()
        if (0 < babies.size) {
            babies.forEach {
                if (0 != it.birthdayValue) {
                    val diffDay = DateUtils.daysBetween(it.birthdayDate, Date())
                    if (diffDay < 0) return@forEach
                    minMonth = minOf(minMonth, diffDay)
                }
            }
        }
        // Ages from 48 up to 119 are targeted as 48; older ones get no age targeting
        if (48 <= minMonth && minMonth < 120) {
            minMonth = 48
        }
        val adRequest = AdManagerAdRequest.Builder()
        // Example: values 30 and 200 give 30, sent as "30"; a lone 90 becomes 48; 150 sends
        // nothing.
        if (minMonth <= 48) {
            adRequest.addCustomTargeting("baby_month", minMonth.toString())
        }

        adLoader = AdLoader.Builder(context, "/AD_MANAGER_NETWORK_CODE/AD_UNIT_NAME").run {
            forCustomFormatAd(
                "CUSTOM_FORMAT_ID",
                { ad -> onAdLoaded(ad) },
                { ad, assetName -> onAdClicked(ad, assetName) }
            )
            build()
        }
        // Loading is asynchronous; results arrive through the callbacks registered above.
        adLoader?.loadAd(adRequest.build())
    }
}
