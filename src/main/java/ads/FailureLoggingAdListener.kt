/*
 * Runs the base failure callback and then writes a fixed debug line under the admob tag.
 */
package ads

import android.util.Log

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class FailureLoggingAdListener : AdListener() {
    override fun onAdFailedToLoad(p0: LoadAdError) {
        super.onAdFailedToLoad(p0)
        Log.d("admob", "failed to load ad")
    }
}
