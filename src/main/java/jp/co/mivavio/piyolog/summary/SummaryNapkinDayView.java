/*
 * Shows one day's pee and poo record for the selected baby: a date label coloured by weekday, two
 * count labels and a NapkinGraphView. setDate stores the day and calls refresh. refresh queries
 * the baby's non-deleted pee and poo events for that day, fills the labels, then hands mode, date,
 * past flag and events to the graph before invalidating it. When the day lies in the future,
 * refresh queries the same weekday one week earlier instead, fades the graph to 25% and shows zero
 * counts. setMode only stores the mode for the next refresh, while applyMode redraws the graph at
 * once.
 */
package jp.co.mivavio.piyolog.summary;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.summary.BaseSummaryFragment;

import app.common.DateUtils;
import app.common.Localizer;
import app.common.RealmQueries;

import app.model.Baby;
import app.model.BabyEvent;
import app.model.DataManager;
import app.model.EventType;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;

import jp.co.mivavio.piyolog.R;

public class SummaryNapkinDayView extends RelativeLayout {

    private TextView dateTextView;
    private NapkinGraphView napkinGraphView;
    private RelativeLayout dateLayout;
    private TextView peeTextView;
    private TextView pooTextView;
    private Date date;
    /**
     * Mode handed to the graph on every refresh; it starts as the time mode of
     * BaseSummaryFragment.
     */
    private int mode = BaseSummaryFragment.TIME_MODE;
    /**
     * Result of the latest refresh; it stays null until a baby is selected, and updateSummaryText
     * then shows zero counts.
     */
    private RealmResults<BabyEvent> events;
    /**
     * True while events hold last week's data for a future day; the labels then show zero instead
     * of those counts.
     */
    private boolean past = false;

    // ---------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------

    public SummaryNapkinDayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SummaryNapkinDayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating in the constructor makes the child views exist before setDate or applyMode can
        // touch them.
        initViews(context);
    }

    public void setDate(Date date) {
        this.date = date;
        refresh();
    }
    /**
     * Takes effect only at the next refresh; applyMode is the call that redraws straight away.
     */
    public void setMode(int mode){
        this.mode = mode;
    }

    // ---------------------------------------------------------
    // View initialization
    // ---------------------------------------------------------

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.view_summary_napkin_day, this);

        dateTextView = (TextView)v.findViewById(R.id.date_text_view);
        napkinGraphView = (NapkinGraphView)v.findViewById(R.id.napkin_graph_view);
        dateLayout= (RelativeLayout)v.findViewById(R.id.date_layout);

        peeTextView = (TextView)v.findViewById(R.id.summary_pee_text_view);
        pooTextView = (TextView)v.findViewById(R.id.summary_poo_text_view);

    }

    private void updateSummaryText(){

        // Date
        Calendar c = Calendar.getInstance();
        // date must already be set when this runs; Calendar.MONTH is zero-based, hence the +1
        // (March gives 2, shown as 3).
        c.setTime(date);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        if(Localizer.getInstance().isJapanese) {
            dateTextView.setText(Localizer.getInstance().formatMonthDayShort(month, day));
        }else{
            dateTextView.setText(Localizer.getInstance().formatMonthDay(month, day));
        }
        // The label colour follows DAY_OF_WEEK, so a Sunday label gets the Sunday colour of
        // DateUtils.Weekday.
        DateUtils.Weekday weekday = DateUtils.Weekday.fromCalendarDay(c.get(Calendar.DAY_OF_WEEK));
        dateTextView.setTextColor(weekday.getColor(getContext()));

        // Pee and poo times
        if (events !=null && !past) {

            // The key holds the pee count and the value holds the poo count, both taken from the
            // events of this refresh.
            AbstractMap.SimpleEntry<Integer, Integer> peeAndPooCount = BabyEvent.peeAndPooCounts(events);
            peeTextView.setText(getContext().getString(R.string.format_times, peeAndPooCount.getKey()));
            pooTextView.setText(getContext().getString(R.string.format_times,  peeAndPooCount.getValue()));
        }else{
            peeTextView.setText(getContext().getString(R.string.format_times,  0));
            pooTextView.setText(getContext().getString(R.string.format_times,  0));
        }
    }

    public void applyMode(int mode){
        this.mode = mode;
        napkinGraphView.setMode(mode);
        napkinGraphView.invalidate();
    }


    public void refresh(){
        Log.d("Summary", "napkin day view update");

        // get events
        Baby baby = DataManager.getInstance().getSelectedBaby(getContext().getApplicationContext());

        // Without a selected baby nothing is queried, and the labels and graph keep their previous
        // content.
        if(baby == null) {
            return;
        }
        // A future day has no records yet, so the same weekday a week earlier stands in: next
        // Friday shows last Friday's events.
        if(DateUtils.isFuture(date)) {

            // past week
            past = true;

            Date beginDate = DateUtils.addDays(date , - 7);

            // sort events
            String fields[] = {"datetime2", "createdAt"};
            // Ordering by datetime2 and then by createdAt keeps events with equal times in the
            // order they were entered.
            Sort sort[] = {Sort.ASCENDING, Sort.ASCENDING};

            events = RealmQueries.getInstance()
                    .queryEqualDate(baby.getEventList().where(), DateUtils.toDateInt(beginDate))
                    .beginGroup()
                    .equalTo("typeRawValue", EventType.PEE.getRawValue())
                    .or()
                    .equalTo("typeRawValue", EventType.POO.getRawValue())
                    .endGroup()
                    .equalTo("deleted", false)
                    .sort(fields, sort)
                    .findAll();
            napkinGraphView.setAlpha(0.25f);
        }else {

            // this week
            past = false;

            // sort events
            String fields[] = {"datetime2", "createdAt"};
            Sort sort[] = {Sort.ASCENDING, Sort.ASCENDING};

            events = RealmQueries.getInstance()
                    .queryEqualDate(baby.getEventList().where(), DateUtils.toDateInt(date))
                    .beginGroup()
                    .equalTo("typeRawValue", EventType.PEE.getRawValue())
                    .or()
                    .equalTo("typeRawValue", EventType.POO.getRawValue())
                    .endGroup()
                    .equalTo("deleted", false)
                    .sort(fields, sort)
                    .findAll();
            napkinGraphView.setAlpha(1.0f);
        }

        // Runs after the query so the counts use the new events and past flag.
        updateSummaryText();

        napkinGraphView.setMode(mode);
        napkinGraphView.setDate(date);
        napkinGraphView.setPast(past);
        napkinGraphView.setEvents(events);
        // The graph receives all four values before invalidate, so the next draw uses one
        // consistent state.
        napkinGraphView.invalidate();

    }
}
