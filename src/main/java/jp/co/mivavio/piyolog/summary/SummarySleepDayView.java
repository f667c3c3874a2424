/*
 * Shows one day's sleep for the selected baby: a weekday-coloured date label, hour and minute
 * labels and a SleepGraphView. refresh cancels any running load and fade-in, then picks the target
 * day, which is the same weekday a week earlier when the day is in the future. It clears the
 * labels, hides the graph and submits a SleepTimeCalculator to a worker shared by all instances.
 * The callback fills the duration labels for the current week only, reports total and average
 * seconds to the listener, feeds the graph and fades it in. cancelLoad stops a pending load and
 * drops the listener.
 */
package jp.co.mivavio.piyolog.summary;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.summary.BaseSummaryFragment;

import app.common.DateUtils;
import app.common.Localizer;

import app.model.Baby;
import app.model.BabyEvent;
import app.model.DataManager;
import app.model.SleepTimeCalculator;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.mivavio.piyolog.R;

public class SummarySleepDayView extends RelativeLayout {

    private TextView dateTextView;
    private RelativeLayout dateLayout;
    private TextView hourTextView;
    private TextView minuteTextView;
    private SleepGraphView sleepGraphView;
    private Date date;
    private ObjectAnimator animator;
    private int mode = BaseSummaryFragment.TIME_MODE;
    /**
     * True when the shown data belongs to last week; it dims the graph and leaves the duration
     * labels empty.
     */
    private Boolean past = false;
    private SleepListener listener;
    /**
     * Handle of the calculator submitted by the latest refresh, kept so it can be cancelled before
     * a new one starts.
     */
    private Future loadTask;
    /**
     * One static single-thread executor serves every instance, so loads run one at a time in
     * submission order and a slow load delays the views queued after it.
     */
    static ExecutorService executor = Executors.newSingleThreadExecutor();

    // ---------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------

    public SummarySleepDayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SummarySleepDayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public interface SleepListener{
        /**
         * Receives the day actually loaded (last week's for a future day) together with the total
         * and average seconds.
         */
        void onSleepUpdated(Date date, double sleep,double nap);
    }

    public void setDate(Date date) {
        this.date = date;
        refresh();
    }
    public void setMode(int mode){
        this.mode = mode;
    }
    public void setListener(SleepListener listener){
        this.listener = listener;
    }

    // ---------------------------------------------------------
    // View initialization
    // ---------------------------------------------------------

    private void initViews(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.view_summary_sleep_day, this);

        hourTextView = (TextView)v.findViewById(R.id.time_hour_text_view);
        minuteTextView = (TextView)v.findViewById(R.id.time_minute_text_view);

        dateTextView = (TextView)v.findViewById(R.id.date_text_view);
        sleepGraphView = (SleepGraphView)v.findViewById(R.id.sleep_graph_view);

        dateLayout= (RelativeLayout)v.findViewById(R.id.date_layout);
    }

    // ---------------------------------------------------------
    // operation
    // ---------------------------------------------------------

    private void setDurationText(double seconds){

        // Whole hours first, then leftover minutes, both rounded down: 5430 seconds gives 1 hour
        // and floor(1830 / 60) = 30 minutes, and the last 30 seconds are dropped.
        int hour = (int)Math.floor(seconds/3600.f);
        int minute = (int)Math.floor((seconds- hour * 60 * 60)/60.f);

        hourTextView.setText(getContext().getString(R.string.format_time_duration_hour, hour));
        minuteTextView.setText(getContext().getString(R.string.format_time_duration_minute, minute));

    }

    public void cancelLoad() {
        if(loadTask != null && !loadTask.isDone()) {
            // cancel(true) also interrupts the calculator if it is already running on the worker.
            loadTask.cancel(true);
        }

        // Clearing the listener keeps a result that still arrives from reaching the owner.
        listener = null;
    }

    public void applyMode(int mode){
        this.mode = mode;
        sleepGraphView.setMode(mode);
        sleepGraphView.invalidate();
    }

    public void refresh(){

        // ------------------------
        // Cancel current task
        // ========================

        if(loadTask != null && !loadTask.isDone()) {
            // Cancelling first keeps an older, slower load from overwriting the result for the new
            // date.
            loadTask.cancel(true);
        }
        if(animator != null){
            // Stops a fade-in that is still running so it does not fight the alpha reset below.
            animator.cancel();
            animator = null;
        }

        // ------------------------
        // Date
        // ========================
        final Date targetDate;
        // A future day has no data yet, so last week's same weekday is loaded and the graph is
        // dimmed.
        if(DateUtils.isFuture(date)) {
            // past week
            targetDate = DateUtils.addDays(date , - 7);
            past = true;
        }else {
            targetDate = date;
            past = false;
        }

        // text
        Calendar c = Calendar.getInstance();
        // The label uses date, not targetDate, so a future day keeps its own date while showing
        // last week's data.
        c.setTime(date);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        if(Localizer.getInstance().isJapanese) {
            dateTextView.setText(Localizer.getInstance().formatMonthDayShort(month, day));
        }else{
            dateTextView.setText(Localizer.getInstance().formatMonthDay(month, day));
        }
        DateUtils.Weekday weekday = DateUtils.Weekday.fromCalendarDay(c.get(Calendar.DAY_OF_WEEK));
        dateTextView.setTextColor(weekday.getColor(getContext()));

        // ------------------------
        // Load data
        // ========================

        // get baby
        Baby baby = DataManager.getInstance().getSelectedBaby(getContext().getApplicationContext());

        if(baby == null) {
            return;
        }

        // Hides the graph until the result arrives; the callback animates it back in.
        this.sleepGraphView.setAlpha(0.f);
        this.sleepGraphView.setMode(mode);

        // reset duration
        hourTextView.setText("");
        // Empty labels show that the new total is still loading; for past data they stay empty.
        minuteTextView.setText("");

        // sleep calculation

        final Context context = getContext();
        SleepTimeCalculator.ResultCallback callback = new SleepTimeCalculator.ResultCallback(){
            @Override
            public void onResult(BabyEvent.DayStats stats) {

                if(sleepGraphView == null){
                    return;
                }
                if(hourTextView == null){
                    return;

                }
                if(minuteTextView == null){
                    return;
                }

                // totalSeconds feeds the labels and the graph's sleep time, while averageSeconds
                // goes to the listener's third argument and the graph's nap time.
                double sleepTotalSec = stats.totalSeconds;
                double sleepAverageSec = stats.averageSeconds;
                if(!past) {
                    setDurationText(sleepTotalSec);
                }
                if(listener != null) {
                    listener.onSleepUpdated(targetDate, sleepTotalSec, sleepAverageSec);
                }

                sleepGraphView.setSleepBeginTimes(stats.events);
                sleepGraphView.setSleepEndTimes(stats.sleepEvents);
                sleepGraphView.setSleepTime(sleepTotalSec);
                sleepGraphView.setNapTime(sleepAverageSec);
                sleepGraphView.setPast(past);
                sleepGraphView.invalidate();

                float alpha;
                if(past){
                    alpha = 0.2f;
                }else{
                    alpha = 0.8f;
                }

                // Fades from invisible to the target alpha over 200 ms; the animator is stored so
                // the next refresh can cancel it.
                ObjectAnimator animator = ObjectAnimator.ofFloat(sleepGraphView, "alpha", 0.f, alpha);
                animator.setDuration(200);
                animator.start();
                SummarySleepDayView.this.animator = animator;

            }
        };

        // new Handler() binds to the looper of the thread that calls refresh, and it is passed to
        // the calculator together with the callback.
        SleepTimeCalculator calculator = new SleepTimeCalculator(context, baby.getBabyIdValue(), targetDate, new Handler(), callback);
        loadTask= executor.submit(calculator);

    }
}
