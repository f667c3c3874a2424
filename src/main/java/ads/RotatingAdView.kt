/*
 * Shows one advertisement for the slot in adPlace, from whichever network AdMediator picks for
 * that slot. Callers use refresh or refreshIfOld, which throttle reloads by lastLoadTime and then
 * call loadCurrent. loadCurrent pauses any running video and removes the previous children, then
 * hands off to a loader that adds a new child, either at once or when an asynchronous load
 * callback fires. Ad Manager loads carry targeting built from the stored babies' ages and fall
 * back to an AdMob native request on failure. While rotation is enabled, a Handler loop reloads
 * the Ad Manager ad every minute; resumeRotation starts the loop and stopRotation stops it.
 */
package ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.ads.NativeAdLayout
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

import app.common.DateUtils
import app.model.Baby
import app.model.DataManager

import java.util.Date

import jp.co.mivavio.piyolog.AppController
import jp.co.mivavio.piyolog.R

import kotlin.math.min

/**
 * 広告枠ごとに選ばれた広告ネットワークの広告を表示するView
 */
class RotatingAdView(context: Context) : NativeAdLayout(context) {

    /**
     * Time of the last load that passed refresh's throttle; it is null until the first one, so
     * both refresh and refreshIfOld load unconditionally then.
     */
    private var lastLoadTime: Date? = null
    /**
     * Each tick of startRotation replaces this with a new Handler and posts the next tick on it,
     * so it holds the handler whose pending callback stopRotation clears.
     */
    private var rotationHandler: Handler? = null
    /**
     * Set in showNativeAd only when the ad has media content; loadCurrent pauses and clears it
     * before swapping ads, and resumeVideo plays it.
     */
    private var videoController: VideoController? = null

    /**
     * Becomes true when the mediator picks DFP_ROTATION; resumeRotation starts the timed loop only
     * while it is true, and nothing here sets it back to false.
     */
    var enableRotation = false
    /**
     * When true, rotate skips its reload, but the Handler loop keeps rescheduling itself, so
     * reloads resume on the first tick after it is cleared.
     */
    var pause = false

    /**
     * Every loader reads this to choose layouts, unit IDs and the network, so set it before
     * calling refresh.
     */
    var adPlace = AdMediator.AdSlot.MAIN_NATIVE

    /**
     * Layout inflated by showMivavioAds; only the two native slots have one, and every other slot
     * returns 0.
     */
    private fun layoutFor(slot: AdMediator.AdSlot): Int {
        return when (slot) {
            AdMediator.AdSlot.MAIN_NATIVE -> R.layout.view_mivavio_native_ad_main
            AdMediator.AdSlot.MILK_TIMER_NATIVE -> R.layout.view_mivavio_native_ad_timer

            else -> 0
        }
    }

    /**
     * Only the two native slots have an ID; other slots get an empty string.
     */
    private fun slotIdFor(slot: AdMediator.AdSlot): String {
        return when (slot) {
            AdMediator.AdSlot.MAIN_NATIVE -> "16"
            AdMediator.AdSlot.MILK_TIMER_NATIVE -> "17"

            else -> ""
        }
    }

    init {
        init()
    }

    /**
     * 一定間隔で広告を読み込み直して
     * 画面に設置している広告の表示を更新する
     */
    private fun startRotation() {
        Log.d("Ad", "setup rotation")
        rotationHandler = Handler()
        // Each tick reloads and then schedules the next one, so the loop repeats every
        // rotationInterval until stopRotation removes the pending callback.
        rotationHandler?.postDelayed({
            rotate()
            startRotation()
        }, rotationInterval.toLong())
    }

    private fun bannerAdUnitId(): String {
        return "YOUR_ADMOB_BANNER_AD_UNIT_ID"
    }

    /**
     * Layout inflated by showNativeAd for both AdMob and Ad Manager ads; slots other than the two
     * native ones return 0.
     */
    private fun admobLayoutFor(slot: AdMediator.AdSlot): Int {
        return when (slot) {
            AdMediator.AdSlot.MAIN_NATIVE -> R.layout.view_admob_native_main_unified
            AdMediator.AdSlot.MILK_TIMER_NATIVE -> R.layout.view_admob_native_timer_unified

            else -> 0
        }
    }

    /**
     * Read by both the AdMob native loader and the inline banner, each with the current adPlace.
     */
    private fun adUnitIdFor(slot: AdMediator.AdSlot): String {
        return when (slot) {
            AdMediator.AdSlot.MAIN_NATIVE -> "YOUR_ADMOB_MAIN_NATIVE_AD_UNIT_ID"
            AdMediator.AdSlot.MILK_TIMER_NATIVE -> "YOUR_ADMOB_TIMER_NATIVE_AD_UNIT_ID"
            AdMediator.AdSlot.MAIN_INLINE_BANNER -> "YOUR_ADMOB_MAIN_INLINE_BANNER_AD_UNIT_ID"
            else -> ""
        }
    }

    /**
     * Value put under five_slot_id in loadAdmobNative; slots other than the two native ones get an
     * empty string.
     */
    private fun fiveSlotIdFor(slot: AdMediator.AdSlot): String {
        return when (slot) {
            AdMediator.AdSlot.MAIN_NATIVE -> "YOUR_FIVE_MAIN_SLOT_ID"
            AdMediator.AdSlot.MILK_TIMER_NATIVE -> "YOUR_FIVE_TIMER_SLOT_ID"

            else -> ""
        }
    }

    /**
     * Anchored adaptive banner as wide as the screen in dp, recomputed on each read; for example
     * 1080 px at density 2.75 is 392.7, which the Int conversion cuts to 392 dp.
     */
    private val adSize: AdSize
        get() {
            val metrics = resources.displayMetrics
            val adWidth = (metrics.widthPixels / metrics.density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
        }

    private val inlineBannerAdSize: AdSize
        get() {
            // Screen width in dp, less the margins, is the ad width.
            val displayMetrics = resources.displayMetrics
            // For 1080 px at density 3.0 this is 360 − 40 = 320 dp.
            val adWidth = displayMetrics.widthPixels / displayMetrics.density - 40

            // Height is limited by the width ratio and capped at 350dp.
            val maxHeight = Math.ceil(Math.min(adWidth / 1.2f, 350f).toDouble()).toInt()

            return AdSize.getInlineAdaptiveBannerAdSize(adWidth.toInt(), maxHeight)
        }

    private fun dfpAdUnitPath(slot: AdMediator.AdSlot): String {
        return when (slot) {
            AdMediator.AdSlot.MAIN_NATIVE -> "YOUR_AD_MANAGER_MAIN_NATIVE_AD_UNIT_PATH"
            AdMediator.AdSlot.MILK_TIMER_NATIVE -> "YOUR_AD_MANAGER_TIMER_NATIVE_AD_UNIT_PATH"

            else -> ""
        }
    }

    /**
     * Builds the view for a loaded native ad from either AdMob or Ad Manager and appends it to
     * this layout; it runs from the loader callback, so it can fire long after loadCurrent
     * returned.
     */
    private fun showNativeAd(nativeAd: NativeAd) {
        Log.d("admob", "display content ad")
        val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with attachToRoot false so the view is only added after all asset views are
        // registered and the ad is bound to it.
        val adView = li.inflate(admobLayoutFor(adPlace), this, false) as NativeAdView

        val headlineView = adView.findViewById<TextView>(R.id.ad_headline_view)
        headlineView.text = nativeAd.headline
        adView.headlineView = headlineView

        val bodyView = adView.findViewById<TextView>(R.id.ad_body_view)
        bodyView.text = nativeAd.body
        adView.bodyView = bodyView

        val ctaView = adView.findViewById<Button>(R.id.call_to_action_button)
        ctaView.text = nativeAd.callToAction
        adView.callToActionView = ctaView

        val mediaView = adView.findViewById<MediaView>(R.id.ad_media_view)
        val imageView = adView.findViewById<ImageView>(R.id.ad_image_view)

        // Only ads with media content set videoController; otherwise it stays as loadCurrent left
        // it, null for a fresh load.
        val mediaContent = nativeAd.mediaContent
        if (mediaContent != null) {
            mediaView.mediaContent = mediaContent
            videoController = mediaContent.videoController
        }
        adView.mediaView = mediaView
        // The media view is always visible and the image view hidden, so the layout relies on the
        // media view for the main asset.
        mediaView.visibility = View.VISIBLE
        imageView.visibility = View.INVISIBLE
        adView.imageView = imageView

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAd)
        this.addView(adView)
    }

    private fun init() {
    }

    /**
     * Starts a fresh load: it pauses the old video, drops its controller and removes all children
     * before the chosen network adds anything, so only the new ad stays attached.
     */
    private fun loadCurrent() {
        videoController?.pause()
        videoController = null
        removeAllViews()

        // ADMOB and any unlisted network go to loadFallback; FAN adds nothing. DFP_ROTATION sets
        // enableRotation and loads once through rotate, and the timed loop starts only when
        // resumeRotation runs later.
        when (AdMediator.getInstance().pickNetwork(adPlace)) {
            AdMediator.AdNetwork.ADMOB ->       loadFallback()
            AdMediator.AdNetwork.FAN ->          showNone()
            AdMediator.AdNetwork.ADGENE ->       showAdgene()
            AdMediator.AdNetwork.ADMOB_BANNER -> showAdmobBanner()
            AdMediator.AdNetwork.MIVAVIO_ADS ->  showMivavioAds()
            AdMediator.AdNetwork.DFP ->          loadDfpNative()
            AdMediator.AdNetwork.DFP_ROTATION -> {
                enableRotation = true
                rotate()
            }
            AdMediator.AdNetwork.ADMOB_INLINE_BANNER -> showAdmobInlineBanner()
            else ->                              loadFallback()
        }
    }

    private fun showAdgene() {
        Log.d("adgene", "ready adgene native")
    }

    /**
     * Used both for the ADMOB choice and when an Ad Manager load fails.
     */
    private fun loadFallback() {
        loadAdmobNative()
    }

    private fun showAdmobBanner() {
        Log.d("admob", "display admob banner")

        // The wrapper fills this layout, and the banner inside it is pinned to the top center.
        val bannerRoot = RelativeLayout(context)

        this.addView(bannerRoot, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT))

        val adView = AdView(context)
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        bannerRoot.addView(adView, params)
        // Size and unit ID are set before loadAd; this banner uses the one banner unit ID whatever
        // adPlace is, and it has no listener.
        adView.setAdSize(adSize)
        adView.adUnitId = bannerAdUnitId()

        // targeting set to exclude us from personalised adverts if required
        val extras = Bundle()
        // Non-personalised ads are requested only for users in or possibly in the EEA whose
        // consent status is anything other than PERSONALIZED, such as NON_PERSONALIZED or UNKNOWN;
        // elsewhere the extras stay empty.
        val consent_info = ConsentInformation.getInstance(AppController.getInstance())
        if (consent_info.isRequestLocationInEeaOrUnknown){
            val status = consent_info.consentStatus
            if (status != ConsentStatus.PERSONALIZED) {
                extras.putString("npa", "1")
            }
        }

        //FiveAdCustomLayout for admob
        val fiveParameter = Bundle()
        fiveParameter.putString("five_banner_slot_id", "YOUR_FIVE_BANNER_SLOT_ID")

        // Start loading the ad in the background.
        val adRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()
        adView.loadAd(adRequest)
    }

    private fun showAdmobInlineBanner() {
        Log.d("admob", "display admob inline banner")

        val bannerRoot = RelativeLayout(context)

        // Unlike showAdmobBanner, the wrapper wraps its height, so it takes whatever height the
        // inline banner ends up with.
        this.addView(bannerRoot, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT))

        val adView = AdView(context)
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        bannerRoot.addView(adView, params)
        // LoggingAdListener only logs, so a failed load leaves the empty wrapper in place.
        adView.setAdSize(inlineBannerAdSize)
        adView.adUnitId = adUnitIdFor(adPlace)
        adView.adListener = LoggingAdListener()

        // targeting set to exclude us from personalised adverts if required
        val extras = Bundle()
        // Same consent rule as in showAdmobBanner.
        val consent_info = ConsentInformation.getInstance(AppController.getInstance())
        if (consent_info.isRequestLocationInEeaOrUnknown){
            val status = consent_info.consentStatus
            if (status != ConsentStatus.PERSONALIZED) {
                extras.putString("npa", "1")
            }
        }

        // Start loading the ad in the background.
        val adRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()
        adView.loadAd(adRequest)
    }

    private fun loadAdmobNative() {
        Log.d("admob", "ready native advance")

        // Puts the AdChoices icon in the bottom-right corner of the native view.
        val adOptions = NativeAdOptions.Builder()
            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
            .build()

        // targeting set to exclude us from personalised adverts if required
        val extras = Bundle()
        val consent_info = ConsentInformation.getInstance(AppController.getInstance())
        if (consent_info.isRequestLocationInEeaOrUnknown){
            val status = consent_info.consentStatus
            if (status != ConsentStatus.PERSONALIZED) {
                extras.putString("npa", "1")
            }
        }

        //FiveAdCustomLayout for admob
        val fiveParameter = Bundle()
        fiveParameter.putString("five_slot_id", fiveSlotIdFor(adPlace))

        // Start loading the ad in the background.
        val adRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()

        // Built on the application context; a successful load calls showNativeAd to add the ad
        // here, while a failure only logs and adds nothing.
        val adLoader = AdLoader.Builder(AppController.getInstance(), adUnitIdFor(adPlace))
            .forNativeAd { nativeAd -> showNativeAd(nativeAd) }
            .withAdListener(FailureLoggingAdListener())

            .withNativeAdOptions(adOptions)
            .build()

        adLoader.loadAd(adRequest)
    }

    /**
     * Requests an Ad Manager native ad with age and app-install targeting; on failure it falls
     * back to the AdMob native request.
     */
    private fun loadDfpNative() {
        Log.d("dfp", "ready native")

        val adOptions = NativeAdOptions.Builder()
            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
            .build()

        // targeting set to exclude us from personalised adverts if required
        val extras = Bundle()
        val consent_info = ConsentInformation.getInstance(AppController.getInstance())
        if (consent_info.isRequestLocationInEeaOrUnknown){
            val status = consent_info.consentStatus
            if (status != ConsentStatus.PERSONALIZED) {
                extras.putString("npa", "1")
            }
        }

        // 赤ちゃんの月齢を取得
        var minimumAge = 10000
        // minimumAge starts at 10000, so when no non-deleted baby has a usable birthday it stays
        // above 48 and no baby_month key is sent.
        val babies = DataManager.getInstance().realm.where(Baby::class.java).equalTo("deleted", false).findAll()
        if (babies.size > 0) {
            for (baby in babies) {
                // Babies with a birthday value of 0 or a birthday in the future (negative months)
                // are skipped, so the youngest valid age wins.
                if (baby.birthdayValue == 0) { continue }
                val age = DateUtils.monthsBetween(baby.birthdayDate, Date())
                if (age < 0) { continue }
                minimumAge = min(minimumAge, age)
            }
        }
        // Ages 48 through 119 are reported as 48, and 120 or more, including the 10000 start
        // value, send no key. For example, babies of 5 and 60 months give 5, a lone 60-month baby
        // gives 48 and a lone 130-month baby gives nothing.
        if (48 <= minimumAge && minimumAge < 120) { minimumAge = 48 }

        val requestBuilder = AdManagerAdRequest.Builder()
        requestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        if (minimumAge <= 48) {
            requestBuilder.addCustomTargeting("baby_month", minimumAge.toString())
        }
        // Sent on every request, unlike baby_month: 1 when AdMediator.isMiteneInstalled returns
        // true, else 0.
        requestBuilder.addCustomTargeting("mitene",
            if (AdMediator.getInstance().isMiteneInstalled(context)) { "1" } else { "0"}
        )
        val adRequest = requestBuilder.build()

        val adLoader = AdLoader.Builder(AppController.getInstance(), dfpAdUnitPath(adPlace))
            .forNativeAd { nativeAd -> showNativeAd(nativeAd) }
            .withAdListener(object: AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    super.onAdFailedToLoad(error)
                    Log.d("dfp", "failed to load ad")
                    // Retries with loadAdmobNative for the same adPlace, so a failed Ad Manager
                    // load can still show an AdMob ad.
                    loadFallback()
                }
            })
            .withNativeAdOptions(adOptions)
            .build()

        adLoader.loadAd(adRequest)
    }

    /**
     * Reload step of the rotation loop and the first load for DFP_ROTATION; it runs outside
     * loadCurrent, so it removes the children itself but leaves videoController untouched.
     */
    private fun rotate() {
        if (pause) { return }
        Log.d("ad", "dfp with rotation")
        removeAllViews()
        loadDfpNative()
    }

    private fun showNone() {
    }

    /**
     * Adds a full-size view that inflates the slot's layout and is bound to a loader made with
     * this slot's ID.
     */
    private fun showMivavioAds() {
        val adView = NativeAdView2(context)
        adView.inflateLayout(layoutFor(adPlace))
        val adLoader = AdApi.AdLoader2(this.context, "4", slotIdFor(adPlace))
        adView.bindAdLoader(adLoader)
        adView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT)
        this.addView(adView)
    }

    /**
     * Throttles harder than refresh by returning when the last load was under 60 s ago; a call 30
     * s after the last load does nothing, while one 70 s after reloads and also passes refresh's
     * 10 s check.
     */
    fun refreshIfOld() {
        if (lastLoadTime != null && Date().time - lastLoadTime!!.time <  60*1000) { return }
        refresh()
    }

    /**
     * Drops the pending tick, which ends the loop; enableRotation stays true, so resumeRotation
     * can restart it.
     */
    fun stopRotation() {
        Log.d("Ad", "stop rotation")
        rotationHandler?.removeCallbacksAndMessages(null)
    }

    fun resumeRotation() {
        if (enableRotation) {
            startRotation()
        }
    }

    /**
     * A call that passes the check stamps the time before loading, so a load that later fails
     * still counts toward both throttles, while a call that returns early leaves lastLoadTime
     * unchanged.
     */
    fun refresh() {
        // 10秒未満の再読み込みは抑止
        if (lastLoadTime != null && Date().time - lastLoadTime!!.time <  10*1000) { return }
        lastLoadTime = Date()
        loadCurrent()
    }

    /**
     * Does nothing unless showNativeAd stored a controller for the current ad.
     */
    fun resumeVideo() {
        videoController?.play()
    }

    companion object {
        /**
         * Rotation period in milliseconds (one minute), used as the postDelayed delay.
         */
        private const val rotationInterval = 60000
    }
}
