/*
 * Gives the decoder and its callbacks a handler on the given looper, the TransferState source and
 * the player listener. It also keeps a playback state field that StateCallback advances.
 */
package app.audio;

import ad.engine.StateMapper;
import android.os.Handler;
import android.os.Looper;
import app.stream.TransferState;

public final class PlaybackController implements AudioDecoder.Listener{

    public final Listener listener;
    public final Handler handler;
    public final TransferState source;
    public PlaybackController(Looper looper, TransferState source, Listener listener) {
        this.handler = new Handler(looper);
        this.source = source;
        this.listener = listener;
    }

    public int state = 1;
    public final void updateState(TransferState source) {
        // Ordinals 3, 4 and 5 reset the given source's request and set state 3. Ordinals 1 and 7
        // keep their value, and other ordinals are left alone.
        switch (StateMapper.ordinal(state)) {

            case 4:
            case 5:
            case 3: {
                source.request.reset();
                state = 3;
                break;
            }
            case 1: {
                state = 1;
                break;
            }
            case 7: {
                state = 7;
                break;
            }
        }
    }

    public interface Listener {
    }
}
