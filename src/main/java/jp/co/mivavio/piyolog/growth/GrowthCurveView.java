/*
 * Plots a baby's height and weight measurements on a month-based grid and reports taps on the
 * plotted points. setBaby must come first. loadData then reads the baby's non-deleted height and
 * weight events, groups them into one GrowthSeries per month since birth (and per month since the
 * due date when the adjusted graph is on), and calls invalidate. onDraw turns those series into
 * pixel points using the scale-dependent offset and step fields, with dashed adjusted curves drawn
 * beneath solid raw ones. On a tap-up, findNearestPoint searches the series near the touch, and
 * the resulting GrowthTapEvent goes to the registered OnViewTapListener.
 */
package jp.co.mivavio.piyolog.growth;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.common.DateUtils;
import app.common.Localizer;
import app.common.RealmQueries;

import app.growth.GrowthScale;
import app.growth.GrowthTapEvent;
import app.growth.PopupType;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.co.mivavio.piyolog.R;

import app.model.Baby;
import app.model.BabyEvent;
import app.model.EventType;

public class GrowthCurveView extends View {
    /**
     * Number of equal vertical grid divisions. Each division spans heightStep or weightStep units,
     * so the visible range runs from the offset to offset + 15 × step.
     */
    private final int gridDivisions = 15;

    /**
     * Receives the result of every tap-up on the view.
     */
    public interface OnViewTapListener {
        void onTap(GrowthTapEvent event);
    }

    /**
     * One month's measurements: scale is the number of days in that month window, and valuesByDay
     * maps a day offset within the window to the largest value recorded that day.
     */
    private class GrowthSeries {
        public int scale = 0;
        public HashMap valuesByDay = new HashMap();
    }

    private Baby baby;
    /**
     * Each list holds one GrowthSeries per month index and is rebuilt by loadData. The adjusted
     * lists count months from the due date and stay empty when the adjusted graph is off.
     */
    private List heightData; // GrowthSeries[]
    private List weightData; // GrowthSeries[]
    private List adjustedHeightData; // GrowthSeries[]
    private List adjustedWeightData; // GrowthSeries[]
    private OnViewTapListener listener;
    /**
     * Number of month boundaries on the x axis, which is one more than the number of month
     * intervals plotted.
     */
    private int monthCount = 12;
    /**
     * For each axis, the offset is the value at the bottom edge and the step is the units per grid
     * division; loadData sets both from the *For helpers.
     */
    private double weightOffset = 1;
    private double weightStep = 1;
    private double heightOffset = 10;
    private double heightStep = 5;

    private OnViewTapListener getListener() {
        return listener;
    }

    /**
     * Units per vertical division for height. In CM it is 10 for TWELVE_YEARS and 5 otherwise; in
     * INCH it is 5 for TWELVE_YEARS and 2 otherwise; any other unit gives 5.
     */
    public static double heightStepFor(GrowthScale scale) {
        switch (Localizer.getInstance().lengthUnit) {
            case CM:
                break;
            case INCH:
                return scale == GrowthScale.TWELVE_YEARS ? 5.0 : 2.0;
            default:
                return 5.0;
        }
        return scale == GrowthScale.TWELVE_YEARS ? 10.0 : 5.0;
    }

    /**
     * Height shown at the bottom edge. In CM it is 10 for ONE_YEAR, 30 for TWO_YEARS, 0 for
     * TWELVE_YEARS and 35 for other scales, so ONE_YEAR with step 5 spans 10 to 85 over 15
     * divisions. INCH uses 4, 10, 0 and 12 for the same cases, and any other unit gives 10.
     */
    public static double heightOffsetFor(GrowthScale scale) {
        switch (Localizer.getInstance().lengthUnit) {
            case CM:
                break;
            case INCH:
                if (scale == GrowthScale.ONE_YEAR) {
                    return 4.0;
                }
                if (scale == GrowthScale.TWO_YEARS) {
                    return 10.0;
                }
                if (scale == GrowthScale.TWELVE_YEARS) {
                    return 0.0;
                }
                return 12.0;
            default:
                return 10.0;
        }
        if (scale == GrowthScale.ONE_YEAR) {
            return 10.0;
        }
        if (scale == GrowthScale.TWO_YEARS) {
            return 30.0;
        }
        if (scale == GrowthScale.TWELVE_YEARS) {
            return 0.0;
        }
        return 35.0;
    }

    /**
     * Weight at the bottom edge: 4 only for LBS with ONE_YEAR, and 0 in every other case.
     */
    public static double weightOffsetFor(GrowthScale scale) {
        switch (Localizer.getInstance().weightUnit) {
            case LBS:
                if (scale == GrowthScale.ONE_YEAR) {
                    return 4.0;
                }
                GrowthScale growthScale = GrowthScale.NONE;
                break;
        }
        return 0.0;
    }

    /**
     * Units per vertical division for weight. KG gives 1, 2 and 5 for ONE_YEAR, TWO_YEARS and
     * TWELVE_YEARS, and 2 otherwise; LBS doubles each of those; any other unit gives 2.
     */
    public static double weightStepFor(GrowthScale scale) {
        switch (Localizer.getInstance().weightUnit) {
            case KG:
                if (scale == GrowthScale.ONE_YEAR) {
                    return 1.0;
                }
                if (scale == GrowthScale.TWO_YEARS) {
                    return 2.0;
                }
                return scale == GrowthScale.TWELVE_YEARS ? 5.0 : 2.0;
            case LBS:
                if (scale == GrowthScale.ONE_YEAR) {
                    return 2.0;
                }
                if (scale == GrowthScale.TWO_YEARS) {
                    return 4.0;
                }
                return scale == GrowthScale.TWELVE_YEARS ? 10.0 : 4.0;
            default:
                return 2.0;
        }
    }

    /**
     * Does nothing until setBaby has supplied a baby. The height and weight result sets are
     * queried again for each month window below.
     */
    public void loadData(GrowthScale scale) {
        Baby baby = this.baby;
        if (baby == null) {
            return;
        }
        RealmResults height = baby.getEventList().where().equalTo("typeRawValue", EventType.BODY_HEIGHT.getRawValue()).equalTo("deleted", Boolean.valueOf(false)).findAll();
        RealmResults weight = this.baby.getEventList().where().equalTo("typeRawValue", EventType.BODY_WEIGHT.getRawValue()).equalTo("deleted", Boolean.valueOf(false)).findAll();

        // Values of 13, 25 and 49 give 12, 24 and 48 month intervals; every other scale, HEAD and
        // TWELVE_YEARS included, uses 145 for 144 months.
        this.monthCount = scale == GrowthScale.ONE_YEAR ? 13 : scale == GrowthScale.TWO_YEARS ? 25 : scale == GrowthScale.FOUR_YEARS ? 49 : 145;
        // These depend on the current unit settings as well as on the scale, so they are
        // recomputed on every load.
        this.weightOffset = weightOffsetFor(scale);
        this.weightStep = weightStepFor(scale);
        this.heightOffset = heightOffsetFor(scale);
        this.heightStep = heightStepFor(scale);

        this.heightData.clear();
        this.weightData.clear();

        Date birthday = this.baby.getBirthdayDate();
        // One series per month index i, covering birthday + i months up to birthday + i + 1
        // months, so the list index is the month of age.
        for (int i = 0; i < this.monthCount; i++) {
            Date start = DateUtils.addMonths(birthday, i);
            Date end = DateUtils.addMonths(birthday, i + 1);

            // Days in the window are the days left in start's month counting the start day, plus
            // the days before end's day of month; e.g. Jan 15 to Feb 15 gives (31 - 14) + 14 = 31.
            int numberOfDays = (DateUtils.daysInMonth(start) - (DateUtils.getDayOfMonth(start) - 1)) + (DateUtils.getDayOfMonth(end) - 1);

            HashMap hValues = new HashMap();
            HashMap wValues = new HashMap();

            // Events in the window are chosen by RealmQueries.betweenDates, and deleted ones are
            // excluded.
            RealmResults hEvents = RealmQueries.getInstance().betweenDates(height.where(), DateUtils.toRealmDate(start), DateUtils.toRealmDate(end)).equalTo("deleted", Boolean.valueOf(false)).findAll();
            RealmResults wEvents = RealmQueries.getInstance().betweenDates(weight.where(), DateUtils.toRealmDate(start), DateUtils.toRealmDate(end)).equalTo("deleted", Boolean.valueOf(false)).findAll();
            double unit = 1.0;
            // kg is the height factor: 1 in CM, otherwise 0.393701 (centimetres to inches). unit
            // is the weight factor: 1 in KG, otherwise 2.20462 (kilograms to pounds).
            double kg = Localizer.getInstance().lengthUnit == Localizer.LengthUnit.CM ? 1.0 : 0.393701;
            if (Localizer.getInstance().weightUnit != Localizer.WeightUnit.KG) {
                unit = 2.20462;
            }

            Iterator it = hEvents.iterator();
            while (it.hasNext()) {
                BabyEvent data = (BabyEvent)it.next();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(data.getDateTime2Date());
                // Day offset from the window start, via daysBetween; when several measurements
                // fall on one day, only the largest is kept.
                int d = daysBetween(start, data.getDateTime2Date());
                if (hValues.containsKey(d)) {
                    hValues.put(d, Math.max(((Double)hValues.get(d)).doubleValue(), data.getValueAmount() * kg));
                }
                else {
                    hValues.put(d, data.getValueAmount() * kg);
                }
            }
            it = wEvents.iterator();
            while (it.hasNext()) {
                BabyEvent data = (BabyEvent) it.next();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(data.getDateTime2Date());
                int d = daysBetween(start, data.getDateTime2Date());
                if (wValues.containsKey(d)) {
                    wValues.put(d, Math.max(((Double)wValues.get(d)).doubleValue(), data.getValueAmount() * unit));
                }
                else {
                    wValues.put(d, data.getValueAmount() * unit);
                }
            }
            // Both series carry the window length so the point mapping can place a day
            // proportionally within its month.
            GrowthSeries hs = new GrowthSeries();
            hs.scale = numberOfDays;
            hs.valuesByDay = hValues;
            GrowthSeries ws = new GrowthSeries();
            ws.scale = numberOfDays;
            ws.valuesByDay = wValues;
            this.heightData.add(hs);
            this.weightData.add(ws);
        }
        this.adjustedHeightData.clear();
        this.adjustedWeightData.clear();

        // Adjusted series are built only when the due date value is positive and the
        // enable_adjusted_graph preference is on. onDraw repeats this same test to decide whether
        // they are drawn.
        if ((this.baby.getDueDateValue() > 0) && (getContext().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).getBoolean("enable_adjusted_graph", false))) {
            Date end;
            Date due = this.baby.getDueDate();
            // Same grouping as above, but months are counted from the due date, so index i means
            // months since the due date.
            for (int i = 0; i < this.monthCount; i++) {
                Date start = DateUtils.addMonths(due, i);
                end = DateUtils.addMonths(due, i + 1);

                int numberOfDays = (DateUtils.daysInMonth(start) - (DateUtils.getDayOfMonth(start) - 1)) + (DateUtils.getDayOfMonth(end) - 1);
                HashMap<Integer, Double> hValues = new HashMap();
                HashMap<Integer, Double> wValues = new HashMap();

                RealmResults hEvents = RealmQueries.getInstance().betweenDates(height.where(), DateUtils.toRealmDate(start), DateUtils.toRealmDate(end)).equalTo("deleted", Boolean.valueOf(false)).findAll();
                RealmResults wEvents = RealmQueries.getInstance().betweenDates(weight.where(), DateUtils.toRealmDate(start), DateUtils.toRealmDate(end)).equalTo("deleted", Boolean.valueOf(false)).findAll();

                double unit = 1.0;
                double kg = Localizer.getInstance().lengthUnit == Localizer.LengthUnit.CM ? 1.0 : 0.393701;
                if (Localizer.getInstance().weightUnit != Localizer.WeightUnit.KG) {
                    unit = 2.20462;
                }
                Iterator it;
                for (it = hEvents.iterator(); it.hasNext(); ) {
                    BabyEvent data = (BabyEvent)it.next();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(data.getDateTime2Date());
                    int d = daysBetween(start, data.getDateTime2Date());
                    if (hValues.containsKey(d)) {
                        hValues.put(d, Math.max(((Double)hValues.get(d)).doubleValue(), data.getValueAmount() * kg));
                    }
                    else {
                        hValues.put(d, data.getValueAmount() * kg);
                    }
                }
                for (it = wEvents.iterator(); it.hasNext(); ) {
                    BabyEvent data = (BabyEvent)it.next();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(data.getDateTime2Date());
                    int d = daysBetween(start, data.getDateTime2Date());
                    if (wValues.containsKey(d)) {
                        wValues.put(d, Math.max(((Double)wValues.get(d)).doubleValue(), data.getValueAmount() * unit));
                    }
                    else {
                        wValues.put(d, data.getValueAmount() * unit);
                    }
                }
                GrowthSeries hs = new GrowthSeries();
                hs.scale = numberOfDays;
                hs.valuesByDay = hValues;
                GrowthSeries ws = new GrowthSeries();
                ws.scale = numberOfDays;
                ws.valuesByDay = wValues;
                this.adjustedHeightData.add(hs);
                this.adjustedWeightData.add(ws);
            }
        }
        // Requests a redraw with the new series and axis parameters.
        invalidate();
    }


    /**
     * Maps one month's heights to pixels: xunit is pixels per month, scale is pixels per day of
     * that month, and yunit is pixels per height unit. E.g. width 1200, monthCount 13, height 600,
     * step 5, offset 10: month 3 of 30 days, day 15, value 60 gives x = 300 + 50 = 350 and y = 600
     * - 50 × 8 = 200.
     */
    private List toHeightPoints(GrowthSeries data, int start)
    {
        List<PointF> points = new ArrayList();
        float xunit = (float) getWidth() / (this.monthCount - 1);
        float scale = xunit / data.scale;
        float yunit = getHeight() / (float) gridDivisions / (float)this.heightStep;
        List keys = new ArrayList(data.valuesByDay.keySet());
        // Sorting by day keeps points left to right within the month, and the connecting path
        // joins points in list order.
        Collections.sort(keys);
        Iterator it = keys.iterator();
        while (it.hasNext())
        {
            int day = ((Integer)it.next()).intValue();
            double v = ((Double)data.valuesByDay.get(Integer.valueOf(day))).doubleValue();
            float x = xunit * start + scale * day;
            float y = getHeight() - (float)(v - this.heightOffset) * yunit;
            points.add(new PointF(x, y));
        }
        return points;
    }

    /**
     * Same mapping as toHeightPoints, but with the weight offset and step.
     */
    private List toWeightPoints(GrowthSeries data, int start)
    {
        List<PointF> points = new ArrayList();
        float xunit = (float) getWidth() / (this.monthCount - 1);
        float scale = xunit / data.scale;
        float yunit = getHeight() / (float) gridDivisions / (float)this.weightStep;

        List keys = new ArrayList(data.valuesByDay.keySet());
        Collections.sort(keys);
        Iterator it = keys.iterator();
        while (it.hasNext())
        {
            int day = ((Integer)it.next()).intValue();
            double v = ((Double)data.valuesByDay.get(Integer.valueOf(day))).doubleValue();
            float x = xunit * start + scale * day;
            float y = getHeight() - (float)(v - this.weightOffset) * yunit;
            points.add(new PointF(x, y));
        }
        return points;
    }

    /**
     * All four series lists are created empty here so loadData and the drawing code can use them
     * before any data exists.
     */
    public GrowthCurveView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        this.heightData = new ArrayList();
        this.weightData = new ArrayList();
        this.adjustedHeightData = new ArrayList();
        this.adjustedWeightData = new ArrayList();

        this.listener = null;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (this.baby == null) {
            return;
        }
        // Adjusted curves are drawn first so the raw curves paint over them where they overlap.
        if ((this.baby.getDueDateValue() > 0) && (getContext().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).getBoolean("enable_adjusted_graph", false))) {
            drawAdjustedCurves(canvas);
        }
        drawRawCurves(canvas);
    }

    /**
     * Resolves a tap to at most one plotted point. A 40dp square centred on the tap is the hit
     * box. Each of the four series offers its horizontally nearest point from nearby months, and
     * that point's y is computed with the drawing mapping. Among candidates inside the box, the
     * smallest squared distance wins, and on ties the order height, weight, adjusted height,
     * adjusted weight decides. With no baby, or nothing in the box, the empty event created here
     * is returned.
     */
    private GrowthTapEvent findNearestPoint(float x, float y)
    {
        Log.d("Growth Curve", "find :" + x + "," + y);
        GrowthTapEvent nearestPoint = new GrowthTapEvent();

        float viewWidth = getWidth();
        float viewHeight = getHeight();

        float size = 40.0f * getResources().getDisplayMetrics().density;
        RectF rect = new RectF(x - size / 2.0f, y - size / 2.0f, x + size / 2.0f, y + size / 2.0f);

        // Index of the tapped column when the width is split into 12 equal columns.
        int position = (int) Math.floor(x / (viewWidth / 12.0f));
        Baby baby = this.baby;
        if (baby == null) {
            return nearestPoint;
        }
        // Searches the tapped column plus one column to its left and one to its right, clamped to
        // 0..12. E.g. width 1200 and x 450 give column 4 and columns 3 up to 6; with TWO_YEARS (2
        // months per column) that is months 6 up to 12, exclusive.
        int minPosition = Math.max(0, position - 1);
        int maxPosition = Math.min(12, position + 2);
        // the width is split into 12 columns, each spanning this many months
        int monthsPerColumn = (this.monthCount - 1) / 12;
        int minMonth = minPosition * monthsPerColumn;
        int maxMonth = maxPosition * monthsPerColumn;

        GrowthTapEvent height = findNearestInRange(x, y, minMonth, maxMonth, heightData, PopupType.Height);
        GrowthTapEvent weight = findNearestInRange(x, y, minMonth, maxMonth, weightData, PopupType.Weight);
        GrowthTapEvent ahp = findNearestInRange(x, y, minMonth, maxMonth, adjustedHeightData, PopupType.HeightAdjusted);
        GrowthTapEvent awp = findNearestInRange(x, y, minMonth, maxMonth, adjustedWeightData, PopupType.WeightAdjusted);

        // Pixels per unit, the same as yunit in the point mapping, so eventY lands on the drawn
        // dot.
        double yscale = viewHeight / gridDivisions;
        double yHdiff = yscale / this.heightStep;
        double yWdiff = yscale / this.weightStep;
        if (height != null) {
            Log.d("Growth Curve", "viewHeight :" + viewHeight);
            Log.d("Growth Curve", "heightSpan :" + yHdiff);
            Log.d("Growth Curve", "value :" + height.getValue());
            Log.d("Growth Curve", "heightOffset :" + this.heightOffset);
            height.setEventY((float)(viewHeight - yHdiff * (height.getValue() - this.heightOffset)));
            Log.d("Growth Curve", "y :" + height.getEventY());
        }
        if (weight != null) {
            weight.setEventY((float)(viewHeight - yWdiff * (weight.getValue() - this.weightOffset)));
        }
        if (ahp != null) {
            ahp.setEventY((float)(viewHeight - yHdiff * (ahp.getValue() - this.heightOffset)));
        }
        if (awp != null) {
            awp.setEventY((float)(viewHeight - yWdiff * (awp.getValue() - this.weightOffset)));
        }
        GrowthTapEvent nearest = nearestPoint;
        // A candidate counts only if GrowthTapEvent.contains reports it inside the hit box.
        if (height != null) {
            if (height.contains(rect)) {
                nearest = height;
            }
        }
        if ((weight != null) && (weight.contains(rect))) {
            // A PopupType.None type means nothing has been chosen yet; otherwise this candidate
            // replaces the current one only when strictly closer by squared distance.
            if (nearest.getType() == PopupType.None) {
                nearest = weight;
            }
            else {
                float nx = x - nearest.getEventX();
                float ny = y - nearest.getEventY();
                float wx = x - weight.getEventX();
                float wy = y - weight.getEventY();
                if (wx * wx + wy * wy < nx * nx + ny * ny) {
                    nearest = weight;
                }
            }
        }
        if ((ahp != null) && (ahp.contains(rect))) {
            if (nearest.getType() == PopupType.None) {
                nearest = ahp;
            }
            else {
                float nx = x - nearest.getEventX();
                float ny = y - nearest.getEventY();
                float wx = x - ahp.getEventX();
                float wy = y - ahp.getEventY();
                if (wx * wx + wy * wy < nx * nx + ny * ny) {
                    nearest = ahp;
                }
            }
        }
        if ((awp != null) && (awp.contains(rect))) {
            if (nearest.getType() == PopupType.None) {
                nearest = awp;
            }
            else {
                float nx = x - nearest.getEventX();
                float ny = y - nearest.getEventY();
                float wx = x - awp.getEventX();
                float wy = y - awp.getEventY();
                if (wx * wx + wy * wy < nx * nx + ny * ny) {
                    nearest = awp;
                }
            }
        }
        return nearest;
    }

    /**
     * Returns the point in months minMonth up to maxMonth (exclusive) whose x is horizontally
     * closest to the tap, ignoring y. Month indices past the end of data are skipped, so an empty
     * list gives null. eventY is left for the caller to set.
     */
    private GrowthTapEvent findNearestInRange(float x, float y, int minMonth, int maxMonth, List data, PopupType type)
    {
        GrowthTapEvent nearest = null;
        float xScale = (float) getWidth() / (this.monthCount - 1);
        for (int i = minMonth; i < maxMonth; i++) {
            if (i < data.size()) {
                GrowthSeries series = (GrowthSeries)data.get(i);
                float scale = xScale / series.scale;
                Iterator it = series.valuesByDay.keySet().iterator();
                while (it.hasNext()) {
                    int step = ((Integer)it.next()).intValue();
                    // Same x placement as the point mapping: the start of the month plus the day's
                    // share of that month.
                    float px = xScale * i + scale * step;
                    if (nearest == null) {
                        nearest = new GrowthTapEvent();
                    }
                    else if (Math.abs(x - px) < Math.abs(x - nearest.getEventX())) {
                        nearest = new GrowthTapEvent();
                    }
                    else {
                        continue;
                    }
                    nearest.setEventX(px);
                    // originX is the month index and originY is the day offset inside that month.
                    nearest.setOriginX(i);
                    nearest.setOriginY(step);
                    nearest.setValue(((Double)series.valuesByDay.get(Integer.valueOf(step))).doubleValue());
                    nearest.setType(type);
                }
            }
        }
        return nearest;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Action 0 is ACTION_DOWN; returning true claims the gesture, so the matching ACTION_UP
        // (1) is delivered to this view.
        if (event.getActionMasked() == 0) {
            return true;
        }
        if (event.getActionMasked() == 1) {
            // A tap is resolved on release, and the listener receives the event even when no point
            // was hit.
            GrowthTapEvent e = findNearestPoint(event.getX(), event.getY());
            OnViewTapListener listener = getListener();
            if (listener != null) {
                listener.onTap(e);
            }
            else {
                Log.d("GrowthCurve", "no listener");
            }
            // performClick lets click listeners and accessibility services see the tap.
            performClick();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Series for this baby appear only after loadData rebuilds them.
     */
    public void setBaby(Baby baby) {
        this.baby = baby;
    }

    /**
     * Joins every month's points, in month order, into one height list and one weight list. Each
     * point is drawn as a 2dp dot, and the points are then connected by a solid line in the series
     * colour.
     */
    private void drawRawCurves(Canvas canvas) {
        List<PointF> heightPoints = new ArrayList();
        List<PointF> weightPoints = new ArrayList();
        for (int i = 0; i < this.monthCount; i++) {
            if (i < this.heightData.size()) {
                GrowthSeries gs = (GrowthSeries)this.heightData.get(i);
                heightPoints.addAll(toHeightPoints(gs, i));
            }
            if (i < this.weightData.size()) {
                GrowthSeries gs = (GrowthSeries)this.weightData.get(i);
                weightPoints.addAll(toWeightPoints(gs, i));
            }
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float size = 2.0f * metrics.density;
        for (PointF point : heightPoints) {
            drawPoint(canvas, point, size, ContextCompat.getColor(getContext(), R.color.growth_height));
        }
        drawSolidCurve(canvas, heightPoints, ContextCompat.getColor(getContext(), R.color.growth_height));
        for (PointF point : weightPoints) {
            drawPoint(canvas, point, size, ContextCompat.getColor(getContext(), R.color.growth_weight));
        }
        drawSolidCurve(canvas, weightPoints, ContextCompat.getColor(getContext(), R.color.growth_weight));
    }

    /**
     * Same as drawRawCurves but for the due-date series, with both height and weight in the
     * adjusted colour and dashed lines.
     */
    private void drawAdjustedCurves(Canvas canvas) {
        List<PointF> heightPoints = new ArrayList();
        List<PointF> weightPoints = new ArrayList();
        for (int i = 0; i < this.monthCount; i++) {
            if (i < this.adjustedHeightData.size()) {
                GrowthSeries gs = (GrowthSeries)this.adjustedHeightData.get(i);
                heightPoints.addAll(toHeightPoints(gs, i));
            }
            if (i < this.adjustedWeightData.size()) {
                GrowthSeries gs = (GrowthSeries)this.adjustedWeightData.get(i);
                weightPoints.addAll(toWeightPoints(gs, i));
            }
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float size = 2.0f * metrics.density;
        for (PointF point : heightPoints) {
            drawPoint(canvas, point, size, ContextCompat.getColor(getContext(), R.color.growth_adjusted));
        }

        drawDashedCurve(canvas, heightPoints, ContextCompat.getColor(getContext(), R.color.growth_adjusted));

        for (PointF point : weightPoints) {
            drawPoint(canvas, point, size, ContextCompat.getColor(getContext(), R.color.growth_adjusted));
        }

        drawDashedCurve(canvas, weightPoints, ContextCompat.getColor(getContext(), R.color.growth_adjusted));
    }

    private void drawPoint(Canvas canvas, PointF point, float size, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        canvas.drawCircle(point.x, point.y, size, paint);
    }


    /**
     * Joins the points in list order with a 1dp stroke; with fewer than two points nothing is
     * drawn here, leaving only the caller's dots.
     */
    private void drawSolidCurve(Canvas canvas, List<PointF> points, int color) {
        float lineWidth = 1.0f;
        if (points.size() < 2) {
            return;
        }
        lineWidth = lineWidth * getResources().getDisplayMetrics().density;
        Path path = new Path();
        path.moveTo(((PointF)points.get(0)).x, ((PointF)points.get(0)).y);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);

        for (int i = 1; i < points.size(); i++) {
            path.lineTo(((PointF)points.get(i)).x, ((PointF)points.get(i)).y);
        }

        canvas.drawPath(path, paint);
    }


    private void drawDashedCurve(Canvas canvas, List<PointF> points, int color)
    {
        float lineWidth = 1.0f;
        if (points.size() < 2)
            return;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        lineWidth = lineWidth * metrics.density;
        Path path = new Path();
        path.moveTo(((PointF)points.get(0)).x, ((PointF)points.get(0)).y);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        // Dashes are 3dp long with 1dp gaps, starting at phase 0.
        DashPathEffect dashPath = new DashPathEffect(new float[] { 3.0F * metrics.density, metrics.density }, 0.0F);
        paint.setPathEffect(dashPath);
        for (int i = 1; i < points.size(); i++) {
            path.lineTo(((PointF)points.get(i)).x, ((PointF)points.get(i)).y);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Day offset of end from start, using Calendar fields 2 (MONTH) and 5 (DAY_OF_MONTH). In the
     * same month with an end day not earlier than the start day, it is the plain difference.
     * Otherwise end is treated as being in the following month, giving the days left in start's
     * month plus end's day; e.g. Jan 15 to Feb 3 gives 31 - 15 + 3 = 19.
     */
    private int daysBetween(Date start, Date end) {
        Calendar s = Calendar.getInstance();
        s.setTime(start);
        Calendar e = Calendar.getInstance();
        e.setTime(end);

        int sMonth = s.get(2);
        int eMonth = e.get(2);

        int dayDifference = e.get(5) - s.get(5);

        if ((sMonth == eMonth) && (dayDifference >= 0)) {
            return dayDifference;
        }
        return s.getActualMaximum(5) - s.get(5) + e.get(5);
    }

    /**
     * Replaces any earlier listener; with null, taps are only logged.
     */
    public void setOnViewTapListener(OnViewTapListener l) {
        this.listener = l;
    }
}
