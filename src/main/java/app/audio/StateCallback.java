/*
 * Advances the controller's state once the decoder produces its first output. From ordinal 4 or 3
 * it moves to state 6 and clears the player clock's waiting flag, and from ordinal 3 it also runs
 * the player's audio-ready callback on the playback thread. Other states are left unchanged.
 */
package app.audio;

import ad.engine.StateMapper;
import app.stream.TransferState;
import player.core.AudioPlayerReadyCallback;
import player.core.CachedMoviePlayer;

public final class StateCallback implements util.Callback2 {

    public final PlaybackController owner;
    public StateCallback(PlaybackController owner) {
        this.owner = owner;
    }

    @Override
    public final void accept(Object o) {
        TransferState state = (TransferState) o;

        switch (StateMapper.ordinal(owner.state)) {

            case 4: {
                owner.state = 6;
                ((CachedMoviePlayer) owner.listener).clock.waiting = false;
                break;
            }
            case 3: {
                owner.state = 6;

                CachedMoviePlayer player = (CachedMoviePlayer) owner.listener;
                player.clock.waiting = false;
                player.runOnPlaybackThread(new AudioPlayerReadyCallback(player));
                break;
            }
        }
    }
}
