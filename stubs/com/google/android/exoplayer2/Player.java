/* Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, served only by Google Maven): the player interface
   and its listener, as far as the app calls them. */
package com.google.android.exoplayer2;

public interface Player {

    interface Listener {
        default void onPlayerError(PlaybackException error) {
        }
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void prepare();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void release();
}
