/*
 * Collects a weight on a keypad as up to two pound digits and two ounce digits, converts it to
 * kilograms and passes it to an OnValueSetListener before dismissing. Four digit fields hold the
 * entry, each -1 until filled. appendDigit, addDecimalPoint and resetInput change them and then
 * call updateDisplays to repaint the four text views. The listener comes from setListener or, in
 * onAttach, from a host that implements the interface. onDestroyView drops it together with every
 * button listener.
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

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import app.common.Localizer;
import app.input.TouchFeedbackListener;
import jp.co.mivavio.piyolog.R;

public class NumberPadDialog extends DialogFragment {
    private TextView tensView;
    private TextView onesView;
    private TextView firstDecimalView;
    private TextView secondDecimalView;
    private Button digitButton0;
    private Button digitButton1;
    private Button digitButton2;
    private Button digitButton3;
    private Button digitButton4;
    private Button digitButton5;
    private Button digitButton6;
    private Button digitButton7;
    private Button digitButton8;
    private Button digitButton9;
    private Button clearButton;
    private Button pointButton;
    private Button okButton;

    /**
     * Pound digits, where -1 means not yet entered. Keypad input only moves a digit below 5 into
     * tens, and addDecimalPoint sets either field to 0, so tens stays within 0 to 4 and the
     * whole-pound part tops out at 49.
     */
    private int tens = -1;
    private int ones = -1;
    /**
     * Ounce digits, -1 when empty. appendDigit only pairs a leading 0 or 1 with a digit below 6,
     * so the ounce value never exceeds 15.
     */
    private int firstDecimal = -1;
    private int secondDecimal = -1;

    /**
     * Set once the ounce part has begun, either by the point key or by the first ounce digit;
     * addDecimalPoint reads it to ignore repeated presses.
     */
    private boolean decimalEntered = false;

    /**
     * Receives the result in kilograms. When it is null, submitValue just dismisses.
     */
    private OnValueSetListener listener;

    public static NumberPadDialog newInstance() {
        return new NumberPadDialog();
    }

    public NumberPadDialog() {
    }

    /**
     * If the host context also implements OnValueSetListener, onAttach replaces this value when
     * the fragment is attached after this call.
     */
    public void setListener(OnValueSetListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_input_weight3_dialog, container, false);
        tensView = (TextView) view.findViewById(R.id.number_text_view1);
        onesView = (TextView) view.findViewById(R.id.number_text_view2);
        firstDecimalView = (TextView) view.findViewById(R.id.number_text_view3);
        secondDecimalView = (TextView) view.findViewById(R.id.number_text_view4);
        digitButton0 = (Button) view.findViewById(R.id.number_button0);
        digitButton1 = (Button) view.findViewById(R.id.number_button1);
        digitButton2 = (Button) view.findViewById(R.id.number_button2);
        digitButton3 = (Button) view.findViewById(R.id.number_button3);
        digitButton4 = (Button) view.findViewById(R.id.number_button4);
        digitButton5 = (Button) view.findViewById(R.id.number_button5);
        digitButton6 = (Button) view.findViewById(R.id.number_button6);
        digitButton7 = (Button) view.findViewById(R.id.number_button7);
        digitButton8 = (Button) view.findViewById(R.id.number_button8);
        digitButton9 = (Button) view.findViewById(R.id.number_button9);
        clearButton = (Button) view.findViewById(R.id.clear_button);
        pointButton = (Button) view.findViewById(R.id.point_button);
        okButton = (Button) view.findViewById(R.id.ok_button);

        // Each button gets a new TouchFeedbackListener plus a click action. The digit keys go
        // through digitClickListener so each handler captures its own digit value.
        digitButton0.setOnTouchListener(new TouchFeedbackListener());
        digitButton0.setOnClickListener(digitClickListener(0));
        digitButton1.setOnTouchListener(new TouchFeedbackListener());
        digitButton1.setOnClickListener(digitClickListener(1));
        digitButton2.setOnTouchListener(new TouchFeedbackListener());
        digitButton2.setOnClickListener(digitClickListener(2));
        digitButton3.setOnTouchListener(new TouchFeedbackListener());
        digitButton3.setOnClickListener(digitClickListener(3));
        digitButton4.setOnTouchListener(new TouchFeedbackListener());
        digitButton4.setOnClickListener(digitClickListener(4));
        digitButton5.setOnTouchListener(new TouchFeedbackListener());
        digitButton5.setOnClickListener(digitClickListener(5));
        digitButton6.setOnTouchListener(new TouchFeedbackListener());
        digitButton6.setOnClickListener(digitClickListener(6));
        digitButton7.setOnTouchListener(new TouchFeedbackListener());
        digitButton7.setOnClickListener(digitClickListener(7));
        digitButton8.setOnTouchListener(new TouchFeedbackListener());
        digitButton8.setOnClickListener(digitClickListener(8));
        digitButton9.setOnTouchListener(new TouchFeedbackListener());
        digitButton9.setOnClickListener(digitClickListener(9));
        clearButton.setOnTouchListener(new TouchFeedbackListener());
        clearButton.setOnClickListener(v -> resetInput());
        pointButton.setOnTouchListener(new TouchFeedbackListener());
        pointButton.setOnClickListener(v -> addDecimalPoint());
        okButton.setOnTouchListener(new TouchFeedbackListener());
        okButton.setOnClickListener(v -> submitValue());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the listener and every button handler here means no value is delivered after
        // the view is torn down. A listener only comes back through setListener or a later
        // onAttach.
        listener = null;

        digitButton0.setOnTouchListener(null);
        digitButton0.setOnClickListener(null);
        digitButton1.setOnTouchListener(null);
        digitButton1.setOnClickListener(null);
        digitButton2.setOnTouchListener(null);
        digitButton2.setOnClickListener(null);
        digitButton3.setOnTouchListener(null);
        digitButton3.setOnClickListener(null);
        digitButton4.setOnTouchListener(null);
        digitButton4.setOnClickListener(null);
        digitButton5.setOnTouchListener(null);
        digitButton5.setOnClickListener(null);
        digitButton6.setOnTouchListener(null);
        digitButton6.setOnClickListener(null);
        digitButton7.setOnTouchListener(null);
        digitButton7.setOnClickListener(null);
        digitButton8.setOnTouchListener(null);
        digitButton8.setOnClickListener(null);
        digitButton9.setOnTouchListener(null);
        digitButton9.setOnClickListener(null);
        clearButton.setOnTouchListener(null);
        clearButton.setOnClickListener(null);
        pointButton.setOnTouchListener(null);
        pointButton.setOnClickListener(null);
        okButton.setOnTouchListener(null);
        okButton.setOnClickListener(null);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Returns a new click handler bound to one digit value.
     */
    private View.OnClickListener digitClickListener(int digit) {
        return v -> appendDigit(digit);
    }

    /**
     * Padding both pound digits with 0 makes the first two branches of appendDigit fail, so every
     * later digit goes to the ounce part. Example: 3 then the point gives tens 0, ones 3, and a
     * following 8 becomes 8 oz. The point with nothing typed yields 0 lb.
     */
    private void addDecimalPoint() {
        if (decimalEntered) {
            return;
        }
        if (ones == -1) {
            ones = 0;
        }
        if (tens == -1) {
            tens = 0;
        }
        decimalEntered = true;
        updateDisplays();
    }

    /**
     * With no pound digit at all the dialog closes without calling the listener. Ounce or tens
     * digits can only exist once ones is set, so every other empty slot simply counts as 0.
     */
    private void submitValue() {
        if (ones == -1) {
            dismiss();
            return;
        }
        if (tens == -1) {
            tens = 0;
        }
        if (firstDecimal == -1) {
            firstDecimal = 0;
        }
        if (secondDecimal == -1) {
            secondDecimal = 0;
        }

        // Whole pounds plus ounces (sixteenths of a pound), handed on in kilograms.
        double result = ((double) tens * 10.0d) + ((double) ones) + ((((double) firstDecimal) * 10.0d) + ((double) secondDecimal)) / 16.0d;
        // For ones 7, firstDecimal 0 and secondDecimal 8, result is 0 * 10 + 7 + 8 / 16 = 7.5 lb,
        // which lbsToKg then converts.
        double kgValue = Localizer.getInstance().lbsToKg(result);

        if (listener != null) {
            listener.onValueSet(kgValue);
        }
        dismiss();
    }

    // Fills the pound digits first; once they are complete, further digits go to the ounce part.
    private void appendDigit(int digit) {
        if (ones == -1) {
            ones = digit;
        } else if (tens == -1 && ones < 5) {
            tens = ones;
            ones = digit;
        } else {
            // The first ounce digit lands in the right-hand slot. A later digit shifts it left
            // only when the pair stays at 15 or less, so 1 then 4 gives 14 oz.
            if (secondDecimal == -1) {
                decimalEntered = true;
            } else if (secondDecimal < 2 && digit < 6) {
                firstDecimal = secondDecimal;
            } else {
                firstDecimal = -1;
            }
            secondDecimal = digit;
        }
        updateDisplays();
    }

    /**
     * Returns every field to its unentered state, so the next digit starts the pounds again.
     */
    private void resetInput() {
        tens = -1;
        ones = -1;
        firstDecimal = -1;
        secondDecimal = -1;
        decimalEntered = false;
        updateDisplays();
    }

    /**
     * Empty slots still show 0 but in light gray, so a placeholder can be told apart from a typed
     * zero. Typed digits use the black_white color.
     */
    private void updateDisplays() {
        if (tens == -1) {
            tensView.setText("0");
            tensView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        } else {
            tensView.setText(String.format("%d", tens));
            tensView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }

        if (ones == -1) {
            onesView.setText("0");
            onesView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        } else {
            onesView.setText(String.format("%d", ones));
            onesView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }

        if (firstDecimal == -1) {
            firstDecimalView.setText("0");
            firstDecimalView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        } else {
            firstDecimalView.setText(String.format("%d", firstDecimal));
            firstDecimalView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }

        if (secondDecimal == -1) {
            secondDecimalView.setText("0");
            secondDecimalView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        } else {
            secondDecimalView.setText(String.format("%d", secondDecimal));
            secondDecimalView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host becomes the listener only if it implements the interface; otherwise a value
        // given to setListener is kept.
        if (context instanceof OnValueSetListener) {
            listener = (OnValueSetListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * onValueSet receives the weight in kilograms.
     */
    public interface OnValueSetListener {
        void onValueSet(double value);
    }
}
