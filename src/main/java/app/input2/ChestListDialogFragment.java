/*
 * Shows a scrollable single-choice list of chest measurements in steps of one tenth and reports
 * the tapped value in centimetres. The list is in centimetres, or in inches when the Localizer
 * length unit is INCH. The starting value travels through the argument bundle from newInstance and
 * is read back in onCreate. onCreateView then builds the rows, wires the tap handler and scrolls
 * to a row picked from that value or from the last stored input. A tap turns the row position back
 * into a value, reports it to the listener, stores it as the last input in shared preferences and
 * dismisses the dialog.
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

public class ChestListDialogFragment extends DialogFragment {

    // 胸囲入力画面を親画面のActivityで実装するためのインタフェース
    public interface OnChestSelectedListener {
        void onValueSelected(double value);
    }

    private Context context;
    private ListView listView;
    /**
     * Value given to newInstance, in centimetres; it is 0 when the argument is absent (the Bundle
     * default), and that makes onCreateView fall back to the last stored input.
     */
    private double chestValue;

    private OnChestSelectedListener listener;


    /**
     * The value goes into the arguments bundle rather than a field, so it is restored when the
     * framework recreates the fragment.
     */
    public static ChestListDialogFragment newInstance(double chestValue) {
        ChestListDialogFragment dialog = new ChestListDialogFragment();
        Bundle args = new Bundle();
        args.putDouble("chest", chestValue);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        this.context = context;

        // 親DialogまたはActivityからリスナーを取得
        if (context instanceof OnChestSelectedListener) {
            // A host that implements the interface becomes the listener here; setListener can
            // supply one otherwise.
            listener = (OnChestSelectedListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            chestValue = getArguments().getDouble("chest");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_input_chest_dialog, container, false);

        // 胸囲データ作成
        List<String> dataList = new ArrayList<>();
        // Bounds are in tenths of a unit: 100 to 1000 gives 901 rows, from 10.0 to 100.0 cm.
        int startValue = 100;
        int endValue = 1000;
        double defaultValue; // リスト選択のデフォルト値
        double currentValue;

        // データ取得
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);

        switch (Localizer.getInstance().lengthUnit) {
            case INCH:
                // The last input is stored in centimetres, so it is converted to inches to match
                // the rows; 10.0 cm is used when nothing is stored yet.
                defaultValue = sharedPreferences.getFloat("chest_last_input_value", 10.0f);
                defaultValue = Localizer.getInstance().cmToInches(defaultValue);
                currentValue = Localizer.getInstance().cmToInches(chestValue); // 保存データを読み込んでいるのでここでも単位変換必要

                startValue = 50; // 5.0インチ
                endValue = 500; // 50.0インチ
                break;
            default:
                defaultValue = sharedPreferences.getFloat("chest_last_input_value", 30.0f);
                currentValue = chestValue;
                break;
        }

        // Row i shows i / 10, so in centimetres row 0 is 10.0 and row 264 is 36.4, and in inches
        // the rows run from 5.0 to 50.0.
        for (int i = startValue; i <= endValue; i++) {
            String data = Localizer.getInstance().formatLengthValue(i / 10.0);
            dataList.add(data);
        }

        listView = (ListView) view.findViewById(R.id.list_view);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, dataList);
        listView.setAdapter(adapter);
        // Local copy of startValue for the anonymous listener, which can only capture effectively
        // final locals; startValue itself is reassigned in the switch.
        int firstValue = startValue;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {

                if (listener != null) {

                    // Reverses the row formula: in inch mode position 123 gives 5.0 + 12.3 = 17.3
                    // inches, which is converted to centimetres before it is reported.
                    double value = firstValue / 10.0 + position / 10.0;
                    if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.INCH) {
                        value = Localizer.getInstance().inchesToCm(value);
                    }
                    // The value stored below is the centimetre value, matching the conversion
                    // applied when it is read back.
                    listener.onValueSelected(value);

                    // 最終入力値保持
                    getActivity().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
                            .edit()
                            .putFloat("chest_last_input_value", (float) value)
                            .apply();
                }
                // Runs whether or not a listener exists, so a tap always closes the list.
                dismiss();
            }
        });

        // 選択位置指定
        double scrollTargetValue = defaultValue;
        // A positive value from newInstance wins; zero or a negative value falls back to the
        // stored default.
        if (currentValue > 0) {
            scrollTargetValue = currentValue;
        }
        // Value to row index, e.g. round((36.4 - 10.0) * 10) = 264; the clamps below pin values
        // outside the list, such as an inch default under 5.0, to the first or last row.
        int scrollPosition = (int) Math.round((scrollTargetValue - startValue / 10.0)  * 10);
        scrollPosition = Math.min(scrollPosition, endValue - startValue);
        scrollPosition = Math.max(scrollPosition, 0);
        listView.setSelection(scrollPosition);

        return view;
    }

    @Override
    public void onDetach() {

        super.onDetach();

        // Drops the references to the host and the listener once the fragment is detached.
        context = null;
        listener = null;

        listView.setAdapter(null);
        listView.setOnItemClickListener(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_input_height_dialog);

        return dialog;
    }

    /**
     * A listener set here is kept through onAttach unless the host also implements the interface,
     * in which case onAttach replaces it.
     */
    public void setListener(OnChestSelectedListener listener) {
        this.listener = listener;
    }
}
