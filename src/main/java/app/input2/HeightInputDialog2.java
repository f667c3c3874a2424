/*
 * Shows a tappable list of heights in 0.1 steps and reports the chosen value to a HeightListener,
 * always in centimetres. The height given to newInstance travels through the arguments bundle into
 * onCreate. onCreateView uses it, or else the last value saved in shared preferences, to scroll
 * the list to a starting row. The unit set in Localizer decides the range and the labels, and
 * whether a tapped value is converted from inches before it is passed on and stored.
 */
package app.input2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import app.common.Localizer;

import java.util.ArrayList;
import java.util.List;

import jp.co.mivavio.piyolog.R;

/**
 * 身長入力ダイアログ
 */

public class HeightInputDialog2 extends DialogFragment {

    /* フィールド */
    private Context context;
    private ListView listView;
    private HeightListener listener;
    /**
     * Treated as centimetres; stays 0 without arguments, which makes the list fall back to the
     * last saved input.
     */
    private double height;      /* 引数で渡された身長 */

    /* インタフェース */
    public interface HeightListener {
        void onHeightSelected(double height);
    }

    /**
     * The height goes into the arguments bundle, so onCreate can read it back, also after the
     * fragment is recreated.
     */
    public static HeightInputDialog2 newInstance(double height) {
        HeightInputDialog2 f = new HeightInputDialog2();
        Bundle args = new Bundle();
        args.putDouble("height", height);
        f.setArguments(args);
        return f;
    }

    public void setListener(HeightListener l) {
        this.listener = l;
    }

    /* オーバーライド */

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        this.context = ctx;

        // An attached context that implements the listener replaces one given through setListener;
        // otherwise the setListener value is kept.
        if (ctx instanceof HeightListener) {
            this.listener = (HeightListener) ctx;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.height = getArguments().getDouble("height");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_input_height_dialog, container, false);

        List<String> list = new ArrayList<>();

        // 0.1cm刻みで初めに設定しておく。インチ表記の場合それに応じて設定し直す
        int count = 1200;       // 30cm ~ 150cm
        // The range is in tenths: base 300 and count 1200 give rows 30.0 to 150.0, which is 1201
        // rows with both ends included.
        int base = 300;

        double lastInputHeight = 0;     // 前回入力された値
        double currentHeight = this.height;

        SharedPreferences pref = getActivity().getSharedPreferences("PiyoLogData", getActivity().MODE_PRIVATE);

        switch (Localizer.getInstance().lengthUnit) {
            case INCH:
                // 10インチ ~ 60インチ
                base = 100;
                // Inches run from 10.0 to 60.0 (501 rows); the saved value (default 40) and the
                // passed height are centimetres, so both are converted before they locate the
                // starting row.
                count = 500;
                lastInputHeight = Localizer.getInstance().cmToInches(pref.getFloat("height_last_input_value", 40));
                currentHeight = Localizer.getInstance().cmToInches(this.height);
                break;
            default:
                lastInputHeight = pref.getFloat("height_last_input_value", 40);
                break;
        }

        int min = base;
        int max = base + count;

        // Row i always stands for (min + i) / 10, a mapping the click handler and the selection
        // code both depend on.
        for (int h = min; h <= max; h++) {      // 0.1cm刻み
            double value = h / 10.0;

            list.add(Localizer.getInstance().formatLengthValue(value));
        }

        this.listView = (ListView) rootView.findViewById(R.id.list_view);
        this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list);
        this.listView.setAdapter(adapter);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (listener != null) {
                    // Reverses the row mapping: in cm mode row 453 gives 30.0 + 45.3 = 75.3.
                    double height = (min / 10.0) + (i / 10.0);

                    // Convert to cm
                    if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.INCH) {
                        height = Localizer.getInstance().inchesToCm(height);
                    }

                    listener.onHeightSelected(height);

                    SharedPreferences sp = getActivity().getSharedPreferences("PiyoLogData", getActivity().MODE_PRIVATE);
                    sp.edit().putFloat("height_last_input_value", (float) height).apply();
                }

                dismiss();    /* ダイアログを閉じる */
            }
        });

        int selectedIndex = 0;

        // In cm mode a height of 75.3 gives round((75.3 - 30.0) * 10) = 453; a height of 0 or less
        // uses the last saved value instead.
        if (currentHeight > 0) {
            int heightIndex = (int) Math.round((currentHeight - (min / 10.0)) * 10.0);
            selectedIndex = heightIndex;
        } else {
            selectedIndex = (int) Math.round((lastInputHeight - (min / 10.0)) * 10.0);
        }

        // Clamping puts out-of-range heights on an end row: 200 cm would give 1700, which becomes
        // 1200 (150.0).
        selectedIndex = Math.min(selectedIndex, count);
        selectedIndex = Math.max(selectedIndex, 0);
        this.listView.setSelection(selectedIndex);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Once detached, the fragment has no listener; a re-attached one needs setListener again
        // unless the activity implements the interface.
        this.context = null;
        this.listener = null;

        this.listView.setAdapter(null);
        this.listView.setOnItemClickListener(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        /* 標準のタイトルを表示しないように */
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        /* 部品をレイアウト（画面表示）する */
        dialog.setContentView(R.layout.fragment_input_height_dialog);

        return dialog;
    }
}
