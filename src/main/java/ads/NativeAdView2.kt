/*
 * Lays out a native ad from a caller-supplied layout and fills its image, headline, body and
 * call-to-action button from the loaded ad. Callers must run inflateLayout before the ad arrives,
 * since bindAd reads the lateinit views it assigns. The view stays invisible from bindAdLoader
 * until the request finishes. Taps on the button report a click and open the action URL.
 */
package ads

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import jp.co.mivavio.piyolog.R

class NativeAdView2
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RelativeLayout(context, attrs, defStyleAttr) {

    lateinit var imageView: ImageView
    var adLoader: AdApi.AdLoader2? = null
    lateinit var titleTextView: TextView
    lateinit var bodyTextView: TextView
    lateinit var callToActionView: Button

    // The layout must contain the four view ids looked up below.
    fun inflateLayout(layoutResID: Int) {
        LayoutInflater.from(context).inflate(layoutResID, this, true)
        this.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.ad_bg, null))
        this.imageView = findViewById(R.id.ad_image_view)
        this.titleTextView = findViewById(R.id.ad_headline_view)
        this.bodyTextView = findViewById(R.id.ad_body_view)
        this.callToActionView = findViewById(R.id.call_to_action_button)
    }

    fun bindAdLoader(adLoader: AdApi.AdLoader2) {
        // INVISIBLE keeps the view's space in the layout while the request runs.
        this.visibility = View.INVISIBLE
        this.adLoader = adLoader
        adLoader.requestAds(object: AdApi.AdLoader2.AdLoadListener {
            override fun onFinished() {
                this@NativeAdView2.bindAd()
            }
        })

    }

    // Runs whether or not an ad loaded; with no ad every text is set to null, which TextView shows
    // as empty, and the view is still made visible.
    fun bindAd() {
        adLoader?.adUnit?.loadImage(imageView)
        titleTextView.text = adLoader?.adUnit?.title
        bodyTextView.text = adLoader?.adUnit?.description
        callToActionView.text = adLoader?.adUnit?.callToAction
        callToActionView.setOnClickListener {
            val url = adLoader?.adUnit?.actionUrl ?: return@setOnClickListener
            adLoader?.sendClick()
            val parsedUri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, parsedUri)
            context.startActivity(intent)
        }

        this.visibility = View.VISIBLE
    }

}
