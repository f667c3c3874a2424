/*
 * Lets the user choose which meal entry types appear in each of three summary modes (amount, time,
 * graph) and which mode is active. onCreate builds one checked map per mode from DisplayType's
 * full and enabled lists and hands each map to its adapter. Row taps change those maps in place,
 * and the done menu item passes them to DisplayType's save methods. The mode buttons instead write
 * the chosen mode straight to SharedPreferences and call refreshModeViews, which shows one list at
 * a time. So the mode survives leaving with the up button, while list edits are kept only on done.
 */
package jp.co.mivavio.piyolog.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.input.DisplayType;
import app.input.InputType;
import app.input.TouchFeedbackListener;

import app.common.IconThemeManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.mivavio.piyolog.AppController;
import jp.co.mivavio.piyolog.BaseActivity;
import jp.co.mivavio.piyolog.R;

public class MealSettingActivity extends BaseActivity {

    private Toolbar toolbar;
    private Button amountButton;
    private Button timeButton;
    private Button graphButton;
    private ListView amountListView;
    private ListView timeListView;
    private ListView graphListView;

    private AmountAdapter amountAdapter;
    private TimeAdapter timeAdapter;
    private GraphAdapter graphAdapter;

    /**
     * Current summary mode: 0 is amount, 1 is time, 2 is graph. It mirrors the int stored under
     * "meal_summary_mode", and refreshModeViews reads it to decide which list and button to show.
     */
    private int summaryMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meal_setting);

        toolbar = findViewById(R.id.top_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.activity_meal_setting_title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        amountButton = findViewById(R.id.meal_summary_mode_amount_button);
        timeButton = findViewById(R.id.meal_summary_mode_time_button);
        graphButton = findViewById(R.id.meal_summary_mode_graph_button);

        amountListView = findViewById(R.id.list_view);
        timeListView = findViewById(R.id.time_list_view);
        graphListView = findViewById(R.id.graph_list_view);

        // Every amount type gets an entry, true only when it is in the enabled list. Because of
        // this, the adapter can unbox checkedMap.get(type) for each row. A type with no entry
        // would throw NullPointerException on unboxing.
        DisplayType[] allTypes = DisplayType.getAmountTypes();

        List<DisplayType> enabledTypes = DisplayType.getEnabledAmountTypes(getApplicationContext());

        Map<DisplayType, Boolean> checkedMap = new HashMap<>();
        for (DisplayType type : allTypes) {
            checkedMap.put(type, enabledTypes.contains(type) ? true : false);
        }

        // The adapter keeps this same map object rather than a copy of its contents. So the
        // toggles it makes are exactly what getCheckedMap later hands to saveAmountTypes.
        amountAdapter = new AmountAdapter(getApplicationContext(), checkedMap);
        amountListView.setAdapter(amountAdapter);

        // Same construction for the time types: the full list from getTimeTypes, checked where
        // getEnabledTimeTypes contains the type.
        DisplayType[] allTypes2 = DisplayType.getTimeTypes();

        List<DisplayType> enabledTypes2 = DisplayType.getEnabledTimeTypes(getApplicationContext());

        Map<DisplayType, Boolean> checkedMap2 = new HashMap<>();
        for (DisplayType type : allTypes2) {
            checkedMap2.put(type, enabledTypes2.contains(type) ? true : false);
        }

        timeAdapter = new TimeAdapter(getApplicationContext(), checkedMap2);
        timeListView.setAdapter(timeAdapter);

        // Same construction for the graph types, with the entries checked from
        // getEnabledGraphTypes.
        DisplayType[] allTypes3 = DisplayType.getGraphTypes();

        List<DisplayType> enabledTypes3 = DisplayType.getEnabledGraphTypes(getApplicationContext());

        Map<DisplayType, Boolean> checkedMap3 = new HashMap<>();
        for (DisplayType type : allTypes3) {
            checkedMap3.put(type, enabledTypes3.contains(type) ? true : false);
        }

        graphAdapter = new GraphAdapter(getApplicationContext(), checkedMap3);
        graphListView.setAdapter(graphAdapter);

        // Each mode button stores its index at once with apply(), which updates the in-memory
        // preferences and writes to disk in the background. It then updates the field and the
        // views. Unlike the list toggles, this choice is not held back until done.
        amountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
                prefs.edit().putInt("meal_summary_mode", 0).apply();
                summaryMode = 0;
                refreshModeViews();
            }
        });

        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
                prefs.edit().putInt("meal_summary_mode", 1).apply();
                summaryMode = 1;
                refreshModeViews();
            }
        });

        graphButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
                prefs.edit().putInt("meal_summary_mode", 2).apply();
                summaryMode = 2;
                refreshModeViews();
            }
        });

        // Restores the last chosen mode, falling back to 0 (amount) when the key was never
        // written. This runs after every view field is bound, so refreshModeViews can touch all
        // six views.
        SharedPreferences prefs = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        summaryMode = prefs.getInt("meal_summary_mode", 0);
        refreshModeViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up/home finishes without calling any save method, so toggles made in the three lists
            // are dropped. Only the summary mode, already stored by its button, is kept.
            finish();
            return true;
        }

        if (id == R.id.action_done) {
            // All three maps are saved, whichever mode is currently shown, so edits made in a
            // hidden list are saved too.
            DisplayType.saveAmountTypes(amountAdapter.getCheckedMap());
            DisplayType.saveTimeTypes(timeAdapter.getCheckedMap());
            DisplayType.saveGraphTypes(graphAdapter.getCheckedMap());
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        amountListView.setAdapter(null);
        amountAdapter.release();
        super.onDestroy();
    }

    /**
     * Shows one of the three lists and selects the matching button. Cases 0 and 1 break out of the
     * switch so the graph list is hidden by the last line, while case 2 shows the graph list and
     * returns early. An unknown value, for example a stored 3, returns without touching any view,
     * leaving whatever visibility the layout started with.
     */
    private void refreshModeViews() {
        switch (summaryMode) {
            case 0:
                amountButton.setSelected(true);
                timeButton.setSelected(false);
                graphButton.setSelected(false);
                amountListView.setVisibility(View.VISIBLE);
                timeListView.setVisibility(View.INVISIBLE);
                break;
            case 1:
                amountButton.setSelected(false);
                timeButton.setSelected(true);
                graphButton.setSelected(false);
                amountListView.setVisibility(View.INVISIBLE);
                timeListView.setVisibility(View.VISIBLE);
                break;
            case 2:
                amountButton.setSelected(false);
                timeButton.setSelected(false);
                graphButton.setSelected(true);
                amountListView.setVisibility(View.INVISIBLE);
                timeListView.setVisibility(View.INVISIBLE);
                graphListView.setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
        graphListView.setVisibility(View.INVISIBLE);
    }

    /**
     * One row per amount type, in the order of getAmountTypes(); position is the index into that
     * array in getItem and getView. selectedCount tracks how many map entries are true, and taps
     * keep it from going above 4.
     */
    private static class AmountAdapter extends BaseAdapter {

        private Map<DisplayType, Boolean> checkedMap;
        private int selectedCount;

        public Map<DisplayType, Boolean> getCheckedMap() { return checkedMap; }

        /**
         * Counts the entries that start as true. For example, a map with 3 of 5 types true gives
         * selectedCount 3, so one more type can be turned on before the limit. The constructor
         * does not enforce the cap: if more than 4 are true, new checks are refused until enough
         * are unchecked to bring the count below 4.
         */
        public AmountAdapter(final Context context, Map<DisplayType, Boolean> checkedMap) {
            this.checkedMap = checkedMap;
            selectedCount = 0;
            for (DisplayType type : DisplayType.getAmountTypes()) {
                if (checkedMap.get(type)) {
                    selectedCount++;
                }
            }
        }

        public void release() {
        }

        @Override
        public int getCount() {
            return DisplayType.getAmountTypes().length;
        }

        @Override
        public Object getItem(int position) {
            return DisplayType.getAmountTypes()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // A fresh cell is inflated on every call instead of reusing convertView. So each click
            // listener below is bound to this row's own button and captured type.
            convertView = inflater.inflate(R.layout.cell_input_event_type, parent, false);

            final DisplayType type = DisplayType.getAmountTypes()[position];

            ImageView menuImageView = convertView.findViewById(R.id.menu_image_view);
            TextView titleTextView = convertView.findViewById(R.id.title_text_view);

            // The icon comes from IconThemeManager for the InputType that matches the type's event
            // type, and the title is that event type's label.
            menuImageView.setImageResource(IconThemeManager.getInstance().getMenuDrawableId(parent.getContext(), InputType.fromEventType(type.getEventType())));

            titleTextView.setText(type.getEventType().getLabel());

            // The shared cell layout's arrow buttons are hidden, so rows on this screen only
            // toggle visibility.
            ImageButton arrowUpButton = convertView.findViewById(R.id.arrow_up_button);
            arrowUpButton.setVisibility(View.GONE);

            ImageButton arrowDownButton = convertView.findViewById(R.id.arrow_down_button);
            arrowDownButton.setVisibility(View.GONE);

            final ImageButton visibilityButton = convertView.findViewById(R.id.visibility_button);
            // The button's selected state is taken from the map each time the row is built. The
            // map, not the view, is what holds the choice when rows are rebuilt on scroll.
            visibilityButton.setSelected(checkedMap.get(type));
            visibilityButton.setOnTouchListener(new TouchFeedbackListener());
            visibilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unchecking always succeeds. Checking is refused with a toast when 4 types
                    // are already selected, and the button, map and count stay unchanged. For
                    // example, with a count of 4, tapping an unchecked row shows the message;
                    // unchecking one row drops the count to 3, and the next check brings it back
                    // to 4.
                    if (visibilityButton.isSelected()) {
                        visibilityButton.setSelected(false);
                        checkedMap.put(type, false);
                        selectedCount--;
                    } else {
                        if (selectedCount >= 4) {
                            Toast.makeText(AppController.getInstance().getApplicationContext(), R.string.activity_meal_setting_too_many_message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        visibilityButton.setSelected(true);
                        checkedMap.put(type, true);
                        selectedCount++;
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Builds the rows for the time types exactly as AmountAdapter does, over getTimeTypes(), but
     * with no limit on how many can be checked.
     */
    private static class TimeAdapter extends BaseAdapter {

        private Map<DisplayType, Boolean> checkedMap;
        private int selectedCount;

        public Map<DisplayType, Boolean> getCheckedMap() { return checkedMap; }

        public TimeAdapter(final Context context, Map<DisplayType, Boolean> checkedMap) {
            this.checkedMap = checkedMap;
            selectedCount = 0;
            for (DisplayType type : DisplayType.getTimeTypes()) {
                if (checkedMap.get(type)) {
                    selectedCount++;
                }
            }
        }

        @Override
        public int getCount() {
            return DisplayType.getTimeTypes().length;
        }

        @Override
        public Object getItem(int position) {
            return DisplayType.getTimeTypes()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            convertView = inflater.inflate(R.layout.cell_input_event_type, parent, false);

            final DisplayType type = DisplayType.getTimeTypes()[position];

            ImageView menuImageView = convertView.findViewById(R.id.menu_image_view);
            TextView titleTextView = convertView.findViewById(R.id.title_text_view);

            menuImageView.setImageResource(IconThemeManager.getInstance().getMenuDrawableId(parent.getContext(), InputType.fromEventType(type.getEventType())));

            titleTextView.setText(type.getEventType().getLabel());

            ImageButton arrowUpButton = convertView.findViewById(R.id.arrow_up_button);
            arrowUpButton.setVisibility(View.GONE);

            ImageButton arrowDownButton = convertView.findViewById(R.id.arrow_down_button);
            arrowDownButton.setVisibility(View.GONE);

            final ImageButton visibilityButton = convertView.findViewById(R.id.visibility_button);
            visibilityButton.setSelected(checkedMap.get(type));
            visibilityButton.setOnTouchListener(new TouchFeedbackListener());
            visibilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every tap flips the button state and the map entry together; there is no
                    // cap, so any number of time types may be enabled.
                    if (visibilityButton.isSelected()) {
                        visibilityButton.setSelected(false);
                        checkedMap.put(type, false);
                        selectedCount--;
                    } else {
                        visibilityButton.setSelected(true);
                        checkedMap.put(type, true);
                        selectedCount++;
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Builds the rows for the graph types the same way, over getGraphTypes(), again with no limit
     * on how many are checked.
     */
    private static class GraphAdapter extends BaseAdapter {

        private Map<DisplayType, Boolean> checkedMap;
        private int selectedCount;

        public Map<DisplayType, Boolean> getCheckedMap() { return checkedMap; }

        public GraphAdapter(final Context context, Map<DisplayType, Boolean> checkedMap) {
            this.checkedMap = checkedMap;
            selectedCount = 0;
            for (DisplayType type : DisplayType.getGraphTypes()) {
                if (checkedMap.get(type)) {
                    selectedCount++;
                }
            }
        }

        @Override
        public int getCount() {
            return DisplayType.getGraphTypes().length;
        }

        @Override
        public Object getItem(int position) {
            return DisplayType.getGraphTypes()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            convertView = inflater.inflate(R.layout.cell_input_event_type, parent, false);

            final DisplayType type = DisplayType.getGraphTypes()[position];

            ImageView menuImageView = convertView.findViewById(R.id.menu_image_view);
            TextView titleTextView = convertView.findViewById(R.id.title_text_view);

            menuImageView.setImageResource(IconThemeManager.getInstance().getMenuDrawableId(parent.getContext(), InputType.fromEventType(type.getEventType())));

            titleTextView.setText(type.getEventType().getLabel());

            ImageButton arrowUpButton = convertView.findViewById(R.id.arrow_up_button);
            arrowUpButton.setVisibility(View.GONE);

            ImageButton arrowDownButton = convertView.findViewById(R.id.arrow_down_button);
            arrowDownButton.setVisibility(View.GONE);

            final ImageButton visibilityButton = convertView.findViewById(R.id.visibility_button);
            visibilityButton.setSelected(checkedMap.get(type));
            visibilityButton.setOnTouchListener(new TouchFeedbackListener());
            visibilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips the button and the map entry together. Both stay in step
                    // because the map value set the button's initial state above.
                    if (visibilityButton.isSelected()) {
                        visibilityButton.setSelected(false);
                        checkedMap.put(type, false);
                        selectedCount--;
                    } else {
                        visibilityButton.setSelected(true);
                        checkedMap.put(type, true);
                        selectedCount++;
                    }
                }
            });

            return convertView;
        }
    }
}
