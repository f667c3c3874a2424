/*
 * Runs on the playback thread when the audio side is ready, and finishes the startup path that
 * VideoPlayerReadyCallback begins by moving the player from AUDIO_PREPARING to PLAYING.
 */
package player.core;

import app.stream.TransferState;
import app.util.Callback2;

public final class AudioPlayerReadyCallback implements Callback2 {

    public final CachedMoviePlayer owner;

    public AudioPlayerReadyCallback(CachedMoviePlayer player) {
        this.owner = player;
    }

    @Override
    public final void accept(Object arg) {
        TransferState session = (TransferState) arg;
        CachedMoviePlayer.State state = owner.state;
        // Only AUDIO_PREPARING moves forward; if a pause has already moved the player to PAUSE,
        // this step changes nothing.
        if (state == CachedMoviePlayer.State.AUDIO_PREPARING) {
            owner.state = CachedMoviePlayer.State.PLAYING;
            // The clock starts from the session's current timestamp, so playback continues from
            // where the frames stopped.
            owner.clock.start(session.timestamp);
            owner.connection.resume();
        } else {
            // 예상하지 못한 메서드 호출입니다.
            String.format("onAudioPlayerReady unexpected state: %s", state);
        }
    }
}
