/*
 * Listener attached by TrackerSet to the viewable-impression timing. When a reporter is present,
 * it reports code 14 with the ad's impression timing and then records the viewable-impression
 * tracking event.
 */
package ad.playback;

import ad.engine.AdEventReporter;

import tracking.AdTrackTiming;
import tracking.TrackingEvent;

public final class ViewableImpressionHandler implements ProgressTracker.ProgressListener {

  public final PlaybackOwner controller;

  public ViewableImpressionHandler(com.five_corp.ad.a_2 controller) {
    this.controller = controller;
  }

  @Override
  public final void onProgress(long when, AdTrackTiming tracker) {
    com.five_corp.ad.a_2 controller = (com.five_corp.ad.a_2) this.controller;

    AdEventReporter analytics = controller.r;
    if (analytics != null) {
      analytics.reportWithData(14, when, controller.u,
          analytics.playback.ad.impression.timing, null);
      analytics.trackEvent(TrackingEvent.VIEWABLE_IMPRESSION);
    }
  }
}
