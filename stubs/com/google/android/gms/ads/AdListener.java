// Stand-in for Google Mobile Ads: ad lifecycle callbacks; all do nothing unless overridden. The stand-in
// AdView and AdLoader only ever call onAdFailedToLoad (no fill).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }
}
