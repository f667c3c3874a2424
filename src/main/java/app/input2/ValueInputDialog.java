/*
 * Keypad dialog for entering a number with two integer digits and one decimal digit, from 0.0 up
 * to 99.9. Digit, point and clear buttons route through package-level static helpers to private
 * methods. These methods edit three digit slots, where -1 means empty, plus a decimal flag, and
 * each change redraws the display. Pressing OK fills empty slots with 0, combines the slots into a
 * double, passes it to the ValueListener and dismisses the dialog. The listener comes from the
 * host context in onAttach or from setListener. onDetach clears it together with every button
 * handler.
 */
package app.input2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import app.common.Localizer;
import app.input.TouchFeedbackListener;

import jp.co.mivavio.piyolog.R;

public class ValueInputDialog extends DialogFragment {

    public interface ValueListener {
        void onValueSelected(double value);
    }

    /**
     * Display slots for tens, ones and tenths; pointText only changes color to show whether the
     * decimal part is active.
     */
    private TextView tensText;
    private TextView onesText;
    private TextView tenthsText;
    private TextView pointText;
    private Button zeroButton;
    private Button oneButton;
    private Button twoButton;
    private Button threeButton;
    private Button fourButton;
    private Button fiveButton;
    private Button sixButton;
    private Button sevenButton;
    private Button eightButton;
    private Button nineButton;
    private Button clearButton;
    private Button pointButton;
    private Button okButton;
    /**
     * -1 marks a digit not yet entered; all three slots start empty.
     */
    private int tensValue = -1;
    private int onesValue = -1;
    private int tenthsValue = -1;
    /**
     * Once true, further digits go to the tenths slot and the point button is ignored.
     */
    private boolean decimalEntered = false;
    private ValueListener listener;

    /**
     * Package-level entry points that the click listeners call to reach the private input methods.
     */
    static void clearInput(ValueInputDialog dialog) { dialog.resetValues(); }
    static void inputDigit(ValueInputDialog dialog, int digit) { dialog.applyDigit(digit); }
    static void confirmFromButton(ValueInputDialog dialog) { dialog.confirm(); }
    static void inputPointFromButton(ValueInputDialog dialog) { dialog.inputPoint(); }

    /**
     * Returns to the initial all-empty state; updateDisplay needs the views from onCreateView, so
     * this may only run after the view exists.
     */
    private void resetValues() {
        tensValue = -1;
        onesValue = -1;
        tenthsValue = -1;
        decimalEntered = false;
        updateDisplay();
    }

    public static ValueInputDialog newInstance() {
        return new ValueInputDialog();
    }

    // Fills ones, then shifts into tens, then goes to the tenths digit
    private void applyDigit(int value) {
        // Example: pressing 3, 6, 5 gives ones 3, then tens 3 and ones 6, then tenths 5, which
        // reads 36.5; a fourth digit only replaces the tenths.
        if (onesValue == -1) {
            onesValue = value;
        } else {
            if (tensValue == -1) {
                tensValue = onesValue;
                onesValue = value;
            } else {
                decimalEntered = true;
                tenthsValue = value;
            }
        }
        updateDisplay();
    }

    /**
     * Each listener captures its own digit, so one factory serves all ten buttons.
     */
    private View.OnClickListener digitListener(int value) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputDigit(ValueInputDialog.this, value);
            }
        };
    }

    private void confirm() {
        // With nothing entered, OK closes the dialog without calling the listener; a point press
        // counts as input because it sets ones to 0.
        if (onesValue == -1) {
            dismiss();
            return;
        }
        if (tensValue == -1) {
            tensValue = 0;
        }
        if (tenthsValue == -1) {
            tenthsValue = 0;
        }
        // Empty slots are already 0 here; e.g. entering only 7 gives 0*10 + 7 + 0*0.1 = 7.0, and
        // 4, point, 8 gives 4.8.
        double value = tensValue * 10 + onesValue + (tenthsValue * 0.1);
        if (listener != null) listener.onValueSelected(value);
        dismiss();
    }

    private void inputPoint() {
        // A second point press does nothing; the check also covers a third digit that already
        // switched on decimal mode.
        if (decimalEntered) return;
        // Leading zeros are filled in so that the next digit lands in tenths: pressing point then
        // 5 reads 0.5.
        if (onesValue == -1) onesValue = 0;
        if (tensValue == -1) tensValue = 0;
        decimalEntered = true;
        updateDisplay();
    }

    /**
     * Empty slots show a light-gray "0" and filled ones show their digit in black_white, so the
     * user sees which digits are still default.
     */
    private void updateDisplay() {
        if (tensValue == -1) {
            tensText.setText("0");
            tensText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray , null)) ;
        } else {
            tensText.setText(String.format("%d", tensValue));
            tensText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white , null)) ;
        }
        if (onesValue == -1) {
            onesText.setText("0");
            onesText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray , null)) ;
        } else {
            onesText.setText(String.format("%d", onesValue));
            onesText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white , null)) ;
        }
        if (tenthsValue == -1) {
            tenthsText.setText("0");
            tenthsText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray , null)) ;
        } else {
            tenthsText.setText(String.format("%d", tenthsValue));
            tenthsText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white , null)) ;
        }
        if (!decimalEntered) {
            pointText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray , null)) ;
        } else {
            pointText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white , null)) ;
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Takes the host as listener only if it implements ValueListener; in that case a listener
        // passed to setListener before attach is replaced.
        if (context instanceof ValueListener) {
            listener = (ValueListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must be called after attach for its listener to survive when the host also implements
     * ValueListener.
     */
    public void setListener(ValueListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_input_head2_dialog, container, false);

        tensText = view.findViewById(R.id.number_text_view2);
        onesText = view.findViewById(R.id.number_text_view3);
        tenthsText = view.findViewById(R.id.number_text_view4);
        pointText = view.findViewById(R.id.point_text_view);
        zeroButton = view.findViewById(R.id.number_button0);
        oneButton = view.findViewById(R.id.number_button1);
        twoButton = view.findViewById(R.id.number_button2);
        threeButton = view.findViewById(R.id.number_button3);
        fourButton = view.findViewById(R.id.number_button4);
        fiveButton = view.findViewById(R.id.number_button5);
        sixButton = view.findViewById(R.id.number_button6);
        sevenButton = view.findViewById(R.id.number_button7);
        eightButton = view.findViewById(R.id.number_button8);
        nineButton = view.findViewById(R.id.number_button9);
        clearButton = view.findViewById(R.id.clear_button);
        pointButton = view.findViewById(R.id.point_button);
        okButton = view.findViewById(R.id.ok_button);
        // Labels the entry with the length unit symbol from Localizer; it is kept local because
        // nothing changes it later.
        TextView unitText = view.findViewById(R.id.height_unit_text_view);

        zeroButton.setOnTouchListener(new TouchFeedbackListener());
        zeroButton.setOnClickListener(digitListener(0));
        oneButton.setOnTouchListener(new TouchFeedbackListener());
        oneButton.setOnClickListener(digitListener(1));
        twoButton.setOnTouchListener(new TouchFeedbackListener());
        twoButton.setOnClickListener(digitListener(2));
        threeButton.setOnTouchListener(new TouchFeedbackListener());
        threeButton.setOnClickListener(digitListener(3));
        fourButton.setOnTouchListener(new TouchFeedbackListener());
        fourButton.setOnClickListener(digitListener(4));
        fiveButton.setOnTouchListener(new TouchFeedbackListener());
        fiveButton.setOnClickListener(digitListener(5));
        sixButton.setOnTouchListener(new TouchFeedbackListener());
        sixButton.setOnClickListener(digitListener(6));
        sevenButton.setOnTouchListener(new TouchFeedbackListener());
        sevenButton.setOnClickListener(digitListener(7));
        eightButton.setOnTouchListener(new TouchFeedbackListener());
        eightButton.setOnClickListener(digitListener(8));
        nineButton.setOnTouchListener(new TouchFeedbackListener());
        nineButton.setOnClickListener(digitListener(9));
        clearButton.setOnTouchListener(new TouchFeedbackListener());
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearInput(ValueInputDialog.this);
            }
        });
        pointButton.setOnTouchListener(new TouchFeedbackListener());
        pointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputPointFromButton(ValueInputDialog.this);
            }
        });
        okButton.setOnTouchListener(new TouchFeedbackListener());
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmFromButton(ValueInputDialog.this);
            }
        });

        unitText.setText(Localizer.getInstance().getLengthUnitSymbol());

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Handlers are dropped after the listener, so no button can report a value once the
        // fragment has detached.
        listener = null;

        zeroButton.setOnTouchListener(null);
        zeroButton.setOnClickListener(null);
        oneButton.setOnTouchListener(null);
        oneButton.setOnClickListener(null);
        twoButton.setOnTouchListener(null);
        twoButton.setOnClickListener(null);
        threeButton.setOnTouchListener(null);
        threeButton.setOnClickListener(null);
        fourButton.setOnTouchListener(null);
        fourButton.setOnClickListener(null);
        fiveButton.setOnTouchListener(null);
        fiveButton.setOnClickListener(null);
        sixButton.setOnTouchListener(null);
        sixButton.setOnClickListener(null);
        sevenButton.setOnTouchListener(null);
        sevenButton.setOnClickListener(null);
        eightButton.setOnTouchListener(null);
        eightButton.setOnClickListener(null);
        nineButton.setOnTouchListener(null);
        nineButton.setOnClickListener(null);
        clearButton.setOnTouchListener(null);
        clearButton.setOnClickListener(null);
        pointButton.setOnTouchListener(null);
        pointButton.setOnClickListener(null);
        okButton.setOnTouchListener(null);
        okButton.setOnClickListener(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps the default dialog; the content comes from onCreateView.
        return super.onCreateDialog(savedInstanceState);
    }
}
