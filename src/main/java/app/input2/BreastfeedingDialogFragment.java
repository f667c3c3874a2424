/*
 * Lets the user pick left and right durations in whole minutes, from none up to 120, in two
 * single-choice lists, plus a direction from three buttons, and hands them to a listener in
 * seconds. Start values arrive as arguments from newInstance, are read into fields in onCreate,
 * and onCreateView checks the matching list rows and marks the direction button. The OK button
 * runs submitValues, which turns the checked rows back into seconds before the callback and
 * dismissal. The listener comes from setListener or from a host context implementing the
 * interface, and onDetach drops it along with the view listeners.
 */
package app.input2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import app.input.TouchFeedbackListener;

import java.util.ArrayList;
import java.util.List;

import jp.co.mivavio.piyolog.R;

public class BreastfeedingDialogFragment extends DialogFragment
{
    /**
     * Receives both durations in seconds and the direction code held in the direction field.
     */
    public interface OnBreastfeedingConfirmedListener
    {
        public void onBreastfeedingConfirmed(double left, double right, double mode);
    }


    /**
     * Packs the start values into fragment arguments so they survive re-creation; the mode goes
     * under the key "direction", which is the key onCreate reads back.
     */
    public static BreastfeedingDialogFragment newInstance(double left, double right, double mode)
    {
        BreastfeedingDialogFragment fragment = new BreastfeedingDialogFragment();
        Bundle args = new Bundle();
        args.putDouble("left", left);
        args.putDouble("right", right);
        args.putDouble("direction", mode);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Row positions equal minutes because row 0 is none and row n is n minutes, so position 45
     * gives 2700 seconds. The fields are updated only when a listener is set, and the dialog is
     * dismissed either way.
     */
    public void submitValues()
    {
        if (listener != null)
        {
            leftDuration = ((double)leftList.getCheckedItemPosition()) * 60.0;
            rightDuration = ((double)rightList.getCheckedItemPosition()) * 60.0;
            listener.onBreastfeedingConfirmed(leftDuration, rightDuration, direction);
        }
        dismiss();
    }


    public void setListener(OnBreastfeedingConfirmedListener listener)
    {
        this.listener = listener;
    }


    /**
     * A host that implements the listener interface replaces any listener given earlier through
     * setListener; a listener set after attachment wins instead.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
        if ((context instanceof BreastfeedingDialogFragment.OnBreastfeedingConfirmedListener))
        {
            listener = (OnBreastfeedingConfirmedListener) context;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            leftDuration = getArguments().getDouble("left");
            rightDuration = getArguments().getDouble("right");
            direction = getArguments().getDouble("direction");
        }
    }


    /**
     * Keeps exactly one of the three buttons selected, and any code other than 1.0 or 2.0 selects
     * the no-direction button. The 2.0 branch returns early because the shared last line would
     * otherwise clear right-to-left again.
     */
    private void updateDirectionButtons()
    {
        if (direction == 1.0)
        {
            nonDirectionButton.setSelected(false);
            leftToRightButton.setSelected(true);
        }
        else if (direction == 2.0)
        {
            nonDirectionButton.setSelected(false);
            leftToRightButton.setSelected(false);
            rightToLeftButton.setSelected(true);
            return;
        }
        else
        {
            nonDirectionButton.setSelected(true);
            leftToRightButton.setSelected(false);
        }
        rightToLeftButton.setSelected(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_input_mothers_milk_dialog, container, false);

        // Index equals minutes: entry 0 is the none label and entries 1 to 120 are minute labels,
        // 121 rows in all, shared by both lists.
        List<String> values = new ArrayList<>();
        values.add(getString(R.string.none));
        for (int i = 1; i <= 120; ++i) // minutes
        {
            values.add(getString(R.string.format_minute, i));
        }

        leftList = (ListView)view.findViewById(R.id.left_list_view);
        leftList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_list_item_checked,
                values);

        leftList.setAdapter(adapter);
        // Seconds round to the nearest minute and are capped at the last row, e.g. 150 seconds
        // gives 2.5, rounds to 3 and checks the 3-minute row, while 9000 seconds gives 150 and is
        // capped to 120.
        int item = (int)Math.min(Math.round(leftDuration / 60.0), 120L);
        leftList.setItemChecked(item, true);


        rightList = (ListView)view.findViewById(R.id.right_list_view);
        rightList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        adapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_list_item_checked,
                values);
        rightList.setAdapter(adapter);
        item = (int)Math.min(Math.round(rightDuration / 60.0), 120L);
        rightList.setItemChecked(item, true);


        nonDirectionButton = (Button)view.findViewById(R.id.non_direction_button);
        leftToRightButton = (Button)view.findViewById(R.id.left_to_right_button);
        rightToLeftButton = (Button)view.findViewById(R.id.right_to_left_button);

        nonDirectionButton.setOnTouchListener(new TouchFeedbackListener());
        nonDirectionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                direction = 0.0;
                updateDirectionButtons();
            }
        });

        leftToRightButton.setOnTouchListener(new TouchFeedbackListener());
        leftToRightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                direction = 1.0;
                updateDirectionButtons();
            }
        });

        rightToLeftButton.setOnTouchListener(new TouchFeedbackListener());
        rightToLeftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                direction = 2.0;
                updateDirectionButtons();
            }
        });

        okButton = (Button)view.findViewById(R.id.ok_button);
        okButton.setOnTouchListener(new TouchFeedbackListener());
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitValues();
            }
        });

        updateDirectionButtons();

        return view;
    }


    /**
     * A listener passed through setListener is not restored on a later attach; only a host
     * implementing the interface supplies one again in onAttach.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        context = null;
        listener = null;
        leftList.setAdapter(null);
        rightList.setAdapter(null);
        leftList.setOnItemClickListener(null);
        rightList.setOnItemClickListener(null);

        nonDirectionButton.setOnTouchListener(null);
        nonDirectionButton.setOnClickListener(null);
        leftToRightButton.setOnTouchListener(null);
        leftToRightButton.setOnClickListener(null);
        rightToLeftButton.setOnTouchListener(null);
        rightToLeftButton.setOnClickListener(null);
        okButton.setOnTouchListener(null);
        okButton.setOnClickListener(null);
    }


    /**
     * DialogFragment installs the view returned by onCreateView as the dialog content, so that
     * view, not the layout set here, is the one wired to the buttons.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_input_mothers_milk_dialog);
        return dialog;
    }


    private Context context;
    private OnBreastfeedingConfirmedListener listener;

    private double leftDuration = 0.0; // seconds
    private double rightDuration = 0.0; // seconds
    private double direction = 0.0; // 0: none, 1: left to right, 2: right to left

    private ListView leftList;
    private ListView rightList;

    private Button nonDirectionButton;
    private Button leftToRightButton;
    private Button rightToLeftButton;
    private Button okButton;
}
