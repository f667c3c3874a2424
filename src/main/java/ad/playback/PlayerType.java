/*
 * Player kinds, each with a fixed integer code; the codes are not contiguous and jump from 3 to
 * 201.
 */
package ad.playback;

public enum PlayerType {
  NOT_MOVIE(0),
  LEGACY_FULL_CACHE_PLAYER(1),
  LEGACY_PARTIAL_CACHE_PLAYER(2),
  STREAMING_PLAYER(3),
  FULL_CACHE_PLAYER(201),
  PARTIAL_CACHE_PLAYER(202);

  public final int code;

  PlayerType(int code) {
    this.code = code;
  }
}
