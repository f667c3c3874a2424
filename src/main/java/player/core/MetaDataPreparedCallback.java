/*
 * Playback-thread step run once the stream formats are known. It moves the player from
 * WAITING_METADATA to REQUESTING_SURFACE_FOR_FIRST_FRAME and builds the AudioRenderer from
 * videoFormat on the audio player's looper. It then requests a surface for the first frame and
 * creates a decoder request from audioFormat when one is given. Finally it prefetches chunks one
 * lookahead window ahead.
 */
package player.core;

import android.media.MediaFormat;
import android.os.Handler;

import app.audio.AudioDecoder;
import app.audio.PlaybackController;
import app.sound.AudioPlayer;
import app.sound.AudioRenderer;
import app.stream.TransferState;
import app.util.Callback2;

public final class MetaDataPreparedCallback implements Callback2 {
    public final CachedMoviePlayer player;
    public final MediaFormat videoFormat;
    public final MediaFormat audioFormat;

    public MetaDataPreparedCallback(CachedMoviePlayer player, MediaFormat videoFormat, MediaFormat audioFormat) {
        this.player = player;
        this.videoFormat = videoFormat;
        this.audioFormat = audioFormat;
    }

    @Override
    public final void accept(Object arg) {
        TransferState session = (TransferState) arg;
        CachedMoviePlayer.State state = player.state;
        if (state != CachedMoviePlayer.State.WAITING_METADATA) {
            // 예상하지 못한 메서드 호출입니다.
            String.format("onMetaDataPrepared unexpected state: %s", state.toString());
            return;
        }
        player.state = CachedMoviePlayer.State.REQUESTING_SURFACE_FOR_FIRST_FRAME;
        AudioPlayer audioPlayer = player.audioPlayer;
        session.renderer = new AudioRenderer(videoFormat, new Handler(audioPlayer.handler.getLooper()), audioPlayer);
        player.viewHolder.prepareSurface();
        // With a null audioFormat, videoBuffer is disabled, and fillBuffers and the end checks
        // treat it as already filled.
        player.videoBuffer.enabled = audioFormat != null;
        if (audioFormat != null) {
            PlaybackController videoPlayer = this.player.videoPlayer;
            // A decoder is created only from raw state 1, the state every teardown path resets to.
            // The new raw state is 3 if session.active is set, otherwise 7.
            if (videoPlayer.state == 1) {
                videoPlayer.state = session.active ? 3 : 7;
                session.request = new AudioDecoder(audioFormat, videoPlayer.handler.getLooper(), videoPlayer);
            }
        }
        // For example, timestamp 0 with the default two-second window prefetches up to 2000000 µs.
        player.fillBuffers(session.timestamp + player.maxDurationUs);
    }
}
