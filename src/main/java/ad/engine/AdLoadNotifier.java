/*
 * Reports the outcome of an ad load on the main thread. A success registers the ad view with
 * measurement and starts it, queues a loaded report, fires LOADED beacons and tells the load
 * listener. A failure queues an error report unless its code is ignored, and passes the public
 * error code to the load listener. Both public methods only post work to a main-looper Handler, so
 * the listener is called later, in the order the results were posted.
 */
package ad.engine;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.ad.AdErrorCode;
import app.ad.AdView2;
import app.ad.LoadListener;

import ad.playback.LoadRequest;
import ad.playback.PlaybackConfig;
import ad.playback.PlayerType;

import common.CallResult;

import java.util.List;

import measurement.MeasurementCalls;
import measurement.MeasurementErrorHandler;
import measurement.MeasurementSession;

import model.AdData;

import player.PlayerState;
import player.PlayerStateSource;

import reporting.EventReportJob;
import reporting.SleepEvent;

import session.ChunkIndex;
import session.LoadSource;

import tracking.EventTracker;
import tracking.TrackingEvent;

public final class AdLoadNotifier {
    public final AdListeners listener;
    public final DateFormatter dispatcher;
    public final PlayerStateSource clock;
    public final Handler handler;

    public AdLoadNotifier(AdListeners listener, DateFormatter dispatcher, PlayerStateSource clock) {
        this.handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
        this.dispatcher = dispatcher;
        this.clock = clock;
    }

    /**
     * adView may be null; reportLoaded then skips view registration but still starts measurement.
     */
    public final void notifyLoaded(final ChunkIndex request, final AdView2 adView) {
        handler.post(() -> reportLoaded(request, adView));
    }

    public final void notifyLoadError(final LoadSource source, final AdError error) {
        handler.post(() -> reportLoadError(source, error));
    }

    private void reportLoaded(ChunkIndex request, View adView) {
        // Registration with the view, when there is one, comes before START. A failure in either
        // goes to the measurement error handler with code 3 and does not stop the rest of the load
        // report.
        MeasurementSession measurement = request.measurement;
        if (measurement != null) {
            if (adView != null) {
                CallResult result = MeasurementCalls.invoke(MeasurementCalls.REGISTER_VIEW, void.class, measurement.adSession, adView);
                if (!result.success) {
                    ((MeasurementErrorHandler) measurement.listener).onError(3, measurement.adInfo, result.error);
                }
            }
            MeasurementSession current = request.measurement;
            CallResult result = MeasurementCalls.invoke(MeasurementCalls.START, void.class, current.adSession);
            if (!result.success) {
                ((MeasurementErrorHandler) current.listener).onError(3, current.adInfo, result.error);
            }
        }
        PlayerState state = clock.current();
        AdData ad = request.ad;
        LoadSource slot = request.slot;
        PlayerType playerType = request.playerType;
        boolean preloaded = request.preloaded;
        long impressionTimeMs;
        // Read under the request's monitor, matching the locked write in AdEventReporter's
        // impression handler.
        synchronized (request) {
            impressionTimeMs = request.impressionTimeMs;
        }
        // The loaded report uses packet id 5 and zero for the remaining numeric arguments, plus
        // the request's slot, player type and preloaded flag.
        PlaybackConfig config = new PlaybackConfig(ad, slot, 5, state, playerType, preloaded, 0L, impressionTimeMs, 0.0);
        dispatcher.queue.enqueue(new EventReportJob(config, dispatcher.registry, dispatcher.client));
        List trackers = request.ad.trackers;
        // LOADED beacons are not de-duplicated here, so each matching tracker fires every time a
        // load is reported.
        if (trackers != null) {
            for (EventTracker tracker : (List<EventTracker>) trackers) {
                if (tracker.event == TrackingEvent.LOADED) {
                    dispatcher.sendBeacon(tracker.url);
                }
            }
        }
        LoadListener loadListener = (LoadListener) listener.loadListener.get();
        if (loadListener != null) {
            loadListener.onFiveAdLoad(listener.ad);
        }
    }

    private void reportLoadError(LoadSource source, AdError error) {
        // A failed load has no session, so the error report is built with a null session and zero
        // wall time.
        LoadRequest request = new LoadRequest(null, source, error, clock.current(), 0L);
        if (!dispatcher.ignoredErrorCodes.contains(error.errorCode.code)) {
            dispatcher.queue.enqueue(new SleepEvent(request, dispatcher.registry, dispatcher.client, dispatcher.errorConfig));
        }
        // As in AdEventReporter, the listener gets the innermost cause's public code, even when
        // the report was skipped as ignored.
        AdErrorCode publicError = error.getPublicError();
        LoadListener loadListener = (LoadListener) listener.loadListener.get();
        if (loadListener != null) {
            loadListener.onFiveAdLoadError(listener.ad, publicError);
        }
    }
}
