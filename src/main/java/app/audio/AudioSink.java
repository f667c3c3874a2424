/*
 * Holds the AudioTrack, handler thread and handler shared by the tasks that set up, write to and
 * stop playback for one AudioDecoder. Its state is 1 when created, 2 once its thread runs and 3
 * after an error; reportError treats 4 as final too.
 */
package app.audio;

import ad.engine.AdError;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import player.core.CachedMoviePlayer;

public final class AudioSink {

    /**
     * Registered with each track after its notification period is set; both callbacks do nothing.
     */
    public static final AudioTrack.OnPlaybackPositionUpdateListener noOpListener = new AudioTrack.OnPlaybackPositionUpdateListener() {

        @Override
        public void onPeriodicNotification(AudioTrack track) {
        }

        @Override
        public void onMarkerReached(AudioTrack track) {
        }
    };


    public final String tag;

    public final SleepEvent listener;

    public int state;

    public Handler handler;
    public HandlerThread thread;
    public AudioTrack track;

    public AudioSink(SleepEvent listener) {
        // Unique per instance and used as the name of the sink's handler thread.
        this.tag = AudioSink.class.getName() + System.identityHashCode(this);

        this.listener = listener;

        this.state = 1;
    }

    // Marks the sink as failed and forwards the error through the decoder to the player.
    public static void reportError(final AudioSink owner, final AdError error) {

        // Only the first failure is reported; a failed or stopped sink ignores later ones.
        if(owner.state == 3 || owner.state == 4) {
            return;
        }

        owner.state = 3;

        AudioDecoder decoder = (AudioDecoder) owner.listener;
        // The decoder may already have failed and reported on its own.
        if(decoder.state == 5 || decoder.state == 6) {
            return;
        }

        decoder.state = 5;
        ((CachedMoviePlayer) ((PlaybackController) decoder.listener).listener).reportError(error);
    }
}
