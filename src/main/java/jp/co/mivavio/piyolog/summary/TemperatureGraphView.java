/*
 * Plots a week of body-temperature readings for the selected baby as dots joined by segments, and
 * reports the reading nearest a tap. setFrom and setTo must be called before reload and before any
 * draw, because every position is measured from from. reload queries the non-deleted temperature
 * events between the two dates, sorted by time. When to is in the future and the last-week setting
 * is on, it also loads last week's readings, then invalidates. onDraw maps each reading onto a
 * fixed scale (41 down to 35 for Celsius, 107 down to 95 for Fahrenheit) with seven days across
 * the width, drawing last week's readings seven days later and faint.
 */
package jp.co.mivavio.piyolog.summary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.summary.PopupEvent;

import app.common.AppSettings;
import app.common.DateUtils;
import app.common.Localizer;
import app.common.RealmQueries;

import app.model.Baby;
import app.model.BabyEvent;
import app.model.DataManager;
import app.model.EventType;

import io.realm.RealmResults;

import java.util.Date;

import jp.co.mivavio.piyolog.R;

public class TemperatureGraphView extends View {

    public interface OnViewTapListener{
        void onViewTap(PopupEvent event);
    }

    private Date from;
    private Date to;
    private RealmResults<BabyEvent> events;
    /**
     * Dot radius in pixels; onDraw replaces it with 2 dp before any dot is drawn.
     */
    private float radius = 3.0f;

    // for last week
    private RealmResults<BabyEvent> pastEvents;

    private OnViewTapListener listener=null;

    public TemperatureGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawPoint(Canvas canvas, BabyEvent event, double maxValue, int valueRange, Localizer.TemperatureUnit unit, boolean past){

        Log.d("temperature graph", "draw dot");
        // Rounds to one decimal before plotting, so 36.84 becomes 368 / 10 = 36.8.
        double valueAmount = (double)Math.round(event.getValueAmount() *10)/10.f;
        int dayOffset = 0;
        if(past){
            // Last week's readings move forward seven days so they sit over the matching weekday
            // of this week.
            dayOffset = 7;
        }

        double biasedValueAmount;
        if(unit == Localizer.TemperatureUnit.FAHRENHEIT){
            // Values are converted with celsiusToFahrenheit only when Fahrenheit is the display
            // unit.
            biasedValueAmount = Localizer.getInstance().celsiusToFahrenheit(valueAmount);
        }else{
            biasedValueAmount = valueAmount;
        }

        // With a height of 300 on the Celsius scale each degree is 50 px, so 37.5 degrees lands at
        // (41 - 37.5) × 50 = 175.
        double y = (maxValue - biasedValueAmount )* ((double)getHeight() / valueRange);
        double seconds = DateUtils.addDays(event.getDateTime2Date(), dayOffset).getTime() - from.getTime();
        // getTime gives milliseconds, hence the division by 1000; a reading two days after from on
        // a 700 px view lands at 172800 × 700 / 604800 = 200.
        double x = seconds/1000.f * ((double)getWidth() / (60*60*24*7.f));

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.temperature_graph));
        if(past){
            // Alpha 64 of 255 draws last week's dots faint behind the current ones.
            paint.setAlpha(64);
        }else {
            paint.setAlpha(255);
        }
        paint.setAntiAlias(true);

        canvas.drawCircle((float) x, (float) y, radius, paint);

    }

    /**
     * Joins two consecutive readings with the same rounding, unit conversion, day offset and scale
     * as drawPoint, so each line ends on its two dots.
     */
    private void drawSegment(Canvas canvas, BabyEvent event1, BabyEvent event2, double maxValue, int valueRange, Localizer.TemperatureUnit unit, boolean past){

        double dy = (double)getHeight() / valueRange;
        double dx = (double)getWidth() / (60*60*24*7.f);

        int dayOffset=0;
        if(past){
            dayOffset = 7;
        }
        double valueAmount1 = (double)Math.round(event1.getValueAmount() *10)/10.f;
        double valueAmount2 = (double)Math.round(event2.getValueAmount() *10)/10.f;

        double biasedValueAmount1;
        double biasedValueAmount2;
        if(unit == Localizer.TemperatureUnit.FAHRENHEIT){
            biasedValueAmount1 = Localizer.getInstance().celsiusToFahrenheit(valueAmount1);
            biasedValueAmount2 = Localizer.getInstance().celsiusToFahrenheit(valueAmount2);
        }else{
            biasedValueAmount1 = valueAmount1;
            biasedValueAmount2 = valueAmount2;
        }

        double y1 = (maxValue - biasedValueAmount1) * dy;
        double y2 = (maxValue - biasedValueAmount2) * dy;

        double seconds1 = (DateUtils.addDays(event1.getDateTime2Date(), dayOffset).getTime() - from.getTime());
        double seconds2 = (DateUtils.addDays(event2.getDateTime2Date(), dayOffset).getTime() - from.getTime());

        double x1 = (seconds1/1000.f) * dx;
        double x2 = (seconds2/1000.f) * dx;

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.temperature_graph));
        if(past){
            paint.setAlpha(64);
        }else {
            paint.setAlpha(255);
        }
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.f * metrics.density);

        canvas.drawLine((float)x1, (float)y1, (float)x2, (float)y2, paint);
    }

    /**
     * Looks for dots inside a 40 dp square centred on the tap and keeps the one with the smallest
     * sum of horizontal and vertical distance to it. It searches only the events list, not
     * pastEvents. It returns null when nothing is loaded or no dot lies in the square.
     */
    private PopupEvent findNearestPoint(float x, float y){

        Log.d("Temperature", "find :" + x + "," + y);

        float width = getWidth();
        float height = getHeight();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float touchRange = 40.f * metrics.density;
        RectF rect = new RectF(x - touchRange/2, y - touchRange/2, x + touchRange/2, y + touchRange/2);
        PopupEvent ev = null;

        double maxValue;
        int valueRange;
        if(Localizer.getInstance().temperatureUnit == Localizer.TemperatureUnit.FAHRENHEIT){
            maxValue = 107;
            valueRange = 12;
        }else{
            maxValue = 41;
            valueRange = 6;
        }

        float dy = height / valueRange;
        // Pixels per second across the seven-day width.
        float dx = width / (60*60*24*7);

        if(events == null){
            return null;
        }

        for(BabyEvent event : events){
            double valueAmount;
            if(Localizer.getInstance().temperatureUnit == Localizer.TemperatureUnit.CELCIUS){
                valueAmount= event.getValueAmount();
            }else{
                valueAmount = Localizer.getInstance().celsiusToFahrenheit(event.getValueAmount());
            }
            float cy = (float)((maxValue - valueAmount) * dy);
            // Event time and start of day are both milliseconds, so the difference is divided by
            // 1000 to get seconds before scaling.
            float cx = (float)((event.getDateTime2Value() - DateUtils.startOfDay(from).getTime())/1000*dx);

            if(rect.contains(cx, cy)) {
                if (ev != null) {
                    // points already found -> compare distance
                    double distance1 = Math.abs(x - cx) + Math.abs(y - cy);
                    // The stored point keeps its own coordinates, so this is its distance to the
                    // tap, used for the comparison.
                    double distance2 = Math.abs(ev.getX() - x) + Math.abs(ev.getY() - y);

                    if (distance1 < distance2) {
                        // update ev
                        ev = new PopupEvent();
                    } else {
                        // there is closer point, do nothing.
                        continue;
                    }
                } else {
                    // no points remembered. create new
                    ev = new PopupEvent();
                }

                ev.setX(cx);
                ev.setY(cy);
                ev.setHour(event.getHourPart());
                ev.setMinute(event.getMinutePart());
                // The popup gets the value as returned by getValueAmount, without the rounding or
                // Fahrenheit conversion used for plotting.
                ev.setValue(event.getValueAmount());
            }else{
                Log.d("Temperature", "not hit :" + cx + "," + cy);
            }

        }
        return ev;
    }

    /**
     * Does nothing when no baby is selected, leaving the previous events in place.
     */
    public void reload(){

        Baby baby = DataManager.getInstance().getSelectedBaby(getContext().getApplicationContext());
        if(baby == null) {
            return;
        }

        // The upper bound passed is the day after to, so the range reaches beyond the start of to
        // itself.
        events = RealmQueries.getInstance()
                .betweenDates(baby.getEventList().where(), DateUtils.toRealmDate(from), DateUtils.toRealmDate(DateUtils.addDays(to, 1)))
                .equalTo("typeRawValue", EventType.BODY_TEMPERATURE.getRawValue())
                .equalTo("deleted",false )
                .sort("datetime2")
                .findAll();

        if(DateUtils.isFuture(to) && AppSettings.getBoolean(getContext(),"enable_summary_last_week", false)){
            // from six days ago
            Date recent = DateUtils.addDays(new Date(), -6);


            // up to the same day last week
            Date from2 = DateUtils.addDays(to, -7);
            // The lower bound is the start of the day six days before now; the upper bound is the
            // day after the date seven days before to; readings are ordered by time.
            pastEvents = RealmQueries.getInstance()
                .betweenDates(baby.getEventList().where(), DateUtils.toRealmDate(DateUtils.startOfDay(recent)), DateUtils.toRealmDate(DateUtils.addDays(DateUtils.startOfDay(from2), 1)))
                .equalTo("typeRawValue", EventType.BODY_TEMPERATURE.getRawValue())
                .equalTo("deleted",false)
                .sort("datetime2")
                .findAll();
        }else{
            // Clearing here stops last week's readings from lingering after the date or the
            // setting changes.
            pastEvents = null;
        }
        invalidate();
    }

    public void setOnViewTapListener(OnViewTapListener listener){
        this.listener = listener;
    }

    public OnViewTapListener getListener(){
        return listener;
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        // Nothing is loaded before the first reload, so drawing is skipped.
        if(events == null && pastEvents == null){
            return;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        radius = 2.f * metrics.density;

        Localizer.TemperatureUnit unit = Localizer.getInstance().temperatureUnit;

        double maxValue;
        int valueRange;

        if(unit == Localizer.TemperatureUnit.FAHRENHEIT){
            maxValue = 107;
            valueRange = 12;
        }else{
            maxValue = 41;
            valueRange = 6;
        }
        // ------------------------
        // Points
        // ========================
        for( BabyEvent event: events){
            drawPoint(canvas, event, maxValue, valueRange, unit, false);
        }

        // ------------------------
        // Segments
        // ========================
        if(events.size()>1) {

            // Each segment joins a reading to the one before it in time order, so n readings give
            // n - 1 lines.
            for (int i = 1; i < events.size(); i++) {
                BabyEvent event1 = events.get(i - 1);
                BabyEvent event2 = events.get(i);
                drawSegment(canvas, event1, event2, maxValue, valueRange, unit, false);
            }
        }

        // ------------------------
        // last week
        // ========================
        if(pastEvents !=null) {
            // Points
            for (BabyEvent event : pastEvents) {
                drawPoint(canvas, event, maxValue, valueRange, unit, true);
            }

            // Last week's series is drawn after this week's, on the same scale and with the same
            // seven-day offset.
            if (pastEvents.size() > 1) {
                for (int i = 1; i < pastEvents.size(); i++) {
                    BabyEvent event1 = pastEvents.get(i - 1);
                    BabyEvent event2 = pastEvents.get(i);
                    drawSegment(canvas, event1, event2, maxValue, valueRange, unit, true);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
            // Claiming ACTION_DOWN makes the view receive the matching ACTION_UP, where the tap is
            // handled.
            return true;
        }
        else if(event.getActionMasked() == MotionEvent.ACTION_UP){

            float x = event.getX();
            float y = event.getY();

            PopupEvent ev = findNearestPoint(x, y);

            OnViewTapListener l = getListener();
            if(l!=null) {
                // The listener is called even when no dot was near the tap, and then receives
                // null.
                l.onViewTap(ev);
            }else{
                Log.d("Temperature", "no listener");
            }

            // Reports the tap as a click as well, so click handling and accessibility see it.
            performClick();
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // Only calls super; it pairs with the performClick call in onTouchEvent.
        return super.performClick();
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public void setTo(Date to) {
        this.to = to;
    }
}
