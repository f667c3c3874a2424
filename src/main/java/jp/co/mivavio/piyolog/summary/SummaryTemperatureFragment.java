/*
 * Shows a week of temperature readings as a graph with seven date labels, and opens a detail popup
 * for a tapped point. A loading placeholder is returned at once and the real layout is inflated
 * asynchronously. bindViews then finds the views, hooks up the graph's tap listener and calls
 * updateDates. updateDates sets the graph's range to the week containing the inherited
 * selectedDate, reloads the graph, writes the day labels and removes any open popup. showPopup
 * replaces the single popup held in temperaturePopup and places it in contentsLayout near the
 * tapped point.
 */
package jp.co.mivavio.piyolog.summary;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import app.common.DateUtils;
import app.common.Localizer;

import app.summary.BaseSummaryFragment;
import app.summary.PopupEvent;

import java.util.Calendar;
import java.util.Date;

import jp.co.mivavio.piyolog.R;

/**
 * Summary(temperature) fragment.
 */
public class SummaryTemperatureFragment extends BaseSummaryFragment {
    /**
     * True once bindViews has run; onResume reloads the graph only after that.
     */
    private boolean ready = false;

    private RelativeLayout contentsLayout;
    private TextView[] dateTexts;
    private TextView dateText0;
    private TextView dateText1;
    private TextView dateText2;
    private TextView dateText3;
    private TextView dateText4;
    private TextView dateText5;
    private TextView dateText6;
    private TemperatureGraphView temperatureGraph;
    /**
     * Holds the one open popup, or null. It is removed from contentsLayout before a new popup
     * replaces it and whenever the dates are updated.
     */
    private TemperaturePopupView temperaturePopup;

    //
    // Update date
    //
    private void updateDates() {
        if (selectedDate == null) selectedDate = new Date();
        if (dateTexts == null) return;
        if (getActivity() == null) return;

        // Midnight at the start of the week. The graph covers that day through six days later,
        // seven days in all.
        Date date = DateUtils.startOfDay(DateUtils.startOfWeek(getActivity(), selectedDate));
        temperatureGraph.setFrom(date);
        temperatureGraph.setTo(DateUtils.addDays(date, 6));
        temperatureGraph.reload();
        for(TextView dayText : dateTexts) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Calendar months start at zero, so January gives 0 and is shown as 1.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            DateUtils.Weekday weekday = DateUtils.Weekday.fromCalendarDay(calendar.get(Calendar.DAY_OF_WEEK));
            // Japanese locales use the short month-day format and other locales use the regular
            // one; each label is coloured by its weekday.
            String dateText = Localizer.getInstance().isJapanese
                    ? Localizer.getInstance().formatMonthDayShort(month, day)
                    : Localizer.getInstance().formatMonthDay(month, day);
            dayText.setText(dateText);
            dayText.setTextColor(weekday.getColor(getActivity()));
            date = DateUtils.addDays(date, 1);
        }


        // hide popup
        if (temperaturePopup != null) {
            contentsLayout.removeView(temperaturePopup);
            temperaturePopup = null;
        }
    }

    //
    // View binding
    //
    private void bindViews(final View view) {
        contentsLayout = (RelativeLayout) view.findViewById(R.id.contents_layout);
        dateText0 = (TextView) view.findViewById(R.id.date_text_view0);
        dateText1 = (TextView) view.findViewById(R.id.date_text_view1);
        dateText2 = (TextView) view.findViewById(R.id.date_text_view2);
        dateText3 = (TextView) view.findViewById(R.id.date_text_view3);
        dateText4 = (TextView) view.findViewById(R.id.date_text_view4);
        dateText5 = (TextView) view.findViewById(R.id.date_text_view5);
        dateText6 = (TextView) view.findViewById(R.id.date_text_view6);
        dateTexts = new TextView[] { dateText0, dateText1, dateText2, dateText3, dateText4, dateText5, dateText6 };
        temperatureGraph = (TemperatureGraphView) view.findViewById(R.id.temperature_graph_view);
        temperatureGraph.setOnViewTapListener(new TemperatureGraphView.OnViewTapListener() {
            @Override
            public void onViewTap(PopupEvent event) {
                showPopup(event);
            }
        });

        ready = true;
        updateDates();
    }

    public static SummaryTemperatureFragment newInstance() {
        return new SummaryTemperatureFragment();
    }

    //
    // Show detail popup
    //
    private void showPopup(PopupEvent event) {
        // hide popup
        if (temperaturePopup != null) {
            contentsLayout.removeView(temperaturePopup);
            temperaturePopup = null;
        }
        // A null event only closes the current popup.
        if (event == null) return;

        // create popup
        temperaturePopup = (TemperaturePopupView) View.inflate(getContext(), R.layout.view_temperature_popup, null);

        // show popup
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The popup is 78 by 76 dp, converted to pixels with the screen density.
        float popupWidth = metrics.density * 78;
        float popupHeight = metrics.density * 76;

        // calculate location
        int y = (int) ((event.getY() < popupHeight / 2) ? event.getY() : event.getY() - popupHeight);
        int x = 0;
        // The popup is centred on the tap but kept inside the graph's width. Example at density 2
        // (width 156 px) on a 700 px graph: a tap at x 690 is within 78 px of the right edge, so x
        // = 544, while a tap at x 300 gives 222.
        if (event.getX() < popupWidth / 2) {
            x = 0;
        } else if (temperatureGraph.getWidth() - event.getX() < popupWidth / 2) {
            x = (int) (temperatureGraph.getWidth() - popupWidth);
        } else {
            x = (int) (event.getX() - popupWidth / 2);
        }
        // The popup receives its origin in graph coordinates, before the graph's own position is
        // added below.
        temperaturePopup.bindPopupEvent(event);
        temperaturePopup.setOriginX(x);
        temperaturePopup.setOriginY(y);

        // Adding the graph's position makes the margins place the popup relative to
        // contentsLayout.
        x += temperatureGraph.getX();
        y += temperatureGraph.getY();

        // add popup to contents
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) popupWidth, (int) popupHeight);
        layoutParams.setMargins(x, y, 0, 0);
        temperaturePopup.setLayoutParams(layoutParams);
        contentsLayout.addView(temperaturePopup);
    }

    //
    // Fragment lifecycle
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup loadingView = (ViewGroup) inflater.inflate(R.layout.view_loading_summary_temperature, container, false);
        AsyncLayoutInflater asyncInflator = new AsyncLayoutInflater(requireContext());
        asyncInflator.inflate(R.layout.fragment_summary_temperature, loadingView, new AsyncLayoutInflater.OnInflateFinishedListener() {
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
        // Before binding, updateDates returns at its dateTexts check; bindViews calls it again
        // once the views exist.
        super.onDateChanged(date);
        updateDates();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!ready) return;

        // refresh
        temperatureGraph.reload();
    }
}
