/*
 * Shows a week of sleep records as seven day views, plus sleep and nap averages once every day
 * view has reported. A loading placeholder is returned at once and the real layout is inflated
 * asynchronously. bindViews then wires the views, restores the saved mode and calls
 * refreshSummary. refreshSummary and onResume clear the running totals before the day views get
 * dates or are refreshed, and each view's SleepListener report goes to accumulateTask. When the
 * report count reaches the number of day views, accumulateTask shows the averages if the
 * enable_sleep_average preference is true.
 */
package jp.co.mivavio.piyolog.summary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import app.common.AppSettings;
import app.common.DateUtils;

import app.summary.BaseSummaryFragment;

import java.util.Date;

import jp.co.mivavio.piyolog.R;

/**
 * Summary(sleep) fragment.
 */
public class SummarySleepFragment extends BaseSummaryFragment {
    private Date targetDate = new Date();
    private int mode = TIME_MODE;
    /**
     * Counts the day reports received since the last reset. The averages are computed once this
     * reaches the length of sleepDayViews.
     */
    private int taskCount = 0;
    /**
     * Counts the days included in the averages: those with sleep time above zero that are neither
     * a Sunday nor a holiday.
     */
    private int sleepCount = 0;
    /**
     * Totals over the counted days, in seconds, as the division by 3600 in accumulateTask shows.
     */
    private double sleepTotal = 0;
    private double napTotal = 0;
    /**
     * Set once bindViews has found every view. Before that, onResume and toggleMode do nothing and
     * refreshSummary returns early.
     */
    private boolean ready = false;

    private SummarySleepDayView[] sleepDayViews;
    private SummarySleepDayView sleepDayView0;
    private SummarySleepDayView sleepDayView1;
    private SummarySleepDayView sleepDayView2;
    private SummarySleepDayView sleepDayView3;
    private SummarySleepDayView sleepDayView4;
    private SummarySleepDayView sleepDayView5;
    private SummarySleepDayView sleepDayView6;

    private LinearLayout averageView;
    private TextView averageText;
    private LinearLayout napAverageView;
    private TextView napAverageText;
    private SummaryModeSegmentView modeSegment;
    private TimeScaleView timeScale;
    private AmountScaleView amountScale;

    //
    // Summary update
    //
    private void refreshSummary() {
        if (!ready) return;
        if (sleepDayViews == null) return;

        // The totals are cleared before any day view gets a new date, because every later report
        // is added to them. The average boxes stay hidden until all reports have arrived.
        taskCount = 0;
        sleepCount = 0;
        sleepTotal = 0;
        napTotal = 0;
        averageView.setVisibility(View.INVISIBLE);
        napAverageView.setVisibility(View.INVISIBLE);

        if (targetDate == null) targetDate = new Date();
        // When getActivity() is null, the counters are already cleared but no dates are set, so no reports
        // follow.
        if (getActivity() == null) return;

        Date date = DateUtils.startOfWeek(getActivity(), targetDate);
        // Each view gets the current mode and then one date of the week in order, with view 0 on
        // the first day. Their reports arrive later through the listener set in bindViews.
        for(SummarySleepDayView sleepDayView : sleepDayViews) {
            sleepDayView.setMode(mode);
            sleepDayView.setDate(date);
            date = DateUtils.addDays(date, 1);
        }
    }

    private void bindViews(final View view) {
        // Without getContext(), binding stops here, ready stays false, and the loading placeholder remains.
        if (getContext() == null) return;

        // DayViews
        sleepDayView0 = (SummarySleepDayView) view.findViewById(R.id.sleep_day_view0);
        sleepDayView1 = (SummarySleepDayView) view.findViewById(R.id.sleep_day_view1);
        sleepDayView2 = (SummarySleepDayView) view.findViewById(R.id.sleep_day_view2);
        sleepDayView3 = (SummarySleepDayView) view.findViewById(R.id.sleep_day_view3);
        sleepDayView4 = (SummarySleepDayView) view.findViewById(R.id.sleep_day_view4);
        sleepDayView5 = (SummarySleepDayView) view.findViewById(R.id.sleep_day_view5);
        sleepDayView6 = (SummarySleepDayView) view.findViewById(R.id.sleep_day_view6);
        sleepDayViews = new SummarySleepDayView[] { sleepDayView0, sleepDayView1, sleepDayView2, sleepDayView3, sleepDayView4, sleepDayView5, sleepDayView6 };

        // Every day view gets a listener that forwards its report to accumulateTask.
        for(SummarySleepDayView sleepDayView : sleepDayViews) {
            sleepDayView.setListener(new SummarySleepDayView.SleepListener() {
                @Override
                public void onSleepUpdated(Date date, double sleepTime, double napTime) {
                    accumulateTask(date, sleepTime, napTime);
                }
            });
        }

        modeSegment = (SummaryModeSegmentView) view.findViewById(R.id.summary_mode_segment);
        modeSegment.setListener(new SummaryModeSegmentView.ModeChangeListener() {
            @Override
            public void onModeChanged(int mode) {
                changeMode(mode);
            }
        });
        averageView = (LinearLayout) view.findViewById(R.id.average_view);
        averageText = (TextView) view.findViewById(R.id.average_text_view);
        averageView.setVisibility(View.INVISIBLE);
        napAverageView = (LinearLayout) view.findViewById(R.id.nap_average_view);
        napAverageText = (TextView) view.findViewById(R.id.nap_average_text_view);
        napAverageView.setVisibility(View.INVISIBLE);
        // Touching the sleep average box hides it and consumes the touch; the nap average box has
        // no such listener.
        averageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setVisibility(View.INVISIBLE);
                return true;
            }
        });
        timeScale = (TimeScaleView) view.findViewById(R.id.scale_layout);
        amountScale = (AmountScaleView) view.findViewById(R.id.amount_scale_layout);

        ready = true;

        // mode
        Context context = getContext();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
            // Uses the saved mode, or TIME_MODE when nothing is stored.
            mode = pref.getInt("sleep_summary_mode", TIME_MODE);
        }
        modeSegment.setMode(mode);
        updateScaleVisibility();
        // Called last, so the day views receive the restored mode along with their dates.
        refreshSummary();
    }

    public static SummarySleepFragment newInstance() {
        return new SummarySleepFragment();
    }

    /**
     * Runs once per day view report. The totals only grow here; refreshSummary and onResume reset
     * them.
     */
    private void accumulateTask(Date date, double sleepTime, double napTime) {
        taskCount++;

        Log.d("SummarySleep", "task count = " + taskCount);

        // calculate average
        if (sleepTime > 0 && !DateUtils.isSunday(date) && !DateUtils.isHoliday(date)) {
            sleepCount++;
            sleepTotal += sleepTime;
            napTotal += napTime;
        }

        // calculation completed
        if (taskCount < sleepDayViews.length) return;

        Context context = getContext();
        if (context == null) return;

        // config
        SharedPreferences pref = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        // The averages stay hidden unless this preference is true; it defaults to false.
        if (!pref.getBoolean("enable_sleep_average", false)) return;

        // update average
        if (sleepCount == 0) {
            // With no counted day, both boxes show a placeholder instead of dividing by zero.
            averageText.setText("----");
            napAverageText.setText("----");
        } else {
            // average sleep time
            double average = sleepTotal / sleepCount;
            int averageHour = (int) Math.floor(average / 3600);
            int averageMinutes = (int) Math.floor((average - averageHour * 60 * 60) / 60);
            averageText.setText(getContext().getString(R.string.format_time, averageHour, averageMinutes));

            // average nap time
            double napAverage = napTotal / sleepCount;
            int napAverageHour = (int) Math.floor(napAverage / 3600);
            int napAverageMinutes = (int) Math.floor((napAverage - napAverageHour * 60 * 60) / 60);
            napAverageText.setText(getContext().getString(R.string.format_time, napAverageHour, napAverageMinutes));
        }

        averageView.setVisibility(View.VISIBLE);
        // The nap box appears only when naps are enabled in AppSettings; the sleep box is shown
        // either way.
        if (AppSettings.isNapEnabled(context)) {
            napAverageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void toggleMode() {
        super.toggleMode();
        if (!ready) return;
        // AMOUNT_MODE becomes TIME_MODE and any other value becomes AMOUNT_MODE. The segment is
        // set afterwards because the change did not come from it.
        mode = mode == AMOUNT_MODE ? TIME_MODE : AMOUNT_MODE;
        changeMode(mode);
        modeSegment.setMode(mode);
    }

    /**
     * Saves the mode under sleep_summary_mode for the next bind, switches the scale, and lets each
     * day view apply the mode. The running totals and shown averages are left as they are.
     */
    private void changeMode(int mode) {
        this.mode = mode;
        Context context = getContext();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
            pref.edit().putInt("sleep_summary_mode", mode).apply();
        }
        updateScaleVisibility();
        for(SummarySleepDayView sleepDayView : sleepDayViews) {
            sleepDayView.applyMode(mode);
        }
    }

    private void updateScaleVisibility() {
        if (mode == TIME_MODE) {
            timeScale.setVisibility(View.VISIBLE);
            amountScale.setVisibility(View.INVISIBLE);
        } else {
            timeScale.setVisibility(View.INVISIBLE);
            amountScale.setVisibility(View.VISIBLE);
        }
    }

    //
    // Lifecycle
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup loadingView = (ViewGroup) inflater.inflate(R.layout.view_loading_summary, container, false);
        AsyncLayoutInflater asyncInflator = new AsyncLayoutInflater(requireContext());
        asyncInflator.inflate(R.layout.fragment_summary_sleep, loadingView, new AsyncLayoutInflater.OnInflateFinishedListener() {
            @Override
            public void onInflateFinished(View view, int resId, ViewGroup parent) {
                loadingView.addView(view);
                bindViews(view);
            }
        });

        return loadingView;
    }

    @Override
    public void onDestroy() {
        // The array is null if binding never happened. Otherwise each day view's load is cancelled
        // before the fragment is destroyed.
        if (sleepDayViews != null) {
            for (SummarySleepDayView view : sleepDayViews) {
                view.cancelLoad();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDateChanged(Date date) {
        // The date is stored even before binding; refreshSummary returns early then, and bindViews
        // uses the date later.
        targetDate = date;
        refreshSummary();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!ready) return;

        // refresh
        taskCount = 0;
        sleepCount = 0;
        sleepTotal = 0;
        napTotal = 0;
        averageView.setVisibility(View.INVISIBLE);
        napAverageView.setVisibility(View.INVISIBLE);
        for(SummarySleepDayView sleepDayView : sleepDayViews) {
            sleepDayView.setMode(mode);
            sleepDayView.refresh();
        }
    }
}
