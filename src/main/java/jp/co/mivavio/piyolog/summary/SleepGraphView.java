/*
 * Draws sleep as colored bars on a vertical 24-hour scale, where 86,400 seconds span the view's
 * full height. Owners push data through the setters and then redraw, since no setter invalidates
 * the view. onDraw picks a layout from mode. Time mode draws one bar per begin/end interval and
 * overlays the nap color on intervals that fall inside the configured nap window. Any other mode
 * draws a single total-sleep bar rising from the bottom, a narrower nap bar over it and a duration
 * label. The shared paint is recolored before each shape, so the helpers' colors do not depend on
 * call order.
 */
package jp.co.mivavio.piyolog.summary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.common.AppSettings;
import app.common.CurvePath;
import app.common.Localizer;
import app.common.TextDrawer;
import app.model.BabyEvent;
import app.summary.BaseSummaryFragment;

import io.realm.RealmResults;

import java.util.Date;
import java.util.List;

import jp.co.mivavio.piyolog.R;

public class SleepGraphView extends View {
    private Paint paint;
    /**
     * Defaults to time mode; any other value selects the totals layout in onDraw.
     */
    private int mode;
    /**
     * Total sleep for the totals layout, in seconds; zero or less draws nothing.
     */
    private double sleepTime;
    private double napTime;
    private Date date;
    private RealmResults events;
    private BabyEvent lastSleepEvent;
    private boolean past;
    /**
     * Seconds from midnight, 0 to 86400, stored as Double; index i pairs with the same index in
     * sleepEndTimes.
     */
    private List sleepBeginTimes;
    private List sleepEndTimes;

    public SleepGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
        this.mode = BaseSummaryFragment.TIME_MODE;
        this.past = false;
    }

    private void drawSleepBar(Canvas canvas, double sleepTime) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = getWidth();
        int height = getHeight();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.sleep_graph));
        paint.setAntiAlias(true);
        // Maps seconds to pixels: on a 480px view, 480 / 24 / 3600 ≈ 0.00556 px per second, so one
        // hour is 20px.
        double pixPerSec = (height / 24.0) / 3600.0;
        int margin = (int) (5 * dm.density);
        // The bar grows up from the bottom: 10 hours (36000 s) on a 480px view gives a top of
        // round(50400 × 0.00556) = 280 and a bottom of 480.
        RectF rectF = new RectF(margin
                , (float) Math.round((86400 - sleepTime) * pixPerSec)
                , width - margin
                , (float) (86400 * pixPerSec));
        float r = 5 * dm.density;
        Path path = CurvePath.roundedPath(rectF, r, r, 0, 0);
        canvas.drawPath(path, paint);
    }

    private void drawNapBar(Canvas canvas, double napTime) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = getWidth();
        int height = getHeight();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.nap_graph));
        paint.setAntiAlias(true);
        double pixPerSec = (height / 24.0) / 3600.0;
        int margin = (int) (5 * dm.density);
        // Starts 10% of the width further right than the sleep bar, so the nap bar sits over it
        // with a strip of sleep color left visible; both share the same bottom.
        RectF rectF = new RectF(width * 0.1f + margin
                , (float) Math.round((86400 - napTime) * pixPerSec)
                , width - margin
                , (float) (86400 * pixPerSec));
        float r = 5 * dm.density;
        Path path = CurvePath.roundedPath(rectF, r, r, 0, 0);
        canvas.drawPath(path, paint);
    }

    private void drawNapTimeLabel(Canvas canvas, double napTime) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = getWidth();
        int height = getHeight();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        paint.setTextSize(8 * dm.density);
        paint.setAntiAlias(true);
        paint.setTypeface(Localizer.getInstance().getFont(getContext()));
        double pixPerSec = (height / 24.0) / 3600.0;
        int margin = (int) (5 * dm.density);
        float x2 = width - margin;
        String napHour = getContext().getString(R.string.format_time_duration_hour, (int) Math.floor(napTime / 3600));
        // Splits seconds into whole hours and leftover minutes, both floored: 5430 s gives 1 hour
        // and floor(1830 / 60) = 30 minutes.
        String napMinute = getContext().getString(R.string.format_time_duration_minute, (int) Math.floor((napTime - (int) Math.floor(napTime / 3600) * 60 * 60) / 60));
        String strNapTime = napHour + "\n" + napMinute;
        // The two-line label sits in a 16dp-tall box starting 4dp below the nap bar's top edge,
        // spanning the nap bar's width.
        RectF rectF = new RectF(width * 0.1f + margin
                , 4 * dm.density + (float) Math.round((86400 - napTime) * pixPerSec)
                , x2
                , 4 * dm.density + (float) Math.round((86400 - napTime) * pixPerSec) + 16 * dm.density);
        TextDrawer.drawMultilineText(canvas, strNapTime, rectF, paint, TextDrawer.TextAlignment.CENTER, 0);
    }

    private void drawSleepBars(Canvas canvas, List sleepBeginTimes, List sleepEndTimes) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = getWidth();
        int height = getHeight();
        paint.setAntiAlias(true);
        double pixPerSec = (height / 24.0) / 3600.0;
        int x1 = (int) (5 * dm.density);
        int x2 = width - x1;
        // The count comes from the begin list alone, so sleepEndTimes must hold at least as many
        // entries or get() throws.
        int num = sleepBeginTimes.size();
        float r = 5 * dm.density;
        // Nap settings are read once per draw, not once per interval.
        boolean enableNap = AppSettings.isNapEnabled(getContext());
        double napStart = AppSettings.getNapStart(getContext());
        double napEnd = AppSettings.getNapEnd(getContext());
        for (int i = 0; i < num; i++) {
            // Reset on every pass because a nap overlay below leaves the paint in the nap color.
            paint.setColor(ContextCompat.getColor(getContext(), R.color.sleep_graph));
            // The cast unboxes, so each element must be a non-null Double.
            double beginTime = (double)sleepBeginTimes.get(i);
            double endTime = (double)sleepEndTimes.get(i);
            // Unlike the totals bars, intervals are placed top-down: 6:00 (21600 s) on a 480px
            // view lands at y = 120.
            float y1 = Math.round(beginTime * pixPerSec);
            float y2 = Math.round(endTime * pixPerSec);
            RectF mainRect = new RectF(x1, y1, x2, y2);
            // A radius drops to zero at an end where the interval touches 0 or 86400 seconds, so
            // sleep cut at the day boundary meets the view's edge square.
            float r_left = (beginTime != 0) ? r : 0.0f;
            float r_right = (endTime != 86400) ? r : 0.0f;
            float r_bottom = r_right;
            Path pathMain = CurvePath.roundedPath(mainRect, r_left, r_left, r_right, r_bottom);
            canvas.drawPath(pathMain, paint);

            // 昼寝設定が有効で、昼寝の時間帯に収まる睡眠は昼寝の色で重ねて塗る
            if (enableNap && beginTime >= napStart && endTime <= napEnd) {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.nap_graph));
                RectF napRect = new RectF(x1 + width * 0.1f, y1, x2, y2);
                Path pathNap = CurvePath.roundedPath(napRect, r_left, r_left, r_right, r_bottom);
                canvas.drawPath(pathNap, paint);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mode == BaseSummaryFragment.TIME_MODE) {
            // Time mode needs both interval lists and draws nothing for past days.
            if (sleepBeginTimes == null || sleepEndTimes == null) {
                return;
            }
            if (past) {
                return;
            }
            drawSleepBars(canvas, sleepBeginTimes, sleepEndTimes);
        } else {
            // Totals mode draws nothing without sleep, and for past days draws only when the
            // enable_summary_last_week setting is on.
            if (sleepTime <= 0) return;
            if (past) {
                if (!AppSettings.getBoolean(getContext(), "enable_summary_last_week", false)) {
                    return;
                }
            }
            drawSleepBar(canvas, sleepTime);
            // The nap bar needs the nap setting and a positive napTime; its label is left off for
            // past days.
            if (AppSettings.isNapEnabled(getContext())) {
                if (napTime > 0) {
                    drawNapBar(canvas, napTime);
                    if (!past) {
                        drawNapTimeLabel(canvas, napTime);
                    }
                }
            }
        }
    }

    public void setLastSleepEvent(BabyEvent lastSleepEvent) {
        this.lastSleepEvent = lastSleepEvent;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setEvents(RealmResults events) {
        this.events = events;
    }

    public void setPast(boolean past) {
        this.past = past;
    }

    public void setSleepTime(double sleepTime) {
        this.sleepTime = sleepTime;
    }

    public void setNapTime(double napTime) {
        this.napTime = napTime;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Stored without copying; the list is read on each draw, so later changes to it show at the
     * next redraw.
     */
    public void setSleepBeginTimes(List<Double> sleepBeginTimes) {
        this.sleepBeginTimes = sleepBeginTimes;
    }

    public void setSleepEndTimes(List<Double> sleepEndTimes) {
        this.sleepEndTimes = sleepEndTimes;
    }
}
