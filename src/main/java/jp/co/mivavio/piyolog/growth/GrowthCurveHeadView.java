/*
 * Plots one baby's head and chest circumference measurements as dotted polylines on a grid of 15
 * rows, with one column per month since birth, and reports which plotted point a tap landed near.
 * loadData reads the baby's non-deleted HEAD and CHEST events and buckets them into one series per
 * month, keyed by day offset. It also fixes the vertical base and row scale for the current length
 * unit. onDraw then maps each series to pixels through headToPoints or chestToPoints. When the
 * baby has a due date and the "enable_adjusted_graph" preference is set, a second pair of series
 * is built from the due date and drawn dashed underneath. On ACTION_UP, findNearestPoint searches
 * the same four lists and hands the chosen GrowthTapEvent to the TapListener; setBaby must come
 * before loadData, as loadData, onDraw and the tap lookup do nothing useful while the baby is
 * null.
 */
package jp.co.mivavio.piyolog.growth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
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

import app.model.Baby;
import app.model.BabyEvent;
import app.model.EventType;

import app.growth.GrowthScale;
import app.growth.GrowthTapEvent;
import app.growth.PopupType;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.mivavio.piyolog.R;

public class GrowthCurveHeadView extends View {

    /**
     * Receives the GrowthTapEvent chosen by findNearestPoint on every ACTION_UP, including the
     * empty event returned when no point matched the tap.
     */
    public interface TapListener {
        public void onTap(GrowthTapEvent event);
    }

    /**
     * Number of horizontal rows the view height is split into; one row spans headScale or
     * chestScale units of value, so each pixel row is getHeight() / 15 tall.
     */
    private final int gridRows = 15;
    /**
     * Number of month columns, kept at its starting value until loadData sets it to 49; x
     * positions divide the width by monthCount - 1, giving 48 column widths across the view.
     */
    private int monthCount = 12;
    /**
     * These four hold the value drawn at the bottom edge and the value span of one grid row,
     * copied by loadData from headStart/headStep and chestStart/chestStep. With CM, the head axis
     * runs from 24 at the bottom to 24 + 15 * 4 = 84 at the top.
     */
    private double headBase = 1.0f;
    private double headScale = 1.0f;
    private double chestBase = 1.0f;
    private double chestScale = 1.0f;

    /**
     * One month of measurements. valuesByOffset maps a day offset from the month's start date, as
     * computed by dayOffset, to the largest value recorded that day. step is the divisor that
     * spreads those offsets across one month column.
     */
    private class GrowthSeries {
        // number of days covered by this series
        public int step = 0;
        public HashMap<Integer, Double> valuesByOffset = new HashMap<Integer, Double>();
    }

    /**
     * Series index m holds month m since birth; loadData fills it, and both drawing and tap lookup
     * read it, so index and month must stay aligned.
     */
    private List<GrowthSeries> headSeries = new ArrayList<GrowthSeries>();
    /**
     * Same layout counted from the due date; left empty unless the due date is set and the
     * adjusted-graph preference is on, in which case drawing and lookup find nothing here.
     */
    private List<GrowthSeries> headAdjustedSeries = new ArrayList<GrowthSeries>();
    private List<GrowthSeries> chestSeries = new ArrayList<GrowthSeries>();
    private List<GrowthSeries> chestAdjustedSeries = new ArrayList<GrowthSeries>();

    private Baby baby;

    private TapListener listener = null;

    private TapListener getListener() {
        return listener;
    }

    public GrowthCurveHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawDot(Canvas canvas, PointF point, float radius, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        canvas.drawCircle(point.x, point.y, radius, paint);
    }

    /**
     * Strokes a polyline through the points in list order with a 1 dp line. Fewer than two points
     * draw nothing, so a chart with a single measurement shows only its dot.
     */
    private void drawLine(Canvas canvas, List<PointF> points, int color) {
        if (points.size() < 2) {
            return;
        }
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float strokeWidth = 1.0f * displayMetrics.density;
        Path path = new Path();
        path.moveTo(points.get(0).x, points.get(0).y);

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        for (int i=1; i<points.size(); i++) {
            path.lineTo(points.get(i).x, points.get(i).y);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Same as drawLine but dashed, with 3 dp dashes, 1 dp gaps and phase 0.
     */
    private void drawDashedLine(Canvas canvas, List<PointF> points, int color) {
        if (points.size() < 2) {
            return;
        }
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float strokeWidth = 1.0f * displayMetrics.density;
        Path path = new Path();
        path.moveTo(points.get(0).x, points.get(0).y);

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setPathEffect(new DashPathEffect(new float[] {3*displayMetrics.density, displayMetrics.density}, 0));
        for (int i = 1; i<points.size(); i++) {
            path.lineTo(points.get(i).x, points.get(i).y);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Concatenates the head points of every month in index order, so one continuous line joins
     * across month boundaries. Months beyond headSeries.size() are skipped, which lets this run on
     * empty lists before loadData. Dots are drawn first, so the line lies over them.
     */
    private void drawHead(Canvas canvas) {
        List<PointF> allPoints = new ArrayList<PointF>();

        for (int i=0; i<monthCount; i++) {
            if (i < headSeries.size()) {
                List<PointF> points = headToPoints(headSeries.get(i), i);
                allPoints.addAll(points);
            }
        }

        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float dotRadius = 2.0f * displayMetrics.density;
        for (PointF point : allPoints) {
            drawDot(canvas, point, dotRadius, ContextCompat.getColor(getContext(), R.color.growth_head));
        }
        drawLine(canvas, allPoints, ContextCompat.getColor(getContext(), R.color.growth_head));
    }

    /**
     * Same as drawHead for the due-date series, using the adjusted colour and a dashed line.
     */
    private void drawHeadAdjusted(Canvas canvas) {
        List<PointF> allPoints = new ArrayList<PointF>();

        for (int i=0; i<monthCount; i++) {
            if (i < headAdjustedSeries.size()) {
                List<PointF> points = headToPoints(headAdjustedSeries.get(i), i);
                allPoints.addAll(points);
            }
        }

        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float dotRadius = 2.0f * displayMetrics.density;
        for (PointF point : allPoints) {
            drawDot(canvas, point, dotRadius, ContextCompat.getColor(getContext(), R.color.growth_adjusted));
        }
        drawDashedLine(canvas, allPoints, ContextCompat.getColor(getContext(), R.color.growth_adjusted));
    }

    private void drawChest(Canvas canvas) {
        List<PointF> allPoints = new ArrayList<PointF>();

        for (int i=0; i<monthCount; i++) {
            if (i < chestSeries.size()) {
                List<PointF> points = chestToPoints(chestSeries.get(i), i);
                allPoints.addAll(points);
            }
        }

        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float dotRadius = 2.0f * displayMetrics.density;
        for (PointF point : allPoints) {
            drawDot(canvas, point, dotRadius, ContextCompat.getColor(getContext(), R.color.growth_chest));
        }
        drawLine(canvas, allPoints, ContextCompat.getColor(getContext(), R.color.growth_chest));
    }

    private void drawChestAdjusted(Canvas canvas) {
        List<PointF> allPoints = new ArrayList<PointF>();

        for (int i=0; i<monthCount; i++) {
            if (i < chestAdjustedSeries.size()) {
                List<PointF> points = chestToPoints(chestAdjustedSeries.get(i), i);
                allPoints.addAll(points);
            }
        }

        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float dotRadius = 2.0f * displayMetrics.density;
        for (PointF point : allPoints) {
            drawDot(canvas, point, dotRadius, ContextCompat.getColor(getContext(), R.color.growth_adjusted));
        }
        drawDashedLine(canvas, allPoints, ContextCompat.getColor(getContext(), R.color.growth_adjusted));
    }

    /**
     * Chest is drawn after head, so it paints over the head curve where the two overlap.
     */
    private void drawAll(Canvas canvas) {
        drawHead(canvas);
        drawChest(canvas);
    }

    private void drawAdjusted(Canvas canvas) {
        drawHeadAdjusted(canvas);
        drawChestAdjusted(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (baby == null) {
            return;
        }
        SharedPreferences settings = getContext().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        // Uses the same due-date and preference test as loadData. The adjusted series are drawn
        // before drawAll, so the solid actual curves paint over the dashed ones.
        boolean adjusted = baby.getDueDateValue() > 0 && settings.getBoolean("enable_adjusted_graph", false);
        if (adjusted) {
            drawAdjusted(canvas);
        }
        drawAll(canvas);
    }

    /**
     * Picks the plotted point closest to a tap among the four series. Each list yields its
     * horizontally nearest point within a window of months around the tap. That point then gets
     * its y from the same mapping used when drawing, and is kept only if its contains check passes
     * for a 40 dp square centred on the tap. Head is taken first; chest, head adjusted and chest
     * adjusted each replace the current choice only when strictly closer in straight-line
     * distance, so ties favour the earlier type.
     */
    private GrowthTapEvent findNearestPoint(float x, float y) {
        Log.d("Growth Curve", "find :" + x + "," + y);
        GrowthTapEvent minPoint = new GrowthTapEvent();
        float width = getWidth();
        float height = getHeight();
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Side of the square tap area in pixels, for example 120 px at density 3.
        float size = displayMetrics.density * 40;
        RectF tappedRect = new RectF(x-size/2, y-size/2, x + size/2, y + size/2);

        // The column guess divides the width into 12 parts. Example: with a width of 1200, a tap
        // at x = 350 gives month 3.
        int month = (int)Math.floor(x / (width / 12));
        if (baby == null) {
            return minPoint;
        }

        // 1か月単位で絞ってから全定規の最小マッチを、それぞれで取る
        int startMonth = Math.max(0, month-1);
        // For month 3 the window is months 2 up to 5 (end exclusive), clamped to the range 0 to
        // 12.
        int endMonth = Math.min(12, month+2);

        // Converts the 12-part window into series indices. With monthCount 49 this is 48 / 12 = 4,
        // so months 2 to 5 search series 8 through 19.
        int firstPickupStep = (monthCount-1) / 12;
        GrowthTapEvent minHeadValue = findNearest(x, y, startMonth * firstPickupStep, endMonth * firstPickupStep, headSeries, PopupType.Head);
        GrowthTapEvent minHeadAdjustedValue = findNearest(x, y, startMonth * firstPickupStep, endMonth * firstPickupStep, headAdjustedSeries, PopupType.HeadAdjusted);
        GrowthTapEvent minChestValue = findNearest(x, y, startMonth * firstPickupStep, endMonth * firstPickupStep, chestSeries, PopupType.Chest);
        GrowthTapEvent minChestAdjustedValue = findNearest(x, y, startMonth * firstPickupStep, endMonth * firstPickupStep, chestAdjustedSeries, PopupType.ChestAdjusted);

        // Pixels per unit of value, matching scaleUnit in headToPoints and chestToPoints. Example:
        // height 300 with CM head gives (300 / 15) / 4 = 5 px per unit, so a value of 40 sits at
        // 300 - (40 - 24) * 5 = 220.
        double headAdjustedScaleUnit = (height / gridRows) / headScale;
        double chestAdjustedScaleUnit = (height / gridRows) / chestScale;
        if (minHeadValue != null) {
            // findNearest sets only the x, so y must be filled in here before contains is checked
            // against the tap square.
            minHeadValue.setEventY((float)(height - (minHeadValue.getValue() - headBase) * headAdjustedScaleUnit));

        }
        if (minChestValue != null) {
            minChestValue.setEventY((float)(height - (minChestValue.getValue() - chestBase) * chestAdjustedScaleUnit));
        }
        if (minHeadAdjustedValue != null) {
            minHeadAdjustedValue.setEventY((float)(height - headAdjustedScaleUnit * (minHeadAdjustedValue.getValue() - headBase)));
        }
        if (minChestAdjustedValue != null) {
            minChestAdjustedValue.setEventY((float)(height - chestAdjustedScaleUnit * (minChestAdjustedValue.getValue() - chestBase)));
        }

        // If no candidate passes, minPoint stays the fresh event created above and is what the
        // listener receives.
        if (minHeadValue != null && minHeadValue.contains(tappedRect)) {
            minPoint = minHeadValue;
        }
        if (minChestValue != null && minChestValue.contains(tappedRect)) {
            if (minPoint.getType() != PopupType.None) {
                float xd1 = x - minPoint.getEventX();
                float yd1 = y - minPoint.getEventY();
                float xd2 = x - minChestValue.getEventX();
                float yd2 = y - minChestValue.getEventY();
                // Comparing squared distances avoids a square root; an equal distance keeps the
                // earlier choice.
                if (xd2 * xd2 + yd2 * yd2 < xd1 * xd1 + yd1 * yd1) {
                    minPoint = minChestValue;
                }
            } else {
                minPoint = minChestValue;
            }
        }
        if (minHeadAdjustedValue != null && minHeadAdjustedValue.contains(tappedRect)) {
            if (minPoint.getType() != PopupType.None) {
                float xd1 = x - minPoint.getEventX();
                float yd1 = y - minPoint.getEventY();
                float xd2 = x - minHeadAdjustedValue.getEventX();
                float yd2 = y - minHeadAdjustedValue.getEventY();
                if (xd2 * xd2 + yd2 * yd2 < xd1 * xd1 + yd1 * yd1) {
                    minPoint = minHeadAdjustedValue;
                }
            } else {
                minPoint = minHeadAdjustedValue;
            }
        }
        if (minChestAdjustedValue != null && minChestAdjustedValue.contains(tappedRect)) {
            if (minPoint.getType() == PopupType.None) {
                minPoint = minChestAdjustedValue;
            } else {
                float xd1 = x - minPoint.getEventX();
                float yd1 = y - minPoint.getEventY();
                float xd2 = x - minChestAdjustedValue.getEventX();
                float yd2 = y - minChestAdjustedValue.getEventY();
                if (xd2 * xd2 + yd2 * yd2 < xd1 * xd1 + yd1 * yd1) {
                    minPoint = minChestAdjustedValue;
                }
            }
        }

        return minPoint;
    }

    /**
     * Returns the point whose x is nearest the tap, ignoring y, across series indices begin_offset
     * up to end_offset (exclusive). Indices past the list end are skipped, and null is returned
     * when no series in range has a value. Only the event x, origin month index, day offset, value
     * and type are set.
     */
    private GrowthTapEvent findNearest(float x, float y, int begin_offset, int end_offset, List<GrowthSeries> seriesList, PopupType type) {
        GrowthTapEvent min = null;
        float width = getWidth();

        // Same column width as headToPoints, so the px here equals the drawn x of the point.
        final float monthWidth = width / (float)(monthCount - 1);

        for (int i = begin_offset; i < end_offset; i++) {
            if (i >= seriesList.size()) {
                continue;
            }
            GrowthSeries series = seriesList.get(i);
            // Sub-column width per day; with a 20 px column and step 31, each day advances x by
            // about 0.65 px.
            float tickWidth = monthWidth / series.step;

            for (Integer offset : series.valuesByOffset.keySet()) {
                float px = i * monthWidth + offset * tickWidth;
                if (min != null) {
                    // A later point replaces the current one only when strictly nearer, so on
                    // equal distance the first one met in HashMap key order stays.
                    if (Math.abs(x - px) < Math.abs(x - min.getEventX())) {
                        min = new GrowthTapEvent();
                    } else {
                        continue;
                    }
                } else {
                    min = new GrowthTapEvent();
                }
                min.setEventX(px);
                min.setOriginX(i);
                min.setOriginY(offset);

                // The value is stored in the unit-adjusted form that loadData put into the map.
                min.setValue((Double)seriesList.get(i).valuesByOffset.get(offset));
                min.setType(type);
            }
        }

        return min;
    }

    /**
     * Maps one month's head values to pixel points sorted by day offset. x is the month's column
     * start plus offset * (column width / step). y rises from the bottom by one row per headScale
     * units above headBase. Example: width 960 and monthCount 49 give a 20 px column, so with step
     * 31, month 2 offset 10 lands at 40 + 10 * 20 / 31 ≈ 46.5.
     */
    private List<PointF> headToPoints(GrowthSeries listContents, int i) {
        List<PointF> points = new ArrayList<PointF>();

        float width = (float)getWidth() / (monthCount - 1);  // 1か月の幅
        float tickWidth = width / listContents.step;
        float height = getHeight();
        float scaleUnit = (height / gridRows) / (float)(headScale);

        // HashMap keys come back unordered, so sorting is what keeps the line running left to
        // right within a month.
        List<Integer> keys = new ArrayList<Integer>(listContents.valuesByOffset.keySet());
        Collections.sort(keys);

        for (Integer pos : keys) {
            double value = (double)listContents.valuesByOffset.get(pos);
            float px = i * width + pos * tickWidth;
            // Values below headBase give a y greater than the height and fall below the visible
            // area.
            float py = height - (float)(value - headBase) * scaleUnit;
            points.add(new PointF(px, py));
        }
        return points;
    }

    /**
     * Same mapping as headToPoints, using chestBase and chestScale.
     */
    private List<PointF> chestToPoints(GrowthSeries listContents, int i) {
        List<PointF> points = new ArrayList<PointF>();

        float width = (float)getWidth() / (monthCount - 1);  // 1か月の幅
        float tickWidth = width / listContents.step;
        float height = getHeight();
        float scaleUnit = (height / gridRows) / (float)(chestScale);

        List<Integer> keys = new ArrayList<Integer>(listContents.valuesByOffset.keySet());
        Collections.sort(keys);

        for (Integer offset : keys) {
            double value = (double)listContents.valuesByOffset.get(offset);
            float px = i * width + offset * tickWidth;
            float py = height - (float)(value - chestBase) * scaleUnit;
            points.add(new PointF(px, py));
        }
        return points;
    }

    /**
     * Counts days from currentDate to eventDate using only the month and day-of-month fields;
     * years and times of day are not compared.
     */
    private int dayOffset(Date currentDate, Date eventDate) {
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(currentDate);
        Calendar eventCal = Calendar.getInstance();
        eventCal.setTime(eventDate);
        int currentMonth = currentCal.get(Calendar.MONTH);
        int eventMonth = eventCal.get(Calendar.MONTH);
        int currentDay = currentCal.get(Calendar.DAY_OF_MONTH);
        int eventDay = eventCal.get(Calendar.DAY_OF_MONTH);
        int dayOffset = eventDay - currentDay;
        // Same month with an event day not earlier gives the plain difference, so the 5th to the
        // 12th is 7.
        if (currentMonth == eventMonth && dayOffset >= 0) {
            return dayOffset;
        } else {
            // Otherwise it counts the days left in currentDate's month plus the event's day. From
            // the 20th of a 31-day month to the 3rd of the next, this is 31 - 20 + 3 = 14.
            int lastMonth = currentCal.getActualMaximum(Calendar.DAY_OF_MONTH);
            int monthOffset = lastMonth - currentCal.get(Calendar.DAY_OF_MONTH);
            monthOffset += eventCal.get(Calendar.DAY_OF_MONTH);
            return monthOffset;
        }
    }

    /**
     * Bottom-edge value of the head axis for the current length unit: 24 for CM, 10 for INCH and
     * 28 for any other unit.
     */
    public static double headStart() {
        switch (Localizer.getInstance().lengthUnit) {
            case CM:
                return 24;
            case INCH:
                return 10;
            default:
                return 28f;
        }
    }

    /**
     * Value span of one head grid row: 4 for CM and 2 otherwise, so the CM axis covers 15 * 4 = 60
     * units.
     */
    public static double headStep() {
        switch (Localizer.getInstance().lengthUnit) {
            case CM:
                return 4;
            default:
                return 2;
        }
    }

    /**
     * Bottom-edge value of the chest axis: 4 for CM, -4 for INCH and 28 for any other unit.
     */
    public static double chestStart() {
        switch (Localizer.getInstance().lengthUnit) {
            case CM:
                return 4;
            case INCH:
                return -4;
            default:
                return 28f;
        }
    }

    /**
     * Value span of one chest grid row, with the same choices as headStep.
     */
    public static double chestStep() {
        switch (Localizer.getInstance().lengthUnit) {
            case CM:
                return 4;
            default:
                return 2;
        }
    }

    public void setBaby(Baby baby) {
        this.baby = baby;
    }

    /**
     * Rebuilds all four series lists for the current baby, then schedules a redraw; it does
     * nothing without a baby. Each of the 49 months gets a series even when it has no
     * measurements, so list index and month index stay equal.
     */
    public void loadData(GrowthScale growthScale) {
        if (baby == null) {
            return;
        }
        // Head and chest events are fetched once here, and each month then narrows them by date
        // range.
        RealmResults<BabyEvent> results = baby.getEventList().where().equalTo("typeRawValue", EventType.HEAD.getRawValue()).equalTo("deleted", false).findAll();
        RealmResults<BabyEvent> chestResults = baby.getEventList().where().equalTo("typeRawValue", EventType.CHEST.getRawValue()).equalTo("deleted", false).findAll();

        // 1ヵ月毎の折れ線データ
        monthCount = 49;  // 常に4歳までやる
        // Base and scale follow the length unit in effect at load time, so a unit change moves the
        // curves only after another loadData.
        headBase = headStart();
        headScale = headStep();
        chestBase = chestStart();
        chestScale = chestStep();
        headSeries.clear();
        chestSeries.clear();
        Date birthday = baby.getBirthdayDate();
        // Month m spans from birthday plus m months to birthday plus m + 1 months.
        for (int m = 0; m < monthCount; m++) {
            Date sinceDate = DateUtils.addMonths(birthday, m);
            Date tillDate = DateUtils.addMonths(birthday, m + 1);

            // The month's step is the day count from sinceDate to tillDate: the days left in the
            // start month counted from its day-of-month, plus the days into the next month.
            // Example: with daysInMonth 31 and both days-of-month 20, this gives 31 - 19 + 19 =
            // 31.
            int stepCount = DateUtils.daysInMonth(sinceDate) - (DateUtils.getDayOfMonth(sinceDate) - 1) + (DateUtils.getDayOfMonth(tillDate) - 1);

            HashMap<Integer, Double> headValues = new HashMap<Integer, Double>();
            HashMap<Integer, Double> chestValues = new HashMap<Integer, Double>();

            RealmResults<BabyEvent> tempResult = RealmQueries.getInstance().betweenDates(results.where(), DateUtils.toRealmDate(sinceDate), DateUtils.toRealmDate(tillDate)).equalTo("deleted", false).findAll();
            RealmResults<BabyEvent> tempChestResult = RealmQueries.getInstance().betweenDates(chestResults.where(), DateUtils.toRealmDate(sinceDate), DateUtils.toRealmDate(tillDate)).equalTo("deleted", false).findAll();
            // Stored values are the event amount times this factor: 1 with CM, otherwise 0.393701.
            double height2Cm = (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.CM) ? 1.0f : 0.393701;
            for (BabyEvent event : tempResult) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(event.getDateTime2Date());
                int offset = dayOffset(sinceDate, event.getDateTime2Date());
                // Several events on the same day keep only the largest value, so each offset has
                // one point.
                if (headValues.containsKey(offset)) {
                    headValues.put(offset, Math.max(headValues.get(offset), event.getValueAmount() * height2Cm));
                } else {
                    headValues.put(offset, event.getValueAmount() * height2Cm);
                }
            }
            for (BabyEvent event : tempChestResult) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(event.getDateTime2Date());
                int offset = dayOffset(sinceDate, event.getDateTime2Date());
                if (chestValues.containsKey(offset)) {
                    chestValues.put(offset, Math.max(chestValues.get(offset), event.getValueAmount() * height2Cm));
                } else {
                    chestValues.put(offset, event.getValueAmount() * height2Cm);
                }
            }

            // The series is appended even when empty, so index m still means month m.
            GrowthSeries series = new GrowthSeries();
            series.step = stepCount;
            series.valuesByOffset = headValues;
            headSeries.add(series);

            GrowthSeries chestSeries2 = new GrowthSeries();
            chestSeries2.step = stepCount;
            chestSeries2.valuesByOffset = chestValues;
            chestSeries.add(chestSeries2);
        }

        // 修正済み折れ線データ
        headAdjustedSeries.clear();
        chestAdjustedSeries.clear();
        // The adjusted series need both a positive due date value and the preference, the same
        // test onDraw applies before drawing them.
        if (baby.getDueDateValue() > 0) {
            SharedPreferences settings = getContext().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
            boolean adjusted = settings.getBoolean("enable_adjusted_graph", false);
            if (adjusted) {
                Date dueDate = baby.getDueDate();
                // Same bucketing as the loop above, with months counted from the due date instead
                // of the birthday.
                for (int m = 0; m < monthCount; m++) {
                    Date sinceDate = DateUtils.addMonths(dueDate, m);
                    Date tillDate = DateUtils.addMonths(dueDate, m + 1);

                    int stepCount = DateUtils.daysInMonth(sinceDate) - (DateUtils.getDayOfMonth(sinceDate) - 1) + (DateUtils.getDayOfMonth(tillDate) - 1);

                    HashMap<Integer, Double> headValues = new HashMap<Integer, Double>();
                    HashMap<Integer, Double> chestValues = new HashMap<Integer, Double>();

                    RealmResults<BabyEvent> tempResult = RealmQueries.getInstance().betweenDates(results.where(), DateUtils.toRealmDate(sinceDate), DateUtils.toRealmDate(tillDate)).equalTo("deleted", false).findAll();
                    RealmResults<BabyEvent> tempChestResult = RealmQueries.getInstance().betweenDates(chestResults.where(), DateUtils.toRealmDate(sinceDate), DateUtils.toRealmDate(tillDate)).equalTo("deleted", false).findAll();
                    double height2Cm = (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.CM) ? 1.0f : 0.393701;
                    for (BabyEvent event : tempResult) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(event.getDateTime2Date());
                        int offset = dayOffset(sinceDate, event.getDateTime2Date());
                        if (headValues.containsKey(offset)) {
                            headValues.put(offset, Math.max(headValues.get(offset), event.getValueAmount() * height2Cm));
                        } else {
                            headValues.put(offset, event.getValueAmount() * height2Cm);
                        }
                    }
                    for (BabyEvent event : tempChestResult) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(event.getDateTime2Date());
                        int offset = dayOffset(sinceDate, event.getDateTime2Date());
                        if (chestValues.containsKey(offset)) {
                            chestValues.put(offset, Math.max(chestValues.get(offset), event.getValueAmount() * height2Cm));
                        } else {
                            chestValues.put(offset, event.getValueAmount() * height2Cm);
                        }
                    }

                    GrowthSeries series = new GrowthSeries();
                    series.step = stepCount;
                    series.valuesByOffset = headValues;
                    headAdjustedSeries.add(series);

                    GrowthSeries chestSeries2 = new GrowthSeries();
                    chestSeries2.step = stepCount;
                    chestSeries2.valuesByOffset = chestValues;
                    chestAdjustedSeries.add(chestSeries2);
                }
            }

        }

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                return true;

            case MotionEvent.ACTION_MOVE:
                break;

            case MotionEvent.ACTION_UP:
                GrowthTapEvent point = findNearestPoint(event.getX(), event.getY());
                TapListener listener = getListener();
                if (listener != null) {
                    listener.onTap(point);
                } else {
                    Log.d("GrowthCurve", "no listener");
                }
                // performClick notifies any click listener and sends the accessibility click event
                // for the tap.
                performClick();
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Replaces any previous listener; with null, taps are only logged.
     */
    public void setOnViewTapListener(TapListener listener) {
        this.listener = listener;
    }


}
