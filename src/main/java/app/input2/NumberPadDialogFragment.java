/*
 * Digit keypad dialog that builds a number with tens, ones and one decimal place, shows it in
 * three digit views and reports it through OnHeightSetListener. The digit, clear and point buttons
 * change three digit fields, where -1 means not entered, and the point flag. Each of them then
 * calls updateHeightView to redraw the display. OK fills the missing digits with zeros, combines
 * them, passes the result through Localizer.inchesToCm, reports it and dismisses the dialog. The
 * listener comes from the host in onAttach or from setListener, and onDetach clears it along with
 * every button's listeners.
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

public class NumberPadDialogFragment extends DialogFragment {

    // 高さ入力結果を受け取るリスナーのインタフェース
    public interface OnHeightSetListener {
        void onHeightSet(double inputHeight);
    }

    private OnHeightSetListener listener; // リスナー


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

    private TextView heightView1; // 十の位
    private TextView heightView2; // 一の位
    private TextView heightView3; // 小数点以下
    private TextView pointView; // .

    /**
     * The three digit fields hold 0 to 9, or -1 for not entered; onClearClicked resets all three
     * to -1.
     */
    private int height1 = -1; // 十の位
    private int height2 = -1; // 一の位
    private int height3 = -1; // 小数点以下

    /**
     * Guards onPointClicked and controls the point's color; digits are placed by position whether
     * or not it is set.
     */
    private boolean isPointAdded = false; // 小数点が追加されたか否か


    public static NumberPadDialogFragment newInstance() {
        NumberPadDialogFragment dialog = new NumberPadDialogFragment();

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // 親DialogまたはActivityからリスナーを取得
        if (context instanceof OnHeightSetListener) {
            listener = (OnHeightSetListener) context;
        }
    }

    /**
     * A listener set before attachment is replaced in onAttach only when the host implements the
     * interface.
     */
    public void setListener(OnHeightSetListener listener) {
        this.listener = listener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_input_chest3_dialog, container, false);


        heightView1 = (TextView) view.findViewById(R.id.number_text_view1);
        heightView2 = (TextView) view.findViewById(R.id.number_text_view2);
        heightView3 = (TextView) view.findViewById(R.id.number_text_view3);
        pointView = (TextView) view.findViewById(R.id.point_text_view);

        zeroButton = (Button) view.findViewById(R.id.number_button0);
        oneButton = (Button) view.findViewById(R.id.number_button1);
        twoButton = (Button) view.findViewById(R.id.number_button2);
        threeButton = (Button) view.findViewById(R.id.number_button3);
        fourButton = (Button) view.findViewById(R.id.number_button4);
        fiveButton = (Button) view.findViewById(R.id.number_button5);
        sixButton = (Button) view.findViewById(R.id.number_button6);
        sevenButton = (Button) view.findViewById(R.id.number_button7);
        eightButton = (Button) view.findViewById(R.id.number_button8);
        nineButton = (Button) view.findViewById(R.id.number_button9);
        clearButton = (Button) view.findViewById(R.id.clear_button);
        pointButton = (Button) view.findViewById(R.id.point_button);
        okButton = (Button) view.findViewById(R.id.ok_button);

        TextView unitTextView = (TextView) view.findViewById(R.id.height_unit_text_view);


        // Every button gets its own touch feedback listener; the digit buttons share one click
        // logic through createNumberButtonClickListener.
        zeroButton.setOnTouchListener(new TouchFeedbackListener());
        zeroButton.setOnClickListener(createNumberButtonClickListener(0));
        oneButton.setOnTouchListener(new TouchFeedbackListener());
        oneButton.setOnClickListener(createNumberButtonClickListener(1));
        twoButton.setOnTouchListener(new TouchFeedbackListener());
        twoButton.setOnClickListener(createNumberButtonClickListener(2));
        threeButton.setOnTouchListener(new TouchFeedbackListener());
        threeButton.setOnClickListener(createNumberButtonClickListener(3));
        fourButton.setOnTouchListener(new TouchFeedbackListener());
        fourButton.setOnClickListener(createNumberButtonClickListener(4));
        fiveButton.setOnTouchListener(new TouchFeedbackListener());
        fiveButton.setOnClickListener(createNumberButtonClickListener(5));
        sixButton.setOnTouchListener(new TouchFeedbackListener());
        sixButton.setOnClickListener(createNumberButtonClickListener(6));
        sevenButton.setOnTouchListener(new TouchFeedbackListener());
        sevenButton.setOnClickListener(createNumberButtonClickListener(7));
        eightButton.setOnTouchListener(new TouchFeedbackListener());
        eightButton.setOnClickListener(createNumberButtonClickListener(8));
        nineButton.setOnTouchListener(new TouchFeedbackListener());
        nineButton.setOnClickListener(createNumberButtonClickListener(9));

        clearButton.setOnTouchListener(new TouchFeedbackListener());
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onClearClicked();
            }
        });

        pointButton.setOnTouchListener(new TouchFeedbackListener());
        pointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onPointClicked();
            }
        });

        okButton.setOnTouchListener(new TouchFeedbackListener());
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onOkClicked();
            }
        });

        // Shows the length unit symbol the Localizer reports next to the digits.
        unitTextView.setText(Localizer.getInstance().getLengthUnitSymbol());

        return view;
    }

    @Override
    public void onDetach() {

        super.onDetach();

        // The button fields are assigned in onCreateView, and all their listeners are removed
        // below.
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

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        return dialog;
    }

    /**
     * The digit is captured in a final parameter so each button's listener carries its own number.
     */
    private View.OnClickListener createNumberButtonClickListener(final int number) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumberButtonClicked(number);
            }
        };
    }

    /**
     * Digits fill from the right: press 3 and ones is 3; press 6 and the 3 shifts to tens with
     * ones 6, giving 36; press 5 and it becomes the decimal digit, giving 36.5. Any later digit
     * only overwrites the decimal digit, e.g. 7 turns 36.5 into 36.7.
     */
    private void onNumberButtonClicked(int number) {

        if (height2 == -1) {
            height2 = number;
        } else {
            if (height1 == -1) {
                height1 = height2;
                height2 = number;
            } else {
                height3 = number;
                // A third digit implies a decimal point, so the point is marked as shown even if
                // it was never pressed.
                isPointAdded = true;
            }
        }

        updateHeightView();
    }

    private void onClearClicked() {

        // Returns every field to the empty state, and the redraw shows gray zeros.
        height1 = -1;
        height2 = -1;
        height3 = -1;
        isPointAdded = false;

        updateHeightView();
    }

    /**
     * Ignored once a point exists. Otherwise it fills the missing ones and tens with 0, so the
     * next digit lands after the point: pressing 4, point and then 2 gives 04.2, i.e. 4.2.
     */
    private void onPointClicked() {

        if (isPointAdded) {
            return;
        }

        if (height2 == -1) {
            height2 = 0;
        }

        if (height1 == -1) {
            height1 = 0;
        }

        isPointAdded = true;

        updateHeightView();
    }

    private void onOkClicked() {

        // Nothing is reported unless a ones digit exists. An empty pad still reaches dismiss() below.
        if (height2 != -1) {

            // Missing tens or decimal digits count as 0, so a single 7 followed by OK gives 7.0.
            if (height1 == -1) {
                height1 = 0;
            }
            if (height3 == -1) {
                height3 = 0;
            }

            // Digits 3, 6 and 5 give 30 + 6 + 0.5 = 36.5, within the range 0.0 to 99.9, before the
            // conversion below.
            double height = (height1 * 10) + (height2 * 1) + (height3 * 0.1);
            height = Localizer.getInstance().inchesToCm(height);
            // Without a listener the value is dropped, but the dialog still closes.
            if (listener != null) {
                listener.onHeightSet(height);
            }
        }

        dismiss();
    }

    /**
     * Each digit view shows its digit in the normal color, or a gray 0 while it is unset; the
     * point turns dark once a point or a third digit has been entered.
     */
    private void updateHeightView() {

        if (height1 == -1) {
            heightView1.setText("0");
            heightView1.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        } else {
            heightView1.setText(String.format("%d", height1));
            heightView1.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }

        if (height2 == -1) {
            heightView2.setText("0");
            heightView2.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        } else {
            heightView2.setText(String.format("%d", height2));
            heightView2.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }

        if (height3 == -1) {
            heightView3.setText("0");
            heightView3.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        } else {
            heightView3.setText(String.format("%d", height3));
            heightView3.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }

        if (!isPointAdded) {
            pointView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        } else {
            pointView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }
    }
}
