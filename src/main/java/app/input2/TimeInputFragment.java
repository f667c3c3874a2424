/*
 * Shows a dialog with a time picker set to a given hour and minute, an icon for the kind of entry,
 * an optional sonic thermo key and, when several babies may be picked, a row of toggle buttons for
 * them. The factory methods pack the settings into arguments, onCreate reads them into fields, and
 * onCreateView builds the views from those fields. OK passes the picked hour, minute and the list
 * of selected babies to TimeListener, and the sonic thermo key only reports that it was pressed.
 * OK, cancel and the sonic thermo key all close the dialog; the baby buttons only toggle.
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
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.common.IconThemeManager;
import app.common.Localizer;
import app.input.InputType;
import app.input.TouchFeedbackListener;
import app.model.Baby;
import app.model.DataManager;
import app.model.EventType;

import jp.co.mivavio.piyolog.AppController;
import jp.co.mivavio.piyolog.R;

public class TimeInputFragment extends androidx.fragment.app.DialogFragment {
	public interface TimeListener {
		void onTimeConfirmed(int hour, int minute, List selectedBabies);
		void onSonicThermoSelected();
	}
	
	// For initial data
	static final String ARGUMENT_HOUR_OF_DAY = "hour";
	static final String ARGUMENT_MINUTE = "minute";
	static final String ARGUMENT_INPUT_TYPE = "input_type"; // InputType.getId()
	static final String ARGUMENT_ENABLE_MULTIPLE_BABY = "enable_multiple_baby";
	static final String ARGUMENT_ENABLE_SONIC_THERMO = "enable_sonic_thermo";
	static final String ARGUMENT_BABY_ID = "baby_id";
	private int hour;
	private int minute;
	/**
	 * These defaults remain when the fragment has no arguments, since onCreate then sets nothing.
	 */
	private InputType inputType = InputType.OTHER;
	private boolean enableMultipleBaby = false;
	private boolean enableSonicThermo = false;
	/**
	 * A null id means no baby buttons are built, even with multiple babies enabled.
	 */
	private String babyId = null;

	private TimePicker timePicker;
	private ImageView detailImageView;

	private Button okButton;
	private Button cancelButton;
	private ImageButton sonicThermoButton;

	private HorizontalScrollView babySelectScrollView;
	private LinearLayout babySelectLayout;

	/**
	 * babies fixes the order of the buttons, with the given baby first; selectedBabies is the live
	 * selection, and this same list object is handed to onTimeConfirmed.
	 */
	private ArrayList babies = new ArrayList();
	private ArrayList selectedBabies = new ArrayList();

	private TimeListener listener;

	/**
	 * Returns without adding buttons when babyId is null, there is no context or no baby has that
	 * id; otherwise the given baby comes first and starts selected, followed by every baby not
	 * marked deleted in createdAt order.
	 */
	private void loadBabies() {
		if (this.babyId == null) {
			return;
		}
		final Context context = this.getContext();
		if (context == null) {
			return;
		}
		final Baby selectedBaby = DataManager.getInstance().getBaby(context, this.babyId);
		if (selectedBaby == null) {
			return;
		}
		this.babies.add(selectedBaby);
		this.selectedBabies.add(selectedBaby);

		// 選択されたベビーを除いた配列を作成してソートする
		Iterator i = DataManager.getInstance().getRealm().where(Baby.class).equalTo("deleted", Boolean.FALSE).findAll().sort("createdAt").iterator();
		while (i.hasNext()) {
			final Baby b = (Baby) i.next();
			// Skipping the given baby keeps it from getting a second button.
			if (!selectedBaby.equals(b)) {
				this.babies.add(b);
			}
		}
		for (final Baby baby : (ArrayList<Baby>)this.babies) {
			final BabyButtonView babyButtonView = new BabyButtonView(context);
			babyButtonView.babyNameTextView.setText(baby.getNicknameValue());
			babyButtonView.setBaby(baby);
			// At this point only the given baby is in selectedBabies, so only its button starts
			// checked.
			babyButtonView.setChecked(this.selectedBabies.contains(baby));
			this.babySelectLayout.addView((View)babyButtonView);
			babyButtonView.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
				public void onClick(final View view) {
					// Each tap flips membership in selectedBabies and the button's checked look
					// together, so the two stay in step.
					if (TimeInputFragment.this.selectedBabies.contains(baby)) {
						TimeInputFragment.this.selectedBabies.remove(baby);
						((BabyButtonView)view).setChecked(false);
					}
					else {
						TimeInputFragment.this.selectedBabies.add(baby);
						((BabyButtonView)view).setChecked(true);
					}
				}
			});
		}
	}


	/**
	 * Instantiate a new fragment and specify initial parameters
	 */
    public static TimeInputFragment newInstance(final int hour, final int minute, final InputType inputType, final boolean enableMultipleBaby, final boolean enableSonicThermo, final String babyID) {
        final TimeInputFragment fragment = new TimeInputFragment();
        final Bundle args = new Bundle();
        args.putInt(ARGUMENT_HOUR_OF_DAY, hour);
        args.putInt(ARGUMENT_MINUTE, minute);
	    // Only the id is stored; onCreate turns it back into an InputType with InputType.fromId.
	    args.putInt(ARGUMENT_INPUT_TYPE, inputType.getId());
	    args.putBoolean(ARGUMENT_ENABLE_MULTIPLE_BABY, enableMultipleBaby);
	    args.putBoolean(ARGUMENT_ENABLE_SONIC_THERMO, enableSonicThermo);
	    // Leaving the key out makes getString in onCreate return null, which loadBabies treats as
	    // no baby.
	    if(babyID != null) {
		    args.putString(ARGUMENT_BABY_ID, babyID);
	    }
	    
        fragment.setArguments(args);
        return fragment;
    }

	/**
	 * Like newInstance, but the input type comes from an event type and the sonic thermo flag is
	 * never stored, so onCreate reads it as false and the key ends up hidden.
	 */
	public static TimeInputFragment newInstanceFromEvent(final int hour, final int minute, final EventType eventType, final boolean enableMultipleBaby, final String babyID) {
		final int inputType = InputType.fromEventType(eventType).getId();
		final TimeInputFragment fragment = new TimeInputFragment();
		final Bundle args = new Bundle();
		args.putInt(ARGUMENT_HOUR_OF_DAY, hour);
		args.putInt(ARGUMENT_MINUTE, minute);
		args.putInt(ARGUMENT_INPUT_TYPE, inputType);
		args.putBoolean(ARGUMENT_ENABLE_MULTIPLE_BABY, enableMultipleBaby);
		if (babyID != null) {
			args.putString(ARGUMENT_BABY_ID, babyID);
		}

		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		// TimeListenerを取得する
		if (context instanceof TimeListener) {
			this.listener = (TimeListener) context;
		}
	}

    public void setListener(TimeListener listener)
    {
        this.listener = listener;
    }

	@Override
	public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The fallbacks of 12, 0 and id 0 apply only when a key is missing; both factory
            // methods always set hour, minute and input type.
            this.hour = getArguments().getInt(ARGUMENT_HOUR_OF_DAY, 12);
            this.minute = getArguments().getInt(ARGUMENT_MINUTE, 0);
            this.inputType = InputType.fromId(getArguments().getInt(ARGUMENT_INPUT_TYPE, 0));
	        this.enableMultipleBaby = getArguments().getBoolean(ARGUMENT_ENABLE_MULTIPLE_BABY, false);
	        this.enableSonicThermo = getArguments().getBoolean(ARGUMENT_ENABLE_SONIC_THERMO, false);
	        this.babyId = getArguments().getString(ARGUMENT_BABY_ID);
        }
    }

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// A time input type of 0 selects the spinner layout and any other value the default one;
		// onCreateDialog makes the same choice.
		final int timeInputMode = AppController.getInstance().getTimeInputType();
		final View view = inflater.inflate((timeInputMode == 0) ? R.layout.fragment_input_time_dialog_spinner : R.layout.fragment_input_time_dialog, container, false);
        timePicker = (TimePicker)view.findViewById(R.id.time_picker);
		// setHour expects 0 to 23 whatever the display mode, so the stored hour is passed as is.
		timePicker.setIs24HourView(Localizer.getInstance().use24HourFormat);
        timePicker.setHour(this.hour);
        timePicker.setMinute(this.minute);

		okButton = (Button)view.findViewById(R.id.ok_button);
        okButton.setOnTouchListener(new TouchFeedbackListener());
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(final View v) {

				// Commit a value still being typed into the picker
				timePicker.clearFocus();

                if (TimeInputFragment.this.listener != null) {
	                // selectedBabies is empty here when the baby row was never built.
	                TimeInputFragment.this.listener.onTimeConfirmed(timePicker.getHour(), timePicker.getMinute(), TimeInputFragment.this.selectedBabies);
                }
                TimeInputFragment.this.dismiss();
            }
        });

        cancelButton = (Button)view.findViewById(R.id.cancel_button);
        cancelButton.setOnTouchListener(new TouchFeedbackListener());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                 TimeInputFragment.this.dismiss();
            }
        });

		sonicThermoButton = (ImageButton) view.findViewById(R.id.sonic_thermo_button);
		sonicThermoButton.setOnTouchListener(new TouchFeedbackListener());
		sonicThermoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (TimeInputFragment.this.listener != null) {
					TimeInputFragment.this.listener.onSonicThermoSelected();
				}
				TimeInputFragment.this.dismiss();
			}
		});

		// INVISIBLE keeps the key's space in the layout, unlike the GONE used for the baby row.
		if (!this.enableSonicThermo) {
			sonicThermoButton.setVisibility(View.INVISIBLE);
		}

        detailImageView = (ImageView)view.findViewById(R.id.detail_image_view);
        // PEE_POO has its own icon; every other type is turned into an event type to pick its
        // icon, both through IconThemeManager.
        detailImageView.setImageResource((this.inputType == InputType.PEE_POO) ? IconThemeManager.getInstance().getPeeDrawableId(AppController.getInstance()) : IconThemeManager.getInstance().getEventDrawableId(AppController.getInstance(), this.inputType.toEventType()));

        babySelectScrollView = (HorizontalScrollView)view.findViewById(R.id.select_baby_scroll_view);
        babySelectLayout = (LinearLayout)view.findViewById(R.id.select_baby_layout);
        
        // Without multiple babies the whole row is removed from the layout, and selectedBabies
        // stays empty.
        if (this.enableMultipleBaby) {
			this.loadBabies();
		} else {
			babySelectScrollView.setVisibility(View.GONE);
		}
        
        return view;
	}

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The null checks cover a view that was never built; only the OK and cancel keys have
		// their handlers cleared.
		this.listener = null;

		if (okButton != null) {
			okButton.setOnTouchListener(null);
			okButton.setOnClickListener(null);
		}
		if (cancelButton != null) {
			cancelButton.setOnTouchListener(null);
			cancelButton.setOnClickListener(null);
		}
	}

    /**
     * Builds a plain dialog with no title bar, using the same layout choice as onCreateView.
     */
    @Override
    public Dialog onCreateDialog(final Bundle state)
    {
        final int timeInputMode = AppController.getInstance().getTimeInputType();
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView((timeInputMode == 0) ? R.layout.fragment_input_time_dialog_spinner : R.layout.fragment_input_time_dialog);
        return dialog;
	}
}
