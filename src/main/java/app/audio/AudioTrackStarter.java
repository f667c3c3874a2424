/*
 * Builds and starts a new AudioTrack for a MediaFormat on the sink's thread, replacing any track
 * already there. It derives the encoding, channel mask and sample rate from the format and sizes
 * the track buffer to the platform minimum. Each failure goes through AudioSink.reportError, which
 * marks the sink failed so that later tasks do nothing.
 */
package app.audio;

import ad.engine.AdError;
import ad.engine.ErrorCode;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import player.core.CachedMoviePlayer;

public final class AudioTrackStarter implements Runnable {

    public final AudioSink sink;
    public final MediaFormat format;

    public AudioTrackStarter(AudioSink sink, MediaFormat format) {
        this.sink = sink;
        this.format = format;
    }

    @Override
    public final void run() {

        // Only a running sink accepts a track; after a failure or a stop, queued starters do
        // nothing.
        if(sink.state != 2) {
            return;
        }

        // On a format change the old track is replaced. Its stop failure is reported to the player
        // directly, which leaves the sink in state 2, so the new track is still built.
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


        int formatPcmEncoding;

        if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {

            formatPcmEncoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);

        } else {

            // assume default value
            formatPcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
        }

        int channelConfiguration;
        int formatChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);


        switch (formatChannelCount) {
            case 1: {

                channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
                break;
            }

            case 2: {

                channelConfiguration = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            }

            // Any channel count other than 1 or 2 falls back to the mono mask; for example, 6
            // channels get CHANNEL_OUT_MONO.
            default: {

                channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
            }
        }


        int formatSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        // The minimum size is used as the track buffer size; the two error codes below mean no
        // valid size could be computed for this format.
        int bufferSizeInBytes = AudioTrack.getMinBufferSize(formatSampleRate, channelConfiguration, formatPcmEncoding);

        switch(bufferSizeInBytes) {
            case AudioTrack.ERROR: {

                AudioSink.reportError(sink, new AdError(ErrorCode.BUFFER_SIZE_ERROR));
                return;
            }

            case AudioTrack.ERROR_BAD_VALUE: {

                AudioSink.reportError(sink, new AdError(ErrorCode.BUFFER_SIZE_BAD_VALUE));
                return;
            }

            default: {
                try {

                    // Mode 1 is AudioTrack.MODE_STREAM, so data arrives through the write calls of
                    // AudioWriteTask.
                    sink.track = new AudioTrack(AudioManager.STREAM_MUSIC, formatSampleRate, channelConfiguration, formatPcmEncoding, bufferSizeInBytes, 1);
                } catch (Exception e) {

                    AudioSink.reportError(sink, new AdError(ErrorCode.AUDIO_TRACK_CREATE_FAILED, null, e, null));
                    return;
                }

                // The period is one sample rate's worth of frames, which is one notification per
                // second of audio, such as every 44100 frames at 44.1 kHz; the listener ignores
                // it.
                int positionPeriodResult = sink.track.setPositionNotificationPeriod(formatSampleRate);
                switch(positionPeriodResult) {
                    case AudioTrack.ERROR_INVALID_OPERATION: {

                        AudioSink.reportError(sink, new AdError(ErrorCode.POSITION_PERIOD_FAILED));
                        return;
                    }

                    default: {

                        sink.track.setPlaybackPositionUpdateListener(AudioSink.noOpListener);
                    }
                }

                try {
                    // After play succeeds the sink stays in state 2 and accepts writes.
                    sink.track.play();
                } catch (Exception e) {

                    AudioSink.reportError(sink, new AdError(ErrorCode.AUDIO_TRACK_PLAY_FAILED, null, e, null));
                    return;
                }
            }
        }
    }
}
