// Stand-in for Google Mobile Ads: the main image or video of a native ad. No native ad is ever loaded
// here, so nothing implements it.
package com.google.android.gms.ads;

public interface MediaContent {

    VideoController getVideoController();
}
