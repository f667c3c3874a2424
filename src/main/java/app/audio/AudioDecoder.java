/*
 * Decodes compressed audio chunks into PCM and hands it to an AudioSink that plays it on its own
 * thread. start creates and configures a codec from the format's MIME type, then posts a track
 * setup to the sink. The codec calls back onInputBufferAvailable, which pulls the next chunk from
 * the controller's source, and onOutputBufferAvailable, which either copies decoded bytes to the
 * sink or holds the buffer in pending. drain moves the write deadline to one second past a given
 * time and flushes held entries up to it. The state field goes 1 (idle), 2 (started), 3 (first
 * output seen) and 4 (draining), with 5 for failure and 6 for released after failure.
 */
package app.audio;

import ad.engine.AdError;
import ad.engine.ErrorCode;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import app.stream.Chunk;
import codec.Codec;
import codec.InputBuffer;
import codec.MediaCodecAdapter;
import codec.OutputBuffer;
import player.core.CachedMoviePlayer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public final class AudioDecoder implements Codec.Callback, SleepEvent {

    public final Looper looper;

    public final AudioDecoder.Listener listener;

    public Codec codec;

    public MediaFormat format;

    public int state;

    /**
     * Holds decoded output buffers and format changes as PendingInput entries, in arrival order,
     * until they may be played.
     */
    public final ArrayDeque pending;

    /**
     * Presentation time in microseconds before which output may be written to the sink. It is 0
     * after start, so every output is held until drain first raises it.
     */
    public long deadlineUs;

    public AudioSink sink;

    public AudioDecoder(MediaFormat format, Looper looper, PlaybackController listener) {

        this.format = format;
        this.state = 1;

        this.looper = looper;

        this.listener = listener;

        this.pending = new ArrayDeque();
    }

    public final void start() {

        // Only an idle decoder can start; a repeat call while running is ignored.
        if (state != 1) {
            return;
        }
        state = 2;
        deadlineUs = 0;

        // Entries from an earlier run would refer to a released codec.
        pending.clear();

        String s = format.getString(MediaFormat.KEY_MIME);
        try {
            MediaCodec codec = MediaCodec.createDecoderByType(s);
            this.codec = new MediaCodecAdapter(codec, this, looper);

        } catch (IOException e) {
            // A creation failure is reported to the player through the controller, and no sink is
            // created in that case.
            AdError error = new AdError(ErrorCode.CODEC_CREATE_FAILED, null, e, null);
            ((CachedMoviePlayer) ((PlaybackController) listener).listener).reportError(error);
            return;
        }

        codec.configure(format, null);

        sink = new AudioSink(this);
        // the sink plays on its own handler thread
        if (sink.state == 1) {
            sink.thread = new HandlerThread(sink.tag);
            sink.thread.start();
            sink.handler = new Handler(sink.thread.getLooper());
            sink.state = 2;
            // The first track is built from the input format; a later output format change posts
            // another starter.
            sink.handler.post(new AudioTrackStarter(sink, format));
        }
    }

    @Override
    public final void onError(AdError error) {

        // Only the first error after a start is reported.
        if (state == 5 || state == 6) {
            return;
        }
        state = 5;

        AdError decoderError = new AdError(ErrorCode.DECODER_ERROR, null, null, error);
        ((CachedMoviePlayer) ((PlaybackController) listener).listener).reportError(decoderError);
    }

    @Override
    public final boolean onInputBufferAvailable(Codec codec, InputBuffer buffer) {

        if(state == 1 || state == 5 || state == 6) {
            return  false;
        }

        // Callbacks from a codec that release has already replaced or cleared are ignored.
        if (this.codec != codec) {
            return false;
        }


        Chunk source = ((PlaybackController) listener).source.source.dequeue();
        // Returns false when the controller's source has no chunk queued.
        if(source == null) {
            return  false;
        }

        ByteBuffer input = buffer.data;
        // The chunk is copied in at position 0, and the buffer is rewound again so the codec reads
        // from the start.
        input.rewind();

        input.put(source.data, source.offset, source.length);
        input.rewind();

        this.codec.queueInputBuffer(buffer, source, source.length);
        return true;
    }

    @Override
    public final void onOutputBufferAvailable(Codec codec, OutputBuffer buffer) {

        if(state == 1 || state == 5 || state == 6) {
            return;
        }

        if (this.codec != codec) {
            return;
        }

        if (buffer.isEndOfStream()) {
            return;
        }

        boolean shouldNotify = false;
        // The first output moves the decoder to state 3, and the controller is told exactly once.
        if (state == 2) {
            state = 3;
            shouldNotify = true;
        }

        // Output is written at once only when nothing is held, so later buffers never overtake
        // earlier ones, and only if it lies before the deadline.
        if(pending.isEmpty() && buffer.presentationTimeUs() < deadlineUs) {
            AudioSink sink = this.sink;
            MediaCodec.BufferInfo info = buffer.info;
            ByteBuffer output = this.codec.getOutputBuffer(buffer.index);
            output.position(info.offset);
            int size = info.size;
            // The bytes are copied out before the buffer goes back to the codec, because the sink
            // writes them later on its own thread.
            byte[] data = new byte[size];
            output.get(data, 0, size);
            this.codec.releaseOutputBuffer(buffer, false);
            sink.handler.post(new AudioWriteTask(sink, data));
        } else {
            pending.addLast(new PendingInput(1, buffer, null));
        }

        if(shouldNotify) {
            PlaybackController controller = (PlaybackController) listener;
            // The controller's callback runs on its handler thread, wrapped so that any exception
            // it throws is reported.
            controller.handler.post(new ErrorReportingTask(controller, new StateCallback(controller)));
        }
    }

    /**
     * Example: drain(5_000_000) sets the deadline to 6_000_000 and writes held buffers stamped
     * below 6 s in order. It stops at the first buffer at or past that time, leaving it and all
     * later entries held.
     */
    public final void drain(long anchorTimeUs) {

        // Drain has effect only after the first output has arrived.
        if (state != 3 && state != 4) {

            return;
        }

        state = 4;
        deadlineUs = anchorTimeUs + 1_000_000;

        while(!pending.isEmpty()) {

            long timeUs;
            {
                PendingInput pendingInput = (PendingInput) pending.peekFirst();
                if (pendingInput.type == 2) {
                    // Format changes get -1, so they pass the deadline check for any non-negative
                    // anchor and are applied in order between buffers.
                    timeUs = -1;
                } else {
                    timeUs = pendingInput.buffer.presentationTimeUs();
                }
            }

            if(timeUs >= deadlineUs) {
                break;
            }

            PendingInput pendingInput = (PendingInput) pending.pollFirst();
            if(pendingInput.type == 2) {
                sink.handler.post(new AudioTrackStarter(sink, pendingInput.format));
            } else {
                AudioSink sink = this.sink;
                OutputBuffer buffer = pendingInput.buffer;
                MediaCodec.BufferInfo info = buffer.info;
                ByteBuffer output = codec.getOutputBuffer(buffer.index);
                output.position(info.offset);
                int size = info.size;
                byte[] data = new byte[size];
                output.get(data, 0, size);
                codec.releaseOutputBuffer(buffer, false);
                sink.handler.post(new AudioWriteTask(sink, data));
            }
        }
    }

    @Override
    public final void onOutputFormatChanged(Codec codec, MediaFormat format) {

        if (state == 1 || state == 5 || state == 6) {
            return;
        }

        if (this.codec != codec) {
            return;
        }


        // A format change must not take effect before earlier held audio is written, so it waits
        // in the queue behind that audio.
        if(pending.isEmpty()) {
            sink.handler.post(new AudioTrackStarter(sink, format));
        } else {
            pending.addLast(new PendingInput(2, null, format));
        }
    }

    public final void release() {

        // Releasing an idle or already released decoder does nothing.
        if(state == 1 || state == 6) {
            return;
        }

        // A failed decoder ends in state 6 and cannot start again; otherwise it returns to 1 so
        // that start can run again.
        if (state == 5) {
            state = 6;

        } else {
            state = 1;
        }

        if(codec != null) {
            codec.release();
            // Clearing codec makes later callbacks from it fail the identity check.
            codec = null;
        }

        if(sink != null)  {
            Handler handler = sink.handler;
            if (handler != null) {
                // This is posted at the front so the stop runs before any queued writes or track
                // setups. AudioStopTask then quits the thread, which discards whatever remains.
                handler.postAtFrontOfQueue(new AudioStopTask(sink));
            }
            sink = null;
        }

        pending.clear();
    }

    public interface Listener {
    }

    /**
     * An entry of pending: type 1 holds a decoded output buffer, and type 2 holds a new output
     * format.
     */
    public final class PendingInput {

        public  int type;

        public  OutputBuffer buffer;

        public  MediaFormat format;

        public PendingInput(int type, OutputBuffer buffer, MediaFormat format) {
            this.type = type;
            this.buffer = buffer;
            this.format = format;
        }
    }
}
