/*
 * Plots a baby's height and weight records as dotted, line-joined series inside this element's
 * bounds on a PDF page. onDraw always runs drawGraph, which buckets records into month slots
 * counted from the birthday and draws them in black. When a due date is set and a stored
 * preference is on, drawAdjustedGraph first draws the same series from the due date in red. Both
 * methods keep the largest converted value per day of each slot, then map the values to
 * coordinates through lengthPoints and weightPoints, using the axis bases from the static min and
 * step helpers.
 */
package app.chart;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.RectF;

import app.common.Localizer;
import app.common.DateUtils;
import app.common.RealmQueries;

import app.growth.GrowthSource;

import app.model.Baby;
import app.model.BabyEvent;
import app.model.EventType;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.co.mivavio.piyolog.pdf.PdfDrawer;

public class BodyChart extends ChartElement {

    /**
     * Each of the gridRows rows spans one step of value: with height 300 and 15 rows, each row is
     * 20 units tall.
     */
    private int gridRows = 15;
    private int gridColumns = 12;
    /**
     * Supplies the birthday and due date that anchor the month slots.
     */
    private Baby dataSource;
    /**
     * Queried again by event type and deleted flag on every draw, and then narrowed per slot by
     * date range.
     */
    private RealmResults realm;
    /**
     * 0 gives 13 month slots, 1 gives 25 and any other value 49; it also selects the axis bases.
     */
    private int period;
    private GrowthSource settings;
    /**
     * The units choose both the conversion ratio applied to each stored amount and the axis base
     * and step.
     */
    private Localizer.WeightUnit weightUnit;
    private Localizer.LengthUnit lengthUnit;

    public BodyChart(Context context, RectF rect, Baby baby, RealmResults realm,
            int period, GrowthSource settings,
            Localizer.WeightUnit weightUnit, Localizer.LengthUnit lengthUnit) {
        super(context, rect);
        this.dataSource = baby;
        this.realm = realm;
        this.period = period;
        this.settings = settings;
        this.weightUnit = weightUnit;
        this.lengthUnit = lengthUnit;
    }

    /**
     * Same plot as drawGraph, but months are counted from the due date and drawn in red. As in
     * drawGraph, months is 13/25/49, so the x scale width / (months - 1) matches the grid.
     */
    private void drawAdjustedGraph() {
        // 身長と体重のイベントを取得
        RealmResults lengths = realm.where()
                .equalTo("typeRawValue", EventType.BODY_HEIGHT.getRawValue())
                .equalTo("deleted", false)
                .findAll();
        RealmResults weights = realm.where()
                .equalTo("typeRawValue", EventType.BODY_WEIGHT.getRawValue())
                .equalTo("deleted", false)
                .findAll();

        int months = 0;
        if (period == 0) {
            months = 13;
        }else if (period == 1) {
            months = 25;
        }else {
            months = 49;
        }

        // 体重、身長のベース値を得る
        double weightMin = weightMin(weightUnit, period);
        double weightStep = weightStep(weightUnit, period);
        double lengthMin = lengthMin(lengthUnit, period);
        double lengthStep = lengthStep(lengthUnit, period);

        List lengthData = new ArrayList<MonthData>();
        List weightData = new ArrayList<MonthData>();

        // The due date replaces the birthday as the slot anchor; onDraw only calls this method
        // when the due date value is positive.
        Date duedate = dataSource.getDueDate();

        // 月ごとのイベントリストを得る
        for (int i = 0; i < months; ++i) {
                // Slot i runs from the due date plus i months to the due date plus i + 1 months,
                // so neighbouring slots share a boundary date.
                Date begin = DateUtils.addMonths(duedate, i);
                Date end = DateUtils.addMonths(duedate, i + 1);
                // 開始月の日数
                int daysInMonth = DateUtils.daysInMonth(begin) - (DateUtils.getDayOfMonth(begin) - 1) + (DateUtils.getDayOfMonth(end) - 1);

                // マップに開始月の体重、身長を登録
                HashMap length = new HashMap<Integer, Double>();
                HashMap weight = new HashMap<Integer, Double>();

                // 開始月から翌月までのイベントを抽出
                RealmResults lengthBabyEvents = RealmQueries.getInstance()
                        .betweenDates(lengths.where(), DateUtils.toRealmDate(begin), DateUtils.toRealmDate(end))
                        .equalTo("deleted", false)
                        .findAll();
                // Both queries narrow the per-type results to this slot's range; betweenDates
                // receives the dates converted by toRealmDate.
                RealmResults weightBabyEvents = RealmQueries.getInstance()
                        .betweenDates(weights.where(), DateUtils.toRealmDate(begin), DateUtils.toRealmDate(end))
                        .equalTo("deleted", false)
                        .findAll();

                // 身長、体重変換
                double lengthRatio = 1.0d;
                // Lengths are scaled by the cm-to-inch factor when the unit is not CM; for
                // example, 60 becomes about 23.62.
                if (lengthUnit == Localizer.LengthUnit.CM) {
                    lengthRatio =  1.0d;
                }else {
                    lengthRatio =  0.393701d;
                }
                double weightRatio = 1.0d;
                // Weights are scaled by the kg-to-pound factor when the unit is not KG; for
                // example, 5.0 becomes 11.0231.
                if (weightUnit == Localizer.WeightUnit.KG) {
                    weightRatio = 1.0d;
                }else {
                    weightRatio = 2.20462d;
                }

                for (Iterator ite = lengthBabyEvents.iterator(); ite.hasNext(); ) {
                    BabyEvent e = (BabyEvent) ite.next();
                    java.util.Calendar cal = java.util.Calendar.getInstance();
                    cal.setTime(e.getDateTime2Date());
                    // d is the day index inside the slot and becomes the map key, so all events
                    // with the same index collapse into one point.
                    int d = dayOffset(begin, e.getDateTime2Date());
                    if (length.containsKey(d)) {
                        // 同じ日付があれば大きいデータに差し替え
                        length.put(d, Math.max((double)length.get(d), e.getValueAmount() * lengthRatio));
                    }else {
                        length.put(d, e.getValueAmount() * lengthRatio);
                    }
                }

                for (Iterator ite = weightBabyEvents.iterator(); ite.hasNext(); ) {
                    BabyEvent e = (BabyEvent) ite.next();
                    java.util.Calendar cal = java.util.Calendar.getInstance();
                    cal.setTime(e.getDateTime2Date());
                    int d = dayOffset(begin, e.getDateTime2Date());
                    if (weight.containsKey(d)) {
                        // 同じ日付があれば大きいデータに差し替え
                        weight.put(d, Math.max((double)weight.get(d), e.getValueAmount() * weightRatio));
                    }else {
                        weight.put(d, e.getValueAmount() * weightRatio);
                    }
                }

                // 体重、身長データをリストに登録
                MonthData weightMonthData = new MonthData();
                // Each slot stores its own day count, so its points are spaced by that slot's real
                // length rather than a fixed month length.
                weightMonthData.daysInMonth = daysInMonth;
                weightMonthData.valuesByDay = weight;

                MonthData lengthMonthData = new MonthData();
                lengthMonthData.daysInMonth = daysInMonth;
                lengthMonthData.valuesByDay = length;

                // Both lists get exactly one entry per slot, in slot order, so index i in the next
                // loop is slot i.
                lengthData.add(lengthMonthData);
                weightData.add(weightMonthData);
            }

        List lengthPoints = new ArrayList<PointF>();
        List weightPoints = new ArrayList<PointF>();
        // Points are appended slot by slot, and each slot's keys come out sorted, so each list is
        // chronological; drawLine relies on that order.
        for (int i = 0; i < months; ++i) {
            // 身長の各日のデータを座標に変換
            if (i < lengthData.size()) {
                lengthPoints.addAll(lengthPoints((MonthData)lengthData.get(i),
                        i, months, lengthStep, lengthMin));
            }

            // 体重の各日のデータを座標に変換
            if (i < weightData.size()) {
                weightPoints.addAll(weightPoints((MonthData)weightData.get(i),
                        i, months, weightStep, weightMin));
            }
        }

        // プロット
        final int color = 0xffff0000;
        Iterator iterator = lengthPoints.iterator();
        while (iterator.hasNext()) {
            PointF p = (PointF)iterator.next();
            drawPoint(p, color);
        }
        // 線で結ぶ
        drawLine(lengthPoints, color);

        // プロット
        iterator = weightPoints.iterator();
        while (iterator.hasNext()) {
            PointF p = (PointF)iterator.next();
            drawPoint(p, color);
        }
        // 線で結ぶ
        drawLine(weightPoints, color);
    }

    /**
     * Points are chart-local; offsetPoint adds this element's and its parents' origins before
     * PdfDrawer strokes a circle of radius 0.5.
     */
    private void drawPoint(PointF p, int color) {
        PdfDrawer.strokeCircle(offsetPoint(p), 0.5f, color);
    }

    /**
     * Draws the birthday-anchored series in black, following the same steps as drawAdjustedGraph.
     */
    private void drawGraph() {
        // 身長と体重のイベントを取得
        RealmResults lengths = realm.where()
                .equalTo("typeRawValue", EventType.BODY_HEIGHT.getRawValue())
                .equalTo("deleted", false)
                .findAll();
        RealmResults weights = realm.where()
                .equalTo("typeRawValue", EventType.BODY_WEIGHT.getRawValue())
                .equalTo("deleted", false)
                .findAll();

        // 出生日
        GregorianCalendar birthday = new GregorianCalendar();
        birthday.setTime(dataSource.getBirthdayDate());

        // 現在
        GregorianCalendar now = new GregorianCalendar();
        now.setTime(new Date());

        // 先月
        GregorianCalendar before = new GregorianCalendar();
        before.setTime(new Date());
        before.add(Calendar.MONTH, -1); //先月を取得

        // With width 240 and period 0, xStep in lengthPoints becomes 240 / 12 = 20 per slot.
        int months = 0;
        if (period == 0) {
            months = 13;
        }else if (period == 1) {
            months = 25;
        }else {
            months = 49;
        }

        // 体重、身長のベース値を得る
        double weightMin = weightMin(weightUnit, period);
        double weightStep = weightStep(weightUnit, period);
        double lengthMin = lengthMin(lengthUnit, period);
        double lengthStep = lengthStep(lengthUnit, period);

        List lengthData = new ArrayList<MonthData>();
        List weightData = new ArrayList<MonthData>();

        // Every slot boundary is computed directly from the birthday rather than chained from the
        // previous slot's end.
        Date birth = dataSource.getBirthdayDate();

        // 月ごとのイベントリストを得る
        for (int i = 0; i < months; ++i) {
            Date begin = DateUtils.addMonths(birth, i);
            // The slot length is the rest of begin's month plus the days of end's month before
            // end's day: with daysInMonth(begin) 31 and both dates on day 15, 31 − 14 + 14 = 31.
            Date end = DateUtils.addMonths(birth, i + 1);
            // 開始月の日数
            int daysInMonth = DateUtils.daysInMonth(begin) - (DateUtils.getDayOfMonth(begin) - 1) + (DateUtils.getDayOfMonth(end) - 1);

            // マップに開始月の体重、身長を登録
            HashMap length = new HashMap<Integer, Double>();
            HashMap weight = new HashMap<Integer, Double>();

            // 開始月から翌月までのイベントを抽出
            RealmResults lengthBabyEvents = RealmQueries.getInstance()
                    .betweenDates(lengths.where(), DateUtils.toRealmDate(begin), DateUtils.toRealmDate(end))
                    .equalTo("deleted", false)
                    .findAll();
            RealmResults weightBabyEvents = RealmQueries.getInstance()
                    .betweenDates(weights.where(), DateUtils.toRealmDate(begin), DateUtils.toRealmDate(end))
                    .equalTo("deleted", false)
                    .findAll();

            // 身長、体重変換
            double lengthRatio = 1.0d;
            if (lengthUnit == Localizer.LengthUnit.CM) {
                lengthRatio =  1.0d;
            }else {
                lengthRatio =  0.393701d;
            }
            double weightRatio = 1.0d;
            if (weightUnit == Localizer.WeightUnit.KG) {
                weightRatio = 1.0d;
            }else {
                weightRatio = 2.20462d;
            }

            for (Iterator ite = lengthBabyEvents.iterator(); ite.hasNext(); ) {
                BabyEvent e = (BabyEvent) ite.next();
                java.util.Calendar cal = java.util.Calendar.getInstance();
                cal.setTime(e.getDateTime2Date());
                // dayOffset compares only day-of-month fields, which relies on the event lying
                // between begin and end.
                int d = dayOffset(begin, e.getDateTime2Date());
                if (length.containsKey(d)) {
                    // 同じ日付があれば大きいデータに差し替え
                    length.put(d, Math.max((double)length.get(d), e.getValueAmount() * lengthRatio));
                }else {
                    length.put(d, e.getValueAmount() * lengthRatio);
                }
            }

            for (Iterator ite = weightBabyEvents.iterator(); ite.hasNext(); ) {
                BabyEvent e = (BabyEvent) ite.next();
                java.util.Calendar cal = java.util.Calendar.getInstance();
                cal.setTime(e.getDateTime2Date());
                int d = dayOffset(begin, e.getDateTime2Date());
                if (weight.containsKey(d)) {
                    // 同じ日付があれば大きいデータに差し替え
                    weight.put(d, Math.max((double)weight.get(d), e.getValueAmount() * weightRatio));
                }else {
                    weight.put(d, e.getValueAmount() * weightRatio);
                }
            }

            // 体重、身長データをリストに登録
            MonthData weightMonthData = new MonthData();
            weightMonthData.daysInMonth = daysInMonth;
            weightMonthData.valuesByDay = weight;

            MonthData lengthMonthData = new MonthData();
            lengthMonthData.daysInMonth = daysInMonth;
            lengthMonthData.valuesByDay = length;

            lengthData.add(lengthMonthData);
            weightData.add(weightMonthData);
        }

        List lengthPoints = new ArrayList<PointF>();
        List weightPoints = new ArrayList<PointF>();
        for (int i = 0; i < months; ++i) {
            // 身長の各日のデータを座標に変換
            if (i < lengthData.size()) {
                lengthPoints.addAll(lengthPoints((MonthData)lengthData.get(i),
                        i, months, lengthStep, lengthMin));
            }

            // 体重の各日のデータを座標に変換
            if (i < weightData.size()) {
                weightPoints.addAll(weightPoints((MonthData)weightData.get(i),
                        i, months, weightStep, weightMin));
            }
        }

        // プロット
        Iterator iterator = lengthPoints.iterator();
        while (iterator.hasNext()) {
            PointF p = (PointF)iterator.next();
            drawPoint(p, 0xff000000);
        }
        // 線で結ぶ
        drawLine(lengthPoints, 0xff000000);

        // プロット
        iterator = weightPoints.iterator();
        while (iterator.hasNext()) {
            PointF p = (PointF)iterator.next();
            drawPoint(p, 0xff000000);
        }
        // 線で結ぶ
        drawLine(weightPoints, 0xff000000);
    }

    /**
     * Joins consecutive points in list order with segments of width 0.25; with fewer than two
     * points there is nothing to join.
     */
    private void drawLine(List points, int color) {
        if (points.size() < 2) {
           return;
        }

        Iterator iterator = points.iterator();
        // The iterator is advanced once before the loop, so the loop runs size − 1 times, each
        // time drawing from lastPoint to the next point.
        PointF lastPoint = (PointF)iterator.next();
        for (int i = 1; i < points.size(); ++i) {
            PointF p = (PointF)iterator.next();
            PdfDrawer.drawLine(
                    offsetPoint(lastPoint), offsetPoint(p), color, 0.25f);
            lastPoint = p;
        }
    }

    /**
     * Holds one slot's day count and its map from day index to converted value, with only the
     * largest value kept per index.
     */
    private class MonthData {
        public int daysInMonth = 0;
        public HashMap valuesByDay = new HashMap<Integer, Double>();
    }

    /**
     * x = i·xStep + day·xStep/daysInMonth. Width 240, 13 months, day 10 of a 31-day slot 2 gives
     * 40 + 10·20/31 ≈ 46.45. y = height − (v − lengthMin)·yStep. Height 300, step 5 gives 4 per
     * cm, so v = 60 with lengthMin 10 lands at 300 − 200 = 100.
     */
    private List lengthPoints(MonthData data, int i, int months, double lengthStep, double lengthMin) {
        List points = new ArrayList<PointF>();
        float xStep = getBounds().width() / (months - 1);
        float dayxStep = xStep / (float)data.daysInMonth;
        float yStep = getBounds().height() / gridRows / (float)lengthStep;

        // Keys are sorted because HashMap order is unspecified, while drawLine joins points in
        // list order.
        List keys = new ArrayList<Integer>(data.valuesByDay.keySet());
        Collections.sort(keys);

        for(Iterator it=keys.iterator(); it.hasNext();) {
            Integer key = (Integer)it.next();
            double v = (double)data.valuesByDay.get(key);

            float x = (float)i * xStep + (float)(int)key * dayxStep;
            float y = getBounds().height() - (float)(v - lengthMin) * yStep;
            points.add(new PointF(x, y));
        }

        return points;
    }

    /**
     * Returns the length shown at the chart's bottom edge for a unit and period.
     */
    public static double lengthMin(Localizer.LengthUnit unit, int period) {
        switch (unit) {
            case CM:
                if (period == 0) {// 12ヶ月
                    return 10.0;
                }else if (period == 1) {// 2歳
                    return 30.0;
                }else {
                    return 35.0;
                }
            case INCH:
                if (period == 0) {// 12ヶ月
                    return 4.0;
                }else if (period == 1) {// 2歳
                    return 10.0;
                }else {
                    return 12.0;
                }
        }
        // Reached only for a unit constant not listed in the switch; a null unit makes the switch
        // throw NullPointerException.
        return 10;
    }

    /**
     * Length per grid row: 5 for CM and 2 for INCH, whatever the period.
     */
    public static double lengthStep(Localizer.LengthUnit unit, int period) {
        switch (unit) {
            case CM:
                return 5.0;
            case INCH:
                return 2.0;
        }
        return 5.0;
    }

    /**
     * Counts days from sinceDate to targetDate using only day-of-month fields, so the result is
     * meaningful only when the target falls within the month after sinceDate.
     */
    private int dayOffset(Date sinceDate, Date targetDate) {
        java.util.Calendar sinceCal =  java.util.Calendar.getInstance();
        sinceCal.setTime(sinceDate);
        java.util.Calendar targetCal =  java.util.Calendar.getInstance();
        targetCal.setTime(targetDate);

        // 普通に日付を求める
        int offset = targetCal.get(java.util.Calendar.DATE) - sinceCal.get(java.util.Calendar.DATE);
        // A negative difference means the target lies in the next month, so the result is the days
        // left in since's month plus target's day: since Jan 20 and target Feb 3 give 3 − 20 =
        // −17, then (31 − 20) + 3 = 14.
        if (offset < 0) {
            offset = (
                    (sinceCal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)
                    - sinceCal.get(java.util.Calendar.DAY_OF_MONTH))
                    + targetCal.get(java.util.Calendar.DAY_OF_MONTH)
            );
        }

        return offset;
    }

    /**
     * Uses the same mapping as lengthPoints with the weight base and step: height 300 with KG and
     * period 0 (base 0, step 1) gives 20 per kg, so 5 kg lands at y = 300 − 100 = 200.
     */
    private List weightPoints(MonthData data, int i, int months, double weightStep, double weightMin) {
        List points = new ArrayList<PointF>();
        float xStep = getBounds().width() / (months - 1);
        float dayxStep = xStep / (float)data.daysInMonth;
        float yStep = getBounds().height() / gridRows / (float)weightStep;

        List keys = new ArrayList<Integer>(data.valuesByDay.keySet());
        Collections.sort(keys);

        for(Iterator it=keys.iterator(); it.hasNext();) {
            Integer key = (Integer)it.next();
            double v = (double)data.valuesByDay.get(key);

            float x = (float)i * xStep + (float)(int)key * dayxStep;
            float y = getBounds().height() - (float)(v - weightMin) * yStep;
            points.add(new PointF(x, y));
        }

        return points;
    }

    /**
     * Weight at the chart's bottom edge: 0 for every case except LBS with period 0, which starts
     * at 4.
     */
    public static double weightMin(Localizer.WeightUnit unit, int period) {
        switch (unit) {
            case KG:
                return 0;
            case LBS:
                if (period == 0) {//　12ヶ月
                    return 4.0;
                }else {
                    return 0;// 2歳から
                }
        }
        return 0;
    }

    /**
     * Weight per grid row. KG gives 1 for period 0 and 2 otherwise; LBS gives 2 for period 0 and 4
     * otherwise; any other unit keeps the initial 2.
     */
    public static double weightStep(Localizer.WeightUnit unit, int period) {
        double step = 2.0;
        switch (unit) {
            case KG:
                if (period == 0) {// 12ヶ月
                    step = 1.0;
                }else if (period == 1) {// 2歳
                    step = 2.0;
                }else {
                    step = 2.0;
                }
                break;
            case LBS:
                if (period == 0) {// 12ヶ月
                    step = 2.0;
                }else if (period == 1) {// 2歳
                    step = 4.0;
                }else {
                    step = 4.0;
                }
                break;
        }
        return step;
    }

    /**
     * Runs super.onDraw, then the optional adjusted series, then the birthday series, so the black
     * series is always painted last.
     */
    @Override
    protected void onDraw() {
        super.onDraw();

        // 出産予定日が設定されていれば月数調整グラフを描画する
        if (dataSource.getDueDateValue() > 0) {
            SharedPreferences sp = getContext().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
            boolean enableAdjustedGraph = sp.getBoolean("enable_adjusted_graph",false);
            if (enableAdjustedGraph) {
                drawAdjustedGraph();
            }
        }

        drawGraph();
    }
}
