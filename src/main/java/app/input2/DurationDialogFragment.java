/*
 * Shows a dialog with hour and minute pickers that read and write a baby's span through
 * MilkSpanManager. newInstance keeps the Baby in a field and its id in the arguments, and onCreate
 * looks the Baby up again through DataManager when the field is empty. onCreateView fills the
 * pickers from the stored values and wires two buttons: OK stores the picked hour and minute, and
 * None stores zero for both. Either button notifies the listener once and then dismisses. The
 * listener is held only in a field, so a recreated instance has none until setListener is called
 * again.
 */
package app.input2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import app.model.Baby;
import app.model.DataManager;

import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.timer.MilkSpanManager;

public class DurationDialogFragment extends DialogFragment {

	/**
	 * The baby whose span is edited; newInstance calls getBabyIdValue on it, so it must not be
	 * null there.
	 */
	private Baby span;
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	private Button okButton;
	private Button noneButton;
	private DurationDialogFragment.OnDurationSelectedListener listener;

	/**
	 * span is kept in a field, and its id in the arguments for a recreated instance.
	 */
	public static DurationDialogFragment newInstance(final Baby span) {
		DurationDialogFragment instance = new DurationDialogFragment();
		instance.span = span;
		Bundle args = new Bundle();
		args.putString("babyId", span.getBabyIdValue());
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
	}

	public void setListener(final DurationDialogFragment.OnDurationSelectedListener listener) {
		this.listener = listener;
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
		View view = inflater.inflate(R.layout.fragment_input_milk_span_dialog, container, false);

		hourPicker = (NumberPicker) view.findViewById(R.id.hour_picker);
		minutePicker = (NumberPicker) view.findViewById(R.id.minute_picker);
		okButton = (Button) view.findViewById(R.id.ok_button);
		noneButton = (Button) view.findViewById(R.id.none_button);

		// The hour range is 0 to 23 and the minute range is 0 to 59, so the longest span that can
		// be picked is 23:59.
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);
		// Each picker opens on the span's current value, so confirming without changes writes the
		// same values back.
		hourPicker.setValue(MilkSpanManager.getInstance().getHour(span));

		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(59);
	    minutePicker.setValue(MilkSpanManager.getInstance().getMinute(span));

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				int hour = hourPicker.getValue();
				int minute = minutePicker.getValue();

				// The values are stored as two separate numbers; for example, two and a half hours
				// is stored as hour 2 and minute 30.
				MilkSpanManager.getInstance().setSpan(span, hour, minute);

				if (listener != null) {
					listener.onDurationSet();
					// The listener is cleared after its first call, so a second tap before the
					// dialog closes stores again but does not notify again.
					listener = null;
				}

				dismiss();
			}
		});

		noneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
			  // None stores the span as 0 hours and 0 minutes.
			  MilkSpanManager.getInstance().setSpan(span, 0, 0);

				if (listener != null) {
					listener.onDurationSet();
					listener = null;
				}

				dismiss();
			}
		});

		return view;
	}

	@Override
	public void onDetach() {
		// Both buttons are set in onCreateView, so this relies on the view having been created
		// before detach.
		okButton.setOnClickListener(null);
		noneButton.setOnClickListener(null);
		listener = null;
		super.onDetach();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// The dialog has no title bar, and its content layout is the same one that onCreateView
		// inflates.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.fragment_input_milk_span_dialog);
		return dialog;
	}

	/**
	 * The callback carries no value; it fires only after one of the buttons has stored the span.
	 */
	public interface OnDurationSelectedListener {
		void onDurationSet();
	}
}
