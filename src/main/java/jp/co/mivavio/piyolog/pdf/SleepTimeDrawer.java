/*
 * Draws one day of a baby's events into a PDF chart element whose height stands for 24 hours. A
 * left column holds sleep bars, hour labels and hour lines, and the area to the right holds a
 * small grid of event symbols for each hour. onDraw fixes the paint order. The sleep bars come
 * from computeSleepData, which pairs sleep begin and end events from the day's results and reads
 * the baby's wider sleep history for sleeps that cross midnight. All drawing goes through static
 * PdfDrawer calls, with local coordinates passed through offsetPoint or offsetRect first.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import androidx.core.content.ContextCompat;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.chart.ChartElement;
import app.common.DateUtils;
import app.common.RealmQueries;
import app.model.Baby;
import app.model.BabyEvent;
import app.model.DiaryEntry;
import app.model.EventType;

import jp.co.mivavio.piyolog.R;

public class SleepTimeDrawer extends ChartElement {
    /**
     * Event results passed in by the caller. Both drawEventRows and computeSleepData query this
     * set again with their own filters instead of iterating it directly.
     */
    private RealmResults<BabyEvent> realm;
    private Baby baby;
    private DiaryEntry dayLog;
    /**
     * Start of the day, built from the diary entry's integer date. It is used only when
     * computeSleepData falls back to the events before this day.
     */
    private Date startOfDay;

    /**
     * Used as the inset for hour lines, the x position of the sleep bars and the corner radius of
     * the background outline.
     */
    private final float margin = 3;
    private final float strokeWidth = 0.5f;

    private final float labelWidth = 12;

    public SleepTimeDrawer(Context context, RectF rect, Baby baby, DiaryEntry dayLog, RealmResults<BabyEvent> realm) {
        super(context, rect);
        this.baby = baby;
        this.dayLog  = dayLog;
        this.realm = realm;
        // The date is read once here, so later changes to dayLog's date do not move startOfDay.
        this.startOfDay = DateUtils.dateFromInt(dayLog.getDate());
    }

    private void drawHourLines() {
        // Draws lines at hours 1 through 23 only, because hours 0 and 24 lie on the element's top
        // and bottom edges. With a height of 480, the lines fall every 20 units.
        float hourHeight = getBounds().height() / 24;
        for (int h = 1; h < 24; h++) {
            float y = h * hourHeight;
            PointF p1 = new PointF(margin, y);
            PointF p2 = new PointF(getBounds().width() - margin, y);
            PdfDrawer.drawLine(offsetPoint(p1), offsetPoint(p2), Color.WHITE, 0.25f);
        }
    }

    /**
     * Traces the same three-point path twice: first stroked in the event's category color, then
     * filled with black after the line width is set to 0.5.
     */
    private void drawTriangle(RectF r, BabyEvent ev) {
        int color = ContextCompat.getColor(getContext(), ev.getTypeCategory());
        float pad = 0.25f;
        PointF top = new PointF(r.left + r.width() / 2, r.top + pad);
        PointF right = new PointF(r.left + r.width() - pad, r.top + r.height() - pad);
        PointF left = new PointF(r.left + pad, r.top + r.height() - pad);

        PdfDrawer.setStrokeColor(color);
        PdfDrawer.moveTo(offsetPoint(top));
        PdfDrawer.lineTo(offsetPoint(right));
        PdfDrawer.lineTo(offsetPoint(left));
        PdfDrawer.lineTo(offsetPoint(top));
        PdfDrawer.strokePath();

        PdfDrawer.setFillColor(Color.BLACK);
        PdfDrawer.setLineWidth(0.5f);
        PdfDrawer.moveTo(offsetPoint(top));
        PdfDrawer.lineTo(offsetPoint(right));
        PdfDrawer.lineTo(offsetPoint(left));
        PdfDrawer.lineTo(offsetPoint(top));
        PdfDrawer.fillPath();
    }

    private void drawCircle(RectF r, BabyEvent ev) {
        // getTypeCategory is used as a color resource id here and in every other symbol method.
        int color = ContextCompat.getColor(getContext(), ev.getTypeCategory());

        float pad = 0.25f;
        PointF center = new PointF(
                r.left + r.width() / 2,
                r.top + r.height() / 2
        );
        // The radius comes from the width alone, which fits because drawHourRow always passes a
        // square cell.
        float radius = r.width() / 2 - pad;

        PdfDrawer.strokeCircle(offsetPoint(center), radius, color);
        PdfDrawer.drawCircle(offsetPoint(center), radius, Color.BLACK, 0.5f);
    }

    private void drawCross(RectF r, BabyEvent ev) {
        int color = ContextCompat.getColor(getContext(), ev.getTypeCategory());

        float pad = 0.25f;
        // The cross arms are half the cell width. For an 8.5 cell, hpad is 4.25 and vpad is 2.125,
        // so each arm runs from 2.375 to 6.125 inside the cell, counting the 0.25 pad.
        float hpad = r.width() * 0.5f;
        float vpad = (r.width() - hpad) / 2;
        float left = r.left + vpad + pad;
        float right = r.left + r.width() - vpad - pad;
        float top = r.top + vpad + pad;
        float bottom =  r.top + r.height() - vpad - pad;

        // The twelve points walk clockwise around the outline of a plus shape, starting at the
        // top-left corner of the top arm.
        PointF p1 = new PointF(left, r.top + pad);
        PointF p2 = new PointF(right, r.top + pad);
        PointF p3 = new PointF(right, top);
        PointF p4 = new PointF(r.left + r.width() - pad, top);
        PointF p5 = new PointF(r.left + r.width() - pad, bottom);
        PointF p6 = new PointF(right, bottom);
        PointF p7 = new PointF(right, r.top + r.height() - pad);
        PointF p8 = new PointF(left, r.top + r.height() - pad);
        PointF p9 = new PointF(left, bottom);
        PointF p10 = new PointF(r.left + pad, bottom);
        PointF p11 = new PointF(r.left + pad, top);
        PointF p12 = new PointF(left, top);

        PdfDrawer.setStrokeColor(color);
        PdfDrawer.moveTo(offsetPoint(p1));
        PdfDrawer.lineTo(offsetPoint(p2));
        PdfDrawer.lineTo(offsetPoint(p3));
        PdfDrawer.lineTo(offsetPoint(p4));
        PdfDrawer.lineTo(offsetPoint(p5));
        PdfDrawer.lineTo(offsetPoint(p6));
        PdfDrawer.lineTo(offsetPoint(p7));
        PdfDrawer.lineTo(offsetPoint(p8));
        PdfDrawer.lineTo(offsetPoint(p9));
        PdfDrawer.lineTo(offsetPoint(p10));
        PdfDrawer.lineTo(offsetPoint(p11));
        PdfDrawer.lineTo(offsetPoint(p12));
        PdfDrawer.lineTo(offsetPoint(p1));
        PdfDrawer.strokePath();

        PdfDrawer.setFillColor(Color.BLACK);
        PdfDrawer.setLineWidth(0.5f);
        PdfDrawer.moveTo(offsetPoint(p1));
        PdfDrawer.lineTo(offsetPoint(p2));
        PdfDrawer.lineTo(offsetPoint(p3));
        PdfDrawer.lineTo(offsetPoint(p4));
        PdfDrawer.lineTo(offsetPoint(p5));
        PdfDrawer.lineTo(offsetPoint(p6));
        PdfDrawer.lineTo(offsetPoint(p7));
        PdfDrawer.lineTo(offsetPoint(p8));
        PdfDrawer.lineTo(offsetPoint(p9));
        PdfDrawer.lineTo(offsetPoint(p10));
        PdfDrawer.lineTo(offsetPoint(p11));
        PdfDrawer.lineTo(offsetPoint(p12));
        PdfDrawer.lineTo(offsetPoint(p1));
        PdfDrawer.fillPath();

    }

    /**
     * Mirrors drawTriangle: the flat side is on top and the point is at the bottom center, stroked
     * and then filled in the same way.
     */
    private void drawDownTriangle(RectF r, BabyEvent ev) {
        int color = ContextCompat.getColor(getContext(), ev.getTypeCategory());
        float pad = 0.25f;
        PointF topLeft = new PointF(r.left + pad, r.top + pad);
        PointF topRight = new PointF(r.left + r.width() - pad, r.top + pad);
        PointF bottom = new PointF(r.left + r.width() / 2, r.top + r.height() - pad);

        PdfDrawer.setStrokeColor(color);
        PdfDrawer.moveTo(offsetPoint(topLeft));
        PdfDrawer.lineTo(offsetPoint(topRight));
        PdfDrawer.lineTo(offsetPoint(bottom));
        PdfDrawer.lineTo(offsetPoint(topLeft));
        PdfDrawer.strokePath();

        PdfDrawer.setFillColor(Color.BLACK);
        PdfDrawer.setLineWidth(0.5f);
        PdfDrawer.moveTo(offsetPoint(topLeft));
        PdfDrawer.lineTo(offsetPoint(topRight));
        PdfDrawer.lineTo(offsetPoint(bottom));
        PdfDrawer.lineTo(offsetPoint(topLeft));
        PdfDrawer.fillPath();
    }

    private void drawEventSymbol(RectF r, BabyEvent ev) {
        // Maps event types to shapes: filled square, triangle, cross, down triangle, diamond or
        // star. Any type not listed, such as types added later, falls back to a circle.
        switch (ev.getEventType()) {
            case PEE:
            case POO:
                drawFilledSquare(r, ev);
                break;
            case BODY_HEIGHT:
            case BODY_WEIGHT:
            case BODY_TEMPERATURE:
            case HEAD:
                drawTriangle(r, ev);
                break;
            case MEDICINE:
            case HOSPITAL:
            case VACCINE:
                drawCross(r, ev);
                break;
            case COUGH:
            case VOMITING:
            case RASH:
            case INJURY:
                drawDownTriangle(r, ev);
                break;
            case BATH:
            case OTHER:
            case WALKING:
            case PUMPING:
                drawDiamond(r, ev);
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
                drawStar(r, ev);
                break;
            default:
                drawCircle(r, ev);
                break;
        }
    }

    private void drawEventRows() {
        // Builds 24 buckets up front so that every hour gets a row, even an empty one, and the
        // index always matches the hour.
        List<List<BabyEvent>> hourly = new ArrayList<>();
        for(int h = 0; h < 24; h++) {
            hourly.add(new ArrayList<>());
        }
        // Sleep begin and end events are left out here because they are drawn as bars, not
        // symbols. Deleted events are skipped too.
        for (BabyEvent event : realm.where().beginGroup()
                .notEqualTo("typeRawValue", EventType.SLEEP_BEGIN.getRawValue())
                .notEqualTo("typeRawValue", EventType.SLEEP_END.getRawValue())
                .equalTo("deleted", false)
              .endGroup()
                .findAll())
        {
            // getHourPart must return 0 to 23. Any other value makes get throw
            // IndexOutOfBoundsException.
            hourly.get(event.getHourPart()).add(event);
        }

        for (int h = 0; h < 24; h++) {
            drawHourRow(h, hourly.get(h));
        }
    }

    /**
     * Places up to six symbols for one hour in a grid of 3 columns by 2 rows. The grid starts at x
     * 18, which clears the bar column (3 margin, 12 bar, 3 gap).
     */
    private void drawHourRow(int hour, List<BabyEvent> events) {
        float hourHeight = getBounds().height() / 24;
        float wholeWidth = getBounds().width() - margin - 18;
        // The cell size is the smaller of a third of the width and half the hour height. Example:
        // height 480 and width 60 give hourHeight 20 and wholeWidth 39, so unitSize = min(12, 8.5)
        // = 8.5.
        float unitSize = Math.min(wholeWidth / 3 - 1, hourHeight / 2 - 1.5f);
        float unitWidth = unitSize;
        float unitHeight = unitSize;
        // unitX and unitY split the space left over after the cells. Continuing the example, unitX
        // = (39 - 25.5) / 3 = 4.5 and unitY = (20 - 17) / 3 = 1.
        float unitX = (wholeWidth - unitSize * 3) / 3;
        float unitY = (hourHeight - unitSize * 2) / 3;

        int events6 = Math.min(6, events.size());
        boolean over6 = events.size() > 6;

        // 1時間ごとに
        for (int idx = 0; idx < events6; idx++) {
            int x = idx % 3;
            int y = (int) Math.floor(idx / 3);
            float left = 18 + (unitWidth + unitX) * x;
            // Each row starts one unitY below the top of its hour band. With the example numbers,
            // idx 4 sits at left 31 and top hour*20 + 10.5.
            float top = hour * hourHeight + (unitHeight + unitY) * y + unitY;
            RectF r = new RectF(left, top, left + unitSize, top + unitSize);
            // When there are more than six events, the sixth cell shows a plus mark instead of an
            // event. Only five events are then drawn, and the rest are left out.
            if (idx == 5 && over6) {
                drawCrossMark(r);
            } else {
                drawEventSymbol(r, events.get(idx));
            }
        }
    }

    private void drawTimeBarBackground() {
        int color = ContextCompat.getColor(getContext(), R.color.pdf_time_bar_bg);

        // Outlines the whole element with a 1-wide rounded rectangle whose corner radius is
        // margin, using the time bar background color.
        RectF r = offsetRect(getSize());
        PdfDrawer.setStrokeColor(color);
        PdfDrawer.setLineWidth(1f);
        PdfDrawer.drawRoundedRect(r, margin, margin, margin, margin);
        PdfDrawer.strokePath();
    }

    private void drawCrossMark(RectF r) {
        // Draws a black plus spanning the middle two-thirds of the cell on each axis, with a line
        // width of 1.
        PointF p1 = new PointF(r.left + r.width() / 6, r.top + r.height() / 2);
        PointF p2 = new PointF(r.left + r.width() * 5 / 6, r.top + r.height() / 2);
        PointF p3 = new PointF(r.left + r.width() / 2, r.top + r.height() * 5 / 6);
        PointF p4 = new PointF(r.left + r.width() / 2, r.top + r.height() / 6);
        PdfDrawer.drawLine(offsetPoint(p1), offsetPoint(p2), Color.BLACK, 1f);
        PdfDrawer.drawLine(offsetPoint(p3), offsetPoint(p4), Color.BLACK, 1f);
    }

    private void drawFilledSquare(RectF r, BabyEvent ev) {
        int color = ContextCompat.getColor(getContext(), ev.getTypeCategory());
        float pad = 0.25f;
        // Insets by the same 0.25 pad as the other symbols, then strokes the rounded square in the
        // category color and draws it again in black at width 0.5.
        RectF rr = new RectF(r.left + pad, r.top + pad, r.right - pad, r.bottom - pad);
        PdfDrawer.strokeRoundRect(offsetRect(rr), 1f, 1f, 1f, 1f, color);
        PdfDrawer.drawRoundRect(offsetRect(rr), 1f, 1f, 1f, 1f, Color.BLACK, 0.5f);
    }

    private void drawDiamond(RectF r, BabyEvent ev) {
        int color = ContextCompat.getColor(getContext(), ev.getTypeCategory());

        float pad = 0.25f;
        // The four points are the midpoints of the cell's edges, each pulled inward by the pad.
        PointF top = new PointF(r.left + r.width() / 2, r.top + pad);
        PointF right = new PointF(r.left + r.width() - pad, r.top + r.height() / 2);
        PointF bottom = new PointF(r.left + r.width() / 2, r.top + r.height() - pad);
        PointF left = new PointF(r.left + pad, r.top + r.height() / 2);

        PdfDrawer.setStrokeColor(color);
        PdfDrawer.moveTo(offsetPoint(top));
        PdfDrawer.lineTo(offsetPoint(right));
        PdfDrawer.lineTo(offsetPoint(bottom));
        PdfDrawer.lineTo(offsetPoint(left));
        PdfDrawer.lineTo(offsetPoint(top));
        PdfDrawer.strokePath();

        PdfDrawer.setFillColor(Color.BLACK);
        PdfDrawer.setLineWidth(0.5f);
        PdfDrawer.moveTo(offsetPoint(top));
        PdfDrawer.lineTo(offsetPoint(right));
        PdfDrawer.lineTo(offsetPoint(bottom));
        PdfDrawer.lineTo(offsetPoint(left));
        PdfDrawer.lineTo(offsetPoint(top));
        PdfDrawer.fillPath();
    }

    private void drawSleepBars() {
        // Converts seconds of the day to y positions. With a height of 480, timeScale is
        // 480/86400, so a start at 7200 seconds (02:00) lands at y 40.
        BabyEvent.DayStats stats = computeSleepData();

        float totalHeight = getBounds().height();
        float timeScale = totalHeight / 86400;

        for (int i = 0; i < stats.events.size(); i++) {
            // stats.events holds the start times and stats.sleepEvents the end times, as parallel
            // lists filled by computeSleepData. Index i must refer to the same sleep in both.
            float begin = ((Double) stats.events.get(i)).floatValue();
            float end = ((Double) stats.sleepEvents.get(i)).floatValue();

            // Every bar is 12 wide, from x = margin to margin + 12, the same column that
            // drawHourLabels covers.
            RectF r = new RectF(margin, begin * timeScale, margin + 12, end * timeScale);
            float radius = 1;
            // Rounding is turned off for the first two corner radii when a bar starts at midnight
            // and for the last two when it ends at 86400, so sleeps that cross the day edge meet
            // the edge flat.
            float radius1 = (begin == 0) ? 0 : radius;
            float radius2 = (end == 86400) ? 0 : radius;
            int color = ContextCompat.getColor(getContext(), R.color.sleep);
            PdfDrawer.strokeRoundRect(offsetRect(r), radius1, radius1, radius2, radius2, color);
        }
    }

    private void drawStar(RectF r, BabyEvent ev) {
        int color = ContextCompat.getColor(getContext(), ev.getTypeCategory());
        float pad = 0.25f;
        // The outer radius fits the padded cell, and the inner radius is half of it.
        float outerRadius = (r.width() - pad * 2) / 2;
        float innerRadius = outerRadius / 2;
        // The ten points alternate between outer and inner radius, stepping 0.2π (36 degrees)
        // clockwise from the top. The y terms subtract sin because y grows downward in this
        // coordinate space.
        PointF p1 = new PointF(r.centerX(), r.centerY() - outerRadius);
        PointF p2 = new PointF(r.centerX() + (float)Math.cos(Math.PI * 0.3) * innerRadius, r.centerY() - (float)Math.sin(Math.PI * 0.3) * innerRadius);
        PointF p3 = new PointF(r.centerX() + (float)Math.cos(Math.PI * 0.1) * outerRadius, r.centerY() - (float)Math.sin(Math.PI * 0.1) * outerRadius);
        PointF p4 = new PointF(r.centerX() + (float)Math.cos(-Math.PI * 0.1) * innerRadius, r.centerY() - (float)Math.sin(-Math.PI * 0.1) * innerRadius);
        PointF p5 = new PointF(r.centerX() + (float)Math.cos(-Math.PI * 0.3) * outerRadius, r.centerY() - (float)Math.sin(-Math.PI * 0.3) * outerRadius);
        PointF p6 = new PointF(r.centerX() + (float)Math.cos(-Math.PI * 0.5) * innerRadius, r.centerY() - (float)Math.sin(-Math.PI * 0.5) * innerRadius);
        PointF p7 = new PointF(r.centerX() + (float)Math.cos(-Math.PI * 0.7) * outerRadius, r.centerY() - (float)Math.sin(-Math.PI * 0.7) * outerRadius);
        PointF p8 = new PointF(r.centerX() + (float)Math.cos(-Math.PI * 0.9) * innerRadius, r.centerY() - (float)Math.sin(-Math.PI * 0.9) * innerRadius);
        PointF p9 = new PointF(r.centerX() + (float)Math.cos(-Math.PI * 1.1) * outerRadius, r.centerY() - (float)Math.sin(-Math.PI * 1.1) * outerRadius);
        PointF p10 = new PointF(r.centerX() + (float)Math.cos(-Math.PI * 1.3) * innerRadius, r.centerY() - (float)Math.sin(-Math.PI * 1.3) * innerRadius);

        PdfDrawer.setStrokeColor(color);
        PdfDrawer.moveTo(offsetPoint(p1));
        PdfDrawer.lineTo(offsetPoint(p2));
        PdfDrawer.lineTo(offsetPoint(p3));
        PdfDrawer.lineTo(offsetPoint(p4));
        PdfDrawer.lineTo(offsetPoint(p5));
        PdfDrawer.lineTo(offsetPoint(p6));
        PdfDrawer.lineTo(offsetPoint(p7));
        PdfDrawer.lineTo(offsetPoint(p8));
        PdfDrawer.lineTo(offsetPoint(p9));
        PdfDrawer.lineTo(offsetPoint(p10));
        PdfDrawer.lineTo(offsetPoint(p1));
        PdfDrawer.strokePath();

        PdfDrawer.setFillColor(Color.BLACK);
        PdfDrawer.setLineWidth(0.5f);
        PdfDrawer.moveTo(offsetPoint(p1));
        PdfDrawer.lineTo(offsetPoint(p2));
        PdfDrawer.lineTo(offsetPoint(p3));
        PdfDrawer.lineTo(offsetPoint(p4));
        PdfDrawer.lineTo(offsetPoint(p5));
        PdfDrawer.lineTo(offsetPoint(p6));
        PdfDrawer.lineTo(offsetPoint(p7));
        PdfDrawer.lineTo(offsetPoint(p8));
        PdfDrawer.lineTo(offsetPoint(p9));
        PdfDrawer.lineTo(offsetPoint(p10));
        PdfDrawer.lineTo(offsetPoint(p1));
        PdfDrawer.fillPath();
    }

    private void drawHourLabels() {
        float hourHeight = getBounds().height() / 24;
        for (int h = 0; h < 24; h++) {
            // Labels are plain hour numbers 0 to 23, each centered in a 12-wide box at x 3 to 15.
            // The box lines up with the sleep bar column, so the white text sits over the bars.
            String text = String.format("%d", h);
            float y = hourHeight * h;
            RectF r = offsetRect(new RectF(3, y, 15, y + hourHeight));
            float fontSize = 7;
            PdfDrawer.drawWrappedText(text, r, fontSize, Color.WHITE, PdfDrawer.TextAlign.CENTER);
        }
    }

    /**
     * Returns the day's sleep periods as start and end seconds of the day, plus their total in
     * seconds. Periods that run past the day's edges are clipped to 0 and 86400.
     */
    public BabyEvent.DayStats computeSleepData() {
        Log.d("SleepTimeInfo", "start1");
        BabyEvent.DayStats stats = new BabyEvent.DayStats();

        // Keeps only sleep begin and end events that are not deleted. Later steps depend on the
        // order in which realm returns them.
        RealmResults<BabyEvent> sleepEvents = realm.where().beginGroup()
                .equalTo("typeRawValue", EventType.SLEEP_BEGIN.getRawValue())
                .or()
                .equalTo("typeRawValue", EventType.SLEEP_END.getRawValue())
                .endGroup()
                .equalTo("deleted", false)
                .findAll();

        List<Double> eventStarts = new ArrayList<>();
        List<Double> eventEnds = new ArrayList<>();
        double totalSleep = 0;
        boolean sleepDataExist = false;
        int sleepSize = sleepEvents.size();

        if (sleepSize > 0) {
            BabyEvent firstEvent = sleepEvents.first();
            RealmResults<BabyEvent> babySleepEvents = baby.querySleepEvents();
            // baseIndex is the first day event's position in the baby-wide sleep list. Throughout
            // the method, baseIndex + i is used as the position of the day's i-th sleep event in
            // that list, which holds only if the day's events sit consecutively there.
            int baseIndex = baby.indexOfEvent(firstEvent, babySleepEvents);
            Log.d("SleepEventInfo", "got base index");

            // When the day opens with an end event, sleep is counted from midnight only if the
            // event just before it in the baby-wide list is a begin. For example, an end at 06:00
            // adds 0 to 21600.
            if (firstEvent.getEventType() == EventType.SLEEP_END) {
                if (baseIndex > 0) {
                    if (babySleepEvents.get(baseIndex - 1).getEventType() == EventType.SLEEP_BEGIN) {
                        // 0 .. firstEvent
                        totalSleep += 0 + firstEvent.getSecondsOfDay();
                        eventStarts.add(0.0);
                        eventEnds.add(firstEvent.getSecondsOfDay());
                        sleepDataExist = true;
                    }
                }
            } else {
                // Otherwise, the loop looks for the first event that isSleepBoundaryPair accepts.
                // If that event is an end, it adds a midnight-to-end segment. It stops at the
                // first accepted event either way, and only marks that sleep data exists.
                for (int i = 0; i < sleepSize; i++) {
                    Log.d("SleepEventInfo", "A");
                    BabyEvent event = sleepEvents.get(i);
                    Log.d("SleepEventInfo", "B");

                    if (baby.isSleepBoundaryPair(event, baseIndex + i)) {
                        Log.d("SleepEventInfo", "C");

                        if (event.getEventType() == EventType.SLEEP_END) {
                            totalSleep += 0 + event.getSecondsOfDay();
                            eventStarts.add(0.0);
                            eventEnds.add(event.getSecondsOfDay());
                        }
                        Log.d("SleepEventInfo", "D");
                        sleepDataExist = true;
                        break;
                    }
                } // for
            }

            // prevType tracks the last sleep event type seen. A begin after index 0 opens a period
            // only when the event before it was an end, so a run of begins counts only once.
            EventType prevType = EventType.SLEEP_BEGIN;
            for (int idx = 0; idx < sleepSize; idx++) {
                BabyEvent event = sleepEvents.get(idx);
                if (!sleepDataExist && baby.isSleepBoundaryPair(event, baseIndex + idx)) {
                    sleepDataExist = true;
                }
                if (event.getEventType() != EventType.SLEEP_BEGIN) {
                    prevType = EventType.SLEEP_END;
                    continue;
                }
                // At index 0 there is no previous event in the day, so the baby-wide boundary
                // check decides instead.
                boolean isPairBegin = (idx == 0) ? baby.isSleepBoundaryPair(event, baseIndex + idx) : (prevType == EventType.SLEEP_END);
                if (!isPairBegin) {
                    continue;
                }
                BabyEvent nextEvent = null;

                // 次のイベントが SLEEP_END である
                if ((idx < (sleepSize - 1) && sleepEvents.get(idx + 1).getEventType() == EventType.SLEEP_END)) {
                    nextEvent = sleepEvents.get(idx + 1);
                    Log.d("SleepEventInfo", "hit candidate");
                }

                if (nextEvent == null) {
                    Log.d("SleepEventInfo", "get sleep end event");
                    nextEvent = baby.findNextSleepEnd(event, baseIndex + idx);
                }

                if (nextEvent == null) {
                    // 次のイベントがない場合は 24時まで
                    totalSleep += 86400 - event.getSecondsOfDay();
                    eventStarts.add(event.getSecondsOfDay());
                    eventEnds.add(86400.0);
                } else {
                    // 同じ日のイベントの時
                    if (RealmQueries.getInstance().dayOf(event.getDateTime2Value()) ==
                            RealmQueries.getInstance().dayOf(nextEvent.getDateTime2Value())) {
                        // When the end falls on the same dayOf value, the duration is taken from
                        // secondsSince, while the bar uses both events' seconds of the day.
                        totalSleep += nextEvent.secondsSince(event);
                        eventStarts.add(event.getSecondsOfDay());
                        eventEnds.add(nextEvent.getSecondsOfDay());
                    } else {
                        // 日をまたぐ場合
                        totalSleep += 86400 - event.getSecondsOfDay();
                        eventStarts.add(event.getSecondsOfDay());
                        eventEnds.add(86400.0);
                    }
                }

                prevType = EventType.SLEEP_BEGIN;
            } // for each event
        }

        // No sleep boundary found: the whole day counts as sleep if the last sleep event of the queried day was a begin
        if (!sleepDataExist) {
            // Takes all the baby's non-deleted sleep events before this day, sorted by datetime2
            // and then createdAt. The last of these tells whether the baby was still asleep when
            // the day began.
            RealmResults<BabyEvent> day0Events = RealmQueries.getInstance()
                    .queryLessThanDate(baby.getEventList().where(), DateUtils.toDateInt(startOfDay)).beginGroup()
                    .equalTo("typeRawValue", EventType.SLEEP_BEGIN.getRawValue())
                    .or()
                    .equalTo("typeRawValue", EventType.SLEEP_END.getRawValue())
                    .endGroup()
                    .equalTo("deleted", false)
                    .sort(new String[]{"datetime2", "createdAt"},
                            new Sort[]{Sort.ASCENDING, Sort.ASCENDING}
                    )
                    .findAll();
            BabyEvent day0LastEvent = (day0Events.size() > 0) ? day0Events.last() : null;
            // An empty history or a last event that is an end adds nothing, so the day shows no
            // sleep.
            if ((day0LastEvent != null) && (day0LastEvent.getEventType() == EventType.SLEEP_BEGIN)) {
                totalSleep += 86400;
                eventStarts.add(0.0);
                eventEnds.add(86400.0);
            }
        }
        stats.totalSeconds = totalSleep;
        // The starts go into events and the ends into sleepEvents. drawSleepBars reads both back
        // by the same index.
        stats.events = eventStarts;
        stats.sleepEvents = eventEnds;

        return stats;
    }

    @Override
    protected void onDraw() {
        // Order matters because each later call paints over the earlier ones: outline, then sleep
        // bars, then labels and hour lines on top of the bars, then event symbols last.
        super.onDraw();
        drawTimeBarBackground();
        drawSleepBars(); drawHourLabels();
        drawHourLines();
        drawEventRows();
    }
}
