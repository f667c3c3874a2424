/*
 * Plays a partly cached movie as a state machine held in state, with most transitions made on
 * playerHandler's thread. Public calls such as prepare, start, pause, reset and release wrap their
 * work in a Callback2 and queue it through postToPlaybackThread, which passes each one the shared
 * TransferState and turns any thrown exception into reportError. Callback classes such as
 * MetaDataPreparedCallback, VideoPlayerReadyCallback and AudioPlayerReadyCallback move the state
 * from INIT through WAITING_METADATA, first-frame rendering and PAUSE up to PLAYING. Listener
 * notifications go to mainHandler as Runnable tasks. The buffers, decoder request and renderer all
 * live in session, and reset, release and the error path tear them down in the same order.
 */
package player.core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;

import ad.engine.AdError;
import ad.engine.ErrorCode;
import ad.engine.StateMapper;
import app.ad.DataSource;
import app.audio.PlaybackController;
import app.audio.SampleQueue;
import app.chunk.ChunkIndex;
import app.chunk.ChunkListener;
import app.config.BitCursor;
import app.config.StallConfig;
import app.countdown.PlaybackClock;
import app.sound.AudioBuffer;
import app.sound.AudioPlayer;
import app.sound.AudioRenderer;
import app.stream.Chunk;
import app.stream.LoadTask;
import app.stream.MediaLoader;
import app.stream.PrepareCallback;
import app.stream.PriorityLoadTask;
import app.stream.ReleaseSessionCallback;
import app.stream.Resettable;
import app.stream.SessionState;
import app.stream.TimerDriver;
import app.stream.TransferState;
import app.util.Callback2;
import image.cache.LoadSession;

public final class CachedMoviePlayer implements TimerDriver.TimerHost, Resettable, PlaybackController.Listener, PlayerState.SurfaceListener, AudioPlayer.Listener, MediaPlayer {

    public final DataSource logger;
    /**
     * Uptime deadline in milliseconds that start sets when it re-arms a stall check; it is
     * compared against SystemClock.uptimeMillis.
     */
    public long stallDeadlineMillis;
    /**
     * Lookahead window in microseconds. MetaDataPreparedCallback fills the buffers up to the
     * current timestamp plus this value; the default of 2000000 gives two seconds.
     */
    public final long maxDurationUs;

    public final MediaLoader mediaSource;
    public final StallConfig stallTimeout;
    public final MediaPlayer.Listener listener;
    /**
     * Main-thread handler for listener notifications such as PauseTask, ResumeTask,
     * ReleaseNotifyTask and ErrorNotifyTask, which keeps view callbacks off the playback thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Handler on the looper passed in. State-machine steps and stall checks are queued here, and
     * reset and release call removeCallbacksAndMessages(null) on it to drop every pending step.
     */
    public final Handler playerHandler;
    public final PlaybackController videoPlayer;
    public final AudioPlayer audioPlayer;
    public final TimerDriver clock;
    public final AudioBuffer audioBuffer;
    public final SampleQueue videoBuffer;
    /**
     * Current playback state. It starts at INIT and is read and written by the posted steps and
     * the callback classes.
     */
    public State state = State.INIT;
    /**
     * Non-null while a stall check is scheduled. It is the token for postAtTime, so pause can
     * cancel exactly those messages.
     */
    public Object stallToken = null;
    /**
     * Shared TransferState that every posted step receives. It holds the two buffers, the position
     * timestamp, the decoder request, the renderer and the active flag.
     */
    public final TransferState session;

    public final PlaybackClock connection;
    public final PlayerState viewHolder;

    /**
     * STALL_PAUSE is the paused form of STALL, and pause and start switch between the two. The two
     * FIRST_FRAME states lead to PAUSE. REQUESTING_SURFACE_FOR_PLAYING, VIDEO_PREPARING and
     * AUDIO_PREPARING lead to PLAYING.
     */
    public enum State {
        INIT,
        WAITING_METADATA,
        REQUESTING_SURFACE_FOR_FIRST_FRAME,
        FIRST_FRAME_RENDERING,
        PAUSE,
        REQUESTING_SURFACE_FOR_PLAYING,
        VIDEO_PREPARING,
        AUDIO_PREPARING,
        PLAYING,
        COMPLETE,
        STALL,
        STALL_PAUSE,
        ERROR
    }

    /**
     * Builds the parts in dependency order. The clock connection is initialized first, and the
     * view holder binds this object as its surface listener on playerHandler. session is created
     * from the two buffers before both players, which take it together with playerHandler's
     * looper. The state stays INIT until prepare runs.
     */
    public CachedMoviePlayer(MediaPlayer.Listener playerListener, LoadSession loadSession, ChunkIndex chunkIndex, ChunkListener chunkListener, PlaybackClock conn, TextureView view, Looper looper, DataSource logger) {
        System.identityHashCode(this);
        playerHandler = new Handler(looper);
        listener = playerListener;
        // Reads the lookahead limit from the chunk index config; a missing limit falls back to two
        // seconds in toMicros.
        maxDurationUs = toMicros(chunkIndex.config.maxDuration);
        stallTimeout = chunkIndex.config.stallTimeout;
        connection = conn;
        conn.initialize();
        viewHolder = new PlayerState(view, logger);
        viewHolder.bind(this, playerHandler);
        mediaSource = new MediaLoader(logger, loadSession, chunkIndex, chunkListener, this, looper);
        clock = new TimerDriver(this);

        videoBuffer = new SampleQueue();
        audioBuffer = new AudioBuffer();
        session = new TransferState(videoBuffer, audioBuffer);
        videoPlayer = new PlaybackController(playerHandler.getLooper(), session, this);
        audioPlayer = new AudioPlayer(playerHandler.getLooper(), session, this);

        this.logger = logger;
    }

    /**
     * Converts a millisecond limit to microseconds and uses 2000000 when the limit is null. For
     * example, millis 1500 gives 1500000.
     */
    public static long toMicros(BitCursor limit) {
        return limit == null ? 2000000L : limit.millis * 1000L;
    }

    /**
     * Puts the error teardown at the front of playerHandler's queue so it runs before other queued
     * steps. The teardown sets ERROR, stops the clock, releases the decoder request and renderer,
     * asks the loader to release its session and clears both buffers. Only then does it notify the
     * listener on the main thread. Apart from reset, none of the state checks in these classes act
     * on ERROR, so queued steps that still run afterwards do nothing.
     */
    public final void reportError(AdError error) {
        ErrorHandlingCallback callback = new ErrorHandlingCallback(this, error) {
            @Override
            public final void accept(Object arg) {
                TransferState session = (TransferState) arg;
                state = CachedMoviePlayer.State.ERROR;
                clock.stop();
                PlaybackController player = videoPlayer;
                // For mapped states 2 to 7 a decoder request exists. It is released and cleared,
                // and the controller goes back to raw state 1, the only state in which
                // MetaDataPreparedCallback creates a new decoder.
                switch (StateMapper.mapState(player.state)) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        session.request.release();
                        session.request = null;
                        player.state = 1;
                        break;
                    default:
                        break;
                }
                AudioRenderer renderer = session.renderer;
                if (renderer != null) {
                    renderer.stop();
                    session.renderer = null;
                }
                MediaLoader loader = mediaSource;
                Handler workerHandler = loader.workerHandler;
                if (workerHandler != null) {
                    ReleaseSessionCallback releaseCallback = new ReleaseSessionCallback(loader);
                    // A failure to post the loader release is ignored, so the rest of the teardown
                    // still runs.
                    try {
                        workerHandler.postAtFrontOfQueue(new PriorityLoadTask(loader, releaseCallback));
                    } catch (IllegalStateException e) {
                        // ignored
                    }
                }
                videoBuffer.clear();
                audioBuffer.clear();
                // The listener hears of the error only after every resource above has been
                // released.
                mainHandler.post(new ErrorNotifyTask(this));
            }
        };
        // CallbackRunnable passes session to the teardown and sends anything it throws back to
        // reportError.
        playerHandler.postAtFrontOfQueue(new CallbackRunnable(this, callback));
    }

    /**
     * Queues the callback at the back of playerHandler's queue with session as its argument. Any
     * Throwable becomes an UNCAUGHT_EXCEPTION error through reportError, so a failing step tears
     * the player down instead of escaping into the looper.
     */
    public final void postToPlaybackThread(Callback2 callback) {
        playerHandler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    callback.accept(session);
                } catch (Throwable t) {
                    reportError(new AdError(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_UNCAUGHT_EXCEPTION, null, t, null));
                }
            }
        });
    }

    @Override
    public final void reset() {
        postToPlaybackThread(new Callback2() {
            @Override
            public final void accept(Object arg) {
                TransferState transferState = (TransferState) arg;
                try {
                    transferState.timestamp = 0L;
                    // Drops every pending message on the playback thread, including scheduled
                    // stall checks, so no step queued for the old run acts on the new one.
                    playerHandler.removeCallbacksAndMessages(null);
                    state = CachedMoviePlayer.State.INIT;
                    clock.stop();
                    PlaybackController player = videoPlayer;
                    switch (StateMapper.mapState(player.state)) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            transferState.request.release();
                            transferState.request = null;
                            player.state = 1;
                            break;
                        default:
                            break;
                    }
                    AudioRenderer renderer = transferState.renderer;
                    if (renderer != null) {
                        renderer.stop();
                        transferState.renderer = null;
                    }
                    MediaLoader loader = mediaSource;
                    Handler workerHandler = loader.workerHandler;
                    if (workerHandler != null) {
                        ReleaseSessionCallback releaseCallback = new ReleaseSessionCallback(loader);
                        try {
                            workerHandler.postAtFrontOfQueue(new PriorityLoadTask(loader, releaseCallback));
                        } catch (IllegalStateException e) {
                            // ignored
                        }
                    }
                    videoBuffer.clear();
                    audioBuffer.clear();
                } catch (Throwable t) {
                    reportError(new AdError(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_RELEASE_FAILED, null, t, null));
                }

                // prepare queues its own step; it runs later on this thread and finds INIT unless
                // an error step ran before it.
                prepare();
            }
        });
    }

    @Override
    public final void prepare() {
        postToPlaybackThread(new Callback2() {
            @Override
            public final void accept(Object arg) {
                State current = state;
                if (current != State.INIT) {
                    String.format("prepare unexpected state: %s", current.toString());
                } else {
                    state = State.WAITING_METADATA;

                    try {
                        MediaLoader loader = mediaSource;
                        Handler workerHandler = loader.workerHandler;
                        if (workerHandler != null) {
                            ReleaseSessionCallback releaseCallback = new ReleaseSessionCallback(loader);
                            try {
                                // The old session's release is queued at the front of the old
                                // handler's queue before the new session state and handler replace
                                // it.
                                workerHandler.postAtFrontOfQueue(new PriorityLoadTask(loader, releaseCallback));
                            } catch (IllegalStateException e) {
                                // ignored
                            }
                        }
                        loader.sessionState = new SessionState();
                        // The new worker handler is built on loader.looper, and the load task
                        // below is posted to it.
                        loader.workerHandler = new Handler(loader.looper);
                        MediaLoader restarted = mediaSource;
                        PrepareCallback prepareCallback = new PrepareCallback(restarted);
                        Handler loadHandler = restarted.workerHandler;
                        if (loadHandler != null) {
                            try {
                                loadHandler.post(new LoadTask(restarted, prepareCallback));
                            } catch (IllegalStateException e) {
                                // ignored
                            }
                        }
                    } catch (Throwable t) {
                        reportError(new AdError(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_PREPARE_FAILED, null, t, null));
                    }
                }
            }
        });
    }

    @Override
    public final void start() {
        postToPlaybackThread(new Callback2() {
            @Override
            public final void accept(Object holder) {
                if (state == CachedMoviePlayer.State.STALL_PAUSE) {
                    state = CachedMoviePlayer.State.STALL;
                    if (stallTimeout != null && stallTimeout.timeoutMs != null && stallToken == null) {
                        stallToken = new Object();
                        // For example, timeoutMs 3000 at uptime 10000 gives a deadline of 13000.
                        stallDeadlineMillis = SystemClock.uptimeMillis() + stallTimeout.timeoutMs;
                        if (stallToken != null) {
                            if (SystemClock.uptimeMillis() > stallDeadlineMillis) {
                                reportError(new AdError(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_STALL_TIMEOUT));
                            } else {
                                // The stallToken tag lets pause cancel this check and any later
                                // ones with removeCallbacksAndMessages(stallToken).
                                playerHandler.postAtTime(new StallCheckTask(CachedMoviePlayer.this), stallToken, SystemClock.uptimeMillis() + 500L);
                            }

                        }
                    }


                    mainHandler.post(new ResumeTask(CachedMoviePlayer.this));
                } else {
                    if (state != State.PAUSE) {
                        // 예상하지 못한 메서드 호출입니다.
                        String.format("start unexpected state: %s", state);
                        return;
                    }
                    state = State.REQUESTING_SURFACE_FOR_PLAYING;
                    // The state is set before the surface is requested, so onSurface finds
                    // REQUESTING_SURFACE_FOR_PLAYING when the surface arrives.
                    viewHolder.prepareSurface();
                    mainHandler.post(new ResumeTask(CachedMoviePlayer.this));


                }
            }
        });
    }

    @Override
    public final void pause() {
        postToPlaybackThread(new Callback2() {
            @Override
            public final void accept(Object power) {
                TransferState pw = (TransferState) power;
                switch (state) {
                    case REQUESTING_SURFACE_FOR_PLAYING:
                    case VIDEO_PREPARING:
                    case AUDIO_PREPARING:
                    case PLAYING:
                        mainHandler.post(new PauseTask(CachedMoviePlayer.this));
                        state = State.PAUSE;
                        clock.stop();
                        connection.pause();
                        videoPlayer.updateState(pw);
                        AudioRenderer renderer = pw.renderer;
                        if (renderer != null) {
                            renderer.stop();
                        }
                        break;
                    case STALL:
                        mainHandler.post(new PauseTask(CachedMoviePlayer.this));

                        state = State.STALL_PAUSE;
                        if (stallToken != null) {
                            playerHandler.removeCallbacksAndMessages(stallToken);
                            stallToken = null;
                        }

                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public final void setPlayWhenReady(boolean playWhenReady) {
        postToPlaybackThread(new Callback2() {
            @Override
            public final void accept(Object listener) {
                TransferState eventListener = (TransferState) listener;
                // A repeated value, or any call while in ERROR, leaves everything unchanged.
                if (state != State.ERROR && eventListener.active != playWhenReady) {
                    PlaybackController player = videoPlayer;
                    if (playWhenReady) {
                        eventListener.active = true;
                        int decoderState = StateMapper.mapState(player.state);
                        if (decoderState != 6) {
                            if (decoderState == 7) {
                                player.state = 5;
                                // The clock is primed paused at the source position for the
                                // current timestamp, with elapsed time reset, before the decoder
                                // request starts.
                                long targetPosition = eventListener.source.currentPosition(eventListener.timestamp);
                                CachedMoviePlayer eventListener2 = (CachedMoviePlayer) player.listener;
                                TimerDriver clock = eventListener2.clock;
                                clock.paused = true;
                                clock.startOffset = targetPosition;
                                clock.elapsed = 0L;
                                clock.firstFrame = true;
                                eventListener.request.start();
                            }
                        } else {
                            player.state = 3;
                        }
                    } else {
                        eventListener.active = false;
                        int decoderState = StateMapper.mapState(player.state);
                        int newDecoderState;
                        // When turning off, mapped 2 becomes raw 7 and mapped 3, 4 and 5 all
                        // become raw 8, each releasing the decoder request; other mapped states
                        // are left alone.
                        switch (decoderState) {
                            case 2:
                                newDecoderState = 7;
                                player.state = newDecoderState;
                                break;
                            // Only this case also unpauses the clock and posts
                            // AudioPlayerReadyCallback, which moves AUDIO_PREPARING to PLAYING and
                            // does nothing in any other state.
                            case 3:
                                player.state = 8;
                                CachedMoviePlayer eventListener2 = (CachedMoviePlayer) player.listener;
                                eventListener2.clock.paused = false;
                                eventListener.request.release();
                                eventListener2 = (CachedMoviePlayer) player.listener;
                                eventListener2.postToPlaybackThread(new AudioPlayerReadyCallback(eventListener2));
                                break;
                            case 4:
                                player.state = 8;
                                ((CachedMoviePlayer) player.listener).clock.paused = false;
                                eventListener.request.release();
                                break;
                            case 5:
                                newDecoderState = 8;
                                player.state = newDecoderState;
                                eventListener.request.release();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        });

    }

    @Override
    public final void requestSurface() {
        AudioRenderer renderer;
        switch (state) {
            case FIRST_FRAME_RENDERING:
                state = State.REQUESTING_SURFACE_FOR_FIRST_FRAME;
                renderer = session.renderer;
                break;
            case VIDEO_PREPARING:
            case AUDIO_PREPARING:
            case PLAYING:
                state = State.REQUESTING_SURFACE_FOR_PLAYING;
                clock.stop();
                connection.pause();
                videoPlayer.updateState(session);
                renderer = session.renderer;
                break;
            default:
                return;
        }
        if (renderer != null) {
            renderer.stop();
        }
    }

    @Override
    public final void onSurface(Surface surface) {
        State st = state;
        if (st == State.REQUESTING_SURFACE_FOR_FIRST_FRAME) {
            session.frameQueue.reset();
            session.renderer.start(surface, session.timestamp);
            state = State.FIRST_FRAME_RENDERING;
        } else if (st == State.REQUESTING_SURFACE_FOR_PLAYING) {
            session.frameQueue.reset();
            session.renderer.start(surface, session.timestamp);
            state = State.VIDEO_PREPARING;
        } else {
            // 예상하지 못한 메서드 호출입니다.
            String.format("onSurfaceCreate unexpected state: %s", st);
        }
    }

    @Override
    public final void release() {
        postToPlaybackThread(new Callback2() {
            @Override
            public final void accept(Object arg) {
                TransferState transferState = (TransferState) arg;
                playerHandler.removeCallbacksAndMessages(null);
                state = CachedMoviePlayer.State.INIT;
                clock.stop();
                PlaybackController player = videoPlayer;
                switch (StateMapper.mapState(player.state)) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        transferState.request.release();
                        transferState.request = null;
                        player.state = 1;
                        break;
                    default:
                        break;
                }
                AudioRenderer renderer = transferState.renderer;
                if (renderer != null) {
                    renderer.stop();
                    transferState.renderer = null;
                }
                MediaLoader loader = mediaSource;
                Handler workerHandler = loader.workerHandler;
                if (workerHandler != null) {
                    ReleaseSessionCallback releaseCallback = new ReleaseSessionCallback(loader);
                    try {
                        workerHandler.postAtFrontOfQueue(new PriorityLoadTask(loader, releaseCallback));
                    } catch (IllegalStateException e) {
                        // ignored
                    }
                    // With the handler cleared, later teardowns skip the loader release, and
                    // prepare builds a fresh handler.
                    loader.workerHandler = null;
                }
                videoBuffer.clear();
                audioBuffer.clear();
            }
        });
    }

    @Override
    public final int getPositionMs() {
        return (int) (session.timestamp / 1000L);
    }

    /**
     * Returns true when timestamp lies past the last sample of a stream that has ended; video
     * counts only when enabled. For example, ended audio with lastTimeUs 5000000 and timestamp
     * 5000001 gives true.
     */
    public static boolean isBufferSufficient(CachedMoviePlayer player, long timestamp) {
        SampleQueue videoBuffer = player.videoBuffer;
        boolean videoEnded = videoBuffer.enabled && videoBuffer.endOfStream && timestamp > videoBuffer.lastTimeUs;
        boolean audioEnded = player.audioBuffer.endOfStream && timestamp > player.audioBuffer.lastTimeUs;
        return videoEnded || audioEnded;
    }

    /**
     * Returns true when each stream either can supply nothing more or already holds samples up to
     * timestamp. This is the same test fillBuffers uses to stop each of its loops.
     */
    public static boolean isBufferDepleted(CachedMoviePlayer player, long timestamp) {
        SampleQueue videoBuffer = player.videoBuffer;
        return (!videoBuffer.enabled || videoBuffer.endOfStream || videoBuffer.lastTimeUs >= timestamp)
                && (player.audioBuffer.endOfStream || player.audioBuffer.lastTimeUs >= timestamp);
    }

    /**
     * Pulls chunks until each buffer reaches targetTimestamp or ends, video from pollReadyChunk
     * and audio from pollPendingChunk. Each loop also stops when the loader returns null. For
     * example, with target 3000000, a video buffer at 2500000 that gets a chunk ending at 3100000
     * counts as filled, while audio stuck at 1000000 with no chunk ready does not. In that case
     * the method returns false.
     */
    public final boolean fillBuffers(long targetTimestamp) {
        boolean videoFilled = false;

        while (true) {
            if (!videoBuffer.enabled || videoBuffer.endOfStream || videoBuffer.lastTimeUs >= targetTimestamp) {
                videoFilled = true;
                break;
            }
            Chunk chunk = this.mediaSource.pollReadyChunk();
            if (chunk == null) break;
            this.videoBuffer.add(chunk);
        }

        boolean audioFilled = false;

        while (true) {
            if (this.audioBuffer.endOfStream || audioBuffer.lastTimeUs >= targetTimestamp) {
                audioFilled = true;
                break;
            }
            Chunk chunk = this.mediaSource.pollPendingChunk();
            if (chunk == null) break;
            this.audioBuffer.add(chunk);
        }

        return videoFilled && audioFilled;
    }

    /**
     * Holds the owner and the error so ErrorNotifyTask can read them on the main thread after the
     * teardown.
     */
    static abstract class ErrorHandlingCallback implements Callback2 {
        final CachedMoviePlayer owner;
        final AdError error;

        ErrorHandlingCallback(CachedMoviePlayer owner, AdError error) {
            this.owner = owner;
            this.error = error;
        }
    }

}
