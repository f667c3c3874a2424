// Stand-in for Google Mobile Ads: marks a mediation adapter class that can be handed network extras
// through AdRequest.Builder.addNetworkExtrasBundle.
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
