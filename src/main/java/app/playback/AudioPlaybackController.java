/*
 * Drives an AudioOutput for playback and enforces an optional timeout. Resuming or pausing with a
 * timeout stamps an absolute uptime deadline and checks it on the main thread every 500 ms, while
 * pause, stop and release cancel those checks. Player state changes and error codes that come back
 * through the player listener are translated and forwarded to the PlaybackListener. That listener
 * must be a PlaybackEventRelay, because every forward casts to it, and the relay applies the
 * events on its own main-thread handler. pendingDeadline is the shared state: each arm replaces it
 * and each cancel clears it.
 */
package app.playback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import media.PlayerEvent;
import media.VideoPlayer;

import ad.engine.AdError;
import ad.engine.ErrorCode;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.countdown.PlaybackClock;

import audio.AudioOutput;

public final class AudioPlaybackController implements PlaybackController, VideoPlayer.PlayerListener {

    /**
     * The deadline currently being checked, or null when none is armed. The same object is the
     * Handler token, so removeCallbacksAndMessages(pendingDeadline) drops its queued tick.
     */
    @Nullable
    public Deadline pendingDeadline;
    /**
     * When null, resumeWithTimeout and pauseWithTimeout arm no deadline at all.
     */
    @Nullable
    public final Long timeoutMillis;

    /**
     * Bound to the main looper, so every deadline tick runs on the main thread whichever thread
     * armed it.
     */
    @NonNull public final Handler handler;
    @NonNull public final PlaybackListener listener;

    @NonNull public final PlaybackClock controller;
    @NonNull public final AudioOutput player;

    /**
     * An absolute deadline in SystemClock.uptimeMillis() time, which scheduleDeadline compares
     * against the current uptime. Each instance also serves as the message token for its own chain
     * of ticks.
     */
    public static final class Deadline {
        public final long timeMillis;
        public Deadline(long timeMillis) {
            this.timeMillis = timeMillis;
        }
    }

    public AudioPlaybackController(
            @NonNull AudioOutput player,
            @NonNull PlaybackClock controller,
            @Nullable Long timeoutMillis,
            @NonNull PlaybackListener listener
    ) {
        this.player  = player;
        // Registers this controller for the player's state and error callbacks, which
        // onPlaybackStateChanged and onPlayerEvent forward to the relay.
        this.player.setListener(this);

        this.handler = new Handler(Looper.getMainLooper());

        this.controller  = controller;
        this.timeoutMillis = timeoutMillis;

        this.listener = listener;

        this.pendingDeadline = null;
    }

    public void prepare() {
        player.prepare();
    }

    public void pausePlayback() {
        if (pendingDeadline != null) {
            // Cancels any queued deadline tick first, so a paused player is not reported as timed
            // out. Unlike pauseWithTimeout, no new deadline is armed, and the clock is cancelled
            // rather than paused.
            handler.removeCallbacksAndMessages(pendingDeadline);
            pendingDeadline = null;
        }
        player.pause();
        controller.cancel();
    }

    public void stopPlayback() {
        if (pendingDeadline != null) {
            handler.removeCallbacksAndMessages(pendingDeadline);
            pendingDeadline = null;
        }
        player.pause();
        // The only difference from pausePlayback is that the clock is stopped rather than
        // cancelled.
        controller.stop();
    }

    public void resumeWithTimeout() {
        player.resume();
        // Any earlier deadline is dropped before a new one is armed, so at most one tick chain
        // runs at a time.
        if (pendingDeadline != null) {
            handler.removeCallbacksAndMessages(pendingDeadline);
            pendingDeadline = null;
        }
        if (timeoutMillis != null) {
            long nowUptime = SystemClock.uptimeMillis();
            // Example: uptime 10000 and timeout 2000 give a deadline of 12000. scheduleDeadline
            // checks at once, then at about 10500, 11000 and so on up to 12000, which is not yet
            // past because the test is strict, and it reports PLAYER_DEADLINE_EXCEEDED at about
            // 12500.
            final long deadlineUptime = nowUptime + timeoutMillis;
            pendingDeadline = new Deadline(deadlineUptime);
            // The first check runs synchronously here, so a negative timeout posts the deadline
            // error immediately.
            scheduleDeadline(pendingDeadline);
        }
    }

    /**
     * Pauses at the given offset and pauses the clock, then arms a fresh deadline, so the timeout
     * keeps running while paused. Only pausePlayback, stopPlayback and release disarm it without
     * re-arming.
     */
    public void pauseWithTimeout(int currentOffset) {
        player.pauseAt(currentOffset);
        controller.pause();
        if (pendingDeadline != null) {
            handler.removeCallbacksAndMessages(pendingDeadline);
            pendingDeadline = null;
        }
        if (timeoutMillis != null) {
            long nowUptime = SystemClock.uptimeMillis();
            final long deadlineUptime = nowUptime + timeoutMillis;
            pendingDeadline = new Deadline(deadlineUptime);
            scheduleDeadline(pendingDeadline);
        }
    }

    public int getCurrentPosition() {
        return (int) player.getPosition();
    }

    public void setMuted(boolean mute) {
        // Muting sets volume 0.0 and unmuting always sets full volume 1.0, not the previous level.
        // isAudible is true for any volume above 0.
        player.setVolume((mute) ? 0.0F : 1.0F);
    }

    public boolean isAudible() {
        return 0 < player.getVolume();
    }

    public void release() {
        // Drops the pending tick before releasing the player, so the deadline chain does not
        // continue past release.
        if (pendingDeadline != null) {
            handler.removeCallbacksAndMessages(pendingDeadline);
            pendingDeadline = null;
        }
        player.release();
    }

    // VideoPlayer.PlayerListener
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // States 2, 3 and 4 map to the relay's load, prepare and start transitions, each posted to
        // the relay's main-thread handler. Any other state value is not forwarded.
        switch (playbackState) {
            case 2:
                ((PlaybackEventRelay) listener).postLoad();
                break;
            case 3:
                ((PlaybackEventRelay) listener).postPrepare();
                break;
            case 4:
                ((PlaybackEventRelay) listener).postStart();
                break;
            default:
                String buffer = "onPlaybackStateChanged: %d";
                buffer = String.format(buffer, playbackState);
        }
    }

    @Override
    public void onPlayerEvent(@NonNull PlayerEvent event) {
        ErrorCode code;
        // Translates the player's numeric error code into the matching ErrorCode. Codes not listed
        // fall through to PLAYER_UNRECOGNIZED_ERROR instead of being dropped.
        switch (event.errorCode) {
            case 5001: {
                code = ErrorCode.PLAYER_AUDIO_TRACK_INIT_FAILED;
                break;
            }
            case 5002: {
                code = ErrorCode.PLAYER_AUDIO_TRACK_WRITE_FAILED;
                break;
            }
            case 1002: {
                code = ErrorCode.PLAYER_BEHIND_LIVE_WINDOW;
                break;
            }
            case 4001: {
                code = ErrorCode.PLAYER_DECODER_INIT_FAILED;
                break;
            }

            case 4002: {
                code = ErrorCode.PLAYER_DECODER_QUERY_FAILED;
                break;
            }
            case 4003: {
                code = ErrorCode.PLAYER_DECODING_FAILED;
                break;
            }
            case 4004: {
                code = ErrorCode.PLAYER_DECODING_FORMAT_EXCEEDS_CAPABILITIES;
                break;
            }
            case 4005: {
                code = ErrorCode.PLAYER_DECODING_FORMAT_UNSUPPORTED;
                break;
            }

            case 6003: {
                code = ErrorCode.PLAYER_DRM_CONTENT_ERROR;
                break;
            }
            case 6007: {
                code = ErrorCode.PLAYER_DRM_DEVICE_REVOKED;
                break;
            }
            case 6005: {
                code = ErrorCode.PLAYER_DRM_DISALLOWED_OPERATION;
                break;
            }
            case 6004: {
                code = ErrorCode.PLAYER_DRM_LICENSE_ACQUISITION_FAILED;
                break;
            }
            case 6008: {
                code = ErrorCode.PLAYER_DRM_LICENSE_EXPIRED;
                break;
            }

            case 6002: {
                code = ErrorCode.PLAYER_DRM_PROVISIONING_FAILED;
                break;
            }
            case 6001: {
                code = ErrorCode.PLAYER_DRM_SCHEME_UNSUPPORTED;
                break;
            }
            case 6006: {
                code = ErrorCode.PLAYER_DRM_SYSTEM_ERROR;
                break;
            }

            case 6000: {
                code = ErrorCode.PLAYER_DRM_UNSPECIFIED;
                break;
            }
            case 1004: {
                code = ErrorCode.PLAYER_FAILED_RUNTIME_CHECK;
                break;
            }

            case 2004: {
                code = ErrorCode.PLAYER_IO_BAD_HTTP_STATUS;
                break;
            }
            case 2007: {
                code = ErrorCode.PLAYER_IO_CLEARTEXT_NOT_PERMITTED;
                break;
            }
            case 2005: {
                code = ErrorCode.PLAYER_IO_FILE_NOT_FOUND;
                break;
            }
            case 2003: {
                code = ErrorCode.PLAYER_IO_INVALID_HTTP_CONTENT_TYPE;
                break;
            }

            case 2001: {
                code = ErrorCode.PLAYER_IO_NETWORK_CONNECTION_FAILED;
                break;
            }
            case 2002: {
                code = ErrorCode.PLAYER_IO_NETWORK_CONNECTION_TIMEOUT;
                break;
            }
            case 2006: {
                code = ErrorCode.PLAYER_IO_NO_PERMISSION;
                break;
            }
            case 2008: {
                code = ErrorCode.PLAYER_IO_READ_POSITION_OUT_OF_RANGE;
                break;
            }

            case 2000: {
                code = ErrorCode.PLAYER_IO_UNSPECIFIED;
                break;
            }

            case 3001: {
                code = ErrorCode.PLAYER_PARSING_CONTAINER_MALFORMED;
                break;
            }
            case 3003: {
                code = ErrorCode.PLAYER_PARSING_CONTAINER_UNSUPPORTED;
                break;
            }

            case 3002: {
                code = ErrorCode.PLAYER_PARSING_MANIFEST_MALFORMED;
                break;
            }
            case 3004: {
                code = ErrorCode.PLAYER_PARSING_MANIFEST_UNSUPPORTED;
                break;
            }

            case 1001: {
                code = ErrorCode.PLAYER_REMOTE_ERROR;
                break;
            }
            case 1003: {
                code = ErrorCode.PLAYER_TIMEOUT;
                break;
            }
            case 1000: {
                code = ErrorCode.PLAYER_UNSPECIFIED;
                break;
            }
            default: {
                code = ErrorCode.PLAYER_UNRECOGNIZED_ERROR;
                break;
            }
        }
        // The event itself is kept in the AdError next to the mapped code, and the relay applies
        // it to its current state on the main thread.
        AdError error = new AdError(code, event);
        ((PlaybackEventRelay) listener).postApply(error);
    }

    // Reports an error once the deadline has passed, otherwise checks again in 500 ms.
    public void scheduleDeadline(@NonNull Deadline deadline) {
        long uptime = SystemClock.uptimeMillis();

        // The comparison is strict, so a deadline equal to the current uptime is rescheduled and
        // the error fires on a later tick. After the error is posted, no further tick is queued.
        if (deadline.timeMillis < uptime) {
            AdError error = new AdError(ErrorCode.PLAYER_DEADLINE_EXCEEDED);
            ((PlaybackEventRelay) listener).postApply(error);
        } else {
            AudioPlaybackController self = this;
            // Posting with the Deadline as token lets removeCallbacksAndMessages cancel exactly
            // this chain. The next check is 500 ms from now however far off the deadline is.
            handler.postAtTime(
                    ()  -> {
                        self.onDeadlineTick(deadline);
                    },
                    deadline,SystemClock.uptimeMillis() + 500L
            );
        }
    }

    /**
     * Each tick re-enters scheduleDeadline with the same Deadline, forming a loop on the main
     * handler. The loop ends when the deadline has passed or the token is removed.
     */
    @UiThread
    private void onDeadlineTick(@NonNull Deadline deadline) {
        scheduleDeadline(deadline);
    }

}
