/*
 * Handles one batch of bytes from a DataSink. It checks the batch, writes it into the session's
 * ByteReader and, while the session is in state 1, runs a resumable box parser over the buffered
 * bytes until the target box is parsed. The parser's state, box length and consumed header bytes
 * live on the SleepEvent.Parser kept in the format holder, so parsing continues where it stopped
 * when the next batch arrives. Once the holder reports finished, the session moves to state 2 and
 * the audio and video formats are posted to the player's playback thread.
 */
package app.stream;

import android.media.MediaFormat;

import callback.Callback2;

import ad.engine.AdError;
import ad.engine.ErrorCode;
import core.States;

import io.ByteReader;
import io.LoadResult;

import player.core.CachedMoviePlayer;
import player.core.MetaDataPreparedCallback;

import java.util.ArrayList;
import java.util.Arrays;

public final class ReadCallback implements Callback2 {

    public final DataSink source;
    public final int offset;
    public final int size;
    public final byte[] data;
    public final int resourceOffset;
    public final MediaLoader session;

    public ReadCallback(MediaLoader session, DataSink source, int size, int offset, int resourceOffset, byte[] data) {
        this.session = session;
        this.source = source;
        this.size = size;
        this.offset = offset;
        this.resourceOffset = resourceOffset;
        this.data = data;
    }

    @Override
    public final void accept(Object request) {
        SessionState sessionState = (SessionState) request;
        // Data arriving after an error report is ignored; nothing in this code moves a session out
        // of state 3.
        if (sessionState.state == 3) {
            return;
        }

        // Data from a writer that is no longer the session's current CacheWriter is dropped.
        if (sessionState.pendingRequest != source) {
            return;
        }

        // A non-positive size is reported as an F3 error and nothing is written.
        if (size <= 0) {
            final AdError error = new AdError(
                    ErrorCode.F3,
                    String.format("onLoadNewData: offsetFromStartByteInclusive: %d, size: %d, offsetFromResourceFileHead: %d", offset, size, resourceOffset)
            );
            session.reportError(sessionState, error);
        } else {
            // The bytes go into the session's ByteReader, the same reader the parser works on; a
            // failed write is reported instead of parsed.
            final LoadResult writeResult = sessionState.buffer.writeBytes(data, offset, size, resourceOffset);
            if (!writeResult.success) {
                session.reportError(sessionState, writeResult.error);
            } else {
                if (sessionState.state == 1) {
                    final MediaLoader s = session;
                    final RequestBase formats = sessionState.formats;
                    final ByteReader buffer = sessionState.buffer;

                    boolean isReadyForDecode;
                    // Readiness is only seen on a later batch: the parsing branch always ends with
                    // false, so this is true only when an earlier call already left the holder
                    // finished.
                    if (formats.finished) {
                        isReadyForDecode = true;
                    } else {
                        if (formats.target == null) {
                            // Created once per holder over the session buffer and then reused, so
                            // its state survives between batches.
                            formats.target = new SleepEvent.Parser(buffer, formats.source);
                        }

                        final SleepEvent.Parser parser = formats.target;

                        // 用状态机驱动盒子的逐段读取，数据不足时退出，等待下一批数据
                        loop:
                        while (true) {
                            // States.nextState maps the stored parser state to the step to run;
                            // each step checks limit against position before reading and leaves
                            // the loop to wait for more bytes rather than read short.
                            int nextState = States.nextState(parser.state);
                            switch (nextState) {
                                case 0: {   // 读取 32 位无符号盒子长度
                                    // offset counts the header bytes consumed in the current box,
                                    // so it restarts at 0 for each new box.
                                    parser.offset = 0L;
                                    if (parser.reader.limit < parser.reader.position + 4) {
                                        break loop;
                                    }
                                    int length = parser.reader.readInt();
                                    long unsignedLength = length;
                                    // readInt is signed, so lengths of 2^31 or more come back
                                    // negative; adding 2^32 restores the unsigned value, e.g. -8
                                    // becomes 4294967288.
                                    if (length < 0) {
                                        unsignedLength += 4294967296L;
                                    }
                                    parser.length = unsignedLength;
                                    parser.state = 2;
                                    parser.offset += 4L;
                                    break;
                                }
                                case 1: {   // 读取盒子类型
                                    if (parser.reader.limit < parser.reader.position + 4) {
                                        break loop;
                                    }
                                    parser.reader.readFully(parser.type);
                                    parser.state = 3;
                                    parser.offset += 4L;
                                    break;
                                }
                                case 2: {   // 长度为 1 时读取 64 位长度
                                    // A box length of 0 stops parsing in this call even though the
                                    // state moves on.
                                    if (parser.length == 0L) {
                                        parser.state = 4;
                                        break loop;
                                    }
                                    // Any length other than 1 is final, so no 64-bit field is
                                    // read.
                                    if (parser.length != 1L) {
                                        parser.state = 4;
                                        break;
                                    }
                                    if (parser.reader.limit < parser.reader.position + 8) {
                                        break loop;
                                    }
                                    parser.length = parser.reader.readLong();
                                    parser.state = 4;
                                    parser.offset += 8L;
                                    break;
                                }
                                case 3: {   // 标记类型的盒子额外读取 16 字节
                                    // Only a box whose type equals the marker bytes carries the
                                    // extra parser.data field; all others go straight to the body
                                    // step.
                                    if (!Arrays.equals(parser.type, SleepEvent.Marker.bytes)) {
                                        parser.state = 5;
                                        break;
                                    }
                                    if (parser.reader.limit < parser.reader.position + parser.data.length) {
                                        break loop;
                                    }
                                    parser.reader.readFully(parser.data);
                                    parser.state = 5;
                                    parser.offset += 16L;
                                    break;
                                }
                                case 4: {   // 解析目标盒子，其余盒子直接跳过
                                    // The header start is position minus offset, so this is the
                                    // absolute position where the box ends; e.g. position 108
                                    // after an 8-byte header with length 40 gives 140.
                                    final int dataSize = (int) (parser.reader.position + parser.length - parser.offset);
                                    // The box whose type is registered under SleepEvent.Key is
                                    // parsed in place once its whole body is buffered.
                                    if (Arrays.equals(parser.type, (byte[]) SleepEvent.registry.get(SleepEvent.Key.class))) {
                                        if (parser.reader.limit < dataSize) {
                                            break loop;
                                        }
                                        // A ParseException is reported and the loop still ends.
                                        try {
                                            SleepEvent.parseBox(parser.reader, parser.length, parser.type, parser.data, (int) parser.offset, parser.source);
                                        } catch (SleepEvent.ParseException e) {
                                            // 解析失败时结束本次解析
                                            session.reportError(sessionState, new AdError(ErrorCode.F3, String.valueOf(e.getMessage())));
                                        }
                                        // Parsing stops after this box whether or not it
                                        // succeeded, and parser.state is not advanced.
                                        break loop;
                                    }
                                    if (parser.reader.limit < dataSize) {
                                        break loop;
                                    }
                                    parser.reader.skip(dataSize);
                                    // Setting state 1 restarts the header steps for the next box.
                                    parser.state = 1;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        isReadyForDecode = false;
                    }
                    if (isReadyForDecode) {
                        // From here on, pollReadyChunk and pollPendingChunk start returning
                        // chunks.
                        sessionState.state = 2;

                        final MediaFormat audioFormat = sessionState.formats.getAudioFormat();
                        final MediaFormat videoFormat = sessionState.formats.getVideoFormat();

                        // Records whether a video format was found.
                        sessionState.hasSecondaryFormat = videoFormat != null;

                        final CachedMoviePlayer evtHandler = (CachedMoviePlayer) s.eventHandler;
                        // The formats are handed over on the player's playback thread instead of
                        // being delivered from this callback.
                        evtHandler.postToPlaybackThread(new MetaDataPreparedCallback(evtHandler, audioFormat, videoFormat));

                    }
                }
                if (sessionState.state == 2) {
                    // 此状态下总会抛出空指针异常
                    new ArrayList<>();
                    new ArrayList<>();
                    throw null;
                }
            }
        }
    }
}
