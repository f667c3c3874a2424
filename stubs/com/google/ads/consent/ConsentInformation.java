// Stand-in for the Google Mobile Ads Consent SDK: the consent state kept per app. No consent info update
// ever reaches a server here, so the state stays as a fresh install has it: consent UNKNOWN and the
// request location not known to be in the EEA (false). The debug geography is kept but, as in the SDK,
// only an info update (none here) would apply it.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static ConsentInformation instance;

    private DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    private ConsentInformation() {
    }

    public synchronized void setDebugGeography(DebugGeography debugGeography) {
        this.debugGeography = debugGeography;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return false;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.UNKNOWN;
    }
}
