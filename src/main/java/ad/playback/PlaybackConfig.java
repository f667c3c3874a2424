/*
 * Holds the settings for playing one ad: creative, source, index, renderer, player type, cache
 * flag, start position, duration and volume, all fixed at construction. The ChunkIndex constructor
 * copies the creative, source, player type, cache flag and duration from the index. extras, timing
 * and active stay mutable so they can be set after construction.
 */
package ad.playback;

import creative.AdCreative;
import media.ChunkIndex;
import media.MediaSource;
import render.Renderer;
import tracking.AdTrackTiming;

import java.util.Map;

public final class PlaybackConfig {

  public final MediaSource source;
  public final AdCreative ad;
  public final int index;
  public final Renderer renderer;
  public final PlayerType type;
  public final boolean cached;
  public final long startPosition;
  public final long duration;
  public final double volume;
  public Map extras;

  public AdTrackTiming timing;
  public boolean active;

  public PlaybackConfig(
      AdCreative ad,
      MediaSource source,
      int index,
      Renderer renderer,
      PlayerType type,
      boolean cached,
      long startPosition,
      long duration,
      double volume) {
    this.source = source;
    this.ad = ad;
    this.index = index;
    this.renderer = renderer;
    this.type = type;
    this.cached = cached;
    this.startPosition = startPosition;
    this.duration = duration;
    this.volume = volume;
  }

  /**
   * chunkIndex must be non-null: unlike LoadRequest, this constructor dereferences it directly, so
   * null throws NullPointerException.
   */
  public PlaybackConfig(
      ChunkIndex chunkIndex,
      int index,
      Renderer renderer,
      long startPosition,
      double volume) {
    this(
        chunkIndex.ad,
        chunkIndex.source,
        index,
        renderer,
        chunkIndex.playerType,
        chunkIndex.cached,
        startPosition,
        chunkIndex.getDuration(),
        volume);
  }
}
