/*
 * Wraps a Callback2 as a Runnable that runs it with the owner's session; reportError uses it for
 * its front-of-queue post. Any Throwable goes back to reportError as an uncaught-exception error.
 */
package player.core;

import ad.engine.AdError;
import ad.engine.ErrorCode;
import app.util.Callback2;

public final class CallbackRunnable implements Runnable {
    public final CachedMoviePlayer owner;
    public final Callback2 callback;

    public CallbackRunnable(CachedMoviePlayer owner, Callback2 callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            callback.accept(owner.session);
        } catch (Throwable t) {
            owner.reportError(new AdError(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_UNCAUGHT_EXCEPTION, null, t, null));
        }
    }
}
