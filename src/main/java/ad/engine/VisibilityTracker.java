/*
 * Turns lifecycle callbacks into visibility changes on the host's ad view. The active flag makes
 * each transition act once: onStop does nothing when already active, and onStart does nothing when
 * already inactive. With visible set, onStop tells the view it is visible and may post a display
 * notification, and onStart tells the view it is invisible.
 */
package ad.engine;

import android.os.SystemClock;

import app.ad.AdView2;

import display.DisplayNotifier;
import display.SleepType;

import lifecycle.LifecycleListener;

import session.ChunkIndex;

public final class VisibilityTracker implements LifecycleListener {
    public final SyleFen host;
    public boolean visible;
    public boolean active;

    public interface SyleFen {}

    public VisibilityTracker(SyleFen host) {
        this.host = host;
        this.visible = false;
        this.active = false;
    }

    @Override
    public final void onStart() {
        boolean shouldPause = visible && active;
        if (!active) {
            return;
        }
        active = false;
        if (shouldPause) {
            // host must be that concrete controller class; any other SyleFen implementation makes
            // this cast throw ClassCastException.
            com.five_corp.ad.a_2 controller = (com.five_corp.ad.a_2) host;
            controller.m = Long.MAX_VALUE;
            AdView2 view = controller.j;
            if (view != null) {
                view.onInvisible();
            }
        }
    }

    @Override
    public final void onStop() {
        if (active) {
            return;
        }
        active = true;
        if (visible) {
            com.five_corp.ad.a_2 controller = (com.five_corp.ad.a_2) host;
            AdView2 view = controller.j;
            if (view != null) {
                view.onVisible();
            }
            if (!controller.s) {
                ChunkIndex session = (ChunkIndex) controller.n.get();
                if (!controller.k && session != null) {
                    SleepType display = controller.g;
                    // The notifier runs later on the display's handler, not inside onStop.
                    display.handler.post(new DisplayNotifier(display, session));
                    controller.k = true;
                }
                if (controller.l != null) {
                    // Uptime is monotonic and excludes deep sleep, so the stored value is on that
                    // same clock.
                    long uptimeMillis = SystemClock.uptimeMillis();
                    controller.m = controller.l + uptimeMillis;
                }
            }
        }
    }
}
