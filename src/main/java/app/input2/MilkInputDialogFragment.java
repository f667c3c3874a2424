/*
 * Shows a list of milk amounts in the user's capacity unit and reports the tapped amount to a
 * listener as a whole number of millilitres. The list opens near the last amount chosen for the
 * current milk type, which is kept in SharedPreferences under a key for each type. amountAt maps a
 * row index to an amount, both when the list is built and when a tap is handled, so the rows and
 * the reported values always match. The listener comes from the host context in onAttach or from
 * setListener. setMilkType must be called before the view is created, because it changes the
 * title, the first row and the preference key.
 */
package app.input2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import app.common.Localizer;
import app.model.EventType;

import jp.co.mivavio.piyolog.AppController;
import jp.co.mivavio.piyolog.R;

public class MilkInputDialogFragment extends DialogFragment {

	/**
	 * Set in onAttach and cleared in onDetach. While it is null, the last input is read through
	 * the application context, and storing is skipped.
	 */
	private Context context;
	private TextView titleView;
	private ListView listView;
	private int amount;
	private MilkInputDialogFragment.OnAmountSelectedListener listener;
	private EventType milkType = EventType.MILK;
	/**
	 * This is only ever set to true, so calling setMilkType again with another type leaves it on.
	 */
	private boolean mothersMilk = false;

	public static MilkInputDialogFragment newInstance(final int amount) {
		MilkInputDialogFragment instance = new MilkInputDialogFragment();
		Bundle args = new Bundle();
		args.putInt("amount", amount);
		instance.setArguments(args);
		return instance;
	}

	private float readLastInput(final Context param) {
		if (param == null) {
			return 0;
		}
		SharedPreferences prefs = param.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
		return prefs.getFloat(getLastInputKey(), 0);
	}

	/**
	 * For example, the key is "last_input_MILK", so each milk type remembers its own last amount.
	 */
	private String getLastInputKey() {
		return "last_input_" + milkType.name();
	}

	private void storeLastInput(final Context param, final float amount) {
		if (param == null) {
			return;
		}
		SharedPreferences prefs = param.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
		prefs.edit().putFloat(getLastInputKey(), amount).apply();
	}

	/**
	 * For millilitres, indices 0 to 3 give 0, 5, 10 and 15, and from index 4 the value is (index -
	 * 2) × 10, so 4 gives 20 and 52 gives 500. For ounces, the value is index × 0.5, so 20 gives
	 * 10.0. Any other unit gives 0.
	 */
	private double amountAt(final int index) {
		double multiplier;
		switch (Localizer.getInstance().capacityUnit) {
			case ML:
				if (index < 4) {
					multiplier = 5;
					break;
				}
				return (index - 2) * 10.0;
			case OZ:
				multiplier = 0.5;
				break;
			default:
				return 0;
		}
		return index * multiplier;
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		this.context = context;
		if (context instanceof MilkInputDialogFragment.OnAmountSelectedListener) {
			this.listener = (MilkInputDialogFragment.OnAmountSelectedListener) context;
		}
	}

	public void setListener(final MilkInputDialogFragment.OnAmountSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			amount = getArguments().getInt("amount", 0);
		}
	}

	public void setMilkType(final EventType milkType) {
		this.milkType = milkType;
		if (this.milkType == EventType.MOTHERS_MILK) {
			mothersMilk = true;
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_input_milk_dialog, container, false);

		List<String> amountList = new ArrayList<>();
		int selectedPos = 0;

		Localizer.getInstance().getCapacityUnitSymbol();
		int count = 0;
		switch (Localizer.getInstance().capacityUnit) {
			case ML:
				// The loop includes count, so there are 53 rows from 0 to 500 ml, or 21 rows from
				// 0 to 10 oz. Any other unit leaves count at 0 and a single row.
				count = 52;
				break;
			case OZ:
				count = 20;
				break;
		}

		Context ctx = (context == null) ? AppController.getInstance().getApplicationContext() : context;
		float lastAmount = readLastInput(ctx);

		for (int i=0; i<=count; i+=1) {
			double savedAmount = amountAt(i);
			String listEntry;
			// For mother's milk, row 0 still stands for amount 0 but is labelled as no recording.
			if (i == 0 && mothersMilk) {
				// first entry means no recording for mother's milk
				listEntry = getString(R.string.fragment_input_milk_dialog_no_recording);
			} else {
				listEntry = Localizer.getInstance().formatCapacityValue(savedAmount);
			}

			amountList.add(listEntry);

			// This holds for every amount below the last input plus 0.1, so selectedPos ends at
			// the last such row. For example, a last input of 120 ml gives index 14, since (14 -
			// 2) × 10 = 120, and the scroll then starts at index 10, which is 80 ml.
			if (savedAmount - lastAmount < 0.1) {
				selectedPos = i;
			}
		}

		selectedPos -= 4; // scroll a few rows above the last input
		if (selectedPos < 0) {
			selectedPos = 0;
		}

		titleView = (TextView) view.findViewById(R.id.title_text_view);
		titleView.setText(milkType.getLabel());

		listView = (ListView) view.findViewById(R.id.list_view);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		ListAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, amountList);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

				// Nothing is stored or reported without a listener, but dismiss() still runs.
				if (listener != null) {
					// The tapped position is passed straight to amountAt, so it yields the same
					// amount the row shows.
					double res = amountAt(position + 0);
					storeLastInput(context, (float) res);
					// Ounce amounts are converted with ozToMl. Millilitre amounts are all whole
					// numbers from amountAt, so the int cast loses nothing.
					int intAmount = (Localizer.getInstance().capacityUnit == Localizer.CapacityUnit.OZ) ? Localizer.getInstance().ozToMl(res) : (int) res;
					listener.onAmountSelected(intAmount);
				}
				dismiss();
			}

		});

		listView.setSelection(selectedPos);

		return view;
	}

	@Override
	public void onDetach() {
		// listView is set in onCreateView, so this relies on the view having been created before
		// detach.
		super.onDetach();
		context = null;
		listener = null;
		listView.setAdapter(null);
		listView.setOnItemClickListener(null);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.fragment_input_milk_dialog);
		return dialog;
	}

	public interface OnAmountSelectedListener {
		void onAmountSelected(int amount);
	}

}
