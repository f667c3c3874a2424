/*
 * Edits the order and visibility of input types for the baby named by the "baby_id" intent extra.
 * The types and a visible-or-not map are loaded into EventTypeAdapter, whose up, down and
 * visibility buttons change them in memory only. The Done action saves order and visibility for
 * this baby. Up returns RESULT_CANCELED and saves nothing. When other non-deleted babies exist,
 * the options menu lets the user load one of their arrangements into the adapter, still unsaved
 * until Done. A list footer opens the custom event editor, and onResume redraws the rows.
 */
package jp.co.mivavio.piyolog.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.common.IconThemeManager;

import app.input.InputType;
import app.input.TouchFeedbackListener;

import app.model.Baby;
import app.model.DataManager;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.mivavio.piyolog.AppController;
import jp.co.mivavio.piyolog.BaseActivity;
import jp.co.mivavio.piyolog.R;

public class InputEventTypeActivity extends BaseActivity {
    private Toolbar toolbar;
    private ListView listView;

    private EventTypeAdapter adapter;

    /**
     * Baby whose settings are edited, looked up from the "baby_id" extra.
     */
    private Baby baby;
    /**
     * Other non-deleted babies in creation order. A baby's position here is its offset from
     * copyMenuIdBase in the options menu.
     */
    private ArrayList copyableBabies;

    // Menu item ids for "copy from baby" entries start here
    final int copyMenuIdBase = 398234;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_input_event_type);

        String babyId = getIntent().getStringExtra("baby_id");

        baby = DataManager.getInstance().getBaby(this, babyId);

        // The query returns every non-deleted baby sorted by creation time, the current one
        // included.
        RealmResults babies = DataManager.getInstance().getRealm().where(Baby.class)
                .equalTo("deleted", Boolean.FALSE)
                .findAll()
                .sort("createdAt");
        copyableBabies = new ArrayList<>();

        for (Baby b : (Iterable<Baby>) babies) {
            // Babies are compared by id value, which leaves the current baby out of the copy list.
            if (!b.getBabyIdValue().equals(baby.getBabyIdValue())) {
                copyableBabies.add(b);
            }
        }

        toolbar = (Toolbar) findViewById(R.id.top_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(baby.getNicknameValue());

        listView = (ListView) findViewById(R.id.list_view);
        List events = InputType.loadInputTypes(getApplicationContext(), baby.getBabyIdValue());

        // true means shown, the inverse of isHidden. The keys are the same InputType objects held
        // in the list.
        Map visibility = new HashMap<>();
        for (InputType e : (List<InputType>) events) {
            visibility.put(e, !e.isHidden(getApplicationContext(), baby.getBabyIdValue()));
        }
        adapter = new EventTypeAdapter(getApplicationContext(), events, visibility);
        listView.setAdapter(adapter);

        // The footer is a separate list row outside the adapter, so moves never reach it.
        View footerView = getLayoutInflater().inflate(R.layout.view_input_event_type_footer, listView, false);
        listView.addFooterView(footerView);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), EditCustomEventActivity.class);
                startActivity(i);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With no other baby there is nothing to copy, so the plain settings menu is used.
        // Otherwise the first item's submenu is cleared and filled with one entry per baby.
        if (copyableBabies == null || copyableBabies.size() == 0) {
            getMenuInflater().inflate(R.menu.settings_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.input_event_type_setting_menu, menu);
            SubMenu sub = menu.getItem(0).getSubMenu();
            sub.clear();
            int index = 0;
            // Each entry gets id copyMenuIdBase + index and sort order index, so the third baby in
            // copyableBabies gets copyMenuIdBase + 2.
            for (Baby b : (List<Baby>) copyableBabies) {
                sub.add(Menu.NONE, copyMenuIdBase + index, index, getString(R.string.activity_input_event_type_copy_baby_format, b.getNicknameValue()));
                index++;
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        listView.setAdapter(null);
        adapter.release();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up discards every edit. Nothing is saved and the caller gets RESULT_CANCELED.
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        } else if (id == R.id.action_done) {
            List inputTypes = adapter.getItems();
            InputType.saveOrder(getApplicationContext(), baby.getBabyIdValue(), inputTypes);
            InputType.saveVisibility(getApplicationContext(), baby.getBabyIdValue(), adapter.getVisibilityMap());
            setResult(RESULT_OK);
            finish();
            return true;
        } else {
            // This reverses the id scheme from onCreateOptionsMenu: id copyMenuIdBase + 1 gives
            // index 1. Ids outside the range, including those below the base that turn negative,
            // go to the superclass.
            int index = item.getItemId() - copyMenuIdBase;
            if (index >= 0 && index < copyableBabies.size()) {
                Baby b = (Baby) copyableBabies.get(index);
                List events = InputType.loadInputTypes(getApplicationContext(), b.getBabyIdValue());

                Map visibility = new HashMap<>();
                for (InputType e : (List<InputType>) events) {
                    visibility.put(e, !e.isHidden(getApplicationContext(), b.getBabyIdValue()));
                }
                // Copying only swaps in the other baby's list and map. Done then saves that order
                // and visibility under the current baby.
                adapter.items = events;
                adapter.visibility = visibility;
                adapter.notifyDataSetChanged();
                Toast.makeText(this, R.string.activity_input_event_type_copied, Toast.LENGTH_SHORT).show();
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows on return, for example from the custom event editor. The item list
        // itself is not reloaded here.
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds the editable order and visibility in memory. Moves and toggles change items and
     * visibility in place, and getItems/getVisibilityMap return those same objects, so the
     * activity saves what the user sees.
     */
    private static class EventTypeAdapter extends BaseAdapter {
        private List items;
        private Map visibility;

        public EventTypeAdapter(Context context, List items, Map visibility) {
            this.items = items;
            this.visibility = visibility;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            // A new row is inflated on every call, so each row's listeners are bound to the
            // position it is drawn for.
            view = inflater.inflate(R.layout.cell_input_event_type, viewGroup, false);

            final InputType inputType = (InputType) items.get(position);

            ImageView iconImageView = (ImageView) view.findViewById(R.id.menu_image_view);
            TextView titleTextView = (TextView) view.findViewById(R.id.title_text_view);

            int iconResId = IconThemeManager.getInstance().getMenuDrawableId(AppController.getInstance().getApplicationContext(), inputType);
            iconImageView.setImageResource(iconResId);
            titleTextView.setText(inputType.getLabel());

            ImageButton upButton = (ImageButton) view.findViewById(R.id.arrow_up_button);
            ImageButton downButton = (ImageButton) view.findViewById(R.id.arrow_down_button);
            final ImageButton visibilityButton = (ImageButton) view.findViewById(R.id.visibility_button);
            // Every item needs an entry in the map, because the stored Boolean is unboxed here and
            // a missing key would fail.
            visibilityButton.setSelected((boolean) visibility.get(inputType));

            upButton.setOnTouchListener(new TouchFeedbackListener());
            upButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveUp(position);
                }
            });

            downButton.setOnTouchListener(new TouchFeedbackListener());
            downButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveDown(position);
                }
            });

            visibilityButton.setOnTouchListener(new TouchFeedbackListener());
            visibilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the row's state directly and records it in the map without redrawing
                    // the list. Selected means visible.
                    visibilityButton.setSelected(!visibilityButton.isSelected());
                    visibility.put(inputType, visibilityButton.isSelected());
                }
            });

            return view;
        }

        /**
         * Removes the item, reinserts it one slot earlier, then redraws. For [A, B, C], moveUp(2)
         * gives [A, C, B]. The first row cannot move up.
         */
        public void moveUp(int position) {
            if (position == 0) {
                return;
            }

            InputType item = (InputType) getItem(position);
            items.remove(position);
            items.add(position - 1, item);
            notifyDataSetChanged();
        }

        /**
         * Mirror of moveUp: for [A, B, C], moveDown(0) gives [B, A, C], and the last row stays
         * where it is.
         */
        public void moveDown(int position) {
            if (position == (getCount() - 1)) {
                return;
            }

            InputType item = (InputType) getItem(position);
            items.remove(position);
            items.add(position + 1, item);
            notifyDataSetChanged();
        }

        public List getItems() {
            return items;
        }

        public Map getVisibilityMap() {
            return visibility;
        }

        public void release() {

        }
    }
}
