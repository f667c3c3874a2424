/*
 * Shows a week of napkin records as seven day views that can switch between a time display and an
 * amount display. onCreateView returns a loading placeholder at once and inflates the real layout
 * asynchronously. bindViews then looks up the views, restores the saved mode from preferences and
 * gives each day view one date of the week that holds targetDate. The ready flag stays false until
 * that binding, so toggleMode and onResume do nothing before it. Mode changes from the segment
 * control or from toggleMode go through changeMode, which saves the choice and reapplies it to the
 * scales, the graph background and every day view.
 */
package jp.co.mivavio.piyolog.summary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import app.common.DateUtils;

import app.summary.BaseSummaryFragment;

import java.util.Date;

import jp.co.mivavio.piyolog.R;

// * Summary(napkin) fragment.
public class SummaryNapkinFragment extends BaseSummaryFragment {
    /**
     * Any date inside the week to show; updateDates derives the week from it and replaces a null
     * with the current date.
     */
    private Date targetDate = new Date();
    private int mode;
    /**
     * Becomes true once bindViews has looked up every view. toggleMode and onResume return early
     * while it is false, because the view fields are still null then.
     */
    private boolean ready = false;

    /**
     * Seven day views in layout order, with index 0 as the first day of the week. It stays null
     * until bindViews runs, and updateDates returns early while it is null.
     */
    private SummaryNapkinDayView[] napkinDayViews;
    private SummaryNapkinDayView napkinDayView0;
    private SummaryNapkinDayView napkinDayView1;
    private SummaryNapkinDayView napkinDayView2;
    private SummaryNapkinDayView napkinDayView3;
    private SummaryNapkinDayView napkinDayView4;
    private SummaryNapkinDayView napkinDayView5;
    private SummaryNapkinDayView napkinDayView6;

    private SummaryModeSegmentView modeSegment;
    private NapkinGraphBackgroundView graphBackground;
    private TimeScaleView timeScale;
    private AmountScaleView amountScale;

    //
    // Update date
    //
    private void updateDates() {
        if (napkinDayViews == null) return;
        if (targetDate == null) targetDate = new Date();
        if (getActivity() == null) return;

        // Example: if startOfWeek returns a Sunday, view 0 gets that Sunday and view 6 gets the
        // following Saturday, since each loop step adds one day.
        Date date = DateUtils.startOfWeek(getActivity(), targetDate);
        for(SummaryNapkinDayView napkinDayView : napkinDayViews) {
            napkinDayView.setDate(date);
            date = DateUtils.addDays(date, 1);
        }
    }

    //
    // Event binding
    //
    private void bindViews(final View view) {
        // DayViews
        napkinDayView0 = (SummaryNapkinDayView) view.findViewById(R.id.napkin_day_view0);
        napkinDayView1 = (SummaryNapkinDayView) view.findViewById(R.id.napkin_day_view1);
        napkinDayView2 = (SummaryNapkinDayView) view.findViewById(R.id.napkin_day_view2);
        napkinDayView3 = (SummaryNapkinDayView) view.findViewById(R.id.napkin_day_view3);
        napkinDayView4 = (SummaryNapkinDayView) view.findViewById(R.id.napkin_day_view4);
        napkinDayView5 = (SummaryNapkinDayView) view.findViewById(R.id.napkin_day_view5);
        napkinDayView6 = (SummaryNapkinDayView) view.findViewById(R.id.napkin_day_view6);
        // The array order decides which day each view shows, because updateDates walks it from the
        // first day of the week.
        napkinDayViews = new SummaryNapkinDayView[] { napkinDayView0, napkinDayView1, napkinDayView2,
                napkinDayView3, napkinDayView4, napkinDayView5, napkinDayView6 };

        modeSegment = (SummaryModeSegmentView) view.findViewById(R.id.summary_mode_segment);
        modeSegment.setListener(new SummaryModeSegmentView.ModeChangeListener() {
            @Override
            public void onModeChanged(int mode) {
                changeMode(mode);
            }
        });
        graphBackground = (NapkinGraphBackgroundView) view.findViewById(R.id.background_view);
        timeScale = (TimeScaleView) view.findViewById(R.id.scale_layout);
        amountScale = (AmountScaleView) view.findViewById(R.id.amount_scale_layout);
        // The amount scale's range is fixed here, before the mode decides whether that scale is
        // visible.
        amountScale.maxValue = 30;
        amountScale.step = 5;

        ready = true;

        // mode
        Context context = getContext();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
            // Uses the saved mode, or TIME_MODE on first use. Without a context the field keeps
            // its current value.
            mode = pref.getInt("napkin_summary_mode", TIME_MODE);
        }
        // The mode reaches the segment, the background and every day view before updateDates runs,
        // so each day view already has its mode when it gets its date.
        modeSegment.setMode(mode);
        graphBackground.setMode(mode);
        for(SummaryNapkinDayView napkinDayView : napkinDayViews) {
            napkinDayView.setMode(mode);
        }
        updateScaleVisibility();

        updateDates();
    }

    public static SummaryNapkinFragment newInstance() {
        return new SummaryNapkinFragment();
    }

    @Override
    public void toggleMode() {
        super.toggleMode();
        // Before binding there are no views to update, so the toggle stops here after the base
        // class has handled it.
        if (!ready) return;
        // AMOUNT_MODE becomes TIME_MODE, and any other value becomes AMOUNT_MODE.
        mode = mode == AMOUNT_MODE ? TIME_MODE : AMOUNT_MODE;
        changeMode(mode);
        // The segment is set here because this change did not come from it; changes made on the
        // segment reach changeMode through its listener.
        modeSegment.setMode(mode);
    }

    /**
     * Used by both the segment listener and toggleMode. It stores the mode under
     * napkin_summary_mode, which bindViews reads back on the next bind.
     */
    private void changeMode(int mode) {
        this.mode = mode;

        // save
        Context context = getContext();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
            pref.edit().putInt("napkin_summary_mode", mode).apply();
        }
        updateScaleVisibility();
        graphBackground.setMode(mode);
        // The background is invalidated so that it redraws with the new mode.
        graphBackground.invalidate();
        for(SummaryNapkinDayView napkinDayView : napkinDayViews) {
            napkinDayView.applyMode(mode);
        }
    }

    private void updateScaleVisibility() {
        // Only TIME_MODE shows the hour scale; every other mode shows the amount scale. INVISIBLE
        // keeps the hidden scale's space in the layout.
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
        // The placeholder is returned at once and later receives the real layout as its child, so
        // the fragment has a view while inflation runs.
        final ViewGroup loadingView = (ViewGroup) inflater.inflate(R.layout.view_loading_summary, container, false);
        AsyncLayoutInflater asyncInflator = new AsyncLayoutInflater(requireContext());
        // AsyncLayoutInflater inflates off the main thread and calls back on it; only then can
        // bindViews look up the views.
        asyncInflator.inflate(R.layout.fragment_summary_napkin, loadingView, new AsyncLayoutInflater.OnInflateFinishedListener() {
            @Override
            public void onInflateFinished(View view, int resId, ViewGroup parent) {
                loadingView.addView(view);
                bindViews(view);
            }
        });

        return loadingView;
    }

    @Override
    public void onDateChanged(Date date) {
        // The date is stored even before binding, so the updateDates call at the end of bindViews
        // uses it.
        targetDate = date;
        updateDates();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once bound, each day view gets the current mode again and reloads.
        if (!ready) return;

        // refresh
        for(SummaryNapkinDayView napkinDayView : napkinDayViews) {
            napkinDayView.setMode(mode);
            napkinDayView.refresh();
        }
    }
}
