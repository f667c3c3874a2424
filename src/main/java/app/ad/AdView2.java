/*
 * Abstract frame layout that hosts an ad creative. create picks an image or video subclass from
 * the creative's type, and each subclass supplies playback, mute, size, readiness and release
 * behaviour. The view wraps one inner container, and measure changes resize that container's
 * children. Window focus is stored under a lock and feeds getVisibleRatio, which combines
 * on-screen visibility with the creative's played ratio. Attach and detach move the shared
 * VisibilityTracker between states and, when it is active, start or pause playback on the
 * controller's view.
 */
package app.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import app.countdown.FixedParamsFrameLayout;
import countdown.ViewVisibility;
import creative.ChunkIndex;
import ad.engine.VisibilityTracker;
import error.ViewCreationException;
import event.DispatchTask;
import event.EventDispatcher;
import util.ListenerList;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public abstract class AdView2 extends FrameLayout {
    public final Context context;
    public final Handler handler;
    public final ListenerList impressionTracker;
    public final VisibilityTracker visibilityTracker;
    public final ChunkIndex creative;
    public final AdViewCallback adConfig;
    public final FixedParamsFrameLayout adContainer;
    public final ViewTreeObserver.OnWindowFocusChangeListener focusListener;
    /**
     * Defaults to true, so the view counts as focused until the first focus callback arrives. In
     * this class it is only read or written while holding lock.
     */
    public boolean windowFocused = true;
    public final Object lock = new Object();
    /**
     * These hold the last raw MeasureSpec values, not pixel sizes. onMeasure compares against them
     * to skip rebuilding child params when nothing changed.
     */
    public int measuredWidth;
    public int measuredHeight;

    static {
        AdView2.class.toString();
    }

    public AdView2(Context context, ChunkIndex creative, VisibilityTracker visibilityTracker,
                   com.five_corp.ad.a_2 adConfig) {
        super(context);
        this.context = context;
        this.creative = creative;
        this.adConfig = adConfig;
        this.handler = new Handler(Looper.getMainLooper());
        this.impressionTracker = new ListenerList();
        this.visibilityTracker = visibilityTracker;
        // The inner container starts with 0x0 params for its children; onMeasure replaces them
        // with the measured size. The container itself fills this view.
        this.adContainer = new FixedParamsFrameLayout(context, new FrameLayout.LayoutParams(0, 0));
        addView(this.adContainer, new FrameLayout.LayoutParams(-1, -1));
        // Bound once so that onDetachedFromWindow can remove the same listener instance it added.
        focusListener = this::handleWindowFocusChange;
    }

    /**
     * Any type other than IMAGE or MOVIE throws with its numeric code. For example, NOT_LOADED
     * yields the message "Unknown CreativeType: 0".
     */
    public static AdView2 create(Context context, AdEnvironment environment, ChunkIndex creative,
                                 VisibilityTracker visibilityTracker,
                                 com.five_corp.ad.a_2 adConfig) throws ViewCreationException {
        final CreativeType creativeType = creative.details.creativeType;
        switch (creativeType) {
            case IMAGE:
                return new ImageAdView(context, creative, visibilityTracker, adConfig);
            case MOVIE:
                return new VideoAdView(context, environment, creative, visibilityTracker, adConfig);
            default:
                throw new RuntimeException(
                        TextBuilder.withText("Unknown CreativeType: ").append(creativeType.code).toString()
                );
        }
    }

    public abstract void startPlayback();

    public abstract void pausePlayback();

    public abstract void stopPlayback();

    public abstract void setMuted(boolean muted);

    public abstract boolean isMuted();

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public abstract boolean isPlaying();

    public abstract boolean isReady();

    public abstract void release();

    public abstract void refreshState();

    /**
     * refreshState runs only after the lock has been released.
     */
    public void handleWindowFocusChange(boolean hasFocus) {
        synchronized (lock) {
            windowFocused = hasFocus;
        }
        refreshState();
    }

    /**
     * Returns 0 when the window lacks focus or ViewVisibility.isViewable rejects this view.
     * Otherwise it collects the live impression listeners and asks ViewVisibility for the
     * container's visible ratio under the creative's viewability condition. If that ratio plus
     * playback.playedRatio reaches 1.0, the result is 1.0; otherwise the visible ratio itself is
     * returned. For example, 0.6 + 0.5 gives 1.0, while 0.3 + 0.5 gives 0.3.
     */
    public final double getVisibleRatio() {
        // ensure the window is in focus.
        HashSet listeners;
        synchronized (lock) {
            if (!windowFocused) {
                return 0;
            }
            ListenerList tracker = impressionTracker;
            listeners = new HashSet();
            // keep only the references whose targets are still alive
            ArrayList alive = new ArrayList();
            Iterator iterator = tracker.references.iterator();
            while (iterator.hasNext()) {
                Reference reference = (WeakReference) iterator.next();
                Object listener = reference.get();
                if (listener != null) {
                    alive.add(reference);
                    listeners.add(listener);
                }
            }
            // Swapping in the pruned list drops cleared weak references, so later calls skip them.
            tracker.references = alive;
        }
        if (!ViewVisibility.isViewable(context, this)) {
            return 0;
        }
        final double visibleRatio = ViewVisibility.visibleRatio(adContainer, this.creative.viewability.condition, listeners);
        final double playedRatio = this.creative.playback.playedRatio;
        if (visibleRatio + playedRatio >= 1.0) {
            return 1.0;
        }
        return visibleRatio;
    }

    /**
     * Always registers the focus listener. The rest runs only on the tracker's transition into the
     * attached state, and only if the tracker is active. It starts playback on controller.j if
     * present. Unless controller.s is set, it then posts a DispatchTask for the current ChunkIndex
     * at most once, guarded by controller.k. When controller.l is set, it also stores l plus the
     * current uptime in controller.m.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        VisibilityTracker tracker = this.visibilityTracker;
        // A second attach while the tracker is already attached does nothing beyond re-adding the
        // focus listener.
        if (!tracker.attached) {
            tracker.attached = true;
            if (tracker.active) {
                com.five_corp.ad.a_2 controller = (com.five_corp.ad.a_2) tracker.listener;
                AdView2 view = controller.j;
                if (view != null) {
                    view.startPlayback();
                }
                if (!controller.s) {
                    ChunkIndex chunkIndex = (ChunkIndex) controller.n.get();
                    if (!controller.k && chunkIndex != null) {
                        EventDispatcher dispatcher = controller.g;
                        dispatcher.handler.post(new DispatchTask(dispatcher, chunkIndex));
                        // Set only after posting, so later attaches skip the dispatch.
                        controller.k = true;
                    }
                    if (controller.l != null) {
                        long uptimeMillis = SystemClock.uptimeMillis();
                        // For example, with l of 3000 and an uptime of 10000, m becomes 13000.
                        controller.m = controller.l + uptimeMillis;
                    }
                }
            }
        }
    }

    /**
     * Always removes the focus listener. If the tracker was attached, this clears its attached
     * flag. Only when it was also active does this set controller.m to Long.MAX_VALUE and pause
     * playback on controller.j.
     */
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        VisibilityTracker tracker = this.visibilityTracker;
        boolean attached = tracker.attached;
        // Computed before attached is cleared below, since clearing it first would always make
        // this false.
        boolean wasActive = attached && tracker.active;
        if (attached) {
            tracker.attached = false;
            if (wasActive) {
                com.five_corp.ad.a_2 controller = (com.five_corp.ad.a_2) tracker.listener;
                controller.m = Long.MAX_VALUE;
                AdView2 view = controller.j;
                if (view != null) {
                    view.pausePlayback();
                }
            }
        }
    }

    /**
     * Rebuilds only when either spec differs from the last one seen. It then makes a single
     * LayoutParams from the spec sizes, stores it on the container and applies it to every current
     * child. For example, an EXACTLY spec of 1080 gives a width of 1080. Errors are logged instead
     * of thrown, and super.onMeasure runs in every case.
     */
    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        try {
            if (measuredWidth != widthSpec || measuredHeight != heightSpec) {
                measuredWidth = widthSpec;
                measuredHeight = heightSpec;

                final int width = MeasureSpec.getSize(widthSpec);
                final int height = MeasureSpec.getSize(heightSpec);
                FixedParamsFrameLayout container = adContainer;
                // All children share this one params object.
                FrameLayout.LayoutParams params = container.params = new FrameLayout.LayoutParams(width, height);
                for (int i = 0; i < container.getChildCount(); i++) {
                    container.getChildAt(i).setLayoutParams(params);
                }
            }
        } catch (Throwable t) {
            ErrorLogger.logException(t);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
