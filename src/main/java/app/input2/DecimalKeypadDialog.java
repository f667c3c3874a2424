/*
 * Shows a keypad dialog that builds a number of up to two integer digits and one decimal digit
 * from button presses, then reports it in centimetres. Each button calls one private handler.
 * appendDigit, reset and startDecimal change the shared tens, ones, tenths and pointEntered
 * fields, then call refreshDisplay to repaint the three digit views and the point. submit fills
 * any unset digit with zero, reads the number as inches, converts it with Localizer, passes the
 * result to the listener and dismisses. The listener comes from the host context in onAttach or
 * from setListener, and it is cleared when the view is destroyed.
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

public class DecimalKeypadDialog extends DialogFragment {
    /**
     * Callback that receives the converted value. It is called at most once per OK press, and not
     * at all when no digit was entered.
     */
    public interface KeypadListener {
        void onValueEntered(double cm);
    }

    /**
     * Each digit field holds 0 to 9 once entered, or -1 while unset. Digits arrive at ones first
     * and shift into tens, so tens is set only when ones is.
     */
    private int tens = -1;
    private int ones = -1;
    private int tenths = -1;
    /**
     * Lights the decimal point. It is set by startDecimal or by the third digit typed, and once
     * set it makes a repeated point press do nothing.
     */
    private boolean pointEntered = false;

    private TextView number1View;
    private TextView number2View;
    private TextView number3View;
    private TextView pointView;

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
     * May stay null, in which case OK only dismisses.
     */
    private KeypadListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that implements the callback becomes the listener here, replacing any listener
        // passed to setListener before attaching.
        if (context instanceof KeypadListener) {
            listener = (KeypadListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets the receiver explicitly. onDestroyView clears it again.
     */
    public void setListener(KeypadListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The casts below assume the layout has these ids with these widget types, since every
        // handler and refreshDisplay uses them.
        View view = inflater.inflate(R.layout.fragment_input_head3_dialog, container, false);
        number1View = (TextView) view.findViewById(R.id.number_text_view1);
        number2View = (TextView) view.findViewById(R.id.number_text_view2);
        number3View = (TextView) view.findViewById(R.id.number_text_view3);
        pointView = (TextView) view.findViewById(R.id.point_text_view);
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

        TextView unitView = (TextView) view.findViewById(R.id.height_unit_text_view);

        // Each button gets its own TouchFeedbackListener plus a click handler that routes to
        // appendDigit, reset, startDecimal or submit.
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
        clearButton.setOnClickListener(v -> reset());
        pointButton.setOnTouchListener(new TouchFeedbackListener());
        pointButton.setOnClickListener(v -> startDecimal());
        okButton.setOnTouchListener(new TouchFeedbackListener());
        okButton.setOnClickListener(v -> submit());

        // The label follows Localizer's current length unit, while submit converts the typed
        // number from inches before reporting it.
        unitView.setText(Localizer.getInstance().getLengthUnitSymbol());

        return view;
    }

    /**
     * Builds one click handler per digit, and the captured digit is what appendDigit receives.
     */
    private View.OnClickListener digitClickListener(int digit) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit(digit);
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the listener and detaches every button handler, so the views keep no reference to
        // this fragment's lambdas.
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

    /**
     * Returns all three digits to unset and dims the point, so the display goes back to three gray
     * zeros.
     */
    private void reset() {
        this.tens = -1;
        this.ones = -1;
        this.tenths = -1;
        this.pointEntered = false;
        refreshDisplay();
    }

    public static DecimalKeypadDialog newInstance() {
        return new DecimalKeypadDialog();
    }

    /**
     * Fills digits left to right, moving the first into tens when a second arrives, and every
     * later press overwrites tenths and lights the point. For example, 4 then 2 gives tens 4 and
     * ones 2 (42). Then 7 gives 42.7, and a further 5 gives 42.5.
     */
    private void appendDigit(int num) {
        if (this.ones == -1) {
            // 整数部入力途中: 一桁目
            this.ones = num;
        } else {
            if (this.tens == -1) {
                // 整数部入力途中: 二桁目
                this.tens = this.ones;
                this.ones = num;
            } else {
                // 小数第1位の入力
                this.pointEntered = true;
                this.tenths = num;
            }
        }
        refreshDisplay();
    }

    /**
     * With no digit entered, closes without calling the listener. Otherwise unset tens and tenths
     * count as 0: ones 8 alone gives 8.0, and tens 4, ones 2, tenths 5 give 10*4 + 2 + 0.5 = 42.5,
     * which is then converted from inches to centimetres.
     */
    private void submit() {
        // 十分の一桁で確定
        if (this.ones == -1) {
            dismiss();
            return;
        }
        if (this.tens == -1) { this.tens = 0; }
        if (this.tenths == -1) { this.tenths = 0; }
        double inch = 10 * this.tens + 1 * this.ones + 0.1 * this.tenths;
        double cm = Localizer.getInstance().inchesToCm(inch);
        if (this.listener != null)
        {
            this.listener.onValueEntered(cm);
        }

        dismiss();
    }

    /**
     * Ignores a second point press. Setting unset tens and ones to 0 makes appendDigit take its
     * third branch, so the next digit goes straight to tenths: point then 3 gives 0.3, and 8,
     * point, 3 gives 8.3.
     */
    private void startDecimal() {
        if (this.pointEntered) { return; }
        if (this.ones == -1) { this.ones = 0; }
        if (this.tens == -1) { this.tens = 0; }

        this.pointEntered = true;
        refreshDisplay();
    }

    /**
     * An unset digit (-1) shows as 0 in light gray, and an entered one shows its digit in
     * black_white. The point view keeps its text and only changes color with pointEntered.
     * getResources requires the fragment to be attached.
     */
    private void refreshDisplay() {
        if (this.tens == -1) {
            this.number1View.setText("0");
            this.number1View.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        }
        else {
            this.number1View.setText(String.format("%d", this.tens));
            this.number1View.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }
        if (this.ones == -1) {
            this.number2View.setText("0");
            this.number2View.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        }
        else {
            this.number2View.setText(String.format("%d", this.ones));
            this.number2View.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }
        if (this.tenths == -1) {
            this.number3View.setText("0");
            this.number3View.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        }
        else {
            this.number3View.setText(String.format("%d", this.tenths));
            this.number3View.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }
        if (! this.pointEntered) {
            this.pointView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        }
        else {
            this.pointView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }
    }
}
