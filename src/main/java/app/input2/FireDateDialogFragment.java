/*
 * Lets the user pick a fire date for a baby from a list of times spaced five minutes apart, with a
 * first row that clears the date. onCreateView rounds the current time up to a five-minute
 * boundary, then builds 288 rows: the clear row plus 287 times, each labelled with how long it is
 * after baseTime. Tapping a row stores the chosen time, or 0 for the clear row, through
 * MilkSpanManager, notifies the listener and dismisses. The list opens scrolled to the stored fire
 * date when that date is later than the rounded start. setBaseTime and setListener must be called
 * before the view is built for them to take effect.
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

import app.model.Baby;
import app.model.DataManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.timer.MilkSpanManager;

public class FireDateDialogFragment extends DialogFragment {

	private Baby span;
	private ListView listView;
	private FireDateDialogFragment.OnFireDateSelectedListener listener;
	/**
	 * The reference point for the "after" subtitles; when it is not set, it defaults to the
	 * rounded start time.
	 */
	private Calendar baseTime;

	public static FireDateDialogFragment newInstance(final Baby span) {
		FireDateDialogFragment instance = new FireDateDialogFragment();
		instance.span = span;
		Bundle args = new Bundle();
		args.putString("babyId", span.getBabyIdValue());
		instance.setArguments(args);
		return instance;
	}

	public void setBaseTime(final Calendar baseTime) {
		this.baseTime = baseTime;
	}

	public void setListener(final FireDateDialogFragment.OnFireDateSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance finds its baby again by the id in the arguments.
		if (span == null && getArguments() != null) {
			span = DataManager.getInstance().getBaby(getContext(), getArguments().getString("babyId"));
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_input_milk_span_fire_date, container, false);

		listView = (ListView) view.findViewById(R.id.list_view);
		Calendar startTime = new GregorianCalendar();
		// A minute that is not a multiple of five is floored and then moved up by five. For
		// example, 10:07:40 becomes 10:05:00 and then 10:10:00, while 10:05:30 becomes 10:05:00
		// because only the seconds are cleared.
		boolean checkMinutes = startTime.get(Calendar.MINUTE) % 5 != 0;
		startTime.set(Calendar.MILLISECOND, 0 );
		startTime.set(Calendar.SECOND, 0 );
		startTime.set(Calendar.MINUTE, 5 * (startTime.get(Calendar.MINUTE) / 5));
		if (checkMinutes) {
			startTime.add(Calendar.MINUTE, 5);
		}

		// The clone is taken before the loop advances startTime; row positions are counted from
		// this copy.
		final Calendar baseCalendar = (Calendar) startTime.clone();
		if (baseTime == null) {
			baseTime = (Calendar) startTime.clone();
		}

		List<Map<String,String>> items = new ArrayList<>();

		// Row 0 has an empty subtitle, so the adapter draws it with the single-line layout.
		Map<String,String> item = new HashMap<>();
		item.put("Title", getString(R.string.fragment_input_milk_span_fire_date_none_title));
		item.put("SubTitle", "");
		items.add(item);

		DateFormat df = android.text.format.DateFormat.getTimeFormat(getActivity());
		// There are 288 rows, which is 24 hours at 12 rows per hour. The loop starts at 1 and
		// advances before formatting, so row i is the base plus i times five minutes, and the base
		// time itself is never listed.
		int MAX_LIST = 24 * 12; // 24 hours 12(60/5) entries
		for (int i=1; i<MAX_LIST; i++) {
			item = new HashMap<>();
			startTime.add(Calendar.MINUTE, 5);

			item.put("Title", df.format(startTime.getTime()));

			// For example, with baseTime at 10:10 and a row at 12:25, the difference is 135
			// minutes. That gives 2 hours and 15 minutes, so format_time_after is used; a row at
			// 10:40 uses format_minute_after with 30, and a row at 12:10 uses format_hour_after
			// with 2.
			long diff = startTime.getTimeInMillis() - baseTime.getTimeInMillis();
			int diffMinutes = (int) (diff / (60 * 1000));
			int diffHours = diffMinutes / 60;
			diffMinutes = diffMinutes - (diffHours * 60);
			String result;
			if (diffHours == 0) {
				result = getString(R.string.format_minute_after, diffMinutes);
			} else if (diffMinutes == 0) {
				result = getString(R.string.format_hour_after, diffHours);
			} else {
				result = getString(R.string.format_time_after, diffHours, diffMinutes);
			}

			item.put("SubTitle", result);

			items.add(item);
		}

		FireTimeAdapter adapter = new FireTimeAdapter(getActivity());
		adapter.setItems(items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

				if (position == 0) {
					MilkSpanManager.getInstance().setFireDate(span, 0);
				} else {
					// Position maps back to the same offset the row was built with. The largest
					// value, 287 × 300000 = 86,100,000 ms, fits in an int.
					long time = baseCalendar.getTimeInMillis() + (position * 5 * 60 * 1000);
					MilkSpanManager.getInstance().setFireDate(span, time);
				}

				if (listener != null) {
					listener.onFireDateSelected();
				}
				dismiss();
			}
		});

		// For example, a stored date 30 minutes after the base gives selection 6, which is the row
		// for base plus 30 minutes. A date at or before the base, including 0, leaves the list at
		// the top.
		long dateTime = MilkSpanManager.getInstance().getFireDate(span);
		if (dateTime > baseCalendar.getTimeInMillis()) {
			int selection  = (int) ((dateTime - baseCalendar.getTimeInMillis()) / (5 * 60 * 1000));
			listView.setSelection(selection);
		}

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.fragment_input_milk_span_fire_date);
		return dialog;
	}

	public interface OnFireDateSelectedListener {
		void onFireDateSelected();
	}

	/**
	 * A row with a null or empty subtitle uses the one-line platform layout, and any other row
	 * uses the two-line layout with a gray subtitle. A new row is inflated on each call.
	 */
	private class FireTimeAdapter extends BaseAdapter {

		private List<Map<String,String>> items;

		public FireTimeAdapter(Context context) {
		}

		@Override
		public int getCount() {
			// setItems must run before the adapter is attached, because the count is read from the
			// list it sets.
			return items.size();
		}

		@Override
		public Map<String,String> getItem(int p) {
			return items.get(p);
		}

		@Override
		public long getItemId(int p) {
			return p;
		}

		public void setItems(List<Map<String,String>> items) {
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			Map<String, String> item = getItem(position);
			String title = item.get("Title");
			String subTitle = item.get("SubTitle");
			View row = null;

			if (subTitle == null || subTitle.length() == 0) {
				row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
				TextView tv = (TextView) row.findViewById(android.R.id.text1);
				tv.setText(title);
			} else {
				row = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
				TextView tv1 = (TextView) row.findViewById(android.R.id.text1);
				TextView tv2 = (TextView) row.findViewById(android.R.id.text2);
				tv1.setText(title);
				tv2.setText(subTitle);
				final int gray;
				gray = ResourcesCompat.getColor(getResources(), R.color.gray, null);
				tv2.setTextColor(gray);
			}
			return row;
		}
	}
}
