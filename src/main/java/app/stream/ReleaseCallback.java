/*
 * Callback2 that restarts the session's CacheWriter; PrepareCallback posts it when the media is
 * fully cached.
 */
package app.stream;

import callback.Callback2;

public final class ReleaseCallback implements Callback2 {
    @Override
    public final void accept(Object request) {
        SessionState sessionState = (SessionState) request;
        sessionState.pendingRequest.startLoading();
    }
}
