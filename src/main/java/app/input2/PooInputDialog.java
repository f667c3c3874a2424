/*
 * Lets the user pick a poo amount, hardness and color in a dialog and hands the three choices to a
 * listener when OK is pressed. newInstance packs the initial values into fragment arguments,
 * onCreate decodes them into the amount, hardness and color fields, and onCreateView wires the
 * buttons. Amount and hardness buttons toggle between their own value and Default, while color
 * views set a color outright. Every change calls updateViews, which redraws all selection marks
 * from those three fields, so the fields alone decide what is shown and what is sent. The listener
 * comes from the host in onAttach or from setListener, and onDetach drops it.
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
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import app.input.TouchFeedbackListener;
import app.model.PooAmount;
import app.model.PooColor;
import app.model.PooHardness;
import jp.co.mivavio.piyolog.R;

public class PooInputDialog extends DialogFragment {

    private Context context;
    private OnPooInputListener listener;

    private Button minimumButton;
    private Button smallButton;
    private Button normalAmountButton;
    private Button largeButton;
    private Button diarrheaButton;
    private Button softButton;
    private Button normalHardnessButton;
    private Button hardButton;

    private Button okButton;
    private ImageView whiteCheck, yellowCheck, orangeCheck, brownCheck, greenCheck, redCheck, blackCheck;

    /**
     * These starting values apply only when the fragment has no arguments. newInstance always
     * supplies arguments, so onCreate overwrites them.
     */
    private PooAmount amount = PooAmount.Normal;
    private PooHardness hardness = PooHardness.Normal;
    private PooColor color = PooColor.Default;

    // 色選択
    private void setColor(PooColor newColor) {
        // Color choice does not toggle, so pressing the current color keeps it.
        color = newColor;
        updateViews();
    }
    private void onDefaultColorClick(View view) { setColor(PooColor.Default); }
    private void onWhiteColorClick(View view) { setColor(PooColor.White); }
    private void onYellowColorClick(View view) { setColor(PooColor.Yellow); }
    private void onOrangeColorClick(View view) { setColor(PooColor.Orange); }
    private void onBrownColorClick(View view) { setColor(PooColor.Brown); }
    private void onGreenColorClick(View view) { setColor(PooColor.Green); }
    private void onRedColorClick(View view) { setColor(PooColor.Red); }
    private void onBlackColorClick(View view) { setColor(PooColor.Black); }

    // インスタンス生成
    public static PooInputDialog newInstance(int amount, double hardness, double color) {
        // Amount travels as an int code, while hardness and color travel as doubles. onCreate
        // decodes them with PooAmount.fromCode, PooHardness.fromValue and PooColor.fromValue, so
        // these keys must match the ones read there.
        PooInputDialog dialog = new PooInputDialog();

        Bundle args = new Bundle();
        args.putInt("amount", amount);
        args.putDouble("hardness", hardness);
        args.putDouble("color", color);
        dialog.setArguments(args);

        return dialog;
    }

    // Viewを更新する
    private void updateViews() {
        // All four buttons are cleared first and then at most one is selected, which keeps the
        // group single-choice. A value with no case below leaves all four unselected.
        minimumButton.setSelected(false);
        smallButton.setSelected(false);
        normalAmountButton.setSelected(false);
        largeButton.setSelected(false);
        switch (amount) {
            case Minimum:
                minimumButton.setSelected(true);
                break;
            case Small:
                smallButton.setSelected(true);
                break;
            case Normal:
                normalAmountButton.setSelected(true);
                break;
            case Large:
                largeButton.setSelected(true);
                break;
        }

        // Hardness follows the same clear-then-select rule as amount.
        diarrheaButton.setSelected(false);
        softButton.setSelected(false);
        normalHardnessButton.setSelected(false);
        hardButton.setSelected(false);
        switch (hardness) {
            case Diarrhea:
                diarrheaButton.setSelected(true);
                break;
            case Soft:
                softButton.setSelected(true);
                break;
            case Normal:
                normalHardnessButton.setSelected(true);
                break;
            case Hard:
                hardButton.setSelected(true);
                break;
        }

        // All checks are hidden first so that only the current color's check is visible. A color
        // with no case here takes the default branch and returns with every check hidden.
        whiteCheck.setVisibility(View.INVISIBLE);
        yellowCheck.setVisibility(View.INVISIBLE);
        orangeCheck.setVisibility(View.INVISIBLE);
        brownCheck.setVisibility(View.INVISIBLE);
        greenCheck.setVisibility(View.INVISIBLE);
        redCheck.setVisibility(View.INVISIBLE);
        blackCheck.setVisibility(View.INVISIBLE);
        ImageView checkView;
        switch (color) {
            case White:
                checkView = whiteCheck;
                break;
            case Yellow:
                checkView = yellowCheck;
                break;
            case Orange:
                checkView = orangeCheck;
                break;
            case Brown:
                checkView = brownCheck;
                break;
            case Green:
                checkView = greenCheck;
                break;
            case Red:
                checkView = redCheck;
                break;
            case Black:
                checkView = blackCheck;
                break;
            default:
                return;
        }
        checkView.setVisibility(View.VISIBLE);
    }

    // ライフサイクル
    // Activityと紐づいた時
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Only a host that implements OnPooInputListener is taken. Otherwise any listener from
        // setListener stays in place.
        if (context instanceof OnPooInputListener) {
            this.listener = (OnPooInputListener) context;
        }
    }

    // 初期化処理
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are present whenever the dialog was built with newInstance. Decoding them
        // here, before onCreateView, lets the first updateViews call show the values passed in.
        if (getArguments() != null) {
            amount = PooAmount.fromCode(getArguments().getInt("amount"));
            hardness = PooHardness.fromValue(getArguments().getDouble("hardness"));
            color = PooColor.fromValue(getArguments().getDouble("color"));
        }
    }

    // レイアウトのViewを生成する
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_input_poo_dialog, container, false);

        minimumButton = view.findViewById(R.id.amount_minimum_button);
        smallButton = view.findViewById(R.id.amount_small_button);
        normalAmountButton = view.findViewById(R.id.amount_normal_button);
        largeButton = view.findViewById(R.id.amount_large_button);
        diarrheaButton = view.findViewById(R.id.hardness_diarrhea_button);
        softButton = view.findViewById(R.id.hardness_soft_button);
        normalHardnessButton = view.findViewById(R.id.hardness_normal_button);
        hardButton = view.findViewById(R.id.hardness_hard_button);
        okButton = view.findViewById(R.id.ok_button);
        whiteCheck = view.findViewById(R.id.color_white_check);
        yellowCheck = view.findViewById(R.id.color_yellow_check);
        orangeCheck = view.findViewById(R.id.color_orange_check);
        brownCheck = view.findViewById(R.id.color_brown_check);
        greenCheck = view.findViewById(R.id.color_green_check);
        redCheck = view.findViewById(R.id.color_red_check);
        blackCheck = view.findViewById(R.id.color_black_check);

        // Only the OK button gets a TouchFeedbackListener, and its click routes to onOkClicked.
        okButton.setOnTouchListener(new TouchFeedbackListener());
        okButton.setOnClickListener(new android.view.View.OnClickListener() {public void onClick(View view){ onOkClicked(); }});

        minimumButton.setOnClickListener(new android.view.View.OnClickListener() {public void onClick(View view){
            // Pressing the amount already selected clears it back to PooAmount.Default, and
            // pressing another amount selects that one. Example: with Small selected, tapping
            // Small gives Default and tapping Large gives Large.
            amount = amount == PooAmount.Minimum ? PooAmount.Default : PooAmount.Minimum;
            updateViews();
        }});
        smallButton.setOnClickListener(new android.view.View.OnClickListener() {public void onClick(View view){
            amount = amount == PooAmount.Small ? PooAmount.Default : PooAmount.Small;
            updateViews();
        }});
        normalAmountButton.setOnClickListener(new android.view.View.OnClickListener() {public void onClick(View view){
            amount = amount == PooAmount.Normal ? PooAmount.Default : PooAmount.Normal;
            updateViews();
        }});
        largeButton.setOnClickListener(new android.view.View.OnClickListener() {public void onClick(View view){
            amount = amount == PooAmount.Large ? PooAmount.Default : PooAmount.Large;
            updateViews();
        }});

        // Hardness buttons toggle the same way, against PooHardness.Default.
        diarrheaButton.setOnClickListener(new android.view.View.OnClickListener() {public void onClick(View view){
            hardness = hardness == PooHardness.Diarrhea ? PooHardness.Default : PooHardness.Diarrhea;
            updateViews();
        }});
        softButton.setOnClickListener(new android.view.View.OnClickListener() {public void onClick(View view){
            hardness = hardness == PooHardness.Soft ? PooHardness.Default : PooHardness.Soft;
            updateViews();
        }});
        normalHardnessButton.setOnClickListener(new android.view.View.OnClickListener() {public void onClick(View view){
            hardness = hardness == PooHardness.Normal ? PooHardness.Default : PooHardness.Normal;
            updateViews();
        }});
        hardButton.setOnClickListener(new android.view.View.OnClickListener() {public void onClick(View view){
            hardness = hardness == PooHardness.Hard ? PooHardness.Default : PooHardness.Hard;
            updateViews();
        }});

        // The color views are looked up without fields. Each click sets one PooColor and redraws.
        view.findViewById(R.id.color_default_view).setOnClickListener(v -> onDefaultColorClick(v));
        view.findViewById(R.id.color_white_view).setOnClickListener(v -> onWhiteColorClick(v));
        view.findViewById(R.id.color_yellow_view).setOnClickListener(v -> onYellowColorClick(v));
        view.findViewById(R.id.color_orange_view).setOnClickListener(v -> onOrangeColorClick(v));
        view.findViewById(R.id.color_brown_view).setOnClickListener(v -> onBrownColorClick(v));
        view.findViewById(R.id.color_green_view).setOnClickListener(v -> onGreenColorClick(v));
        view.findViewById(R.id.color_red_view).setOnClickListener(v -> onRedColorClick(v));
        view.findViewById(R.id.color_black_view).setOnClickListener(v -> onBlackColorClick(v));

        // Draws the initial selection from the fields that onCreate decoded. This must run after
        // every view above is assigned, because updateViews dereferences them all.
        updateViews();
        return view;
    }

    // レイアウトのViewが破棄された時
    @Override
    public void onDetach() {
        super.onDetach();

        // Once these are nulled, an OK press reaches no listener and only dismisses.
        context = null;
        listener = null;

        okButton.setOnTouchListener(null);
        okButton.setOnClickListener(null);
    }

    // Okボタンクリック
    public void onOkClicked() {
        // Without a listener the selection is discarded; dismiss() is called either way.
        if (listener != null) {
            // The three fields are sent as they stand, including any Default values left by
            // toggling.
            listener.onInput(amount, hardness, color);
        }
        dismiss();
    }

    // リスナー設定
    public void setListener(OnPooInputListener l) {
        // This is the route for hosts that do not implement OnPooInputListener, and onDetach
        // clears it.
        this.listener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a plain Dialog with no title bar and the same layout as onCreateView. Because it
        // is cancelable, it can close without onInput ever being called.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_input_poo_dialog);
        setCancelable(true);

        return dialog;
    }

    // ダイアログホストインターフェース
    public interface OnPooInputListener {
        /**
         * Called only from onOkClicked, with the selections as they stand at that moment.
         */
        public void onInput(PooAmount amount, PooHardness hardness, PooColor color);
    }
}
