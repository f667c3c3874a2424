/* Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.ExoPlayer): a player that keeps its media source and
   listeners but decodes and shows nothing; prepare() leaves it ready without reporting an error. */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public interface ExoPlayer extends Player {

    void setMediaSource(MediaSource mediaSource);

    MediaSource getMediaSource();

    final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Unlike ExoPlayer's builder, which may build only once, each call here returns a new
         * silent player.
         */
        public ExoPlayer build() {
            return new SilentPlayer();
        }
    }

    /** The player the builder returns. */
    final class SilentPlayer implements ExoPlayer {
        private final List<Listener> listeners = new ArrayList<>();
        private MediaSource mediaSource;
        private boolean playWhenReady;
        private boolean released;

        @Override
        public void setMediaSource(MediaSource mediaSource) {
            this.mediaSource = mediaSource;
        }

        @Override
        public MediaSource getMediaSource() {
            return mediaSource;
        }

        @Override
        public void addListener(Listener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeListener(Listener listener) {
            listeners.remove(listener);
        }

        @Override
        public void prepare() {
            if (released) {
                throw new IllegalStateException("player released");
            }
        }

        @Override
        public void setPlayWhenReady(boolean playWhenReady) {
            // Only the flag is stored; unlike ExoPlayer, nothing starts playing.
            this.playWhenReady = playWhenReady;
        }

        @Override
        public boolean getPlayWhenReady() {
            return playWhenReady;
        }

        @Override
        public void release() {
            released = true;
            listeners.clear();
        }
    }
}
