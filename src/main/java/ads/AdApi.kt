/*
 * Fetches one ad per loader from a fixed ad server over HTTP and reports impressions and clicks
 * back to it. AdLoader2 holds the app and unit ids and the last loaded AdUnit, and hands each
 * payload to ApiClient. ApiClient posts the payload as JSON through OkHttp and delivers the
 * outcome on the main thread. A load must succeed before sendImpression or sendClick do anything,
 * since both return early while adUnit is null.
 */
package ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

abstract class AdApi {
    companion object {
        fun getRequestUrl(): String {

            return requestUrl
        }
        fun getImpressionUrl(): String {
            return impressionUrl
        }
        fun getClickUrl(): String {
            return clickUrl
        }
        private val requestUrl: String = "https://api.adserver.example/prod/ad_deliver_request"
        private val impressionUrl: String  = "https://api.adserver.example/prod/ad_deliver_impression"
        private val clickUrl: String  = "https://api.adserver.example/prod/ad_deliver_click"
    }

    class AdLoader2(
        val context: android.content.Context,
        private val appId: String,
        private val unitId: String
    ){
        private var apiClient: ApiClient = ApiClient()
        /**
         * Sent as the IDFA value in every request, impression and click payload this loader
         * builds; it is private and never reassigned here, so it stays "none".
         */
        private var idfa = "none"
        /**
         * Null until the first successful load; a later request that finds no ad leaves the
         * previous unit in place.
         */
        var adUnit: AdUnit? = null

        init {
            postEmptyTask()
        }

        private fun postEmptyTask() {
            android.os.Handler().post {
            }
        }

        /**
         * Does nothing before an ad has loaded; otherwise reports the current ad's id, and the
         * server's reply is ignored.
         */
        fun sendClick() {
            val ad = adUnit?: return
            val clickData = ClickData(appId, unitId, ad.adId, idfa)
            apiClient.sendClick(clickData)
        }

        fun sendImpression() {
            val ad = adUnit?: return
            val impressionData = ImpressionData(appId, unitId, ad.adId, idfa)
            apiClient.sendImpression(impressionData)
        }
        /**
         * listener.onFinished fires whether an ad arrived or not, so callers must check adUnit
         * themselves; both paths run on the main thread through ApiClient's dispatch methods.
         */
        fun requestAds(listener: AdLoadListener) {
            val adRequestData = AdRequestData(this.appId, this.unitId, this.idfa)
            apiClient.requestAds(adRequestData, object: ApiClient.AdsCallback {
                override fun onAdLoaded(adUnit: AdUnit) {
                    adUnit.context = context
                    this@AdLoader2.adUnit = adUnit

                    listener.onFinished()
                }

                override fun onNoAd() {
                    listener.onFinished()
                }
            })
        }

        interface AdLoadListener {
            fun onFinished()
        }
    }

    class ApiClient{

        /**
         * Both listener callbacks are empty, so the outcome of a click report is dropped without
         * retry; sendImpression handles the impression endpoint the same way.
         */
        fun sendClick(data: ClickData) {
            executeRequest(Endpoint.Click, data.toJson(), object: ResponseListener {
                override fun onFailure() {

                }

                override fun onResponse(status: Int, data: JSONObject) {

                }
            })
        }

        fun sendImpression(data: ImpressionData) {
            executeRequest(Endpoint.Impression, data.toJson(), object: ResponseListener {
                override fun onFailure() {

                }

                override fun onResponse(status: Int, data: JSONObject) {

                }

            })
        }
        /**
         * onResponse receives the body's integer "status" field alongside the whole parsed object;
         * onFailure covers bad URLs, network errors, non-200 HTTP codes and unparseable bodies.
         */
        interface ResponseListener {
            fun onResponse(status: Int, data: JSONObject)
            fun onFailure()
        }
        enum class Endpoint {
            RequestAds,
            Impression,
            Click;
            fun getUrl(): String {
                return when (this) {
                    RequestAds -> getRequestUrl()
                    Impression -> getImpressionUrl()
                    Click -> getClickUrl()
                }
            }
        }

        /**
         * Posts params as a JSON body to the endpoint's URL and reports the outcome to listener.
         * Network outcomes go through dispatchResponse or dispatchFailure and so run on the main
         * thread, but a malformed URL calls onFailure directly on the caller's thread before any
         * request is made.
         */
        fun executeRequest(api: Endpoint, params: JSONObject, listener: ResponseListener) {

            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
            val body = RequestBody.create(mediaType, params.toString())
            val url: URL
            try {
                url = URL(api.getUrl())
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                listener.onFailure()
                return
            }

            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()

            val client = OkHttpClient.Builder()
                .build()
            // enqueue runs the call on OkHttp's background threads, so this method returns before
            // any response arrives.
            client.newCall(request).enqueue(object: Callback {
                override fun onFailure(call: Call, e: IOException) {
                    dispatchFailure(listener)
                }
                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // Only HTTP 200 counts as success; any other code, e.g. 204 or 500, closes the
                    // response and reports failure.
                    if (response.code != 200) {
                        response.close()
                        dispatchFailure(listener)
                        return
                    }
                    val responseBody = response.body!!
                    // string() reads the whole body; the ad-level result is then the integer
                    // "status" field, and a missing field or non-JSON text lands in the
                    // JSONException branch.
                    val json = responseBody.string()
                    Log.d("AdServer:Response", json)
                    try{
                        val responseJson = JSONObject(json)
                        val status = responseJson.getInt("status")
                        dispatchResponse(status, responseJson, listener)

                    }catch(e: JSONException) {
                        e.printStackTrace()
                        dispatchFailure(listener)
                    }
                }
            })
        }
        /**
         * A Handler on the main looper moves the callback off OkHttp's thread, so listeners may
         * touch views; dispatchFailure does the same for failures.
         */
        fun dispatchResponse(status: Int, data: JSONObject, listener: ResponseListener) {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                listener.onResponse(status, data)
            }
        }
        fun dispatchFailure(listener: ResponseListener) {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                listener.onFailure()
            }
        }

        /**
         * A body status of 200 means an ad is present, and the same JSON is parsed into AdData;
         * any other status, e.g. 204, and every reported failure become onNoAd.
         */
        fun requestAds(data: AdRequestData, listener: AdsCallback) {
            executeRequest(Endpoint.RequestAds, data.toJson(), object: ResponseListener {
                override fun onResponse(status: Int, data: JSONObject) {
                    if (status == 200) {

                        val adData = AdData(data)
                        val adUnit = AdUnit(adData)
                        listener.onAdLoaded(adUnit)
                    } else {
                        listener.onNoAd()
                    }
                }

                override fun onFailure() {
                    listener.onNoAd()
                }
            })
        }
        interface AdsCallback {
            fun onAdLoaded(adUnit: AdUnit)
            fun onNoAd()
        }
    }

    class AdUnit(adData: AdData) {
        val adId: String = adData.id.toString()
        private val adType: AdType = adData.adType
        private val imageUrl: String? = adData.imageUrl
        val actionUrl: String? = adData.actionUrl
        val title: String = adData.title
        val description: String = adData.description
        val callToAction: String? = adData.callToAction

        var context: Context?= null

        /**
         * Returns without loading when imageUrl is null. NO_STORE and NO_CACHE keep the bitmap out
         * of Picasso's memory cache both ways, and fit() waits for the view's measured size before
         * centerCrop fills it.
         */
        fun loadImage(imageView: ImageView) {
                val url: String = imageUrl ?: return
                Picasso.get()
                    .load(url)
                    .memoryPolicy(MemoryPolicy.NO_STORE, MemoryPolicy.NO_CACHE)
                    .fit()
                    .centerCrop()
                    .into(imageView)
        }
        enum class AdType(val value: Int) {
            BANNER (0),
            NATIVE (1);

            companion object {
                /**
                 * Unknown type codes fall back to BANNER, e.g. 1 gives NATIVE but 7 gives BANNER.
                 */
                fun fromValue(value: Int): AdType {
                    for (e in values()) {
                        if (e.value == value) {
                            return e
                        }
                    }
                    return BANNER
                }
            }
        }
    }
}
