/*
 * Shuts down an AudioSink on the sink's own thread: it updates the sink state, stops and releases
 * the track, and then quits the handler thread.
 */
package app.audio;

import ad.engine.AdError;
import ad.engine.ErrorCode;
import ad.engine.StateMapper;
import player.core.CachedMoviePlayer;

public final class AudioStopTask implements Runnable {

    public final AudioSink sink;

    public AudioStopTask(AudioSink sink) {
        this.sink = sink;
    }

    @Override
    public final void run() {
        // Cases are keyed on StateMapper.ordinal of the state. Ordinals 0 and 3 skip teardown
        // entirely, and unlisted ordinals continue with the state unchanged.
        switch (StateMapper.ordinal(sink.state)) {
            case 3:
            case 0: {

                return;
            }

            case 1: {
                sink.state = 1;
                break;

            } case 2: {

                sink.state = 4;
                break;
            }
        }

        if(sink.track != null) {

            try {

                sink.track.stop();
            } catch (Exception e) {

                AdError error = new AdError(ErrorCode.AUDIO_TRACK_STOP_FAILED, null, e, null);
                AudioDecoder decoder = (AudioDecoder) sink.listener;
                if (decoder.state != 5 && decoder.state != 6) {
                    decoder.state = 5;
                    ((CachedMoviePlayer) ((PlaybackController) decoder.listener).listener).reportError(error);
                }
            }

            sink.track.release();
            sink.track = null;
        }

        if(sink.thread == null) {
            return;
        }

        // Quitting from the sink's own thread discards any writes or setups still queued behind
        // this task.
        sink.thread.quit();
        sink.thread = null;
        sink.handler = null;
    }
}
