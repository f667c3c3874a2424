/*
 * Video form of the ad view. It builds a media player for the chunk's player type and drives it
 * through a state machine: PREPARING until the player is ready, then PAUSED or PLAYING as
 * visibility allows, with ERROR and PLAYBACK_COMPLETED ending it. refreshState is the main tick.
 * It plays or pauses from the visible ratio and reports visibility to the controller. While
 * playing, it advances progress trackers and passes the clamped position to the ad view and
 * overlay. Completion fires the remaining position trackers, queues a view-through, rebuilds the
 * overlay and may queue a replay.
 */
package app.ad;

import android.content.Context;
import android.os.Looper;
import android.view.TextureView;

import ad.engine.AdError;
import ad.engine.AdEventReporter;
import ad.engine.ErrorCode;
import ad.engine.StateMapper;
import ad.engine.VisibilityTracker;
import ad.playback.ProgressTracker;
import app.countdown.FixedParamsFrameLayout;
import app.countdown.PlaybackClock;
import app.playback.PlaybackEventRelay;
import app.playback.PlayerFactory;
import player.core.CachedMoviePlayer;
import player.core.MediaPlayer;
import player.core.SimpleMoviePlayer;
import image.cache.LoadSession;
import tracking.AdTrackTiming;
import assets.CacheKeyResolver;
import component.ComponentResult;
import model.ChunkIndex;
import source.SourceFactory;
import init.InitException;
import com.five_corp.ad.a_2;
import com.five_corp.ad.b_2;
import com.five_corp.ad.d_2;
import com.five_corp.ad.f_2;

import java.util.ArrayList;

public final class VideoAdView extends AdView2 implements PlaybackClock.PositionListener, MediaPlayer.MediaPlayerListener {

    public final MediaPlayer player;
    /**
     * Player callbacks check this, and ignore those that arrive in an unexpected state.
     */
    public PlayerState state;
    /**
     * While true, refreshState keeps playback paused. release toggles it and pausePlayback clears
     * it.
     */
    public boolean seekPending;
    /**
     * Passed to the player as play-when-ready when it is prepared and whenever the value changes.
     */
    public boolean volumeOn;
    public final ViewHost listener;
    public final DataSource logger;

    public VideoAdView(Context context, PlayerContext playerContext, ChunkIndex chunkIndex,
                       VisibilityTracker visibilityTracker, a_2 adConfig) throws InitException {
        super(context, chunkIndex, visibilityTracker, adConfig);
        System.identityHashCode(this);
        volumeOn = true;
        listener = playerContext.host;
        logger = playerContext.dataSource;
        seekPending = false;
        // The player is built before the state is set. An unsupported or unavailable type throws
        // InitException, so construction fails.
        player = createPlayer(context, playerContext, chunkIndex, adContainer);
        state = PlayerState.PREPARING;
    }

    /**
     * Only a prepare arriving in PREPARING moves to PAUSED and notifies the controller. The
     * refreshState that follows starts playback if the view is visible enough.
     */
    public final void onPlayerPrepared() {
        if (state == PlayerState.PREPARING) {
            state = PlayerState.PAUSED;
            ((a_2) adConfig).y();
            player.setPlayWhenReady(volumeOn);
            refreshState();
        } else {
            logger.getClass();
            String.format("onMoviePlayerPrepare unexpected state: %s", state);
        }
    }

    public final void setVolumeOn(boolean on) {
        if (volumeOn != on) {
            volumeOn = on;
            player.setPlayWhenReady(on);
        }
    }

    /**
     * Losing window focus releases the player. Regaining focus prepares it again.
     */
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) {
            player.release();
        } else {
            player.prepare();
        }
    }

    public final int getVideoWidth() {
        return player.getPositionMs();
    }

    public final int getVideoHeight() {
        return creative.config.durationMs;
    }

    public final boolean isPlaying() {
        return state == PlayerState.PLAYBACK_COMPLETED;
    }

    public final boolean isMuted() {
        return state == PlayerState.PLAYING;
    }

    public final boolean isReady() {
        return volumeOn;
    }

    public final void startPlayback() {
        player.prepare();
    }

    public final void stopPlayback() {
        player.release();
    }

    /**
     * Returns the view to PREPARING and resets the player, so a later prepare restarts it. It is
     * skipped when already preparing or in error.
     */
    public final void pausePlayback() {
        if (state != PlayerState.ERROR && state != PlayerState.PREPARING) {
            state = PlayerState.PREPARING;
            seekPending = false;
            player.reset();
        }
    }

    public final void refreshState() {
        double requiredRatio = creative.config.viewRatio;
        double currentRatio = getVisibleRatio();
        // With no required ratio, any visible part counts. Otherwise the requirement is capped at
        // 0.99. For example, required 1.0 with 0.995 visible passes, since 0.995 >= 0.99.
        boolean visible = requiredRatio <= 0.0
                ? (currentRatio > 0.0)
                : currentRatio >= Math.min(requiredRatio, 0.99);
        boolean shouldPlay = visible && !seekPending;

        // Only PLAYING to PAUSED and back happen here. PREPARING, ERROR and completed states are
        // left alone.
        if (!shouldPlay) {
            if (state == PlayerState.PLAYING) {
                player.pause();
                state = PlayerState.PAUSED;
            }
        } else {
            if (state == PlayerState.PAUSED) {
                player.start();
                state = PlayerState.PLAYING;
            }
        }

        ((a_2) adConfig).h(System.currentTimeMillis(), currentRatio);

        if (state == PlayerState.PLAYING) {
            int position = player.getPositionMs();
            a_2 ctrl = (a_2) adConfig;
            ChunkIndex loaded = (ChunkIndex) ctrl.n.get();
            // If the controller's loaded chunk is gone, an error is reported with the current
            // position instead of updating trackers.
            if (loaded == null) {
                ctrl.g(position,
                        new AdError(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOVIE_TIME_UPDATE));
            } else {
                long ms = position;
                ArrayList<ProgressTracker> items = (ArrayList<ProgressTracker>) ctrl.t.items;

                for (ProgressTracker t : items) {
                    if (!t.fired) {
                        AdTrackTiming tp = t.timing;
                        // Only kind-1 trackers advance. Mode 3 fires once the playback position
                        // reaches the threshold; other modes fire on accumulated watched time.
                        if (tp.kind != 1) continue;
                        if (tp.mode == 3) {
                            if (ms >= tp.thresholdMs) {
                                t.fired = true;
                                t.callback.onReached(ms, tp);
                            }
                        } else {
                            // Adds forward movement since the last tick. The first tick and any
                            // backward jump add nothing. For example, ticks at 1000, 1500, 200 and
                            // 700 accumulate 500 plus 500, a total of 1000.
                            if (t.started) {
                                long diff = ms - t.lastPosition;
                                if (diff >= 0) {
                                    t.accumulated += diff;
                                } else {
                                    t.started = true;
                                }
                            } else {
                                t.started = true;
                            }
                            long acc = t.accumulated;
                            if (acc >= tp.thresholdMs) {
                                t.fired = true;
                                t.callback.onReached(acc, tp);
                            }
                            // Updated on every tick, so a backward jump becomes the new baseline.
                            t.lastPosition = ms;
                        }
                    }
                }

                // Clamped so the ad view and overlay never see a position past the configured
                // duration.
                position = Math.min(position, loaded.config.durationMs);

                b_2 adView = ctrl.c;
                if (adView != null) {
                    adView.a(position, loaded.config.durationMs);
                }

                d_2 overlay = ctrl.w;
                if (overlay != null) {
                    overlay.a(position, loaded.config.durationMs);
                }
            }
        }
    }

    /**
     * Flips seekPending under the lock, then posts refreshState to the handler so the play or
     * pause decision is applied there.
     */
    public final void release() {
        synchronized (lock) {
            seekPending = !seekPending;
        }
        handler.post(new Runnable() {
            public final void run() {
                refreshState();
            }
        });
    }

    /**
     * Picks by player-type ordinal. 3 wraps a factory-built player in an event relay, 2 needs a
     * looper for the cached player, and 1 is the simple player. 4 and 5 throw InitException with
     * their error codes, and any other ordinal throws RuntimeException.
     */
    public final MediaPlayer createPlayer(Context context, PlayerContext playerContext, ChunkIndex chunkIndex, FixedParamsFrameLayout adContainer) throws InitException {
        // The cache session, render view and clock are created before the switch and shared by
        // every player kind.
        LoadSession session = chunkIndex.cacheHolder.openSession(chunkIndex.config.url);
        TextureView renderView = new TextureView(context);
        PlaybackClock clock = new PlaybackClock(context, this, this, adContainer,
                chunkIndex.imageLoader, chunkIndex.config.tickIntervalMs, renderView);

        int type = chunkIndex.playerType.ordinal();
        switch (type) {
            default: throw new RuntimeException("Unreachable only for compiler.");

            case 3:
                int factory = SourceFactory.create(chunkIndex.config.url.path);
                return new PlaybackEventRelay(PlayerFactory.create(
                        context, playerContext.playerTemplate, renderView, clock, factory, chunkIndex.config.bufferMs), this);

            case 4:
                throw new InitException(ErrorCode.MOVIE_PLAYER_TYPE_NOT_SUPPORTED, "");

            case 5:
                throw new InitException(ErrorCode.MOVIE_PLAYER_TYPE_NOT_AVAILABLE, "");

            case 2:
                Looper looper = playerContext.looperProvider.looper();
                if (looper == null) {
                    throw new InitException(
                            ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_CREATE_FAILED_LOOPER_UNAVAILABLE, "");
                }
                return new CachedMoviePlayer(this, session, chunkIndex,
                        playerContext.scheduler, clock, renderView, looper, playerContext.dataSource);

            case 1:
                return new SimpleMoviePlayer(this, session, clock, renderView, playerContext.dataSource);
        }
    }

    /**
     * Accepted only from PLAYING, so completion is handled once and a later call is ignored.
     */
    public final void onPlaybackComplete(int finalPositionMs) {
        if (state != PlayerState.PLAYING) {
            logger.getClass();
            String.format("onMoviePlayerComplete unexpected state: %s", state);
            return;
        }
        state = PlayerState.PLAYBACK_COMPLETED;

        a_2 ctrl = (a_2) adConfig;
        ChunkIndex loaded = (ChunkIndex) ctrl.n.get();
        if (loaded == null) {
            ctrl.g(finalPositionMs,
                    new AdError(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEW_THROUGH));
            return;
        }

        long ms = finalPositionMs;
        ArrayList<ProgressTracker> items = (ArrayList<ProgressTracker>) ctrl.t.items;

        for (ProgressTracker t : items) {
            if (!t.fired) {
                AdTrackTiming tp = t.timing;
                // Every unfired position-threshold tracker fires with the final position. A
                // threshold past it is logged first. For example, threshold 30000 with final
                // position 29500 is logged, then fires at 29500.
                if (tp.kind != 1 || tp.mode != 3) continue;
                if (ms < tp.thresholdMs) {
                    DataSource dataSource = t.dataSource;
                    String message = String.format(
                            "eventThresholdMs is larger than movie duration. ccid = %s, thresholdMs = %d, (estimated) movie duration = %d",
                            t.identifier.ccid(), t.timing.thresholdMs, ms);
                    dataSource.getClass();
                    DataSource.log(message);
                }
                t.fired = true;
                t.callback.onReached(ms, t.timing);
            }
        }

        // The view-through is queued with the final position.
        AdEventReporter reporter = ctrl.r;
        if (reporter != null) {
            reporter.queueViewThrough(ms, ctrl.u);
        }

        // Clears the overlay's containers and any previous view, then builds a new view. That view
        // sets the activity orientation from its own setting and schedules a layout task.
        d_2 overlay = ctrl.w;
        if (overlay != null) {
            overlay.h.removeAllViews();
            if (overlay.n != null) {
                overlay.n.j.removeAllViews();
                overlay.n.removeAllViews();
                overlay.n = null;
            }
            if (overlay.o != null) {
                overlay.o.removeAllViews();
            }
            f_2 view = new f_2(
                    overlay.a, overlay.g,
                    overlay.b, overlay.c,
                    new f_2.b_2(overlay.d.b.a),
                    overlay.e, overlay, overlay.j);
            overlay.o = view;

            int target = OrientationUtils.toScreenOrientation(view.a, view.d.a);
            overlay.a.setRequestedOrientation(target);

            overlay.i.post(new LayoutTask(overlay));
        }

        ChunkIndex chunk2 = (ChunkIndex) ctrl.n.get();
        ComponentResult res = chunk2 != null
                ? CacheKeyResolver.resolve(chunk2.config, ctrl.e.key)
                : null;
        // The component type defaults to 1 when the chunk, result or info is missing. A mapped
        // value of 1 or 2 pauses the controller's view and queues a replay flagged true or false;
        // other values do neither.
        int t = (res == null || res.info == null)
                ? 1
                : res.info.type;

        int mapped = StateMapper.map(t);
        if (mapped == 1) {
            if (ctrl.j != null) ctrl.j.pausePlayback();
            if (ctrl.r != null) {
                ctrl.r.queueReplay(true, ms, ctrl.u);
            }
        } else if (mapped == 2) {
            if (ctrl.j != null) ctrl.j.pausePlayback();
            if (ctrl.r != null) {
                ctrl.r.queueReplay(false, ms, ctrl.u);
            }
        }

        b_2 adView = ctrl.c;
        if (adView != null && adView.e != null) {
            adView.d(adView.e.getVideoHeight(), adView.getWidth(), adView.getHeight());
        }
    }

    /**
     * Retryable errors first evict the creative's URL through the host. The state becomes ERROR,
     * and the controller gets the error with the current position. Exceptions here are logged, not
     * rethrown.
     */
    public final void onReplayError(final AdError error) {
        try {
            if (error.errorCode.retryable) {
                listener.evict(creative.config.url);
            }
            logger.getClass();
            state = PlayerState.ERROR;
            int position = player.getPositionMs();
            ((a_2) adConfig).g(position, error);
        } catch (Throwable e) {
            logger.getClass();
            ErrorLogger.logException(e);
        }
    }

    /**
     * Terminal states stay as they are. Any other state returns to PREPARING, so the next
     * onPlayerPrepared is accepted.
     */
    public final void markPreparing() {
        if (state != PlayerState.ERROR && state != PlayerState.PLAYBACK_COMPLETED) {
            state = PlayerState.PREPARING;
        }
    }

    public enum PlayerState {
        ERROR, PREPARING, PLAYING, PAUSED, PLAYBACK_COMPLETED
    }
}
