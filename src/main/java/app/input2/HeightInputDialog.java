/*
 * Collects a height on a keypad dialog as up to three integer digits and one decimal digit, then
 * passes it as a double to a listener. Digit buttons call inputDigit, which shifts digits leftward
 * through intPart3, intPart2 and intPart1 and then spills into decimalPart. The point button
 * zero-fills empty integer slots so that later digits go to the decimal. Every change ends in
 * updateDisplay, which greys unset slots. OK calls submit, which zero-fills unset slots, builds
 * the value and dismisses, while clear calls reset. The listener comes from the host in onAttach
 * or from setListener, and onDetach drops it.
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

public class HeightInputDialog extends DialogFragment {

    /**
     * Receives the result in submit. It is set by onAttach when the host implements the interface,
     * or by setListener, and it is nulled in onDetach, so a listener given through setListener
     * does not survive a detach.
     */
    private OnHeightInputListener listener;

    private TextView digit1View;
    private TextView digit2View;
    private TextView digit3View;
    private TextView digit4View;
    private TextView pointView;
    private Button button0;
    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;
    private Button button5;
    private Button button6;
    private Button button7;
    private Button button8;
    private Button button9;
    private Button clearButton;
    private Button pointButton;
    private Button okButton;

    /**
     * Digit slots run from hundreds (intPart1) to tenths (decimalPart). The value -1 marks a slot
     * not yet entered, which updateDisplay shows as a grey 0 and submit treats as 0.
     */
    private int intPart1 = -1;
    private int intPart2 = -1;
    private int intPart3 = -1;
    private int decimalPart = -1;
    /**
     * Set by the point button, or by inputDigit once a digit lands in decimalPart. It controls the
     * point's color and whether completePoint still does anything.
     */
    private boolean pointEntered = false;

    // 再設定
    private void reset() {
        // Returns every slot to -1 and greys the point. It is reached only from the clear button,
        // so the views already exist when updateDisplay runs.
        intPart1 = -1;
        intPart2 = -1;
        intPart3 = -1;
        decimalPart = -1;
        pointEntered = false;
        updateDisplay();
    }

    // インスタンス生成
    public static HeightInputDialog newInstance() {
        // No arguments are stored, so each dialog starts with all slots unset.
        HeightInputDialog dialog = new HeightInputDialog();

        return dialog;
    }

    // 数字ボタン入力
    private void inputDigit(int n) {
        // Digits enter from the right and shift left, as on a calculator, so the first digit goes
        // to the ones slot.
        if (intPart3 == -1) {
            intPart3 = n;
        } else if (intPart2 == -1) {
            // On the second digit, the earlier digit becomes tens. Example: 6 then 5 gives
            // intPart2=6 and intPart3=5, that is 65.
            intPart2 = intPart3;
            intPart3 = n;
        } else {
            // A third integer digit is accepted only if there is no hundreds digit yet and the
            // tens digit is 0 or 1, so the integer part tops out at 199. Example: 1,2,3 gives 123,
            // but 5,6,7 gives 56 with 7 as the decimal. After completePoint all three integer
            // slots are filled, so later digits also reach the else branch.
            if (intPart1 == -1 && intPart2 < 2) {
                intPart1 = intPart2;
                intPart2 = intPart3;
                intPart3 = n;
            } else {
                // Any digit that cannot shift into the integer part becomes the single decimal
                // digit and replaces any earlier one. For example, 1,2,3,4,5 ends as 123.5.
                pointEntered = true;
                decimalPart = n;
            }
        }
        updateDisplay();
    }

    // 数字ボタンクリックリスナー
    private View.OnClickListener digitClickListener(int n) {
        // Each button gets its own listener, which captures its digit n.
        return new View.OnClickListener() {
            public void onClick(View view) {
                inputDigit(n);
            }
        };
    }

    // 入力確定
    private void submit() {
        // With no digit entered, dismiss() is called and the listener is not.
        if (intPart3 == -1) {
            dismiss();
            return;
        }

        // Zero-filling unset slots lets a short entry compute correctly. For example, a lone 7
        // gives 0*100 + 0*10 + 7 + 0*0.1 = 7.0. These writes go to the fields themselves.
        if (intPart1 == -1) intPart1 = 0;
        if (intPart2 == -1) intPart2 = 0;
        if (decimalPart == -1) decimalPart = 0;
        // Example: slots 1,2,3 with decimal 4 give 100 + 20 + 3 + 0.4 = 123.4. Because 0.1 is a
        // binary double, the result can differ from 123.4 in its last bits.
        double height = intPart1 * 100 + intPart2 * 10 + intPart3 + decimalPart * 0.1;

        if (listener != null) {
            listener.onHeight(height);
        }
        dismiss();
    }

    // ピリオド入力
    private void completePoint() {
        // A second press of the point button changes nothing.
        if (pointEntered) {
            return;
        }

        // Filling all integer slots with 0 forces later inputDigit calls into the decimal branch.
        // Example: 5 then point gives slots 0,0,5, and a following 3 yields 5.3. Pressing point
        // with nothing entered makes intPart3 0, so submit then reports 0.0 instead of just
        // dismissing.
        if (intPart3 == -1) {
            intPart3 = 0;
        }
        if (intPart2 == -1) {
            intPart2 = 0;
        }
        if (intPart1 == -1) {
            intPart1 = 0;
        }
        pointEntered = true;

        updateDisplay();
    }

    // 表示更新
    private void updateDisplay() {
        int color;
        // All four slots follow the same rule. An unset slot shows 0 in light_gray and an entered
        // slot shows its digit in black_white, so placeholders look different from typed digits.
        if (intPart1 == -1) {
            digit1View.setText("0");
            color = ResourcesCompat.getColor(getResources(), R.color.light_gray, null);
        } else {
            digit1View.setText(String.format("%d", intPart1));
            color = ResourcesCompat.getColor(getResources(), R.color.black_white, null);
        }
        digit1View.setTextColor(color);

        if (intPart2 == -1) {
            digit2View.setText("0");
            color = ResourcesCompat.getColor(getResources(), R.color.light_gray, null);
        } else {
            digit2View.setText(String.format("%d", intPart2));
            color = ResourcesCompat.getColor(getResources(), R.color.black_white, null);
        }
        digit2View.setTextColor(color);

        if (intPart3 == -1) {
            digit3View.setText("0");
            color = ResourcesCompat.getColor(getResources(), R.color.light_gray, null);
        } else {
            digit3View.setText(String.format("%d", intPart3));
            color = ResourcesCompat.getColor(getResources(), R.color.black_white, null);
        }
        digit3View.setTextColor(color);

        if (decimalPart == -1) {
            digit4View.setText("0");
            color = ResourcesCompat.getColor(getResources(), R.color.light_gray, null);
        } else {
            digit4View.setText(String.format("%d", decimalPart));
            color = ResourcesCompat.getColor(getResources(), R.color.black_white, null);
        }
        digit4View.setTextColor(color);

        // The point stays grey until pointEntered is set, whether by the point button or by a
        // decimal digit.
        color = !pointEntered
                ? ResourcesCompat.getColor(getResources(), R.color.light_gray, null)
                : ResourcesCompat.getColor(getResources(), R.color.black_white, null);
        pointView.setTextColor(color);
    }

    // ライフサイクル
    // Activityと紐づいた時
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host that implements OnHeightInputListener is taken. Otherwise the listener stays
        // as setListener left it, or stays null, in which case submit only dismisses.
        if (context instanceof OnHeightInputListener) {
            this.listener = (OnHeightInputListener) context;
        }
    }

    // 初期化処理
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // レイアウトのViewを生成する
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_input_height2_dialog, container, false);

        digit1View = view.findViewById(R.id.number_text_view1);
        digit2View = view.findViewById(R.id.number_text_view2);
        digit3View = view.findViewById(R.id.number_text_view3);
        digit4View = view.findViewById(R.id.number_text_view4);
        pointView = view.findViewById(R.id.point_text_view);
        button0 = view.findViewById(R.id.number_button0);
        button1 = view.findViewById(R.id.number_button1);
        button2 = view.findViewById(R.id.number_button2);
        button3 = view.findViewById(R.id.number_button3);
        button4 = view.findViewById(R.id.number_button4);
        button5 = view.findViewById(R.id.number_button5);
        button6 = view.findViewById(R.id.number_button6);
        button7 = view.findViewById(R.id.number_button7);
        button8 = view.findViewById(R.id.number_button8);
        button9 = view.findViewById(R.id.number_button9);
        clearButton = view.findViewById(R.id.clear_button);
        pointButton = view.findViewById(R.id.point_button);
        okButton = view.findViewById(R.id.ok_button);
        // The unit label comes from Localizer. The digit layout and the arithmetic in submit stay
        // the same whatever unit it shows.
        TextView heightUnitView = view.findViewById(R.id.height_unit_text_view);

        // Each keypad button gets a TouchFeedbackListener alongside its click listener. Digits
        // route to inputDigit, clear to reset, point to completePoint and OK to submit.
        button0.setOnTouchListener(new TouchFeedbackListener());
        button0.setOnClickListener(digitClickListener(0));
        button1.setOnTouchListener(new TouchFeedbackListener());
        button1.setOnClickListener(digitClickListener(1));
        button2.setOnTouchListener(new TouchFeedbackListener());
        button2.setOnClickListener(digitClickListener(2));
        button3.setOnTouchListener(new TouchFeedbackListener());
        button3.setOnClickListener(digitClickListener(3));
        button4.setOnTouchListener(new TouchFeedbackListener());
        button4.setOnClickListener(digitClickListener(4));
        button5.setOnTouchListener(new TouchFeedbackListener());
        button5.setOnClickListener(digitClickListener(5));
        button6.setOnTouchListener(new TouchFeedbackListener());
        button6.setOnClickListener(digitClickListener(6));
        button7.setOnTouchListener(new TouchFeedbackListener());
        button7.setOnClickListener(digitClickListener(7));
        button8.setOnTouchListener(new TouchFeedbackListener());
        button8.setOnClickListener(digitClickListener(8));
        button9.setOnTouchListener(new TouchFeedbackListener());
        button9.setOnClickListener(digitClickListener(9));
        clearButton.setOnTouchListener(new TouchFeedbackListener());
        clearButton.setOnClickListener(new android.view.View.OnClickListener() {public void onClick(View view){ reset(); }});
        pointButton.setOnTouchListener(new TouchFeedbackListener());
        pointButton.setOnClickListener(new android.view.View.OnClickListener() {public void onClick(View view){ completePoint(); }});
        okButton.setOnTouchListener(new TouchFeedbackListener());
        okButton.setOnClickListener(new android.view.View.OnClickListener() {public void onClick(View view){ submit(); }});

        heightUnitView.setText(Localizer.getInstance().getLengthUnitSymbol());

        return view;
    }

    // レイアウトのViewが破棄された時
    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing the listener and every button's handlers here releases the references to the
        // host and to this fragment's callbacks.
        listener = null;

        button0.setOnTouchListener(null);
        button0.setOnClickListener(null);
        button1.setOnTouchListener(null);
        button1.setOnClickListener(null);
        button2.setOnTouchListener(null);
        button2.setOnClickListener(null);
        button3.setOnTouchListener(null);
        button3.setOnClickListener(null);
        button4.setOnTouchListener(null);
        button4.setOnClickListener(null);
        button5.setOnTouchListener(null);
        button5.setOnClickListener(null);
        button6.setOnTouchListener(null);
        button6.setOnClickListener(null);
        button7.setOnTouchListener(null);
        button7.setOnClickListener(null);
        button8.setOnTouchListener(null);
        button8.setOnClickListener(null);
        button9.setOnTouchListener(null);
        button9.setOnClickListener(null);
        clearButton.setOnTouchListener(null);
        clearButton.setOnClickListener(null);
        pointButton.setOnTouchListener(null);
        pointButton.setOnClickListener(null);
        okButton.setOnTouchListener(null);
        okButton.setOnClickListener(null);
    }

    /**
     * This is the alternative to a host that implements the interface. A later onAttach replaces
     * it only if the new host implements OnHeightInputListener.
     */
    public void setListener(OnHeightInputListener l) {
        this.listener = l;
    }

    /**
     * Uses the default DialogFragment dialog, whose content is the view returned by onCreateView.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    // ダイアログホストインターフェース
    public interface OnHeightInputListener {
        /**
         * Called from submit with the composed value, such as 123.4, just before the dialog
         * dismisses.
         */
        public void onHeight(double height);
    }
}
