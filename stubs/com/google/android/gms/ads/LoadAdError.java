// Stand-in for Google Mobile Ads: why an ad load failed. The stand-in loaders report
// AdRequest.ERROR_CODE_NO_FILL with "No fill.".
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {

    static final String SDK_DOMAIN = "com.google.android.gms.ads";

    LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", SDK_DOMAIN);
    }
}
