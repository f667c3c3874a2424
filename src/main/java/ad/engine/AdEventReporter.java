/*
 * Turns ad playback events into server reports, tracker beacons, listener callbacks and
 * measurement calls, all run on the main thread. Each public queue method only posts a private
 * handler to a main-looper Handler, so events are processed one at a time, in the order queued,
 * whatever thread queued them. The handlers share the view state, the once-only flags and the
 * per-event sets of fired tracker URLs. After the first error is handled, the errored flag
 * silences most later listener and callback notifications, while in most handlers the reports,
 * beacons and measurement calls still go out.
 */
package ad.engine;

import android.os.Handler;
import android.os.Looper;

import app.ad.AdErrorCode;
import app.ad.MeasurementErrors;
import app.ad.ViewEventListener;

import ad.playback.LoadRequest;
import ad.playback.PlaybackConfig;

import common.CallResult;
import common.TimeProvider;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import measurement.MeasurementCalls;
import measurement.MeasurementSession;

import player.PlayerStateSource;

import reporting.EventReportJob;
import reporting.SleepEvent;

import session.ChunkIndex;

import tracking.AdTrackTiming;
import tracking.EventTracker;
import tracking.TrackingEvent;

public final class AdEventReporter {
    /**
     * Source of the event listener, callback, close action and auxiliary listener, each fetched
     * with get() when an event is handled. The first three are null-checked before use, so one
     * that is cleared or never set is skipped.
     */
    public final AdListeners callbacks;
    /**
     * Supplies the job queue, registry, client, error settings, ignored error codes and beacon
     * sender that every report and tracker fire goes through.
     */
    public final DateFormatter eventSink;
    public final AdRegistry registry;
    public final PlayerStateSource stateProvider;
    public final TimeProvider monitor;
    /**
     * Session whose ad data, trackers and measurement session all handlers read; its impression
     * time is written under its own lock, and AdLoadNotifier reads that field under the same lock.
     */
    public final ChunkIndex adSession;
    /**
     * Picks the click path that notifies listeners: onClick when false, onClickBeacon when true.
     */
    public final boolean interactive;

    /**
     * Only onStart and onReplay change it, to 2 and 3.
     */
    public int viewState;          // 1 = not started, 2 = playing, 3 = replaying
    public final Handler handler;
    /**
     * Per event, the tracker URLs already fired; used only for events whose allowsRepeat is false,
     * so each such URL fires at most once per reporter.
     */
    public final EnumMap<TrackingEvent, Set<String>> firedTrackers;
    /**
     * Makes the view-through report and VT_100 beacons one-shot even if view-through is queued
     * again; listener callbacks and the measurement complete call still repeat.
     */
    public boolean viewThroughSent;
    public boolean stalled;
    /**
     * Makes the fullscreen report one-shot.
     */
    public boolean fullscreenSent;
    /**
     * Set once the first error reaches listeners; later events still report but stay quiet to
     * listeners in most handlers.
     */
    public boolean errored;

    public AdEventReporter(AdListeners callbacks, DateFormatter eventSink, AdRegistry registry,
                    PlayerStateSource stateProvider, TimeProvider monitor, ChunkIndex adSession,
                    boolean interactive) {
        this.firedTrackers = new EnumMap<>(TrackingEvent.class);
        this.viewThroughSent = false;
        this.stalled = false;
        this.fullscreenSent = false;
        this.errored = false;
        // Bound to the main looper so queued handlers run on the UI thread even when a queue
        // method is called from a worker thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.callbacks = callbacks;
        this.eventSink = eventSink;
        this.registry = registry;
        this.stateProvider = stateProvider;
        this.monitor = monitor;
        this.adSession = adSession;
        this.interactive = interactive;
        this.viewState = 1;
    }

    /**
     * Each queue method captures its arguments in a lambda and returns at once; the handling, and
     * any exception it throws, happens later on the main thread, not in the caller.
     */
    public final void queueImpression(final long timeMs, final double volume) {
        handler.post(() -> onImpression(timeMs, volume));
    }

    public final void queueClose(final long timeMs, final double volume) {
        handler.post(() -> onClose(timeMs, volume));
    }

    public final void queueSilentClose(final long timeMs, final double volume) {
        handler.post(() -> onSilentClose(timeMs, volume));
    }

    public final void queueDismiss(final long timeMs, final double volume) {
        handler.post(() -> onDismiss(timeMs, volume));
    }

    public final void queuePause(final long timeMs, final double volume) {
        handler.post(() -> onPause(timeMs, volume));
    }

    public final void queueRecover(final long timeMs, final double volume) {
        handler.post(() -> onRecover(timeMs, volume));
    }

    public final void queueStart(final long timeMs, final double volume) {
        handler.post(() -> onStart(timeMs, volume));
    }

    /**
     * countReplay only decides whether the replay is reported and beaconed; listeners hear of it
     * either way.
     */
    public final void queueReplay(final boolean countReplay, final long timeMs, final double volume) {
        handler.post(() -> onReplay(countReplay, timeMs, volume));
    }

    public final void queueClick() {
        handler.post(() -> onClick());
    }

    public final void queueClickBeacon() {
        handler.post(() -> onClickBeacon());
    }

    /**
     * Host start and stop go straight to the callbacks object, with no report, beacon or error
     * check.
     */
    public final void queueHostStart() {
        handler.post(callbacks::onHostStart);
    }

    public final void queueHostStop() {
        handler.post(callbacks::onHostStop);
    }

    public final void queueViewThrough(final long timeMs, final double volume) {
        handler.post(() -> onViewThrough(timeMs, volume));
    }

    public final void queueStall(final long timeMs, final double volume) {
        handler.post(() -> onStall(timeMs, volume));
    }

    public final void queueFullscreen(final long timeMs, final double volume) {
        handler.post(() -> onFullscreen(timeMs, volume));
    }

    /**
     * The error is reported and passed to listeners, never thrown; wallTimeMs goes into the error
     * report unchanged.
     */
    public final void queueError(final AdError error, final long wallTimeMs) {
        handler.post(() -> onError(error, wallTimeMs));
    }

    private void onImpression(long timeMs, double volume) {
        ChunkIndex session = adSession;
        // Wall-clock time is taken here, when the handler runs, not when the impression was
        // queued.
        long currentTimeMillis = System.currentTimeMillis();
        // Written under the session's monitor, matching the locked read of this field in
        // AdLoadNotifier.
        synchronized (session) {
            session.impressionTimeMs = currentTimeMillis;
        }
        // Impression is the only report here that carries timing: the ad's impression timing is
        // passed as track timing, and the beacons follow the report.
        reportWithData(1, timeMs, volume, adSession.ad.impressionConfig.timing, null);
        trackEvent(TrackingEvent.IMPRESSION);
        if (!errored) {
            ViewEventListener listener = (ViewEventListener) callbacks.eventListener.get();
            if (listener != null) {
                listener.onFiveAdImpression(callbacks.ad);
            }
            AdEventCallback callback = (AdEventCallback) callbacks.callback.get();
            if (callback != null) {
                callback.onImpression();
            }
        }
    }

    /**
     * Full close path: report 6, CLOSE beacons, listener, the registered close action, then
     * finishing measurement. None of it checks errored, so a close is announced even after an
     * error.
     */
    private void onClose(long timeMs, double position) {
        report(6, timeMs, position);
        trackEvent(TrackingEvent.CLOSE);
        ViewEventListener listener = (ViewEventListener) callbacks.eventListener.get();
        if (listener != null) {
            listener.onFiveAdClose(callbacks.ad);
        }
        Action closeAction = (Action) callbacks.closeAction.get();
        if (closeAction != null) {
            closeAction.invoke();
        }
        MeasurementSession measurement = adSession.measurement;
        // A failed FINISH is passed to the session's error sink rather than thrown, so the close
        // still completes.
        if (measurement != null) {
            CallResult result = MeasurementCalls.invoke(MeasurementCalls.FINISH, void.class, measurement.adSession);
            if (!result.success) {
                MeasurementErrors.report(measurement.errorSink, result.error);
            }
        }
    }

    /**
     * Same as onClose but with no listener notification and no close action.
     */
    private void onSilentClose(long timeMs, double position) {
        report(6, timeMs, position);
        trackEvent(TrackingEvent.CLOSE);
        MeasurementSession measurement = adSession.measurement;
        if (measurement != null) {
            CallResult result = MeasurementCalls.invoke(MeasurementCalls.FINISH, void.class, measurement.adSession);
            if (!result.success) {
                MeasurementErrors.report(measurement.errorSink, result.error);
            }
        }
    }

    /**
     * Same as onClose but without running the close action.
     */
    private void onDismiss(long timeMs, double position) {
        report(6, timeMs, position);
        trackEvent(TrackingEvent.CLOSE);
        ViewEventListener listener = (ViewEventListener) callbacks.eventListener.get();
        if (listener != null) {
            listener.onFiveAdClose(callbacks.ad);
        }
        MeasurementSession measurement = adSession.measurement;
        if (measurement != null) {
            CallResult result = MeasurementCalls.invoke(MeasurementCalls.FINISH, void.class, measurement.adSession);
            if (!result.success) {
                MeasurementErrors.report(measurement.errorSink, result.error);
            }
        }
    }

    /**
     * Pause reports and beacons even after an error; only the listener and callback depend on
     * errored.
     */
    private void onPause(long timeMs, double position) {
        report(7, timeMs, position);
        trackEvent(TrackingEvent.PAUSE);
        if (!errored) {
            ViewEventListener listener = (ViewEventListener) callbacks.eventListener.get();
            if (listener != null) {
                listener.onFiveAdPause(callbacks.ad);
            }
            AdEventCallback callback = (AdEventCallback) callbacks.callback.get();
            if (callback != null) {
                callback.onPause();
            }
        }
        // Measurement media calls are skipped when there is no measurement session or the session
        // has no media-events object.
        MeasurementSession measurement = adSession.measurement;
        if (measurement != null) {
            Object mediaEvents = measurement.mediaEvents;
            if (mediaEvents != null) {
                CallResult result = MeasurementCalls.invoke(MeasurementCalls.MEDIA_PAUSE, void.class, mediaEvents);
                if (!result.success) {
                    MeasurementErrors.report(measurement.errorSink, result.error);
                }
            }
        }
    }

    /**
     * Recover (report 18) pairs with onStall (report 17): stall starts a measurement buffer and
     * recover ends it, and neither fires tracker beacons.
     */
    private void onRecover(long timeMs, double position) {
        report(18, timeMs, position);
        if (!errored) {
            ViewEventListener listener = (ViewEventListener) callbacks.eventListener.get();
            if (listener != null) {
                listener.onFiveAdRecover(callbacks.ad);
            }
        }
        MeasurementSession measurement = adSession.measurement;
        if (measurement != null) {
            Object mediaEvents = measurement.mediaEvents;
            if (mediaEvents != null) {
                CallResult result = MeasurementCalls.invoke(MeasurementCalls.MEDIA_BUFFER_FINISH, void.class, mediaEvents);
                if (!result.success) {
                    MeasurementErrors.report(measurement.errorSink, result.error);
                }
            }
        }
    }

    /**
     * Behaviour depends on ViewStates.ordinal of viewState. Ordinal 0 is a first play, announced
     * to listeners and to measurement with the ad's length, but with no report or beacon. Ordinal
     * 1 is a resume, with report 8 and RESUME beacons. Any other ordinal skips both branches and
     * only updates the state.
     */
    private void onStart(long timeMs, double position) {
        switch (ViewStates.ordinal(viewState)) {
            case 0:
                if (!errored) {
                    ViewEventListener listener = (ViewEventListener) callbacks.eventListener.get();
                    if (listener != null) {
                        listener.onFiveAdStart(callbacks.ad);
                    }
                    AdEventCallback callback = (AdEventCallback) callbacks.callback.get();
                    if (callback != null) {
                        callback.onPlay();
                    }
                }
                if (adSession.measurement != null) {
                    // Duration goes from milliseconds to seconds, e.g. 15000 becomes 15.0; volume
                    // is 1 or 0 from the player's sound setting, not from the position argument.
                    float duration = adSession.ad.durationMs.intValue() / 1000.0f;
                    float volume = stateProvider.current().isSoundEnabled() ? 1.0f : 0.0f;
                    MeasurementSession measurement = adSession.measurement;
                    Object mediaEvents = measurement.mediaEvents;
                    if (mediaEvents != null) {
                        CallResult result = MeasurementCalls.invoke(MeasurementCalls.MEDIA_START, void.class, mediaEvents, duration, volume);
                        if (!result.success) {
                            MeasurementErrors.report(measurement.errorSink, result.error);
                        }
                    }
                }
                break;
            case 1:
                report(8, timeMs, position);
                trackEvent(TrackingEvent.RESUME);
                if (!errored) {
                    ViewEventListener listener = (ViewEventListener) callbacks.eventListener.get();
                    if (listener != null) {
                        listener.onFiveAdResume(callbacks.ad);
                    }
                    AdEventCallback callback = (AdEventCallback) callbacks.callback.get();
                    if (callback != null) {
                        callback.onPlay();
                    }
                }
                MeasurementSession measurement = adSession.measurement;
                if (measurement != null) {
                    Object mediaEvents = measurement.mediaEvents;
                    if (mediaEvents != null) {
                        CallResult result = MeasurementCalls.invoke(MeasurementCalls.MEDIA_RESUME, void.class, mediaEvents);
                        if (!result.success) {
                            MeasurementErrors.report(measurement.errorSink, result.error);
                        }
                    }
                }
                break;
        }
        // Reached for every ordinal, so after any start the state is 2, whichever branch ran.
        viewState = 2;
    }

    private void onReplay(boolean countReplay, long timeMs, double position) {
        if (countReplay) {
            report(9, timeMs, position);
            trackEvent(TrackingEvent.REWIND);
        }
        if (!errored) {
            ViewEventListener listener = (ViewEventListener) callbacks.eventListener.get();
            if (listener != null) {
                listener.onFiveAdReplay(callbacks.ad);
            }
            AdEventCallback callback = (AdEventCallback) callbacks.callback.get();
            if (callback != null) {
                callback.onPlay();
            }
        }
        // Marks replaying, so the next onStart takes whatever branch ViewStates.ordinal gives for
        // 3.
        viewState = 3;
    }

    /**
     * Non-interactive ads notify listeners from plain clicks, while interactive ads do so from
     * onClickBeacon instead, so each kind is announced through one path.
     */
    private void onClick() {
        if (!interactive && !errored) {
            ViewEventListener listener = (ViewEventListener) callbacks.eventListener.get();
            if (listener != null) {
                listener.onFiveAdClick(callbacks.ad);
            }
            AdEventCallback callback = (AdEventCallback) callbacks.callback.get();
            if (callback != null) {
                callback.onClick();
            }
        }
    }

    private void onClickBeacon() {
        if (interactive && !errored) {
            ViewEventListener listener = (ViewEventListener) callbacks.eventListener.get();
            if (listener != null) {
                listener.onFiveAdClick(callbacks.ad);
            }
            AdEventCallback callback = (AdEventCallback) callbacks.callback.get();
            if (callback != null) {
                callback.onClick();
            }
        }
        // The CLICK_BEACON trackers and the measurement click interaction fire whatever the
        // interactive and errored flags are.
        trackEvent(TrackingEvent.CLICK_BEACON);
        MeasurementSession measurement = adSession.measurement;
        if (measurement != null) {
            Object mediaEvents = measurement.mediaEvents;
            if (mediaEvents != null) {
                Object[] args = {MeasurementCalls.INTERACTION_CLICK};
                CallResult result = MeasurementCalls.invoke(MeasurementCalls.MEDIA_USER_INTERACTION, void.class, mediaEvents, args);
                if (!result.success) {
                    MeasurementErrors.report(measurement.errorSink, result.error);
                }
            }
        }
    }

    private void onStall(long timeMs, double position) {
        report(17, timeMs, position);
        if (!errored) {
            ViewEventListener listener = (ViewEventListener) callbacks.eventListener.get();
            if (listener != null) {
                listener.onFiveAdStall(callbacks.ad);
            }
        }
        MeasurementSession measurement = adSession.measurement;
        if (measurement != null) {
            Object mediaEvents = measurement.mediaEvents;
            if (mediaEvents != null) {
                CallResult result = MeasurementCalls.invoke(MeasurementCalls.MEDIA_BUFFER_START, void.class, mediaEvents);
                if (!result.success) {
                    MeasurementErrors.report(measurement.errorSink, result.error);
                }
            }
        }
    }

    /**
     * Unlike most handlers, an earlier error blocks the report itself; otherwise only the first
     * fullscreen event is reported.
     */
    private void onFullscreen(long timeMs, double position) {
        if (errored || fullscreenSent) {
            return;
        }
        fullscreenSent = true;
        report(19, timeMs, position);
        android.support.v4.media.session.b_2.a(callbacks.auxiliaryListener.get());
    }

    private void onViewThrough(long timeMs, double position) {
        if (!viewThroughSent) {
            viewThroughSent = true;
            report(2, timeMs, position);
            trackEvent(TrackingEvent.VT_100);
        }
        if (!errored) {
            ViewEventListener listener = (ViewEventListener) callbacks.eventListener.get();
            if (listener != null) {
                listener.onFiveAdViewThrough(callbacks.ad);
            }
            AdEventCallback callback = (AdEventCallback) callbacks.callback.get();
            if (callback != null) {
                callback.onViewThrough();
            }
        }
        // MEDIA_COMPLETE goes out on every view-through, not only the first.
        MeasurementSession measurement = adSession.measurement;
        if (measurement != null) {
            Object mediaEvents = measurement.mediaEvents;
            if (mediaEvents != null) {
                CallResult result = MeasurementCalls.invoke(MeasurementCalls.MEDIA_COMPLETE, void.class, mediaEvents);
                if (!result.success) {
                    MeasurementErrors.report(measurement.errorSink, result.error);
                }
            }
        }
    }

    private void onError(AdError error, long wallTimeMs) {
        // Error reports use the live session and its slot, the current player state and the
        // caller's wall time.
        LoadRequest req = new LoadRequest(adSession, adSession.slot, error, stateProvider.current(), wallTimeMs);
        // Codes in ignoredErrorCodes only skip this report; the ERROR beacons and listener
        // notification still happen.
        if (!eventSink.ignoredErrorCodes.contains(error.errorCode.code)) {
            eventSink.queue.enqueue(new SleepEvent(req, eventSink.registry, eventSink.client, eventSink.errorConfig));
        }
        trackEvent(TrackingEvent.ERROR);
        if (!errored) {
            // Listeners get the public code of the innermost cause, not the detailed code.
            AdErrorCode publicError = error.getPublicError();
            ViewEventListener listener = (ViewEventListener) callbacks.eventListener.get();
            if (listener != null) {
                listener.onFiveAdViewError(callbacks.ad, publicError);
            }
            AdEventCallback callback = (AdEventCallback) callbacks.callback.get();
            if (callback != null) {
                callback.onError(publicError);
            }
            // Set after the listeners run, so only the first error reaches them and every later
            // one is silent.
            this.errored = true;
        }
    }

    /**
     * Report with no track timing or data; the packet id is passed through unchanged.
     */
    public final void report(int packetId, long timeMs, double volume) {
        reportWithData(packetId, timeMs, volume, null, null);
    }

    public final void reportWithData(int packetId, long timeMs, double volume, AdTrackTiming ctaTiming, Map ctaData) {
        // The report captures the session, packet id and current player state now, but the queued
        // job sends it later.
        PlaybackConfig req = new PlaybackConfig(adSession, packetId, stateProvider.current(), timeMs, volume);
        req.trackTiming = ctaTiming;
        req.trackData = ctaData;
        eventSink.queue.enqueue(new EventReportJob(req, eventSink.registry, eventSink.client));
    }

    /** Fires the tracker URLs registered for the given event. */
    public final void trackEvent(TrackingEvent event) {
        // An ad with no tracker list fires nothing.
        List trackers = adSession.ad.trackers;
        if (trackers == null) {
            return;
        }
        // Every tracker whose event matches fires, and repeatable events fire on every call.
        // Example with allowsRepeat false and two trackers sharing one URL: the first adds the URL
        // and fires, the second's add fails, so one beacon goes out.
        for (EventTracker tracker : (List<EventTracker>) trackers) {
            if (tracker.event == event) {
                String url = tracker.url;
                // Events that may not repeat fire each URL only once
                if (!event.allowsRepeat) {
                    Set<String> firedUrls = firedTrackers.get(event);
                    if (firedUrls == null) {
                        firedUrls = new HashSet<>();
                        firedTrackers.put(event, firedUrls);
                    }
                    if (!firedUrls.add(url)) {
                        continue;
                    }
                }
                eventSink.sendBeacon(url);
            }
        }
    }
}
