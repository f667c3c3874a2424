/*
 * Queues each write, flush and close as a message to a dedicated handler thread, which applies
 * them in order to the wrapped stream under a lock, so callers never block on I/O. The message
 * codes are 1 for write, 2 for flush and 3 for close. Once close has been handled the wrapped
 * stream is dropped and any later message is discarded. An optional listener is told the code of
 * each message that reached the stream, after the lock is released.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.sonic.runtime.log;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  OutputStream that passes writes to a wrapped stream on a background thread
 */

public class AsyncOutputStream extends OutputStream {

    private OutputStream out = null;
    private final Object lock = new Object();
    private HandlerThread thread = null;
    private Handler handler = null;
    public volatile MessageListener listener = null;

    public AsyncOutputStream(OutputStream out) {
        this(out, null);
    }

    public AsyncOutputStream(OutputStream out, MessageListener listener) {
        this.out = out;
        this.listener = listener;
        startThread();
    }

    private void startThread() {
        thread = new HandlerThread("DebugFileWriterThread");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                synchronized (lock) {
                    // After close the stream is nulled, so every later message is dropped here and
                    // the listener is not called for it.
                    if (out == null) {
                        return;
                    }

                    try {
                        switch (msg.what) {
                            case 3: // close
                                out.close();
                                out = null;
                                break;
                            case 2: // flush
                                out.flush();
                                break;
                            case 1: // write
                                // A null payload marks the single-byte form, whose value travels
                                // in arg1. A non-null payload with a positive arg2 is a slice
                                // starting at arg1; otherwise the whole array is written.
                                if (msg.obj == null) {
                                    out.write(msg.arg1);
                                } else if (msg.arg2 > 0) {
                                    out.write((byte[])msg.obj, msg.arg1, msg.arg2);
                                } else {
                                    out.write((byte[])msg.obj);
                                }
                                break;
                            // Unknown codes return without notifying the listener.
                            default: // ignored
                                return;
                        }
                    } catch (IOException ex) {
                        // I/O failures are only logged; the listener is still notified for that
                        // message.
                        Log.w("AsyncDebugFileStream", "IOException: " + ex.getMessage());
                    }
                }

                if (listener != null) {
                    listener.onMessageHandled(msg.what);
                }
            }
        };
    }

    private void quitThread() {
        if (thread != null) {
            // quitSafely lets messages already queued, including the close sent just before, run
            // before the looper stops.
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }

    @Override
    public void close() {
        if (out == null || handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(3));
        quitThread();
    }

    @Override
    public void flush() {
        if (out == null || handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(2));
    }

    @Override
    public void write(int i) {
        if (out == null || handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(1, i, 0));
    }

    @Override
    public void write(byte[] bytes) {
        if (out == null || handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(1, bytes));
    }

    @Override
    public void write(byte[] bytes, int i, int i1) {
        // A zero length is dropped here because an arg2 of zero would make the handler write the
        // whole array instead of nothing.
        if (out == null || handler == null || i1 == 0) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(1, i, i1, bytes));
    }

    public interface MessageListener {
        void onMessageHandled(int what);
    }
}
