// Stand-in for Google Mobile Ads: controls an ad's video; no video ever plays here, so play and pause
// change nothing.
package com.google.android.gms.ads;

public final class VideoController {

    public VideoController() {
    }

    public void play() {
    }

    public void pause() {
    }
}
