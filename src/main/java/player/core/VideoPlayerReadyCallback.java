/*
 * Playback-thread step run when the video side reports it is ready; it serves two phases. After a
 * first frame, it stops the renderer, settles in PAUSE, posts a ClockTask and tells the listener
 * through ReleaseNotifyTask. During playback startup, it moves VIDEO_PREPARING to AUDIO_PREPARING
 * and then either starts the decoder request or hands over to AudioPlayerReadyCallback to reach
 * PLAYING.
 */
package player.core;

import ad.engine.StateMapper;
import app.audio.PlaybackController;
import app.countdown.ClockTask;
import app.countdown.PlaybackClock;
import app.sound.AudioRenderer;
import app.stream.TimerDriver;
import app.stream.TransferState;
import app.util.Callback2;

public final class VideoPlayerReadyCallback implements Callback2 {

    public final CachedMoviePlayer owner;

    public VideoPlayerReadyCallback(CachedMoviePlayer player) {
        owner = player;
    }

    @Override
    public final void accept(Object arg) {
        TransferState session = (TransferState) arg;
        CachedMoviePlayer.State state = owner.state;
        // The renderer is stopped but stays in session, so start can later run it again on a new
        // surface.
        if (state == CachedMoviePlayer.State.FIRST_FRAME_RENDERING) {
            AudioRenderer renderer = session.renderer;
            if (renderer != null) {
                renderer.stop();
            }
            owner.state = CachedMoviePlayer.State.PAUSE;
            PlaybackClock clock = owner.connection;
            clock.handler.post(new ClockTask(clock));
            owner.mainHandler.post(new ReleaseNotifyTask(owner));
        } else if (state == CachedMoviePlayer.State.VIDEO_PREPARING) {
            owner.state = CachedMoviePlayer.State.AUDIO_PREPARING;
            PlaybackController videoPlayer = owner.videoPlayer;
            int mapped = StateMapper.mapState(videoPlayer.state);
            // Mapped 0 becomes raw 2 and mapped 6 becomes raw 8; both then post
            // AudioPlayerReadyCallback. Mapped 2 becomes raw 4 and starts the decoder request,
            // returning without that post. Any other mapped value returns with nothing changed.
            if (mapped != 0) {
                if (mapped == 2) {
                    videoPlayer.state = 4;
                    long targetPosition = session.source.currentPosition(session.timestamp);
                    CachedMoviePlayer listener = (CachedMoviePlayer) videoPlayer.listener;
                    TimerDriver clock = listener.clock;
                    // The clock is primed paused at the source position for the current timestamp,
                    // with elapsed time reset, before the request starts.
                    clock.paused = true;
                    clock.startOffset = targetPosition;
                    clock.elapsed = 0L;
                    clock.firstFrame = true;
                    session.request.start();
                    return;
                }
                if (mapped != 6) {
                    return;
                }
                videoPlayer.state = 8;
            } else {
                videoPlayer.state = 2;
            }
            CachedMoviePlayer listener = (CachedMoviePlayer) videoPlayer.listener;
            // The callback is posted rather than called, so it runs as a later step and finds
            // AUDIO_PREPARING unless something such as a pause has changed the state first.
            listener.postToPlaybackThread(new AudioPlayerReadyCallback(listener));
        } else {
            // 예상하지 못한 메서드 호출입니다.
            String.format("onVideoPlayerReady unexpected state: %s", state);
        }
    }
}
