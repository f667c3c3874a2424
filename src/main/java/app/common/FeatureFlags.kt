/*
 * Exposes two Remote Config booleans through one shared instance; each property read queries
 * FirebaseRemoteConfig anew, so it reflects whatever config is active at that moment.
 */
package app.common

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/*
  Firebase Remote Config wrapper
 */
class FeatureFlags private constructor() {

    val isRemoveAdSectionEnabled: Boolean
        get() = FirebaseRemoteConfig.getInstance().getBoolean("enable_remove_ad_section")

    val isMonthlyPurchasePopupEnabled: Boolean
        get() = FirebaseRemoteConfig.getInstance().getBoolean("enable_monthly_purchase_popup")

    companion object {
        @JvmStatic
        val shared = FeatureFlags()
    }
}
