/*
 * Shows a dialog holding a list of temperatures in the unit set in Localizer and reports the
 * tapped one through TemperatureListener before closing; Fahrenheit picks are first passed through
 * fahrenheitToCelsius. newInstance stores a starting temperature in the arguments, onCreate reads
 * it back into a field, and onCreateView builds the rows and scrolls to the row nearest that
 * value.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.common.Localizer;

import jp.co.mivavio.piyolog.R;

public class TemperatureInputFragment extends androidx.fragment.app.DialogFragment {
	private TemperatureListener listener;
	private Context context;

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		this.context = context;

		if (context instanceof TemperatureListener) {
			this.listener = (TemperatureListener) context;
		}
	}

	public interface TemperatureListener {
		void onTemperatureSelected(double temperature);
	}

	// For initial data
	static final String ARGUMENT_TEMPERATURE = "temperature";
	/**
	 * Starting value from the arguments; 0 or below means none was given, and the list then opens
	 * at a fixed row.
	 */
	private double temperature;
	private ListView listView;

	/**
	 * Instantiate a new fragment and specify initial parameters
	 */
	public static TemperatureInputFragment newInstance(double temperature) {
        TemperatureInputFragment fragment = new TemperatureInputFragment();

        Bundle args = new Bundle();
		args.putDouble(ARGUMENT_TEMPERATURE, temperature);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(TemperatureListener listener) {
        this.listener = listener;
    }

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			this.temperature = getArguments().getDouble(ARGUMENT_TEMPERATURE);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_input_temperature_dialog, container, false);

		List temperatureStringArray = new ArrayList<>();

		// Values are kept in integer tenths of a degree: 350 to 420 gives 71 rows from 35.0 to
		// 42.0, and for Fahrenheit 950 to 1050 gives 101 rows from 95.0 to 105.0; the default rows
		// 15 and 30 show 36.5 and 98.0.
		int centigradeInitial = 350;
		int centigradeLast = 420;
		int initialListViewPosition = 15;
		switch (Localizer.getInstance().temperatureUnit) {
			case FAHRENHEIT:
				centigradeInitial = 950;
				centigradeLast = 1050;
				initialListViewPosition = 30;
				break;

			default:
				break;
		}


		for (int i = centigradeInitial; i <= centigradeLast; i++) {
			String temperatureString;
			temperatureString = Localizer.getInstance().formatTemperatureValue(i * 0.1);
			temperatureStringArray.add(temperatureString);
		}

		listView = view.findViewById(R.id.list_view);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
		        android.R.layout.simple_list_item_1,
				temperatureStringArray);
		listView.setAdapter(adapter);
		final int initialValue = centigradeInitial;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView parent, final View v, final int position, final long id) {
				// Without a listener the pick is dropped, but dismiss() is still called.
				if (TemperatureInputFragment.this.listener != null) {
					// A row's position maps back to the value it shows: row 15 of the default
					// range is 35.0 + 1.5 = 36.5.
					double t = (initialValue) * 0.1 + position * 0.1;

					if (Localizer.getInstance().temperatureUnit == Localizer.TemperatureUnit.FAHRENHEIT) {
						t = Localizer.getInstance().fahrenheitToCelsius(t);
					}
					TemperatureInputFragment.this.listener.onTemperatureSelected(t);
				}

				TemperatureInputFragment.this.dismiss();
			}
		});


		int selectedIndex = initialListViewPosition;
        if (temperature > 0) {
	        // Picks the nearest row and clamps it into range: 36.6 in the default range gives
	        // round(1.6 / 0.1) = 16, while 45.0 gives 100 and is clamped to 70.
	        selectedIndex =  (int)Math.round((temperature - (centigradeInitial) * 0.1) / 0.1);
	        selectedIndex = Math.max(Math.min(selectedIndex, centigradeLast - centigradeInitial), 0);
        }

        listView.setSelection(selectedIndex);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Dropping the context, listener, adapter and click handler means a tap can no longer
		// reach this fragment after its view is gone.
		context = null;
		listener = null;

		listView.setAdapter(null);
		listView.setOnItemClickListener(null);
	}
	
    /**
     * Builds a plain dialog with no title bar and the same layout as onCreateView.
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_input_temperature_dialog);
        
        return dialog;
	}
}
