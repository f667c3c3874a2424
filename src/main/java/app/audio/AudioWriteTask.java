/*
 * Writes one block of decoded PCM to the sink's track on the sink's thread, and turns each
 * negative AudioTrack result into a matching player error.
 */
package app.audio;

import ad.engine.AdError;
import ad.engine.ErrorCode;
import android.media.AudioTrack;

public final class AudioWriteTask implements Runnable {

    public final AudioSink sink;
    public final byte[] data;

    public AudioWriteTask(AudioSink sink, byte[] data) {
        this.sink = sink;
        this.data = data;
    }

    @Override
    public final void run() {
        // Writes are dropped after the sink fails or stops, and while no track has been built, for
        // example after setup failed.
        if(sink.state != 2) {
            return;
        }

        if(sink.track == null) {
            return;
        }

        // In streaming mode this call blocks until the data is queued, which paces the sink
        // thread.
        int bytesWritten = sink.track.write(data, 0, data.length);

        // Non-negative counts, including partial writes, are not checked further.
        switch (bytesWritten) {

            case AudioTrack.ERROR_BAD_VALUE: {

                AudioSink.reportError(sink, new AdError(ErrorCode.WRITE_BAD_VALUE));
                break;
            }

            case AudioTrack.ERROR_DEAD_OBJECT: {

                AudioSink.reportError(sink, new AdError(ErrorCode.WRITE_DEAD_OBJECT));
                break;
            }

            case AudioTrack.ERROR: {

                AudioSink.reportError(sink, new AdError(ErrorCode.WRITE_ERROR));
                break;
            }

            case AudioTrack.ERROR_INVALID_OPERATION: {

                AudioSink.reportError(sink, new AdError(ErrorCode.WRITE_INVALID_OPERATION));
                break;
            }
        }
    }
}
