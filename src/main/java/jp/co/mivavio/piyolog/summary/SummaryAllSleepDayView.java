/*
 * Loads one day's sleep intervals in the background and fades them into the inflated sleep graph.
 * Each loadSleepData call cancels an unfinished earlier calculation, bumps a generation counter
 * and submits a new SleepTimeCalculator to a single-thread executor. The result callback applies
 * its data only if its generation is still current. setDate triggers the load, so setEnableSleep
 * must come before it to affect that date.
 */
package jp.co.mivavio.piyolog.summary;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import app.common.DateUtils;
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

public class SummaryAllSleepDayView extends RelativeLayout {
    /**
     * Static, so all instances share one worker thread and their calculations run one at a time.
     */
    static ExecutorService executor = Executors.newSingleThreadExecutor();
    private Date date;
    private AllSleepGraphView sleepGraphView;
    private Boolean enableSleep = true;
    private Future future;
    /**
     * Counts load requests; a result whose captured count no longer matches is stale and dropped,
     * which also covers a cancelled task that still finishes.
     */
    private int loadGeneration;

    public SummaryAllSleepDayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SummaryAllSleepDayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.view_summary_all_sleep_day, this);
        sleepGraphView = rootView.findViewById(R.id.sleep_graph_view);
    }

    public void loadSleepData() {
        if (future != null) {
            if (!future.isDone()) future.cancel(true);
        }
        // Bumped before the early returns, so even a call that loads nothing discards any result
        // still on its way.
        final int generation = ++loadGeneration;
        Calendar calendar = Calendar.getInstance();
        // date must be set first; Calendar.setTime throws on null.
        calendar.setTime(date);
        Baby baby = DataManager.getInstance().getSelectedBaby(getContext().getApplicationContext());
        if (baby == null) return;

        // The graph stays hidden when sleep is disabled or the date is in the future; a missing
        // baby returns earlier and leaves the previous graph visible.
        sleepGraphView.setAlpha(0f);
        boolean past = false;
        if (!enableSleep) return;
        if (DateUtils.isFuture(date)) return;
        SleepTimeCalculator calculator = new SleepTimeCalculator(getContext(), baby.getBabyIdValue(), date, new Handler(), new SleepTimeCalculator.ResultCallback() {
            @Override
            public void onResult(BabyEvent.DayStats dayStats) {
                if (sleepGraphView == null || generation != loadGeneration) {
                    return;
                }
                sleepGraphView.setSleepBeginTimes(dayStats.events);
                sleepGraphView.setSleepEndTimes(dayStats.sleepEvents);
                sleepGraphView.invalidate();
                float startAlpha = 0f;
                // past is never set to true here, so the fade always ends at 0.3.
                float endAlpha = past ? 0.1f : 0.3f;
                ObjectAnimator objanim = ObjectAnimator.ofFloat(sleepGraphView, "alpha", startAlpha, endAlpha);
                objanim.setDuration(200);
                objanim.start();
            }
        });
        future = executor.submit(calculator);
    }

    public void setDate(Date date) {
        this.date = date;
        loadSleepData();
    }

    public void setEnableSleep(Boolean enableSleep) {
        this.enableSleep = enableSleep;
    }
}
