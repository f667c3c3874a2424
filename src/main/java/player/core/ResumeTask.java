/*
 * Main-thread counterpart of PauseTask, posted by start from both PAUSE and STALL_PAUSE. A view in
 * PAUSED becomes PLAYING and onResume is reported with the current position.
 */
package player.core;

import ad.engine.AdEventReporter;
import app.ad.VideoAdView;
import com.five_corp.ad.a_2;

public final class ResumeTask implements Runnable {
    public final CachedMoviePlayer owner;

    public ResumeTask(CachedMoviePlayer player) {
        owner = player;
    }

    @Override
    public final void run() {
        MediaPlayer.Listener listener = owner.listener;
        int positionMs = owner.getPositionMs();
        VideoAdView view = (VideoAdView) listener;
        // A view that is not PAUSED is left unchanged and nothing is reported.
        if (view.playbackState == VideoAdView.PlaybackState.PAUSED) {
            view.playbackState = VideoAdView.PlaybackState.PLAYING;
            a_2 controller = (a_2) view.controller;
            AdEventReporter reporter = controller.r;
            if (reporter != null) {
                reporter.onResume(positionMs, controller.u);
            }
        }
    }
}
