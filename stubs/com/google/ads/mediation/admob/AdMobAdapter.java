// Stand-in for Google Mobile Ads: the AdMob adapter class, used only as the key of the AdMob network
// extras (e.g. "npa") in an AdRequest. It loads nothing.
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public final class AdMobAdapter implements MediationExtrasReceiver {
}
