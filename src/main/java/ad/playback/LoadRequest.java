/*
 * Immutable bundle of what one ad load carries: creative, media source, an optional error,
 * renderer, start position and an optional duration. The ChunkIndex constructor takes the creative
 * and duration from the index, and leaves both null when the index is null.
 */
package ad.playback;

import ad.engine.AdError;
import creative.AdCreative;
import media.ChunkIndex;
import media.MediaSource;
import render.Renderer;

public final class LoadRequest {

  public final AdCreative ad;
  public final MediaSource source;
  public final AdError error;
  public final Renderer renderer;
  public final long startPosition;
  /**
   * Boxed so it can be null when the request is built from a null ChunkIndex.
   */
  public final Long duration;

  public LoadRequest(AdCreative ad, MediaSource source, AdError error,
                     Renderer renderer, long startPosition, Long duration) {
    this.ad = ad;
    this.source = source;
    this.error = error;
    this.renderer = renderer;
    this.startPosition = startPosition;
    this.duration = duration;
  }

  public LoadRequest(
      ChunkIndex chunkIndex,
      MediaSource source,
      AdError adError,
      Renderer renderer,
      long startPosition) {
    this(
        chunkIndex != null ? chunkIndex.ad : null, source, adError, renderer,
        startPosition,
        chunkIndex != null ? chunkIndex.getDuration() : null
    );
  }
}
