/*
 * Main-thread task posted at the end of the error teardown. It passes the captured AdError to the
 * listener's onPlaybackError, which requires the listener to be a VideoAdView.
 */
package player.core;

import ad.engine.AdError;
import app.ad.VideoAdView;

public final class ErrorNotifyTask implements Runnable {
    public final CachedMoviePlayer.ErrorHandlingCallback callback;

    public ErrorNotifyTask(CachedMoviePlayer.ErrorHandlingCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        CachedMoviePlayer owner = callback.owner;
        MediaPlayer.Listener listener = owner.listener;
        owner.getPositionMs();
        AdError error = callback.error;
        ((VideoAdView) listener).onPlaybackError(error);
    }
}
