// Stand-in for Google Mobile Ads: loads native and custom-format ads; none is ever delivered. Each
// loadAd reports "no fill" to the builder's AdListener (if any) on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

public final class AdLoader {

    private final AdListener adListener;
    private boolean loading;

    private AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        synchronized (this) {
            loading = true;
        }
        Runnable report = new Runnable() {
            @Override
            public void run() {
                synchronized (AdLoader.this) {
                    loading = false;
                }
                if (adListener != null) {
                    adListener.onAdFailedToLoad(LoadAdError.noFill());
                }
            }
        };
        Looper main = Looper.getMainLooper();
        // With no main looper the report runs at once on the calling thread, so isLoading is
        // already false when loadAd returns, unlike the SDK, which reports later.
        if (main == null) {
            report.run();
        } else {
            new Handler(main).post(report);
        }
    }

    public synchronized boolean isLoading() {
        return loading;
    }

    public static class Builder {
        // Only the AdListener is kept: no ad is ever delivered to the other listeners.
        private AdListener adListener;

        /**
         * Context and ad unit id are not kept, as no ad is loaded.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        public Builder forCustomFormatAd(String customFormatId,
                                         NativeCustomFormatAd.OnCustomFormatAdLoadedListener loadedListener,
                                         NativeCustomFormatAd.OnCustomClickListener clickListener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}
