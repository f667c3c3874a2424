/*
 * Main-thread task, posted once the first frame has rendered and the player has settled in PAUSE,
 * that calls the VideoAdView listener's onPlayerReady.
 */
package player.core;

import app.ad.VideoAdView;

public final class ReleaseNotifyTask implements Runnable {
    public final CachedMoviePlayer owner;

    public ReleaseNotifyTask(CachedMoviePlayer player) {
        owner = player;
    }

    @Override
    public final void run() {
        ((VideoAdView) owner.listener).onPlayerReady();
    }
}
