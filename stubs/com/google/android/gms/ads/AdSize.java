// Stand-in for Google Mobile Ads: a banner size in dp. The anchored adaptive size takes the banner's
// natural height for the width (50/320 up to 655dp wide, else 90/728), capped at 90dp and at 15% of the
// current screen height, and at least 50dp. An inline adaptive size keeps its width and a height of 0
// until an ad fills it (none does here); its height limit is kept.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width;
    private final int height;
    private final int maxHeight;

    public AdSize(int width, int height) {
        this(width, height, height);
    }

    private AdSize(int width, int height, int maxHeight) {
        this.width = width;
        this.height = height;
        this.maxHeight = maxHeight;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenHeightDp = Math.round(metrics.heightPixels / metrics.density);
        int natural = Math.round(width <= 655 ? width / 320f * 50f : width / 728f * 90f);
        int height = Math.min(natural, Math.min(90, Math.round(screenHeightDp * 0.15f)));
        return new AdSize(width, Math.max(height, 50));
    }

    public static AdSize getInlineAdaptiveBannerAdSize(int width, int maxHeight) {
        return new AdSize(width, 0, maxHeight);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdSize)) {
            return false;
        }
        AdSize other = (AdSize) o;
        return width == other.width && height == other.height && maxHeight == other.maxHeight;
    }

    @Override
    public int hashCode() {
        return (width * 31 + height) * 31 + maxHeight;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
