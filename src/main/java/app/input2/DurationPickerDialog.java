/*
 * Shows a one-column list of durations in 5-minute steps so the user can pick how long something
 * lasted, and reports the choice in seconds to a DurationListener. onCreateView fixes a start
 * time, either a copy of the caller's startTime or the current time rounded up to the next
 * 5-minute mark. From that start it builds a list of Title/SubTitle maps: a "no recording" row,
 * then one row per step showing the length and the clock time it ends at. DurationAdapter turns
 * each map into a one- or two-line row. A tap converts the row index to seconds, notifies the
 * listener and dismisses the dialog.
 */
package app.input2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.mivavio.piyolog.R;

public class DurationPickerDialog extends DialogFragment {

    /**
     * Receives the chosen duration in seconds; the first "no recording" row reports 0.
     */
    public interface DurationListener {
        void onDurationSelected(double duration);
    }

    private ListView listView;
    /**
     * Optional anchor for the list; when null, the current time rounded up to 5 minutes is used.
     */
    private Calendar startTime;

    /**
     * Set only through setListener and cleared in onDetach; a tap while it is null just dismisses
     * the dialog.
     */
    private DurationListener listener;

    static DurationListener getListener(DurationPickerDialog dialog) { return dialog.listener; }

    public static DurationPickerDialog newInstance() {
        return new DurationPickerDialog();
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public void setListener(DurationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) { super.onAttach(context); }

    @Override
    public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_input_duration_dialog, container, false);

        listView = view.findViewById(R.id.list_view);

        Calendar calendar = new GregorianCalendar();
        if (startTime == null) {
            // Round the current time up to the next 5-minute mark
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            int min = calendar.get(Calendar.MINUTE);
            // Example: at 10:07:42 the seconds are cleared, min 7 gives x true and min 5, so 10:05
            // plus 5 becomes 10:10; at 10:15 x is false and the time stays. add carries over the
            // hour, so 10:58 becomes 11:00.
            boolean x = (min % 5) != 0;
            min = min / 5 * 5;
            calendar.set(Calendar.MINUTE, min);
            if (x) {
                calendar.add(Calendar.MINUTE, 5);
            }
        } else {
            // Cloned so the 5-minute steps below advance a copy and leave the caller's startTime
            // unchanged.
            calendar = (Calendar) startTime.clone();
        }

        List listItems = new ArrayList<>();
        Map titleMap = new HashMap<>();
        // Row 0 has an empty SubTitle, which makes the adapter render it as a single-line item.
        titleMap.put("Title", getString(R.string.fragment_input_milk_dialog_no_recording));
        titleMap.put("SubTitle", "");
        listItems.add(titleMap);

        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

        // Fixed reference for each row's elapsed minutes; calendar itself moves on in the loop.
        long startMillis = calendar.getTimeInMillis();

        // One entry per 5 minutes, up to 24 hours
        for (int i = 1; i < 12 * 24; i++) {
            // i runs from 1 to 287, so row i sits 5*i minutes after the start: 5 minutes up to
            // 1435 minutes (23 h 55 min). The list position therefore equals i.
            Map item = new HashMap<>();
            calendar.add(Calendar.MINUTE, 5);
            item.put("SubTitle", getString(R.string.format_until, timeFormat.format(calendar.getTime())));
            // Minutes come from the millisecond difference; 45 gives the minute-only format, 60
            // the hour-only format, 65 gives h 1, m 5 and the hours-and-minutes format.
            int minutes = (int) ((calendar.getTimeInMillis() - startMillis) / 60000);
            int h = minutes / 60;
            int m = minutes - h * 60;
            String title;
            if (h == 0) {
                title = getString(R.string.format_time_duration_minute, m);
            } else if (m == 0) {
                title = getString(R.string.format_time_duration_hour, h);
            } else {
                title = getString(R.string.format_time, h, m);
            }
            item.put("Title", title);
            listItems.add(item);
        }

        DurationAdapter adapter = new DurationAdapter(getActivity());
        adapter.setItems(listItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Duration in seconds
                double duration = position == 0 ? 0 : (position * 5 * 60);
                // Row p maps to p*300 seconds, matching its 5p-minute offset; row 12 gives 3600,
                // row 0 gives 0.
                if (listener != null) listener.onDurationSelected(duration);
                // Dismisses whether or not a listener was notified.
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Not restored on a later attach, so setListener has to be called again for a new
        // selection to be reported.
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_input_duration_dialog);
        return dialog;
    }

    /**
     * Serves the Title/SubTitle maps built in onCreateView; the constructor ignores its context,
     * and setItems must run before the list asks for getCount.
     */
    private class DurationAdapter extends BaseAdapter {

        private List items;

        public DurationAdapter(Context context) {
        }

        @Override
        public Map getItem(int position) {
            return (Map) items.get(position);
        }

        public void setItems(List items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            Map map = getItem(position);
            String title = (String) map.get("Title");
            String subTitle = (String) map.get("SubTitle");
            View view;

            // A null or empty SubTitle picks the one-line layout, which here is only row 0; every
            // other row gets two lines with a gray end-time subtitle.
            if (subTitle == null || subTitle.length() == 0) {
                view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                TextView title1 = view.findViewById(android.R.id.text1);
                title1.setText(title);
            } else {
                view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
                TextView title1 = view.findViewById(android.R.id.text1);
                TextView title2 = view.findViewById(android.R.id.text2);
                title1.setText(title);
                title2.setText(subTitle);
                title2.setTextColor(ResourcesCompat.getColor(getResources(), R.color.gray , null));
            }

            return view;
        }
    }
}
