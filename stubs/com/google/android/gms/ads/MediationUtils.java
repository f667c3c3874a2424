// Stand-in for Google Mobile Ads: picks, among the sizes an adapter supports, the largest one that fits
// inside the requested size and fills at least half its width and 70% of its height; null if none does.
package com.google.android.gms.ads;

import android.content.Context;

import java.util.List;

public final class MediationUtils {

    private MediationUtils() {
    }

    public static AdSize findClosestSize(Context context, AdSize original, List<AdSize> potentials) {
        if (original == null || potentials == null) {
            return null;
        }
        AdSize best = null;
        for (AdSize potential : potentials) {
            if (potential == null) {
                continue;
            }
            int w = potential.getWidth();
            int h = potential.getHeight();
            boolean fitsWidth = original.getWidth() * 0.5 <= w && w <= original.getWidth();
            boolean fitsHeight = original.getHeight() * 0.7 <= h && h <= original.getHeight();
            if (fitsWidth && fitsHeight
                    && (best == null || best.getWidth() * best.getHeight() <= w * h)) {
                best = potential;
            }
        }
        return best;
    }
}
