/*
 * Shared checkpoint constants and factories for duration-based checkpoints, used by TrackerSet and
 * matched with equals in TrackingEventHandler.
 */
package ad.playback;

import tracking.AdTrackTiming;

public abstract class ProgressCheckpoints {

  public static final AdTrackTiming START = new AdTrackTiming(2, 2, 0L, 0.0);
  public static final AdTrackTiming MIDPOINT = new AdTrackTiming(2, 2, 0L, 0.5);
  public static final AdTrackTiming END = new AdTrackTiming(2, 2, 0L, 1.0);

  public static AdTrackTiming quarterPoint(long duration) {
    return new AdTrackTiming(1, 3, duration / 4L, 0.0);
  }

  public static AdTrackTiming halfPoint(long duration) {
    return new AdTrackTiming(1, 3, duration / 2L, 0.0);
  }

  public static AdTrackTiming threeQuarterPoint(long duration) {
    // Multiplying before dividing keeps precision: 10002 ms gives 30006 / 4 = 7501, where dividing
    // first would give 2500 * 3 = 7500.
    return new AdTrackTiming(1, 3, duration * 3L / 4L, 0.0);
  }
}
