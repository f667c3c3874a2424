/*
 * Draws one day as a vertical timeline of 24 equal hourly rows: sleep bars on the left, hour
 * numbers beside them, and up to six small shape icons per hour for other events on the right.
 * setEvents stores a Realm result set and sorts its non-sleep, non-memo, non-deleted events into
 * 24 hour buckets, while sleep intervals arrive as two parallel lists of second offsets from
 * midnight. refresh rebuilds the buckets and invalidates, and onDraw then paints sleep bars, grid
 * lines, labels and icons in that order. Every drawing method shares one Paint and one Path and
 * sets its own colour, style and stroke width before use. Across the width, the sleep bar spans
 * 1/40 to 14/40, labels centre at 7.5/40, and icons start at 15/40.
 */
package jp.co.mivavio.piyolog.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.common.AppSettings;
import app.common.CurvePath;
import app.common.Localizer;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.mivavio.piyolog.R;

import app.model.BabyEvent;
import app.model.EventType;

public class TimeSummaryView extends View {

    // sizes
    private final double labelTextSizeSp = 13.0;
    private final double tickLengthSp = 13.0;
    /**
     * Used only for the grid lines, scaled to pixels by the display density.
     */
    private final double strokeWidthSp = 1.0;
    final private int baseWidth = 40;

    // for timeline
    private Date date = new Date();
    private RealmResults<BabyEvent> events;
    /**
     * Shared by every drawing method; settings such as stroke join, text size and typeface carry
     * over from one call to the next unless a method sets them again.
     */
    private Paint paint = new Paint();
    /**
     * Reused for each icon shape and reset before each one is built.
     */
    private Path path = new Path();

    // for sleep graph
    private List<Double> sleepBeginTimes;
    /**
     * Index-matched to sleepBeginTimes; drawSleepBars reads entry i of both lists for each begin
     * time.
     */
    private List<Double> sleepEndTimes;
    private BabyEvent lastSleepEvent;

    public TimeSummaryView (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sleep bars go first so that the grid lines painted next appear on top of them.
        super.onDraw(canvas);

        drawSleepGraph(canvas);
        drawGridLines(canvas);

        // In the layout editor only the grid and any sleep bars are drawn; labels and icons are
        // skipped.
        if (isInEditMode()) {
            return;
        }
        for (int hour = 0; hour < 24; hour++) {
            drawHourLabel(canvas, hour);
        }
        for (int hour = 0; hour < 24; hour++) {
            drawHourEvents(canvas, hour);
        }
    }

    /**
     * Draws 25 horizontal lines, one at each hour boundary including the top and bottom edges,
     * from one stroke width in from the left to two stroke widths in from the right.
     */
    private void drawGridLines(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        paint.setColor(ContextCompat.getColor(getContext(), R.color.time_bar_line));
        paint.setStrokeWidth((float) strokeWidthSp * metrics.density);
        paint.setAntiAlias(true);
        // Row height in pixels; each hour takes an equal 1/24 of the view height.
        final float lineSpace = (float) h / 24f;

        // top
        canvas.drawLine(
                (float) strokeWidthSp * metrics.density,
                (float) strokeWidthSp * metrics.density / 2,
                w - (float) strokeWidthSp * metrics.density * 2,
                (float) strokeWidthSp * metrics.density / 2,
                paint);
        // in-between
        for (int i = 1; i < 24; i++) {
            // Inner lines sit exactly on the hour boundaries; only the top and bottom lines are
            // shifted.
            canvas.drawLine(
                    (float) strokeWidthSp * metrics.density,
                    lineSpace * i,
                    w - (float) strokeWidthSp * metrics.density * 2,
                    lineSpace * i,
                    paint);
        }
        // bottom
        canvas.drawLine(
                (float) strokeWidthSp * metrics.density,
                 - (float) strokeWidthSp * metrics.density / 2 + h,
                w - (float) strokeWidthSp * metrics.density * 2,
                - (float) strokeWidthSp * metrics.density / 2 + h,
                paint);

    }

    /**
     * Writes the hour number centred in its row, with text size a quarter of the view width.
     */
    private void drawHourLabel(Canvas canvas, int hour) {
        final int w = getWidth();
        final double lineSpace = (double) getHeight() / 24d;

        paint.setTextSize((float) (w * 0.25));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);

        // Centre of the label column, half of the 15/40 of the width that lies left of the icons;
        // with a width of 400 this gives x = 75.
        int x = w * 15 / 40 / 2;
        //テキストの座標(引数)と左端の座標は異なることに気をつけること。
        int y = (int) (lineSpace / 2 - (paint.descent() + paint.ascent()) / 2 + lineSpace * hour);
        int h = hour;
        // In 12-hour mode, hour 13 becomes 1, and hour 0 or 12 becomes 12 unless hours are set to
        // start at zero, in which case it shows as 0.
        if (!Localizer.getInstance().use24HourFormat) {
            h = h % 12;
            if (!Localizer.getInstance().hourStartsAtZero && h == 0) {
                h = 12;
            }
        }
        canvas.drawText(String.valueOf(h), x, y, paint);
    }

    // list of events for each hour, that is, only hour part is considered, not minute part
    private List<List<BabyEvent>> eventsByHour;
    /**
     * Rebuilds the 24 hour buckets from events, so setEvents must have supplied a result set
     * first. Each bucket keeps the order of the query results.
     */
    public void reloadEvents() {
        eventsByHour = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            ArrayList<BabyEvent> list = new ArrayList<>();
            eventsByHour.add(list);
        }
        // Sleep begin, sleep end and memo events are left out, since sleep is shown as bars and
        // memos get no icon here, along with events flagged as deleted.
        for (BabyEvent event : events.where().beginGroup().
                notEqualTo("typeRawValue", EventType.SLEEP_BEGIN.getRawValue()).
                notEqualTo("typeRawValue", EventType.SLEEP_END.getRawValue()).
                notEqualTo("typeRawValue", EventType.MEMO.getRawValue()).
                equalTo("deleted", Boolean.FALSE).
                endGroup().findAll()) {
            // getHourPart picks the bucket and must return a value from 0 to 23.
            eventsByHour.get(event.getHourPart()).add(event);
        }
    }

    /**
     * Lays out an hour's icons in a grid of three columns and two rows inside that hour's row.
     * When there are more than six events, the sixth slot shows a plus sign, so only five icons
     * appear.
     */
    private void drawHourEvents(Canvas canvas, int hour) {
        if (eventsByHour == null) {
            return;
        }
        List<BabyEvent> events = eventsByHour.get(hour);
        if (events.size() == 0) {
            return;
        }

        final int w = getWidth();
        final double lineSpace = (float) getHeight() / 24d;

        // margin on the left side of events
        float leftMarginRight = (float) (w * 15 / 40f);

        // for excluding label section and to avoid going on another hour's event
        float top = (int) (lineSpace * hour) + 1;

        // r is the icon row height: half the row height less 12 px of padding, truncated. With a
        // row height of 40, r = 14.
        final float r = (int)((lineSpace - 8 - 4) / 2);
        final float horizontalSpace = (w - leftMarginRight - 16) / 3f;
        // Icons are square and fit both the row height and the column width. With w = 400 and a
        // row height of 40, horizontalSpace = (400 - 150 - 16) / 3 = 78, so size = min(14, 78) =
        // 14.
        final float size = Math.min(r, horizontalSpace);

        // to display a '+' mark for more than 6 events
        boolean withOverflow = false;
        if (events.size() > 6) {
            withOverflow = true;
        }

        // draw up to first 6 events
        for (int i = 0; i < 6; i++) {
            if (events.size() <= i) {
                return;
            }
            // Column is i % 3; each icon is centred in its column with a 4 px gap. For i = 4 with
            // the numbers above: 150 + 82 * 1 + 32 + 4 = 268.
            float leftFixed = leftMarginRight + (horizontalSpace + 4) * (i % 3) + (horizontalSpace - size) / 2 + 4;
            // Row is i / 3, so slots 0 to 2 sit on the first row and 3 to 5 on the second. For i =
            // 4, topFixed = top + 18 + 0 + 4 = top + 22.
            float topFixed = top + (r + 4) * (i / 3) + (r - size) / 2 + 4;

            if (i == 5 && withOverflow) {
                drawOverflowMark(canvas, leftFixed, topFixed, size, size);
                return;
            }

            BabyEvent event = events.get(i);

            // select a drawer according to the event type
            switch (event.getEventType()) {
                case MOTHERS_MILK:
                case MILK:
                case MILKING:
                case MEAL:
                case SNACK:
                case MEAL2:
                case DRINK:
                    drawOvalEvent(canvas, leftFixed, topFixed, size, size, event);
                    break;
                case PEE:
                case POO:
                    drawRoundRectEvent(canvas, leftFixed, topFixed, size, size, event);
                    break;
                case BODY_TEMPERATURE:
                case BODY_HEIGHT:
                case BODY_WEIGHT:
                case HEAD:
                case CHEST:
                    drawUpTriangleEvent(canvas, leftFixed, topFixed, size, size, event);
                    break;
                case COUGH:
                case VOMITING:
                case RASH:
                case INJURY:
                    drawTriangleEvent(canvas, leftFixed, topFixed, size, size, event);
                    break;
                case CUSTOM1:
                case CUSTOM2:
                case CUSTOM3:
                case CUSTOM4:
                case CUSTOM5:
                case CUSTOM6:
                case CUSTOM7:
                case CUSTOM8:
                case CUSTOM9:
                case CUSTOM10:
                    drawStarEvent(canvas, leftFixed, topFixed, size, size, event);
                    break;
                case MEDICINE:
                case HOSPITAL:
                case VACCINE:
                    drawCrossEvent(canvas, leftFixed, topFixed, size, size, event);
                    break;
                default:
                    drawDiamondEvent(canvas, leftFixed, topFixed, size, size, event);
            }
        }
    }

    /**
     * Draws a plus sign made of one horizontal and one vertical line through the centre of the
     * box, using a fixed 2 px stroke rather than one scaled by density.
     */
    private void drawOverflowMark(Canvas canvas, float x, float y, float width, float height) {
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2f);

        canvas.drawLine(
                x,
                y + height / 2f,
                x + width,
                y + height / 2f,
                paint);
        canvas.drawLine(
                x + width / 2f,
                y,
                x + width / 2f,
                y + height,
                paint);
    }

    private void drawRoundRectEvent(Canvas canvas, float x, float y, float width, float height, BabyEvent event) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final float density = metrics.density;
        float a = 1f * density;
        float b = 1f * density;

        // draw shape
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.0f * metrics.density);
        RectF rect = new RectF(x, y, x + width, y + height);

        paint.setColor(ContextCompat.getColor(getContext(), event.getTypeCategory()));
        paint.setStyle(Paint.Style.FILL);
        // The corner radii a and b are 1 dp each. The fill is drawn first so the outline stays
        // visible on top of it.
        canvas.drawRoundRect(rect, a, b, paint);

        paint.setColor(ContextCompat.getColor(getContext(), event.getTypeGroup()));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rect, a, b, paint);

    }

    private void drawOvalEvent(Canvas canvas, float x, float y, float width, float height, BabyEvent event) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        // draw shape
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.0f * metrics.density);
        RectF rect = new RectF(x, y, x + width, y + height);

        paint.setColor(ContextCompat.getColor(getContext(), event.getTypeCategory()));
        paint.setStyle(Paint.Style.FILL);
        // The rect is square here, so the oval is a circle whose diameter equals size.
        canvas.drawOval(rect, paint);

        paint.setColor(ContextCompat.getColor(getContext(), event.getTypeGroup()));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(rect, paint);

    }

    /**
     * Builds a plus-shaped outline of 12 corners whose arms are half the box wide.
     */
    private void drawCrossEvent(Canvas canvas, float x, float y, float width, float height, BabyEvent event) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // r1 is a quarter of the width; for a width of 20, the vertical arm runs from x + 5 to x +
        // 15.
        float r1 = (width - width * 0.5f) / 2f;

        // draw shape
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.0f * metrics.density);

        path.reset();

        // Every coordinate moves inward by half the stroke width so the outline stays inside the
        // box.
        float x1l = x + r1 + paint.getStrokeWidth() / 2;
        float x1r = x + width - r1 - paint.getStrokeWidth() / 2;
        float x2l = x + 0 + paint.getStrokeWidth() / 2;
        float x2r = x + width - 0 - paint.getStrokeWidth() / 2;

        float y1u = y + r1 + paint.getStrokeWidth() / 2;
        float y1d = y + height - r1 - paint.getStrokeWidth() / 2;
        float y2u = y + 0 + paint.getStrokeWidth() / 2;
        float y2d = y + height - 0 - paint.getStrokeWidth() / 2;

        // Traces the outline clockwise from the top-left corner of the vertical arm, going around
        // the right, bottom and left arms.
        path.moveTo(x1l, y2u);
        path.lineTo(x1r, y2u);
        path.lineTo(x1r, y1u);
        path.lineTo(x2r, y1u);
        path.lineTo(x2r, y1d);
        path.lineTo(x1r, y1d);
        path.lineTo(x1r, y2d);
        path.lineTo(x1l, y2d);
        path.lineTo(x1l, y1d);
        path.lineTo(x2l, y1d);
        path.lineTo(x2l, y1u);
        path.lineTo(x1l, y1u);
        path.close();

        paint.setColor(ContextCompat.getColor(getContext(), event.getTypeCategory()));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        paint.setColor(ContextCompat.getColor(getContext(), event.getTypeGroup()));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);

    }

    private void drawDiamondEvent(Canvas canvas, float x, float y, float width, float height, BabyEvent event) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.0f * metrics.density);

        path.reset();

        // Round joins soften the pointed corners of the outline; the setting stays on the shared
        // paint after this call.
        paint.setStrokeJoin(Paint.Join.ROUND);
        path.moveTo(x + width / 2, y);
        path.lineTo(x + width, y + height / 2);
        path.lineTo(x + width / 2, y + height);
        path.lineTo(x, y + height / 2);
        path.close();

        paint.setColor(ContextCompat.getColor(getContext(), event.getTypeCategory()));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        paint.setColor(ContextCompat.getColor(getContext(), event.getTypeGroup()));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);

    }

    private void drawTriangleEvent(Canvas canvas, float x, float y, float width, float height, BabyEvent event) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.0f * metrics.density);

        path.reset();

        paint.setStrokeJoin(Paint.Join.ROUND);
        // Points downward: apex at the bottom centre, base along the top edge.
        path.moveTo(x + width / 2, y + height);
        path.lineTo(x + width, y);
        path.lineTo(x, y);
        path.close();

        paint.setColor(ContextCompat.getColor(getContext(), event.getTypeCategory()));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        paint.setColor(ContextCompat.getColor(getContext(), event.getTypeGroup()));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);

    }

    private void drawUpTriangleEvent(Canvas canvas, float x, float y, float width, float height, BabyEvent event) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.0f * metrics.density);

        path.reset();

        paint.setStrokeJoin(Paint.Join.ROUND);
        // Points upward: apex at the top centre, base along the bottom edge.
        path.moveTo(x + width / 2, y);
        path.lineTo(x + width, y + height);
        path.lineTo(x, y + height);
        path.close();

        paint.setColor(ContextCompat.getColor(getContext(), event.getTypeCategory()));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        paint.setColor(ContextCompat.getColor(getContext(), event.getTypeGroup()));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }

    /**
     * Draws a five-pointed star centred in the box, with inner points at half the outer radius.
     */
    private void drawStarEvent(Canvas canvas, float x, float y, float width, float height, BabyEvent event) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.0f * metrics.density);

        float r1 = width / 2f;
        float r2 = r1 / 2f;
        // Centre x is x + width / 2 and centre y is y + height / 2; the outer radius comes from
        // the width alone.
        PointF o = new PointF(x + r1, y + height / 2f);

        path.reset();

        paint.setStrokeJoin(Paint.Join.ROUND);
        path.moveTo(o.x, o.y - r1);
        // Starting from the top point, each step turns 36 degrees clockwise (y grows downward),
        // with even steps on the outer radius and odd steps on the inner one, for ten vertices in
        // all.
        for (int i = 1; i < 10; ++i) {
            float r = i % 2 == 0 ? r1 : r2;
            double arc = Math.PI / 2.0 - i * Math.PI / 5.0;
            float px = (float) (o.x + r * Math.cos(arc));
            float py = (float) (o.y - r * Math.sin(arc));
            path.lineTo(px, py);
        }
        path.close();

        paint.setColor(ContextCompat.getColor(getContext(), event.getTypeCategory()));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        paint.setColor(ContextCompat.getColor(getContext(), event.getTypeGroup()));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);

    }

    /**
     * Draws nothing until events and both sleep time lists have been set.
     */
    private void drawSleepGraph(Canvas canvas) {
        if (events == null) {
            return;
        }
        if (sleepBeginTimes == null) {
            return;
        }
        if (sleepEndTimes == null) {
            return;
        }

        drawSleepBars(canvas, sleepBeginTimes, sleepEndTimes);
    }

    /**
     * Each sleep interval becomes a vertical bar from 1/40 to 14/40 of the width, spanning its
     * begin and end times.
     */
    private void drawSleepBars(Canvas canvas, List<Double> beginTimes, List<Double> endTimes) {
        int w = getWidth();
        int h = getHeight();

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // Pixels per second of the day. With a height of 960, a begin time of 27000 s (7:30) maps
        // to 27000 * 960 / 86400 = 300 px.
        double coefficient = (double) h / 24d / 3600d;
        int left = w * 1 / 40;
        int right = w * (1 + 13) / 40;
        int itemSize = beginTimes.size();

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Corner radius of 2 dp for bar ends that do not touch midnight.
        float corner = 2f * metrics.density;

        final boolean showNap = AppSettings.isNapEnabled(getContext());
        final double napBegin = AppSettings.getNapStart(getContext());
        final double napEnd = AppSettings.getNapEnd(getContext());

        for (int i = 0; i < itemSize ; i++) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.sleep));
            double sleepBeginD = beginTimes.get(i);
            double sleepEndD = endTimes.get(i);
            // Rounded to whole pixels so bars line up with the grid lines at hour boundaries.
            float sleepBegin = Math.round(sleepBeginD * coefficient);
            float sleepEnd = Math.round(sleepEndD * coefficient);
            float r1 = corner;
            float r2 = corner;
            // A bar starting at 0 s, or ending at 86400 s, reaches the view edge, so that end gets
            // square corners and can join a bar continuing from the previous or next day.
            if (sleepBeginD == 0) {
                // if sleep starts at midnight
                r1 = 0f;
            }
            if (sleepEndD == 60 * 60 * 24) {
                // if sleep ends at midnight
                r2 = 0f;
            }

            canvas.drawPath(
                    CurvePath.roundedPath(
                            new RectF(
                                    left,
                                    sleepBegin,
                                    right,
                                    sleepEnd
                            ),
                            r1,
                            r1,
                            r2,
                            r2
                    ),
                    paint
            );

            // Only intervals lying entirely within the nap window get the nap overlay; one that
            // crosses either bound stays plain sleep colour.
            if (showNap && sleepBeginD >= napBegin && sleepEndD <= napEnd) {
                // nap-graph
                paint.setColor(ContextCompat.getColor(getContext(), R.color.nap_graph));
                // The overlay starts 2 dp right of the sleep bar, so a thin stripe of sleep colour
                // stays visible along its left edge.
                float leftNap = left + 2f * metrics.density;
                canvas.drawPath(
                        CurvePath.roundedPath(
                                new RectF(
                                        leftNap,
                                        sleepBegin,
                                        right,
                                        sleepEnd
                                ),
                                r1,
                                r1,
                                r2,
                                r2
                        ),
                        paint
                );
            }
        }
    }

    /**
     * Only stored here; none of the drawing code in this view reads it.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * The buckets are rebuilt at once, but nothing is redrawn until the view is invalidated.
     */
    public void setEvents(RealmResults<BabyEvent> events) {
        this.events = events;
        reloadEvents();
    }

    /**
     * Only stores the list; a later refresh or invalidate is needed to redraw. The same holds for
     * the end times.
     */
    public void setSleepBeginTimes(List<Double> sleepBeginTimes) {
        this.sleepBeginTimes = sleepBeginTimes;
    }

    public void setSleepEndTimes(List<Double> sleepEndTimes) {
        this.sleepEndTimes = sleepEndTimes;
    }

    public void setLastSleepEvent(BabyEvent lastSleepEvent) {
        this.lastSleepEvent = lastSleepEvent;
    }

    /**
     * Re-reads the stored result set into hour buckets and schedules onDraw, so that events
     * changed in place appear on screen.
     */
    public void refresh() {
        reloadEvents();
        invalidate();
    }

}
