/* Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.source.MediaSource): a source of media for a player. */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;

public interface MediaSource {
    MediaItem getMediaItem();
}
