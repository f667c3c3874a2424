/*
 * Draws the diaper part of the daily summary from a set of events, in one of two layouts chosen by
 * mode. In time mode it queries the day's non-deleted events, sorts them into 24 hourly rows and
 * draws one coloured box per event, or a pee/poo tally when a row is too crowded. In count mode it
 * counts pee and poo events across the whole set and stacks up to 30 boxes for each, in two
 * columns grouped by five. Callers set events, mode, date and past, then invalidate.
 */
package jp.co.mivavio.piyolog.summary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.common.AppSettings;
import app.common.DateUtils;
import app.common.RealmQueries;
import app.model.BabyEvent;
import app.model.EventType;
import app.summary.BaseSummaryFragment;

import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.mivavio.piyolog.R;

public class NapkinGraphView extends View {

    /**
     * Queried afresh on each draw: time mode narrows it to one date, while count mode counts all
     * of it.
     */
    private RealmResults<BabyEvent> events;
    private int mode;
    /**
     * Read only by time mode.
     */
    private Date date;
    private boolean past;

    public NapkinGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mode = BaseSummaryFragment.TIME_MODE;
        past = false;
    }

    private void drawAmountMode(Canvas canvas) {
        Log.d("Summary", "drawAmountMode");
        // Past columns need the last-week setting, which defaults to off.
        if (past && !AppSettings.getBoolean(getContext(),  "enable_summary_last_week", false)) {
            return;
        }

        long pNum = events.where().equalTo("typeRawValue", EventType.PEE.getRawValue()).count();
        long qNum = events.where().equalTo("typeRawValue", EventType.POO.getRawValue()).count();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float padding = 1 * dm.density;
        // 12dp of vertical margin, leaving room for the extra gaps between groups of five.
        float row_padding = padding *2 *6f;
        float marginHeight = row_padding;
        float marginWidth = 3 * dm.density;
        // The remaining height is split into 30 equal slots. markWidth makes each box square, 2dp
        // shorter than a slot and no wider than half the width after three 3dp margins.
        float markHeight = (canvas.getHeight() - marginHeight) / (float) 30;
        float markWidth = Math.min(markHeight - padding * 2 , (canvas.getWidth() - marginWidth * 3) / (float) 2);
        // Equal space to the left of, between and to the right of the two columns.
        float markPaddingX = (canvas.getWidth() - markWidth * 2) / (float) 3;

        float center_v = (markHeight-markWidth)/2;

        for (int i = 0; i < Math.min(30, pNum); i++) {
            float l = markPaddingX;
            // Boxes stack upward from the bottom, with 2dp extra space after every fifth box.
            // Example at density 1, height 312 and width 40: markHeight 10, markWidth 8,
            // markPaddingX 8; box 0 spans 302 to 310, box 5 starts at 250 and box 29 at 2.
            float t = canvas.getHeight() - padding - (i + 1) * markHeight - padding * 2f * (i / 5) + center_v;
            float r = markPaddingX + markWidth;
            float b = t + markWidth;

            RectF rect = new RectF(l, t, r, b);
            drawTypeMark(canvas, rect, EventType.PEE);
        }

        // The poo column starts after the left gap, the pee column and the middle gap.
        float poopLeft = markPaddingX * 2 + markWidth;

        for (int i = 0; i < Math.min(30, qNum); i++) {
            float l = poopLeft;
            float t = canvas.getHeight() - padding - (i + 1) * markHeight - padding * 2f * (i / 5) + center_v;
            float r = poopLeft + markWidth;
            float b = t + markWidth;
            RectF rect = new RectF(l, t, r, b);
            drawTypeMark(canvas, rect, EventType.POO);
        }

    }

    private void drawNumber(Canvas canvas, RectF rect, int value) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Paint paint = new Paint();
        // Text is 90% of the box height, with its baseline set so the digits sit roughly centred.
        float textSize = rect.height() * 0.9f;
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.black_white));
        paint.setAntiAlias(true);
        float x = rect.left + rect.width() / 2f;
        float y = (rect.top + rect.bottom) / 2f + textSize / 2f - 1 * dm.density;
        canvas.drawText(String.format("%d", value), x, y, paint);
    }

    private void drawEventMark(Canvas canvas, RectF rect, BabyEvent event) {
        // Fill and stroke colours come from the event's category and group resources, not from its
        // type.
        int color = ContextCompat.getColor(getContext(), event.getTypeCategory());
        int colorStroke = ContextCompat.getColor(getContext(), event.getTypeGroup());
        drawRoundedBox(canvas, rect, color, colorStroke);
    }

    private void drawTypeMark(Canvas canvas, RectF rect, EventType eventType) {
        int color = ContextCompat.getColor(getContext(), eventType.getFillColorRes());
        int colorStroke = ContextCompat.getColor(getContext(), eventType.getStrokeColorRes());
        drawRoundedBox(canvas, rect, color, colorStroke);
    }

    private void drawTimeRow(Canvas canvas, List<BabyEvent> events, int index) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float padding = 2 * dm.density;
        float row_padding = padding * 2f;
        float marginHeight = row_padding;
        float marginWidth = row_padding;
        // One row per hour. markWidth is capped by the row height minus margins and by a quarter
        // of the width, so the four-slot tally layout fits across the view.
        float markHeight = getHeight() / 24f;
        float markWidth = Math.min(markHeight - marginHeight - 2, ((getWidth() - marginWidth) / 4f - marginWidth));

        // How many boxes fit side by side. Example at density 1, width 100 and height 240: padding
        // 2, margins 4, markHeight 10, markWidth min(4, 20) = 4, so 12 fit.
        int max_rows = (int) Math.floor(((getWidth() - marginWidth) / (markWidth + marginWidth)));
        int count = events.size();
        if (count == 0) return;
        if (count <= max_rows) {
            // Centres the boxes horizontally; with the example above and 3 events, x0 is 38.
            float x0 = padding + ((getWidth() - marginWidth - (markWidth + marginWidth) * count) / 2f);
            for (int i = 0; i < count; i++) {
                BabyEvent event = events.get(i);
                float l = x0 + i * (markWidth + marginWidth) + padding;
                float t = index * markHeight + (markHeight - markWidth) / 2f;
                float b = t + markWidth;

                if ((count > max_rows) && (i == max_rows - 1)) {
                    RectF rect = new RectF(l, t, l + markWidth, b);
                    drawCross(canvas, rect);
                    break;
                } else {
                    RectF rect = new RectF(l, t, l + markWidth, b);
                    drawEventMark(canvas, rect, event);
                }
            }
        } else {
            // おしっこ & うんち
            float x0 = padding + ((getWidth() - marginWidth - (markWidth + marginWidth) * 4f) / 2f);
            // Each box is centred vertically in its row.
            float t = index * markHeight + (markHeight - markWidth) / 2f;
            float b = t + markWidth;
            float l = x0 + padding;
            float r = l + markWidth;
            drawTypeMark(canvas, new RectF(l, t, r, b), EventType.PEE);

            l = x0 + (markWidth + marginWidth) * 2f + padding;
            r = l + markWidth;
            drawTypeMark(canvas, new RectF(l, t, r, b), EventType.POO);

            // 回数
            l = x0 + (markWidth + marginWidth) + padding;
            r = l + markWidth;
            RectF rect = new RectF(l, t, r, b);
            // Counts only pee and poo events in the row; other types in a crowded row are not
            // shown.
            int pNum = 0;
            int qNum = 0;
            for (BabyEvent event : events) {
                if (event.getEventType() == EventType.PEE) pNum++;
                if (event.getEventType() == EventType.POO) qNum++;
            }
            // Slot order from the left: pee box, pee count, poo box, poo count.
            drawNumber(canvas, rect, pNum);

            l = x0 + (markWidth + marginWidth) * 3f + padding;
            r = l + markWidth;
            rect = new RectF(l, t, r, b);
            drawNumber(canvas, rect, qNum);
        }
    }

    private void drawCross(Canvas canvas, RectF rect) {
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.black_white));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2.0f);
        float x0 = rect.left;
        float y0 = rect.top + rect.height() / 2f;
        float x1 = rect.right;
        float y1 = rect.top + rect.height() / 2f;
        canvas.drawLine(x0, y0, x1, y1, paint);
        x0 = rect.left + rect.width() / 2f;
        y0 = rect.top;
        x1 = rect.left + rect.width() / 2f;
        y1 = rect.bottom;
        canvas.drawLine(x0, y0, x1, y1, paint);
    }

    private void drawRoundedBox(Canvas canvas, RectF rect, int color, int colorStroke) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float radius = 1f * dm.density;
        // Fills first, then strokes the same rect so the outline stays on top.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(dm.density * 1.0f);
        paint.setColor(color);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(colorStroke);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    private void drawTimeMode(Canvas canvas) {
        Log.d("Summary", "drawTimeMode");

        // A future day shows the same weekday one week earlier (see SummaryNapkinDayView), so its
        // events are filtered by that day; any other day by its own date.
        Date _date = DateUtils.isFuture(date) ? DateUtils.addDays(date, -7) : date;

        RealmQuery<BabyEvent> query = events.where();
        // Sorting by datetime2 and then createdAt sets the left-to-right order of boxes in each
        // hour row.
        RealmResults<BabyEvent> results = RealmQueries.getInstance().queryEqualDate(query, DateUtils.toDateInt(_date))
            .equalTo("deleted", false)
            .sort(new String[]{"datetime2", "createdAt"}, new Sort[]{Sort.ASCENDING, Sort.ASCENDING})
            .findAll();

        List<List<BabyEvent>> data = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            data.add(new ArrayList<>());
        }

        // getHourPart is used as the row index, so it must be in 0 to 23 or the list lookup
        // throws.
        for (BabyEvent event : results) {
            List<BabyEvent> _events = data.get(event.getHourPart());
            _events.add(event);
        }

        for (int i = 0; i < 24; i++) {
            List<BabyEvent> _events = data.get(i);
            drawTimeRow(canvas, _events, i);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d("Summary", "drawNapkinGraph");

        // Nothing is drawn until setEvents has been called.
        if (events == null) return;

        // Time mode draws nothing for past columns; count mode leaves that to the last-week
        // setting.
        if (mode == BaseSummaryFragment.TIME_MODE) {
            // 時間表示モード
            if (past) return;
            drawTimeMode(canvas);

        } else {
            // 回数表示モード
            drawAmountMode(canvas);
        }
    }

    public void setEvents(RealmResults<BabyEvent> events) {
        this.events = events;
    }

    public void setMode(int value) {
        mode = value;
    }

    /**
     * Call before a time-mode draw, because drawTimeMode reads this date.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public void setPast(boolean past){
        this.past = past;
    }

}
