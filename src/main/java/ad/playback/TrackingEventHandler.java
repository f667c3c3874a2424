/*
 * Handles the generic checkpoint trackers built by TrackerSet. When a reporter is present, it
 * takes three steps for the timing that fired. It calls a measurement method by reflection for the
 * START, MIDPOINT, END and quarter-based checkpoints. It reports the first of the ad's progress
 * trackers whose timing matches. It sends the URL of every matching offset tracker. All matching
 * uses AdTrackTiming.equals.
 */
package ad.playback;

import ad.engine.AdEventReporter;

import app.ad.ErrorReporter;

import creative.AdCreative;

import measurement.MeasurementSession;
import measurement.ReflectionInvoker;

import result.LoadResult;

import tracking.AdTrackTiming;
import tracking.OffsetTracker;
import tracking.TimedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class TrackingEventHandler implements ProgressTracker.ProgressListener {

  public final PlaybackOwner controller;

  public TrackingEventHandler(com.five_corp.ad.a_2 controller) {
    this.controller = controller;
  }

  @Override
  public final void onProgress(long when, AdTrackTiming tracker) {
    com.five_corp.ad.a_2 controller = (com.five_corp.ad.a_2) this.controller;

    AdEventReporter analytics = controller.r;
    // With no reporter, nothing is measured, reported or sent.
    if (analytics != null) {
      double volume = controller.u;
      TrackerSet trackerSet = controller.t;
      AdTrackTiming quartPointTimingTracker = trackerSet.quarter;
      AdTrackTiming halfPointTimingTracker = trackerSet.half;
      AdTrackTiming threeQuarterPointTimingTracker = trackerSet.threeQuarter;

      // The branches are exclusive: the first one whose timing equals tracker wins, so each firing
      // makes at most one reflective call.
      if (analytics.playback.measurement != null) {
        MeasurementSession session;
        LoadResult result;
        if (tracker.equals(ProgressCheckpoints.START)) {
          session = analytics.playback.measurement;
          // START, MIDPOINT and END call the event method only when the session's trigger code
          // equals the value fixed for that checkpoint; otherwise nothing is invoked.
          if (session.trigger.code == 5) {
            result = ReflectionInvoker.invoke(ReflectionInvoker.EVENT_METHOD, void.class, session.eventTarget);
            // A failed reflective call goes to the session's error sink instead of being thrown,
            // so the progress and offset steps below still run.
            if (!result.success) {
              ErrorReporter.report(session.errorSink, result.error);
            }
          }
        } else if (tracker.equals(ProgressCheckpoints.MIDPOINT)) {
          session = analytics.playback.measurement;
          if (session.trigger.code == 6) {
            result = ReflectionInvoker.invoke(ReflectionInvoker.EVENT_METHOD, void.class, session.eventTarget);
            if (!result.success) {
              ErrorReporter.report(session.errorSink, result.error);
            }
          }
        } else if (tracker.equals(ProgressCheckpoints.END)) {
          session = analytics.playback.measurement;
          if (session.trigger.code == 8) {
            result = ReflectionInvoker.invoke(ReflectionInvoker.EVENT_METHOD, void.class, session.eventTarget);
            if (!result.success) {
              ErrorReporter.report(session.errorSink, result.error);
            }
          }
        } else if (tracker.equals(quartPointTimingTracker)) {
          session = analytics.playback.measurement;
          Object mediaEvents = session.mediaEvents;
          // The quarter-based calls target mediaEvents instead of eventTarget and have no
          // trigger-code check. They are skipped when the session has no media-events object.
          if (mediaEvents != null) {
            result = ReflectionInvoker.invoke(ReflectionInvoker.QUARTER_POINT_METHOD, void.class, mediaEvents);
            if (!result.success) {
              ErrorReporter.report(session.errorSink, result.error);
            }
          }
        } else if (tracker.equals(halfPointTimingTracker)) {
          session = analytics.playback.measurement;
          Object mediaEvents = session.mediaEvents;
          if (mediaEvents != null) {
            result = ReflectionInvoker.invoke(ReflectionInvoker.HALF_POINT_METHOD, void.class, mediaEvents);
            if (!result.success) {
              ErrorReporter.report(session.errorSink, result.error);
            }
          }
        } else if (tracker.equals(threeQuarterPointTimingTracker)) {
          session = analytics.playback.measurement;
          Object mediaEvents = session.mediaEvents;
          if (mediaEvents != null) {
            result = ReflectionInvoker.invoke(ReflectionInvoker.THREE_QUARTER_POINT_METHOD, void.class, mediaEvents);
            if (!result.success) {
              ErrorReporter.report(session.errorSink, result.error);
            }
          }
        }
      }

      List<TimedEvent> prgTrackers = analytics.playback.ad.progressTrackers;
      TimedEvent prgTracker = null;
      if (prgTrackers != null) {
        Iterator<TimedEvent> it = prgTrackers.iterator();
        // Only the first matching progress tracker is reported; later entries with the same timing
        // are ignored.
        while (it.hasNext()) {
          TimedEvent tempProgressTracker = it.next();
          if (tracker.equals(tempProgressTracker.timing)) {
            prgTracker = tempProgressTracker;
            break;
          }
        }
      }
      if (prgTracker != null) {
        analytics.reportWithData(prgTracker.eventCode, when, volume, tracker, null);
      }

      AdCreative ad = analytics.playback.ad;

      List<OffsetTracker> offsetTrackers;
      // A null offsetTrackers list counts as empty, so no beacon is sent.
      if (ad.offsetTrackers == null) {
        offsetTrackers = Collections.<OffsetTracker>emptyList();
      } else {
        offsetTrackers = new ArrayList<>();
        // Unlike progress trackers, every matching offset tracker is collected, so each match
        // sends its own beacon.
        for (OffsetTracker tempOffsetTracker : (List<OffsetTracker>) ad.offsetTrackers) {
          if (tracker.equals(tempOffsetTracker.timing)) {
            offsetTrackers.add(tempOffsetTracker);
          }
        }
      }
      for (OffsetTracker offsetTracker : offsetTrackers) {
        analytics.beacons.send(offsetTracker.url);
      }
    }
  }
}
