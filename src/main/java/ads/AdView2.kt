/*
 * Shows a banner ad as a full-size image and turns taps into a click report plus navigation.
 * bindAdLoader starts the loader's request. When it finishes, the image is loaded, an impression
 * is sent and the tap handler is attached, even when no ad came back. A tap opens the purchase
 * screen for a permitted in-app link, and otherwise hands the action URL to the system as a view
 * intent.
 */
package ads

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import jp.co.mivavio.piyolog.purchase.PurchaseActivity

class AdView2
@JvmOverloads constructor(context: android.content.Context,
                          attrs: android.util.AttributeSet? = null, defStyleAttr: Int = 0
) : android.widget.FrameLayout(context, attrs, defStyleAttr) {

    val imageView= ImageView(context)
    var adLoader: AdApi.AdLoader2? = null

    init {
        imageView.layoutParams = android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT
        )
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        addView(imageView)

    }

    fun bindAdLoader(adLoader: AdApi.AdLoader2) {
        this.adLoader = adLoader
        adLoader.requestAds(object: AdApi.AdLoader2.AdLoadListener {
            override fun onFinished() {
                renderAd()
                setupClickListener()
            }
        })

    }

    private fun setupClickListener() {
        imageView.setOnClickListener {
            // Read at tap time; with no loaded ad or no action URL the tap does nothing, and the
            // click is reported before either navigation path runs.
            val url = adLoader?.adUnit?.actionUrl?: return@setOnClickListener
            adLoader?.sendClick()
            if (openInLocalActivity(url)) {
                return@setOnClickListener
            }
            val parsedUri = Uri.parse(url)
            val intent = Intent(android.content.Intent.ACTION_VIEW, parsedUri)
            context.startActivity(intent)
        }
    }

    // Starts the activity named by the URL's "open" query parameter, if it is one that ads may
    // open: the purchase screen, as MenuAdView's deep link
    private fun openInLocalActivity(url: String): Boolean{
        Log.d("Ads", "try open in local")
        val parsedUri = Uri.parse(url)
        Log.d("Ads", url)
        val activityName = parsedUri.getQueryParameter("open")?: return false
        Log.d("Ads", activityName)
        // Only the purchase activity's fully qualified class name is accepted; any other value
        // returns false, and the caller falls back to a view intent.
        if (activityName != PurchaseActivity::class.java.name) return false

        try {
            val cls = Class.forName(activityName)
            val intent = Intent(context, cls)
            context.startActivity(intent)
        } catch (e: ClassNotFoundException) {
            Log.d("Ads", "no local class $activityName")
            return false
        } catch (e: android.content.ActivityNotFoundException) {
            Log.d("Ads", "no local activity $activityName")
            return false
        }
        return true
    }

    private fun renderAd() {
        // Picasso loads asynchronously, so the impression is sent as soon as the load is queued,
        // not when the image appears.
        adLoader?.adUnit?.loadImage(this.imageView)
        adLoader?.sendImpression()
    }

}
