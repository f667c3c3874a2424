package com.google.ads.mediation.line

import android.content.Context
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MediationUtils

/**
 * Wrapper for [MediationUtils].
 */
class MediationUtilsWrapper {

    /**
     * Wrapper for [MediationUtils.findClosestSize].
     */
    fun findClosestSize(
        context: Context,
        adSize: AdSize,
        potentials: List<AdSize>
    ): AdSize? =
        MediationUtils.findClosestSize(context, adSize, potentials)

}
