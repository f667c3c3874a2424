/*
 * Main-thread task that reports the player's current position in milliseconds to the VideoAdView
 * listener through onPlaybackProgress.
 */
package player.core;

import app.ad.VideoAdView;

public final class PositionNotifyTask implements Runnable {
    public final CachedMoviePlayer owner;

    public PositionNotifyTask(CachedMoviePlayer player) {
        owner = player;
    }

    @Override
    public final void run() {
        MediaPlayer.Listener listener = owner.listener;
        int positionMs = owner.getPositionMs();
        ((VideoAdView) listener).onPlaybackProgress(positionMs);
    }
}
