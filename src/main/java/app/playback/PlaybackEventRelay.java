/*
 * Moves all player control and event delivery onto the main thread: every public method except
 * getState only posts a Runnable to a main-looper Handler. Each transition replaces the current
 * PlayerState with whatever the old state's method returns, so state changes happen in the order
 * they were posted. Position, pause, resume and stall notifications go to the listener, cast to
 * VideoAdView, and through its ad controller to a reporter and progress trackers. Construction
 * registers the relay with the host and starts from an initial state.
 */
package app.playback;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import ad.engine.AdError;
import ad.engine.AdEventReporter;

import android.os.Handler;
import android.os.Looper;

import app.ad.VideoAdView;

import com.five_corp.ad.a_2;

import timing.AdTrackTiming;

import ad.playback.ProgressTracker;

import player.core.MediaPlayer;

import java.util.ArrayList;

public final class PlaybackEventRelay implements PlayerState.PlayerStateListener, MediaPlayer, PlaybackListener {
    @NonNull
    public final Handler handler;

    @NonNull
    public final MediaPlayer.MediaPlayerListener listener;

    /**
     * Written only by main-thread tasks, and read without posting by getState. Each transition
     * method returns the state that replaces it.
     */
    public PlayerState state;

    public PlaybackEventRelay(PlayerHost host, MediaPlayerListener listener) {
        this.handler = new Handler(Looper.getMainLooper());
        this.listener = listener;

        host.addListener(this);

        this.state = new PlayerState.InitialPlayerState(host, this, 0, true);
    }

    public void postLoad() {
        handler.post(this::loadState);
    }

    public void postStart() {
        handler.post(this::startState);
    }

    public void postPrepare() {
        handler.post(this::prepareState);
    }

    public void postReadyCallback() {
        // The listener callbacks run on the main thread, after any transitions already queued.
        handler.post(listener::onPlayerPrepared);
    }

    public void postErrorCallback() {
        handler.post(listener::onPlayerError);
    }

    /*
     * MediaPlayer
     */
    @Override
    public void play() {
        handler.post(this::playState);
    }

    @Override
    public void seek() {
        handler.post(this::seekState);
    }

    @Override
    public void release() {
        handler.post(this::stopState);
    }

    @Override
    public void start() {
        handler.post(this::readyState);
    }

    @Override
    public void reset() {
        handler.post(this::resetState);
    }

    @Override
    public int getState() {
        // Reads the state directly instead of posting, so transitions still queued on the handler
        // are not reflected yet.
        return state.getState();
    }

    @Override
    public void setMuted(boolean mute) {
        // The mute flag is captured at call time and applied later on the main thread.
        handler.post(() -> setMutedState(mute));
    }

    public void postNotifyPosition(int position) {
        handler.post(() -> notifyPosition(position));
    }

    public void postNotifyStalled(int position) {
        handler.post(() -> notifyStalled(position));
    }

    public void postDispatch(int position, AdError error) {
        handler.post(() -> dispatchWithPosition(position, error));
    }

    /**
     * Entry point for AudioPlaybackController's player errors and deadline errors.
     */
    public void postApply(AdError error) {
        handler.post(() -> applyEvent(error));
    }

    public void postResume(int position) {
        handler.post(() -> resumePlayback(position));
    }

    public void postPause(int position) {
        handler.post(() -> pauseWithNotify(position));
    }

    public void postSetPosition(int position) {
        handler.post(() -> setPosition(position));
    }

    @SuppressWarnings("unused")
    @UiThread
    private void loadState() {
        state = state.load();
    }

    @SuppressWarnings("unused")
    @UiThread
    private void startState() {
        state = state.start();
    }

    @UiThread
    private void prepareState() {
        state = state.prepare();
    }

    @UiThread
    private void readyState() {
        state = state.ready();
    }

    @SuppressWarnings("unused")
    @UiThread
    private void seekState() {
        state = state.seek();
    }

    @SuppressWarnings("unused")
    @UiThread
    private void playState() {
        state = state.play();
    }

    @UiThread
    private void stopState() {
        state = state.stop();
    }

    @SuppressWarnings("unused")
    @UiThread
    private void setMutedState(boolean muted) {
        // Unlike the other transitions, muting keeps the current state object.
        state.setMuted(muted);
    }

    @UiThread
    private void resetState() {
        state = state.reset();
    }

    @UiThread
    private void notifyPosition(int position) {
        ((VideoAdView) listener).onPlayerPosition(position);
    }

    @UiThread
    private void notifyStalled(int position) {
        // Assumes the listener is a VideoAdView whose ad controller is an a_2; otherwise these
        // casts throw ClassCastException.
        a_2 adController = (a_2) ((VideoAdView) listener).adController;
        // Stops running trackers of kind 1; mode 2 also clears their elapsed time.
        for (ProgressTracker tracker : (ArrayList<ProgressTracker>) adController.t.a) {
            if (!tracker.finished) {
                AdTrackTiming timing = tracker.timing;
                if (timing.kind != 1 || !tracker.running) {
                    continue;
                }
                if (timing.mode == 2) {
                    tracker.elapsed = 0L;
                }
                tracker.running = false;
            }
        }
        // The stall is reported whether or not any tracker was stopped. With no reporter, only the
        // trackers change.
        AdEventReporter reporter = adController.r;
        if (reporter != null) {
            reporter.reportStall(position, adController.u);
        }
    }

    @UiThread
    private void applyEvent(AdError error) {
        // The current state decides how to handle the error and returns its successor.
        state = state.apply(error);
    }

    @UiThread
    private void dispatchWithPosition(int position, AdError error) {
        ((VideoAdView) listener).onPlaybackError(error);
    }

    @UiThread
    private void pauseWithNotify(int position) {
        VideoAdView view = (VideoAdView) listener;
        // Only PLAYING becomes PAUSED. From any other play state the view state is left as is, but
        // trackers are still stopped and the pause is still reported.
        if (view.playState == VideoAdView.PlayState.PLAYING) {
            view.playState = VideoAdView.PlayState.PAUSED;
        }
        a_2 adController = (a_2) view.adController;
        // Stops running trackers of kind 1; mode 2 also clears their elapsed time.
        for (ProgressTracker tracker : (ArrayList<ProgressTracker>) adController.t.a) {
            if (!tracker.finished) {
                AdTrackTiming timing = tracker.timing;
                if (timing.kind != 1 || !tracker.running) {
                    continue;
                }
                if (timing.mode == 2) {
                    tracker.elapsed = 0L;
                }
                tracker.running = false;
            }
        }
        AdEventReporter reporter = adController.r;
        if (reporter != null) {
            reporter.reportPause(position, adController.u);
        }
    }


    @UiThread
    private void resumePlayback(int position) {
        VideoAdView view = (VideoAdView) listener;
        // Resume is acted on only from PAUSED, so a resume while already PLAYING changes nothing
        // and reports nothing.
        if (view.playState == VideoAdView.PlayState.PAUSED) {
            view.playState = VideoAdView.PlayState.PLAYING;
            a_2 adController = (a_2) view.adController;
            AdEventReporter reporter = adController.r;
            if (reporter != null) {
                reporter.reportResume(position, adController.u);
            }
        }
    }

    @UiThread
    private void setPosition(int position) {
        a_2 adController = (a_2) ((VideoAdView) listener).adController;
        // Reports the position only; play state and trackers are untouched.
        AdEventReporter reporter = adController.r;
        if (reporter != null) {
            reporter.reportPosition(position, adController.u);
        }
    }

}
