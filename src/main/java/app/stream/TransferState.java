/*
 * Pairs a sample queue with an output queue, plus an active flag, decoder, timestamp and output
 * session for one transfer.
 */
package app.stream;

import app.audio.AudioDecoder;
import app.audio.SampleQueue;
import app.output.OutputQueue;
import app.output.OutputSession;

public final class TransferState {
    public final SampleQueue source;
    public final OutputQueue target;
    public boolean active;
    public AudioDecoder request;
    public long timestamp;
    public OutputSession session;

    public TransferState(SampleQueue source, OutputQueue target) {
        this.source = source;
        this.target = target;
    }
}
