/*
 * Stacks a ring view and a centered single-line label in one frame and forwards each progress
 * update to both: the label shows the whole seconds left and the ring redraws its arcs. The
 * label's text size is a fraction of the frame height, picked once from the duration in the
 * constructor and reapplied in onSizeChanged.
 */
package app.countdown;

import android.content.Context;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.ad.DataSource;
import app.ad.ErrorLogger;
import app.model.ProgressStyle;

import ad.engine.ProgressListener;

import java.util.Locale;

public final class CountdownView extends FrameLayout implements ProgressListener {

    public final DataSource errorHandler;
    public final CountdownRingView ring;
    public final TextView label;
    public final float ratio;

    public CountdownView(Context ctx, ProgressStyle style, int duration, DataSource errorHandler) {
        super(ctx);
        this.errorHandler = errorHandler;
        this.ring = new CountdownRingView(ctx, style, errorHandler);
        // -1 is MATCH_PARENT, so the ring fills the frame behind the label.
        addView(ring, new FrameLayout.LayoutParams(-1, -1));

        label = new TextView(ctx);
        // WRAP_CONTENT in both directions with gravity 17 (Gravity.CENTER) keeps the label in the
        // middle of the ring.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, 17);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight() * 0.8f);
        label.setTextColor(ColorParser.parse(style.textColor));
        label.setSingleLine();
        addView(label, lp);
        // Longer durations show more digits, so the text takes a smaller share of the height.
        if (duration >= 100000) {
            // A duration of 120000 takes this branch (0.5), 25000 the next (0.65), and 9000 the
            // last (0.8).
            ratio = 0.5f;
        } else if (duration >= 10000) {
            ratio = 0.65f;
        } else {
            ratio = 0.8f;
        }
    }

    @Override
    public final void updateProgress(int elapsed, int total) {
        // Integer division truncates: total 60000 and elapsed 15500 leave 44500, shown as "44";
        // Locale.ENGLISH fixes the digits used.
        label.setText(String.format(Locale.ENGLISH, "%d", (total - elapsed) / 1000));
        ring.updateProgress(elapsed, total);
        invalidate();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            // A 200 px tall frame with ratio 0.65 gets 130 px text.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight() * ratio);
        } catch (Throwable t) {
            ErrorLogger.logException(t);
        }
    }
}
