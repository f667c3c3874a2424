/*
 * Draws a circular countdown from two integers pushed through updateProgress: a filled background
 * oval, then the elapsed and remaining parts of the circle as stroked arcs. updateProgress stores
 * the values and invalidates, so onDraw reads them on the next pass, and onSizeChanged rebuilds
 * the drawing rectangle with a 5 px inset on each resize.
 */
package app.countdown;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import app.ad.DataSource;
import app.ad.ErrorLogger;
import app.model.ProgressStyle;

import ad.engine.ProgressListener;

public final class CountdownRingView extends View implements ProgressListener {

    /**
     * With total starting at 1, the division in onDraw has a nonzero divisor before any update
     * arrives, and elapsed 1 of 1 gives a 360 degree sweep.
     */
    public int elapsed = 1;
    public int total = 1;
    public final DataSource errorHandler;
    public final Paint progressPaint;
    public final Paint arcPaint;
    public final Paint trackPaint;
    public RectF bounds;

    public CountdownRingView(Context ctx, ProgressStyle style, DataSource errorHandler) {
        super(ctx);
        this.errorHandler = errorHandler;
        progressPaint = new Paint();
        progressPaint.setColor(ColorParser.parse(style.remainingColor));
        progressPaint.setStyle(Paint.Style.STROKE);

        arcPaint = new Paint();
        arcPaint.setColor(ColorParser.parse(style.elapsedColor));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(5.0f);

        trackPaint = new Paint();
        trackPaint.setColor(ColorParser.parse(style.backgroundColor));
        // getWidth and getHeight are usually still 0 at construction, so onSizeChanged replaces
        // this rectangle with one sized to the view.
        bounds = new RectF(5.0f, 5.0f, getWidth() - 5.0f, getHeight() - 5.0f);
    }

    @Override
    public final void updateProgress(int elapsed, int total) {
        this.elapsed = elapsed;
        this.total = total;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(bounds, trackPaint);
        // Remaining part runs counter-clockwise from the top, elapsed part clockwise from the top.
        canvas.drawArc(bounds, 270.0f, -(360 - ((elapsed * 360) / total)), false, progressPaint);
        // The sweep uses integer math: elapsed 15000 of total 60000 gives 15000*360/60000 = 90
        // degrees clockwise from the top, and the remaining arc above covers -(360-90) = -270
        // degrees.
        canvas.drawArc(bounds, -90.0f, (elapsed * 360) / total, false, arcPaint);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            bounds = new RectF(5.0f, 5.0f, w - 5.0f, h - 5.0f);
            invalidate();
        } catch (Throwable t) {
            ErrorLogger.logException(t);
        }
    }
}
