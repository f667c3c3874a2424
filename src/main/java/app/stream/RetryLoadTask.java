/*
 * Does the same work as LoadTask: it runs a Callback2 on the loader's activeSession as it stands
 * at run time and turns any Throwable into an E3 report. reportErrorAsync posts it at the front of
 * the handler queue.
 */
package app.stream;

import callback.Callback2;

import ad.engine.AdError;
import ad.engine.ErrorCode;

public final class RetryLoadTask implements Runnable {
    public final Callback2 consumer;
    public final MediaLoader session;

    public RetryLoadTask(MediaLoader session, Callback2 consumer) {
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
