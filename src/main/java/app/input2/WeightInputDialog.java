/*
 * Shows a keypad dialog for entering a weight in one of two modes, kg or gram, and reports the
 * result as a double with a flag that says which mode produced it. The digit, point, clear and OK
 * buttons wired in onCreateView call handleDigit, addDecimalPoint, resetDigits and submitValue.
 * All of these work on four shared digit slots, where -1 marks an empty slot, plus a point flag
 * and the gramMode flag. The kg and gram paths fill those slots by different rules and weight them
 * differently when emitting, and refreshDisplay mirrors the slots into both display rows after
 * each change. The listener comes from the host context in onAttach or from setWeightListener, and
 * is dropped in onDetach.
 */
package app.input2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import app.common.Localizer;
import app.input.TouchFeedbackListener;
import jp.co.mivavio.piyolog.R;

/**
 * 体重入力ダイアログ
 */
public class WeightInputDialog extends DialogFragment {

    /**
     * 体重入力リスナー
     */
    public interface WeightListener {

        /**
         * 体重を設定する
         * @param d 体重
         * @param takesAfterDecimalPoint グラム単位で入力されたか
         */
        void onWeightChanged(double d, boolean takesAfterDecimalPoint);

    }

    /** 戻り値通知用 */
    private WeightListener listener;

    // kg 表示
    private LinearLayout primaryDigitLayout;
    /**
     * Kg row, left to right: tens, ones, tenths and hundredths, matching the weights used in
     * emitKgValue.
     */
    private TextView primaryDigitView1;
    private TextView primaryDigitView2;
    private TextView primaryDigitView3;
    private TextView primaryDigitView4;
    private TextView decimalPointView;

    // g 表示
    private LinearLayout secondaryDigitLayout;
    /**
     * Gram row showing the same four slots, which emitGramValue weights as 1, 0.1, 0.01 and 0.001,
     * so typing 3257 reads as 3.257.
     */
    private TextView secondaryDigitView1;
    private TextView secondaryDigitView2;
    private TextView secondaryDigitView3;
    private TextView secondaryDigitView4;

    /**
     * Mode buttons, with exactly one selected at a time by updateModeButtons; unlike the keypad
     * buttons they get click listeners but no TouchFeedbackListener.
     */
    private Button gramButton;
    private Button kgButton;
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

    // 入力された各桁 (-1 は未入力)
    // extendedIntegerMode == true ならkg指定時に十の位へ2以上の数字も入力できます
    // そうでない場合は十の位は1までに限定します
    private int firstDigit = -1;
    /**
     * Both modes share these slots: emitKgValue weights them 10, 1, 0.1 and 0.01, while
     * emitGramValue weights them 1, 0.1, 0.01 and 0.001.
     */
    private int secondDigit = -1;
    private int thirdDigit = -1;
    private int fourthDigit = -1;
    /**
     * Set by addDecimalPoint or by the first decimal digit in kg mode; it only colors the point
     * view and stops addDecimalPoint from running twice, because appendKgDigit decides decimal
     * places from the slots, not from this flag.
     */
    private boolean pointEntered = false;
    /**
     * Public so a caller can set it after newInstance, and only appendKgDigit reads it; since keys
     * are 0 to 9, the extended test secondDigit < 10 always lets the ones digit shift into tens,
     * so 3 then 5 gives 35 instead of 3.5.
     */
    public boolean extendedIntegerMode = false;

    /** グラム入力モードか */
    private boolean gramMode = false;

    /**
     * 入力をすべてクリアする
     */
    private void resetDigits() {
        firstDigit = -1;
        secondDigit = -1;
        thirdDigit = -1;
        fourthDigit = -1;
        pointEntered = false;
        // Redraws at once so both rows show gray zeros; the mode buttons also call this, so a mode
        // switch never carries digits over.
        refreshDisplay();
    }

    /**
     * グラムモード時の入力を決定します
     */
    private void emitGramValue() {
        // In gram mode the very first key fills fourthDigit, so an empty fourth slot means nothing
        // was typed and the dialog closes without calling the listener.
        if (fourthDigit == -1) {
            // 入力値なし
            dismiss();
            return;
        }
        // Slots still empty after a short entry count as zero: typing 325 leaves firstDigit empty
        // and yields 0 + 0.3 + 0.02 + 0.005 = 0.325.
        if (firstDigit == -1) {
            firstDigit = 0;
        }
        if (secondDigit == -1) {
            secondDigit = 0;
        }
        if (thirdDigit == -1) {
            thirdDigit = 0;
        }
        double d = firstDigit + secondDigit * 0.1 + thirdDigit * 0.01 + fourthDigit * 0.001;
        // A missing listener is allowed: the value is dropped and the dialog still closes.
        if (listener != null) {
            listener.onWeightChanged(d, true);
        }
        dismiss();
    }

    /**
     * kgモード時の入力を決定します
     */
    private void emitKgValue() {
        // The ones slot is filled first in kg mode, or set to 0 by the point key, so an empty ones
        // slot means there is no entry and the dialog closes without notifying.
        if (secondDigit == -1) {
            // 入力値なし
            dismiss();
            return;
        }
        if (firstDigit == -1) {
            firstDigit = 0;
        }
        if (thirdDigit == -1) {
            thirdDigit = 0;
        }
        if (fourthDigit == -1) {
            fourthDigit = 0;
        }
        // Example: keys 1, 2, 3, 4 fill tens 1, ones 2, tenths 3 and hundredths 4, giving 10 + 2 +
        // 0.3 + 0.04 = 12.34; the false flag marks kg-mode input.
        double d = firstDigit * 10 + secondDigit + thirdDigit * 0.1 + fourthDigit * 0.01;
        if (listener != null) {
            listener.onWeightChanged(d, false);
        }
        dismiss();
    }

    /**
     * グラムモード時に数字キーが押された時の挙動
     * @param i キー
     */
    private void appendGramDigit(int i) {
        // グラムはシフトで
        if (firstDigit == -1) {
            // Each key shifts the slots left and puts the new digit into fourthDigit until a digit
            // reaches firstDigit; after that, keys only overwrite fourthDigit, so keys 3, 2, 5, 0
            // give 3,2,5,0 and a fifth key 7 makes 3,2,5,7.
            firstDigit = secondDigit;
            secondDigit = thirdDigit;
            thirdDigit = fourthDigit;
        }
        fourthDigit = i;
        refreshDisplay();
    }

    /**
     * kgモード時に数字キーが押された時の挙動
     * @param i キー
     */
    private void appendKgDigit(int i) {
        // キロの時
        if (secondDigit == -1) {
            // 一の位
            secondDigit = i;
        } else if ((firstDigit == -1) &&
                (secondDigit < (extendedIntegerMode ? 10 : 2))) {
            // 入力済みの一の位を十の位へ送る
            firstDigit = secondDigit;
            // Without extendedIntegerMode only a ones digit of 0 or 1 can move to tens: 1 then 2
            // gives 12, but 3 then 5 skips this branch and 5 becomes the tenths digit, giving 3.5.
            secondDigit = i;
        } else {
            // 整数部の入力が終わっている時
            if (thirdDigit == -1) {
                // 小数第一位
                pointEntered = true;
                // The first decimal digit also lights the point; later digits keep overwriting the
                // hundredths slot, so keys 1, 2, 3, 4, 5 end as 12.35.
                thirdDigit = i;
            } else {
                // 小数第二位
                fourthDigit = i;
            }
        }
        refreshDisplay();
    }

    /**
     * 新しいインスタンスを生成する
     * @return 入力ダイアログ
     */
    public static WeightInputDialog newInstance() {
        // No arguments bundle is set, so gramMode and extendedIntegerMode start from their field
        // defaults.
        WeightInputDialog dialog = new WeightInputDialog();
        return dialog;
    }

    /**
     * 数字ボタンからデータを入力する.
     * @param num 実際に入力され値.0〜9.
     */
    private void handleDigit(int num) {
        // Routes each digit key by the current mode, since the two modes fill the shared slots by
        // different rules.
        if (gramMode) {
            appendGramDigit(num);
        } else {
            appendKgDigit(num);
        }
    }

    /**
     * 数値ボタンのクリック設定
     * @param i 入力された数値
     * @return クリックリスナー
     */
    private View.OnClickListener makeDigitClickListener(final int i) {
        // Captures the key's digit so one factory serves all ten buttons.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDigit(i);
            }
        };
    }

    /**
     * 入力決定
     */
    private void submitValue() {
        // Both emit methods close the dialog, whether or not a value was reported.
        if (gramMode) {
            emitGramValue();
        } else {
            emitKgValue();
        }
    }

    /**
     * 小数点追加
     */
    private void addDecimalPoint() {
        // The point has no role in gram mode, where slot weights are fixed, so the key is ignored
        // there.
        if (gramMode) {
            return;
        }
        // A second press does nothing, so it cannot refill the integer slots.
        if (pointEntered) {
            return;
        }
        // 0を入力しなかった場合は自動で入れる
        if (secondDigit == -1) {
            // Filling the ones and tens slots closes the integer part, so the next digit in
            // appendKgDigit falls through to tenths: 1, point, 5 gives 1.5, while 1, 5 gives 15,
            // and the point alone makes emitKgValue report 0.0.
            secondDigit = 0;
        }
        if (firstDigit == -1) {
            firstDigit = 0;
        }
        pointEntered = true;
        refreshDisplay();
    }

    /**
     * モードボタン(グラムorキロ)の表示更新
     */
    private void updateModeButtons() {
        // Only the selected state is set here; row visibility is switched by the mode button
        // handlers.
        if (gramMode) {
            gramButton.setSelected(true);
            kgButton.setSelected(false);
        } else {
            gramButton.setSelected(false);
            kgButton.setSelected(true);
        }
    }

    /**
     * 表示更新
     */
    private void refreshDisplay() {
        // An empty slot (-1) is drawn as a gray 0 and an entered one in the normal color. This is
        // only called from handlers set up in onCreateView, after the views are bound.
        if (firstDigit == -1) {
            primaryDigitView1.setText("0");
            primaryDigitView1.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        } else {
            primaryDigitView1.setText(String.format("%d", firstDigit));
            primaryDigitView1.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }
        if (secondDigit == -1) {
            primaryDigitView2.setText("0");
            primaryDigitView2.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        } else {
            primaryDigitView2.setText(String.format("%d", secondDigit));
            primaryDigitView2.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }
        if (thirdDigit == -1) {
            primaryDigitView3.setText("0");
            primaryDigitView3.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        } else {
            primaryDigitView3.setText(String.format("%d", thirdDigit));
            primaryDigitView3.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }
        if (fourthDigit == -1) {
            primaryDigitView4.setText("0");
            primaryDigitView4.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        } else {
            primaryDigitView4.setText(String.format("%d", fourthDigit));
            primaryDigitView4.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }

        // The gram row repeats the same four slots, and both rows are kept in step so that
        // whichever one a mode switch makes visible is already current.
        if (firstDigit == -1) {
            secondaryDigitView1.setText("0");
            secondaryDigitView1.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        } else {
            secondaryDigitView1.setText(String.format("%d", firstDigit));
            secondaryDigitView1.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }
        if (secondDigit == -1) {
            secondaryDigitView2.setText("0");
            secondaryDigitView2.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        } else {
            secondaryDigitView2.setText(String.format("%d", secondDigit));
            secondaryDigitView2.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }
        if (thirdDigit == -1) {
            secondaryDigitView3.setText("0");
            secondaryDigitView3.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        } else {
            secondaryDigitView3.setText(String.format("%d", thirdDigit));
            secondaryDigitView3.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }
        if (fourthDigit == -1) {
            secondaryDigitView4.setText("0");
            secondaryDigitView4.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        } else {
            secondaryDigitView4.setText(String.format("%d", fourthDigit));
            secondaryDigitView4.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }
        // Only the point's color changes here, never its text.
        if (!pointEntered) {
            decimalPointView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_gray, null));
        } else {
            decimalPointView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_white, null));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host context implementing WeightListener becomes the listener and replaces one set
        // earlier through setWeightListener; otherwise the earlier one is kept.
        if (context instanceof WeightListener) {
            listener = (WeightListener) context;
        }
    }

    /**
     * Only delegates: nothing is read from savedInstanceState, so digits and mode are not restored
     * from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // All view fields are bound right after inflation, before any handler below can reach
        // refreshDisplay.
        View view = inflater.inflate(R.layout.fragment_input_weight2_dialog, container, false);

        primaryDigitLayout = (LinearLayout)view.findViewById(R.id.number_layout);
        primaryDigitView1 = (TextView)view.findViewById(R.id.number_text_view1);
        primaryDigitView2 = (TextView)view.findViewById(R.id.number_text_view2);
        primaryDigitView3 = (TextView)view.findViewById(R.id.number_text_view3);
        primaryDigitView4 = (TextView)view.findViewById(R.id.number_text_view4);
        decimalPointView = (TextView)view.findViewById(R.id.point_text_view);
        secondaryDigitLayout = (LinearLayout)view.findViewById(R.id.number_layout_g);
        secondaryDigitView1 = (TextView)view.findViewById(R.id.number_text_view_g1);
        secondaryDigitView2 = (TextView)view.findViewById(R.id.number_text_view_g2);
        secondaryDigitView3 = (TextView)view.findViewById(R.id.number_text_view_g3);
        secondaryDigitView4 = (TextView)view.findViewById(R.id.number_text_view_g4);

        gramButton = (Button)view.findViewById(R.id.gram_button);
        kgButton = (Button)view.findViewById(R.id.kg_button);
        digitButton0 = (Button)view.findViewById(R.id.number_button0);
        digitButton1 = (Button)view.findViewById(R.id.number_button1);
        digitButton2 = (Button)view.findViewById(R.id.number_button2);
        digitButton3 = (Button)view.findViewById(R.id.number_button3);
        digitButton4 = (Button)view.findViewById(R.id.number_button4);
        digitButton5 = (Button)view.findViewById(R.id.number_button5);
        digitButton6 = (Button)view.findViewById(R.id.number_button6);
        digitButton7 = (Button)view.findViewById(R.id.number_button7);
        digitButton8 = (Button)view.findViewById(R.id.number_button8);
        digitButton9 = (Button)view.findViewById(R.id.number_button9);
        clearButton = (Button)view.findViewById(R.id.clear_button);
        pointButton = (Button)view.findViewById(R.id.point_button);
        okButton = (Button)view.findViewById(R.id.ok_button);

        // Local only: its text is set once below and it is not touched again.
        TextView weightUnitView = (TextView)view.findViewById(R.id.weight_unit_text_view);

        // ボタンを認識させる
        digitButton0.setOnTouchListener(new TouchFeedbackListener());
        // Each key gets a TouchFeedbackListener plus a click listener carrying its own digit.
        digitButton0.setOnClickListener(makeDigitClickListener(0));
        digitButton1.setOnTouchListener(new TouchFeedbackListener());
        digitButton1.setOnClickListener(makeDigitClickListener(1));
        digitButton2.setOnTouchListener(new TouchFeedbackListener());
        digitButton2.setOnClickListener(makeDigitClickListener(2));
        digitButton3.setOnTouchListener(new TouchFeedbackListener());
        digitButton3.setOnClickListener(makeDigitClickListener(3));
        digitButton4.setOnTouchListener(new TouchFeedbackListener());
        digitButton4.setOnClickListener(makeDigitClickListener(4));
        digitButton5.setOnTouchListener(new TouchFeedbackListener());
        digitButton5.setOnClickListener(makeDigitClickListener(5));
        digitButton6.setOnTouchListener(new TouchFeedbackListener());
        digitButton6.setOnClickListener(makeDigitClickListener(6));
        digitButton7.setOnTouchListener(new TouchFeedbackListener());
        digitButton7.setOnClickListener(makeDigitClickListener(7));
        digitButton8.setOnTouchListener(new TouchFeedbackListener());
        digitButton8.setOnClickListener(makeDigitClickListener(8));
        digitButton9.setOnTouchListener(new TouchFeedbackListener());
        digitButton9.setOnClickListener(makeDigitClickListener(9));

        clearButton.setOnTouchListener(new TouchFeedbackListener());
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDigits();
            }
        });
        pointButton.setOnTouchListener(new TouchFeedbackListener());
        pointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDecimalPoint();
            }
        });

        okButton.setOnTouchListener(new TouchFeedbackListener());
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitValue();
            }
        });

        // The unit label comes from Localizer and does not change when the kg or gram mode button
        // is pressed.
        weightUnitView.setText(Localizer.getInstance().getWeightUnitSymbol());

        // モード切り替えボタン
        gramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing the mode that is already active keeps the typed digits; a real switch
                // clears them because the two modes give the slots different weights.
                if (gramMode) {
                    return;
                }
                gramMode = true;
                resetDigits();
                updateModeButtons();
                // INVISIBLE rather than GONE keeps the hidden row's space in the layout, so the
                // visible row does not move.
                primaryDigitLayout.setVisibility(View.INVISIBLE);
                secondaryDigitLayout.setVisibility(View.VISIBLE);
            }
        });
        kgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the gram handler, returning to the kg row.
                if (!gramMode) {
                    return;
                }
                gramMode = false;
                resetDigits();
                updateModeButtons();
                primaryDigitLayout.setVisibility(View.VISIBLE);
                secondaryDigitLayout.setVisibility(View.INVISIBLE);
            }
        });

        // モードのボタン表示を変更
        updateModeButtons();

        return view;
    }

    @Override
    public void onDetach() {

        // Once the listener is dropped here, emitKgValue and emitGramValue no longer notify anyone
        // until a listener is set again or picked up in onAttach.
        super.onDetach();

        // 戻り値通知用
        this.listener = null;

        // ボタンの認識を外す
        digitButton0.setOnTouchListener(null);
        // Every listener set in onCreateView is cleared here, one call for each setOnTouchListener
        // and setOnClickListener made there.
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
        gramButton.setOnClickListener(null);
        kgButton.setOnClickListener(null);
        clearButton.setOnTouchListener(null);
        clearButton.setOnClickListener(null);
        pointButton.setOnTouchListener(null);
        pointButton.setOnClickListener(null);
        okButton.setOnTouchListener(null);
        okButton.setOnClickListener(null);
    }

    /**
     * 入力通知リスナーを設定する.
     * @param listener リスナー.
     */
    public void setWeightListener(WeightListener listener) {
        // A value set before the dialog attaches is replaced in onAttach when the host context
        // implements WeightListener, and any value is cleared in onDetach.
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only delegates, so the dialog window is the default one and its content comes from
        // onCreateView.
        return super.onCreateDialog(savedInstanceState);
    }

}
