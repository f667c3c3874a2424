// Stand-in for Google Mobile Ads (Ad Manager): an ad request with custom targeting key-values.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

/**
 * Custom targeting takes one string per key here; the library also accepts value lists.
 */
public final class AdManagerAdRequest extends AdRequest {

    private final Bundle customTargeting;

    private AdManagerAdRequest(Builder builder) {
        super(builder);
        this.customTargeting = new Bundle(builder.customTargeting);
    }

    public Bundle getCustomTargeting() {
        return customTargeting;
    }

    public static final class Builder extends AdRequest.Builder {
        private final Bundle customTargeting = new Bundle();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        @Override
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
