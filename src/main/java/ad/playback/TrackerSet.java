/*
 * Builds the progress-tracker list for one creative. The first tracker is for the impression
 * timing and the second for the viewable-impression timing. After that comes one
 * TrackingEventHandler tracker per distinct checkpoint timing. For a movie creative with a
 * positive duration it also creates quarter, half and three-quarter checkpoints and keeps them in
 * fields so TrackingEventHandler can recognise them; otherwise those fields stay null.
 */
package ad.playback;

import app.ad.CreativeType;
import app.ad.DataSource;

import creative.AdCreative;

import tracking.AdTrackTiming;

import java.util.ArrayList;
import java.util.HashSet;

public final class TrackerSet {

  public final ArrayList trackers;
  public final AdTrackTiming quarter;
  public final AdTrackTiming half;
  public final AdTrackTiming threeQuarter;

  public TrackerSet(AdCreative ad,
                    DataSource dataSource,
                    com.five_corp.ad.a_2 controller) {
    ArrayList prog_trackers = new ArrayList<>();
    prog_trackers.add(
        new ProgressTracker(dataSource, ad.impression.timing,
            new PlaybackStartHandler(controller), ad.slotKey));
    prog_trackers.add(
        new ProgressTracker(dataSource, ad.viewableImpression.timing,
            new ViewableImpressionHandler(controller), ad.slotKey));
    // The HashSet drops equal timings, so a creative timing equal to START, MIDPOINT or END gets
    // only one tracker. Its iteration order is unspecified, so the order of the trackers after the
    // first two is not fixed.
    HashSet timingTrackers = new HashSet<>();
    timingTrackers.add(ProgressCheckpoints.START);
    timingTrackers.add(ProgressCheckpoints.MIDPOINT);
    timingTrackers.add(ProgressCheckpoints.END);
    timingTrackers.addAll(ad.getTrackingTimings());

    AdTrackTiming quart = null;
    AdTrackTiming half = null;
    AdTrackTiming threeQuarter = null;

    // For a 20000 ms movie the three checkpoints fall at 5000, 10000 and 15000 ms.
    if (ad.creativeType == CreativeType.MOVIE && ad.durationMs.intValue() > 0) {
      quart = ProgressCheckpoints.quarterPoint(ad.durationMs.intValue());
      half = ProgressCheckpoints.halfPoint(ad.durationMs.intValue());
      threeQuarter = ProgressCheckpoints.threeQuarterPoint(ad.durationMs.intValue());

      timingTrackers.add(quart);
      timingTrackers.add(half);
      timingTrackers.add(threeQuarter);
    }
    for (AdTrackTiming tm : (HashSet<AdTrackTiming>) timingTrackers) {
      prog_trackers.add(
          new ProgressTracker(dataSource, tm,
              new TrackingEventHandler(controller), ad.slotKey));
    }

    this.trackers = prog_trackers;
    this.quarter = quart;
    this.half = half;
    this.threeQuarter = threeQuarter;
  }
}
