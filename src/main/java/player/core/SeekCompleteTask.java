/*
 * Main-thread task that reports a finished seek. Like PauseTask, it deactivates the controller's
 * unfired active trackers of kind 1, zeroing the accumulated time for mode 2. It then calls
 * onSeekComplete with the position in milliseconds, and it leaves the view's playback state
 * unchanged.
 */
package player.core;

import ad.engine.AdEventReporter;
import ad.playback.ProgressTracker;
import ad.timing.AdTrackTiming;
import app.ad.VideoAdView;
import com.five_corp.ad.a_2;

import java.util.ArrayList;

public final class SeekCompleteTask implements Runnable {
    public final CachedMoviePlayer owner;

    public SeekCompleteTask(CachedMoviePlayer player) {
        owner = player;
    }

    @Override
    public final void run() {
        MediaPlayer.Listener listener = owner.listener;
        int timestampMs = owner.getPositionMs();
        a_2 controller = (a_2) ((VideoAdView) listener).controller;
        // Stop every running tracker that has not fired yet.
        for (ProgressTracker tracker : (ArrayList<ProgressTracker>) controller.t.trackers) {
            if (!tracker.fired) {
                AdTrackTiming timing = tracker.timing;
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
        // With no reporter, only the tracker changes take effect.
        if (reporter != null) {
            reporter.onSeekComplete(timestampMs, controller.u);
        }
    }
}
