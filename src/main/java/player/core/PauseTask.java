/*
 * Main-thread notification for a pause. It marks a PLAYING view as PAUSED, deactivates the
 * controller's unfired active trackers of kind 1, and reports onPause with the current position in
 * milliseconds.
 */
package player.core;

import ad.engine.AdEventReporter;
import ad.playback.ProgressTracker;
import ad.timing.AdTrackTiming;
import app.ad.VideoAdView;
import com.five_corp.ad.a_2;

import java.util.ArrayList;

public final class PauseTask implements Runnable {
    public final CachedMoviePlayer owner;

    public PauseTask(CachedMoviePlayer player) {
        owner = player;
    }

    @Override
    public final void run() {
        MediaPlayer.Listener listener = owner.listener;
        int positionMs = owner.getPositionMs();
        VideoAdView view = (VideoAdView) listener;
        if (view.playbackState == VideoAdView.PlaybackState.PLAYING) {
            view.playbackState = VideoAdView.PlaybackState.PAUSED;
        }
        a_2 controller = (a_2) view.controller;
        // Stop every running tracker that has not fired yet.
        for (ProgressTracker tracker : (ArrayList<ProgressTracker>) controller.t.trackers) {
            if (!tracker.fired) {
                AdTrackTiming timing = tracker.timing;
                // Only active trackers of kind 1 are touched; for those in mode 2 the accumulated
                // time is also set back to zero.
                if (timing.kind != 1 || !tracker.active) {
                    continue;
                }
                if (timing.mode == 2) {
                    tracker.accumulated = 0L;
                }
                tracker.active = false;
            }
        }
        AdEventReporter reporter = controller.r;
        // With no reporter, the view state and tracker changes above still take effect but nothing
        // is reported.
        if (reporter != null) {
            reporter.onPause(positionMs, controller.u);
        }
    }
}
