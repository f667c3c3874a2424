/*
 * Drives playback position updates from a TimeAnimator, posting each position to the host's
 * playback thread. start sets the base position and starts frames; stop ends the animator. The
 * first frame reports the base position, and each later frame adds its delta scaled by 1000.
 */
package app.stream;

import android.animation.TimeAnimator;

import player.core.CachedMoviePlayer;
import player.core.PositionUpdate;

public final class TimerDriver implements TimeAnimator.TimeListener {
    public final TimerHost host;
    public boolean paused;
    public TimeAnimator animator;
    public long startOffset;
    public long elapsed;
    public boolean firstFrame;

    public TimerDriver(TimerHost host) {
        this.host = host;
        paused = false;
        animator = null;
        startOffset = 0;
        elapsed = 0;
        firstFrame = true;
    }

    public final void stop() {
        // Safe to call repeatedly; it does nothing when no animator is running.
        if (animator == null) return;
        animator.end();
        animator = null;
    }

    public final void start(long start) {
        startOffset = start;
        elapsed = 0;
        firstFrame = true;
        animator = new TimeAnimator();
        animator.setTimeListener(this);
        animator.start();
    }

    @Override
    public final void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
        // Frames that arrive while paused are dropped with their deltas, so the position does not
        // advance during a pause.
        if (paused) return;

        // The first frame's delta is not counted, so playback reports the exact start position
        // first.
        if (firstFrame) {
            firstFrame = false;
            CachedMoviePlayer host = (CachedMoviePlayer) this.host;
            host.postToPlaybackThread(new PositionUpdate(host, startOffset));
        } else {
            // TimeAnimator deltas are milliseconds, so elapsed grows by 1000 per millisecond:
            // start 5000000 with deltas of 16 and 16 reports 5016000, then 5032000.
            elapsed += deltaTime * 1000L;
            CachedMoviePlayer host = (CachedMoviePlayer) this.host;
            host.postToPlaybackThread(new PositionUpdate(host, startOffset + elapsed));
        }
    }

    public interface TimerHost {
    }

}
