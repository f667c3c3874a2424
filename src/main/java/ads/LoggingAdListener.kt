/*
 * Writes a debug line under the admob tag, after the base callback, for each failed load (with the
 * error's message), each impression and each successful load.
 */
package ads

import android.util.Log

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class LoggingAdListener : AdListener() {
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        Log.d("admob", loadAdError.message)
    }

    override fun onAdImpression() {
        super.onAdImpression()
        Log.d("admob", "impression")
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        Log.d("admob", "ad loaded")
    }
}
