/*
 * Fills one day's feeding card: a date label, up to four summary lines for the enabled amount
 * types, a separate breast-milk block and a milk graph. The owner sets the date and weekly
 * maximum, then calls loadMilkData. loadMilkData queries the selected baby's non-deleted events,
 * computes intake totals and entries, and refreshes the date, summaries and graph in that order.
 * For a future day the graph shows the same weekday one week earlier, faded, while the text
 * summaries still use that day's own events. updateGraph and getMilkTotalAmount read milkEntry, so
 * they work only after a load has run.
 */
package jp.co.mivavio.piyolog.summary;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import app.common.DateUtils;
import app.common.Localizer;
import app.common.RealmQueries;
import app.input.DisplayType;
import app.model.Baby;
import app.model.BabyEvent;
import app.model.DataManager;

import io.realm.RealmResults;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import jp.co.mivavio.piyolog.R;

public class SummaryMilkDayView extends ConstraintLayout {
    private Date date;
    /**
     * Four generic summary slots, filled in order by the enabled types other than breast milk.
     */
    private List summaryTextViews;
    private Group mothersMilkGroup;
    private TextView mothersMilkTextView0;
    private TextView mothersMilkTextView1;
    private TextView mothersMilkTextView2;
    private TextView dateTextView;
    private MilkGraphView milkGraphView;
    /**
     * Graph scale handed to MilkGraphView; it stays 200 until setWeeklyMaxMilk is called and takes
     * effect only at the next updateGraph.
     */
    private int weeklyMaxMilk = 200;
    private BabyEvent.IntakeEntry[] amountRecords;
    /**
     * Count/amount pair from intakeTotals; its value is cast to int, so it must hold an Integer.
     */
    private AbstractMap.SimpleEntry milkEntry;

    public SummaryMilkDayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SummaryMilkDayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        // Times the inflation for the debug log below.
        long startSecond = GregorianCalendar.getInstance().getTimeInMillis();
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.view_summary_milk_day, this);
        summaryTextViews = new ArrayList(4);
        summaryTextViews.add(rootView.findViewById(R.id.summary_text_view0));
        summaryTextViews.add(rootView.findViewById(R.id.summary_text_view1));
        summaryTextViews.add(rootView.findViewById(R.id.summary_text_view2));
        summaryTextViews.add(rootView.findViewById(R.id.summary_text_view3));
        mothersMilkGroup = rootView.findViewById(R.id.mothers_milk_summary_layout_group);
        mothersMilkTextView0 = rootView.findViewById(R.id.mothers_milk_summary_text_view0);
        mothersMilkTextView1 = rootView.findViewById(R.id.mothers_milk_summary_text_view1);
        mothersMilkTextView2 = rootView.findViewById(R.id.mothers_milk_summary_text_view2);
        dateTextView = rootView.findViewById(R.id.date_text_view);
        milkGraphView = rootView.findViewById(R.id.milk_graph_view);
        Log.d("SummaryFragment", "milk day view layout:" + (GregorianCalendar.getInstance().getTimeInMillis() - startSecond));
    }

    private void updateDate() {
        Calendar calendar = Calendar.getInstance();
        Date date = this.date;
        calendar.setTime(date);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        DateUtils.Weekday weekday = DateUtils.Weekday.fromCalendarDay(calendar.get(Calendar.DAY_OF_WEEK));
        if(Localizer.getInstance().isJapanese) {
            dateTextView.setText(Localizer.getInstance().formatMonthDayShort(month, day));
        } else {
            dateTextView.setText(Localizer.getInstance().formatMonthDay(month, day));
        }
        dateTextView.setTextColor(weekday.getColor(getContext()));
    }

    private void updateSummaries(RealmResults events) {
        List enableDisplayTypes = DisplayType.getEnabledAmountTypes(getContext().getApplicationContext());
        // Breast milk gets its own block and is removed from the list, so it takes none of the
        // four generic slots.
        if (enableDisplayTypes.contains(DisplayType.MOTHERS_MILK)) {
            enableDisplayTypes.remove(DisplayType.MOTHERS_MILK);
            mothersMilkGroup.setVisibility(VISIBLE);
            BabyEvent.MilkTotals milkTotals = BabyEvent.breastMilkSummary(events, Localizer.getInstance().capacityUnit);
            // Side durations are seconds rounded to minutes: 330 s gives round(5.5) = 6.
            int leftTime = (int) Math.round(milkTotals.leftSum / 60.0);
            int rightTime = (int) Math.round(milkTotals.rightSum / 60.0);
            // The capacity line is added only when some breast-milk amount was recorded; otherwise
            // only the count is shown.
            if (milkTotals.amountSum > 0) {
                mothersMilkTextView0.setText(getContext().getString(R.string.format_times, milkTotals.count) + "\n" + Localizer.getInstance().formatCapacity(milkTotals.amountSum));
            } else {
                mothersMilkTextView0.setText(getContext().getString(R.string.format_times, milkTotals.count));
            }
            mothersMilkTextView1.setText(getContext().getString(R.string.format_time_duration_minute, leftTime));
            mothersMilkTextView2.setText(getContext().getString(R.string.format_time_duration_minute, rightTime));
        } else {
            mothersMilkGroup.setVisibility(GONE);
        }
        // Slots past the number of remaining types are hidden with GONE, and types beyond the
        // fourth are not shown; with MILK and MEAL enabled, slots 0 and 1 are filled and slots 2
        // and 3 hidden.
        for (int i = 0; i < summaryTextViews.size(); i++) {
            TextView summaryTextView = (TextView) summaryTextViews.get(i);
            if (i < enableDisplayTypes.size()) {
                summaryTextView.setText(summaryText((DisplayType) enableDisplayTypes.get(i), events));
                summaryTextView.setVisibility(VISIBLE);
            } else {
                summaryTextView.setVisibility(GONE);
            }
        }
    }

    /**
     * Meal and snack types yield a count only, and liquid types yield the count (the pair's key)
     * plus the total capacity (its value) on a second line; a type with no case returns an empty
     * string.
     */
    private String summaryText(DisplayType type, RealmResults events) {
        Localizer.CapacityUnit capacityUnit = Localizer.getInstance().capacityUnit;
        switch (type) {
            case MEAL: {
                int mealValue = BabyEvent.countMeal(events);
                return getContext().getString(R.string.format_times, mealValue);
            }
            case SNACK: {
                int snackValue = BabyEvent.countSnack(events);
                return getContext().getString(R.string.format_times, snackValue);
            }
            case MEAL2: {
                int mealValue = BabyEvent.countMeal2(events);
                return getContext().getString(R.string.format_times, mealValue);
            }
            case MILK: {
                AbstractMap.SimpleEntry milkTotals = BabyEvent.milkTotals(events, capacityUnit);
                return getContext().getString(R.string.format_times, milkTotals.getKey()) + "\n" + Localizer.getInstance().formatCapacity((int) milkTotals.getValue());
            }
            case MOTHERS_MILK: {
                BabyEvent.MilkTotals milkTotals2 = BabyEvent.breastMilkSummary(events, capacityUnit);
                int leftTime = (int) Math.round(milkTotals2.leftSum / 60.0);
                int rightTime = (int) Math.round(milkTotals2.rightSum / 60.0);
                return getContext().getString(R.string.format_summary_mothers_milk, milkTotals2.count, leftTime, rightTime);
            }
            case MILKING: {
                AbstractMap.SimpleEntry milkingTotals = BabyEvent.milkingTotals(events, capacityUnit);
                return getContext().getString(R.string.format_times, milkingTotals.getKey()) + "\n" + Localizer.getInstance().formatCapacity((int) milkingTotals.getValue());
            }
            case PUMPING: {
                AbstractMap.SimpleEntry pumpingTotals = BabyEvent.pumpingTotals(events, capacityUnit);
                return getContext().getString(R.string.format_times, pumpingTotals.getKey()) + "\n" + Localizer.getInstance().formatCapacity((int) pumpingTotals.getValue());
            }
            case DRINK: {
                AbstractMap.SimpleEntry drinkTotals = BabyEvent.drinkTotals(events, capacityUnit);
                return getContext().getString(R.string.format_times, drinkTotals.getKey()) + "\n" + Localizer.getInstance().formatCapacity((int) drinkTotals.getValue());
            }
        }
        return "";
    }

    public void updateGraph() {
        milkGraphView.setMaxAmount(weeklyMaxMilk);
        // Throws until loadMilkData has set milkEntry.
        milkGraphView.setAmount((int) milkEntry.getValue());
        milkGraphView.setAmounts(amountRecords);
        milkGraphView.invalidate();
    }

    public void loadMilkData() {
        Baby baby = DataManager.getInstance().getSelectedBaby(getContext().getApplicationContext());
        // Without a selected baby nothing is refreshed and the previous content stays.
        if (baby == null) return;
        Date thisDate = date;
        // A future day has no data yet, so its graph uses the day seven days back, at 25% opacity
        // and flagged as past; tomorrow's card graphs the same weekday of last week.
        if (DateUtils.isFuture(date)) {
            thisDate = DateUtils.addDays(date, -7);
            milkGraphView.setAlpha(0.25f);
            milkGraphView.setPast(true);
        } else {
            milkGraphView.setAlpha(1f);
            milkGraphView.setPast(false);
        }
        // Summary text always uses the card's own date, and only the graph uses thisDate; for a
        // day not in the future both queries match the same events.
        RealmResults events = RealmQueries.getInstance().queryEqualDate(baby.getEventList().where(), DateUtils.toDateInt(date)).equalTo("deleted", false).sort("datetime2").findAll();
        RealmResults weeklyEvents = RealmQueries.getInstance().queryEqualDate(baby.getEventList().where(), DateUtils.toDateInt(thisDate)).equalTo("deleted", false).sort("datetime2").findAll();
        milkEntry = BabyEvent.intakeTotals(weeklyEvents, Localizer.getInstance().capacityUnit);
        amountRecords = BabyEvent.intakeEntries(weeklyEvents);
        updateDate();
        updateSummaries(events);
        updateGraph();
    }

    /**
     * Only stores the date; loadMilkData must follow for the view to change.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public void setWeeklyMaxMilk(int weeklyMaxMilk) {
        this.weeklyMaxMilk = weeklyMaxMilk;
    }

    /**
     * Total intake of the graphed day, which is the day a week earlier when the date is in the
     * future; throws before the first load.
     */
    public int getMilkTotalAmount() {
        return (int) milkEntry.getValue();
    }
}
