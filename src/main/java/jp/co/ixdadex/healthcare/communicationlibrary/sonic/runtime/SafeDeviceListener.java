/*
 * Wraps a device listener so that an error is first stored in the shared tracking data and then
 * delivered, followed by the optional finish callback. Delivery runs on the given handler, or
 * inline when the handler is null. A cancelled flag guarded by the instance lock is checked before
 * posting and again when the posted task runs. Cancelling after an error has been queued therefore
 * still suppresses delivery.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.sonic.runtime;

import android.os.Handler;

import jp.co.ixdadex.healthcare.communicationlibrary.sonic.OHQDeviceListener;
import jp.co.ixdadex.healthcare.communicationlibrary.sonic.tracking.TrackingData;

/**
 *  Wrapper of {@link OHQDeviceListener} which records errors in the tracking data,
 *  forwards them on the caller's handler and then runs 'onFinish'.
 *  Nothing is forwarded after {@link #cancel()}.
 */

public class SafeDeviceListener<T extends OHQDeviceListener> implements OHQDeviceListener {
    protected T listener;
    protected Handler handler;
    protected TrackingData trackingData;
    protected Runnable onFinish;
    protected boolean cancelled;

    public void cancel() {
        synchronized (this) {
            cancelled = true;
        }
    }

    protected void postIfActive(final Runnable runnable) {
        synchronized (this) {
            if (cancelled) {
                return;
            }
            // Without a handler the runnable runs on the calling thread while this lock is still
            // held. Java locks are reentrant, so the runnable's own synchronized block does not
            // deadlock.
            if (handler == null) {
                runnable.run();
            } else {
                handler.post(runnable);
            }
        }
    }

    protected SafeDeviceListener(T listener, Handler handler, TrackingData trackingData, Runnable onFinish) {
        this.listener = listener;
        this.handler = handler;
        this.trackingData = trackingData;
        this.onFinish = onFinish;
        this.cancelled = false;
    }

    @Override
    public void onError(final long errorCode, final Object detail) {
        synchronized (this) {
            if (cancelled) {
                return;
            }
            // Record error
            synchronized (this.trackingData) {
                TrackingData.Sonic.Result result = this.trackingData.sonic.result;
                result.status = "error";
                // Keeps the low 16 bits and moves bits 32 to 47 down into bits 16 to 31, dropping
                // all other bits; for example 0x000300000005 becomes 0x00030005.
                result.errorCode = (int)((errorCode & 0xFFFF00000000L) >> 16 | (errorCode & 0xFFFFL));
                result.errorDetail = detail == null ? null : detail.toString();
            }
            // Post to caller's handler
            postIfActive(new Runnable() {
                @Override
                public void run() {
                    synchronized (SafeDeviceListener.this) {
                        if (cancelled) {
                            return;
                        }
                        listener.onError(errorCode, detail);
                        if (onFinish != null) {
                            onFinish.run();
                        }
                    }
                }
            });
        }
    }
}
