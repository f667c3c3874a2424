/*
 * Runnable that passes the loader's activeSession to a Callback2, reading that field when the task
 * runs rather than when it is posted. Any Throwable from the callback is reported as an E3 AdError
 * through MediaLoader.reportError.
 */
package app.stream;

import callback.Callback2;

import ad.engine.AdError;
import ad.engine.ErrorCode;

public final class LoadTask implements Runnable {
    public final Callback2 consumer;
    public final MediaLoader session;

    public LoadTask(MediaLoader session, Callback2 consumer) {
        this.session = session;
        this.consumer = consumer;
    }

    @Override
    public final void run() {
        try {
            consumer.accept(session.activeSession);
        } catch (Throwable e) {
            session.reportError(session.activeSession, new AdError(ErrorCode.E3, null, e, null));
        }
    }
}
