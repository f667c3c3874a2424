/*
 * Shows a scrollable list of length values in tenths and reports the tapped one in centimetres.
 * onCreate reads the starting value from the arguments set by newInstance. onCreateView builds
 * rows for Localizer's current unit, wires the click handler and scrolls to the starting value, or
 * to the last value stored in SharedPreferences when none was given. A click converts inches back
 * to centimetres, passes the value to the listener, stores it as the last input and dismisses.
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

import java.util.ArrayList;
import java.util.List;

import app.common.Localizer;
import jp.co.mivavio.piyolog.R;

public class ValuePickerDialog extends DialogFragment {
    public interface PickerListener {
        void onValueSelected(double cm);
    }

    private Context context;
    private PickerListener listener;
    private ListView listView;
    private double initialValue;

    /**
     * The value in centimetres is kept under the head argument key and picks the row the list
     * opens at. A value of 0 or less falls back to the stored last value.
     */
    public static ValuePickerDialog newInstance(double cm) {
        ValuePickerDialog fragment = new ValuePickerDialog();
        Bundle args = new Bundle();
        args.putDouble("head", cm);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(PickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof PickerListener) {
            this.listener = (PickerListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments initialValue stays 0, which later selects the stored last value.
        if (getArguments() != null) {
            this.initialValue = getArguments().getDouble("head");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_input_head_dialog, container, false);

        // リストの内容
        List<String> items = new ArrayList<>();
        SharedPreferences pref = getActivity().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);

        double value;
        double outValue;
        // min and max are row bounds in tenths of the display unit. Here 100 to 1000 means 10.0 to
        // 100.0 with values left in centimetres, and the inch branch uses 50 to 500, meaning 5.0
        // to 50.0.
        int min = 100;
        int max = 1000;

        // 単位に応じてデータ作成
        switch (Localizer.getInstance().lengthUnit) {
            case INCH:
                min = 50;
                max = 500;
                // The stored last value is kept in centimetres, so it and initialValue are
                // converted to inches here. The literal defaults apply only when nothing has been
                // saved yet.
                value = Localizer.getInstance().cmToInches(pref.getFloat("head_last_input_value", 10.0f));
                outValue = Localizer.getInstance().cmToInches(initialValue);
                break;
            default:
                value = pref.getFloat("head_last_input_value", 30.0f);
                outValue = initialValue;
                break;
        }

        // One row per tenth gives max - min + 1 rows, so a value v sits at row v*10 - min.
        for (int i = min; i <= max; i++) {
            items.add(Localizer.getInstance().formatLengthValue(i / 10.0));
        }

        listView = (ListView) v.findViewById(R.id.list_view);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);
        // Copy of min that the anonymous listener can capture, since min is reassigned in the
        // switch and so is not effectively final.
        int minValue = min;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                if (listener != null) {
                    // Rebuilds the value from the row. In centimetres, row 255 gives 10.0 + 25.5 =
                    // 35.5. In inches, row 100 gives 5.0 + 10.0 = 15.0, which is converted before
                    // reporting.
                    double selected = minValue / 10.0 + position / 10.0;
                    if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.INCH) {
                        selected = Localizer.getInstance().inchesToCm(selected);
                    }
                    listener.onValueSelected(selected);

                    // 前回入力値を保存
                    SharedPreferences pref = getActivity().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    // Saved in centimetres, and only when a listener exists. The dialog closes in
                    // both cases.
                    editor.putFloat("head_last_input_value", (float) selected).apply();
                }
                dismiss();
            }
        });

        // 初期値があればそこに、なければ前回値にスクロール
        double initial;
        if (outValue > 0) {
            // Inverse of the row formula, so 35.5 cm gives (35.5 - 10.0) * 10 = 255. Rounding
            // absorbs floating error, and the clamp below pins out-of-range values, such as 5.0 cm
            // giving -50, to the first or last row.
            initial = Math.round((outValue - (min / 10.0)) * 10);
        } else {
            initial = Math.round((value - (min / 10.0)) * 10);
        }
        int lastSelected = Math.max(Math.min((int) initial, max - min), 0);
        listView.setSelection(lastSelected);

        return v;
    }

    // フラグメントが不要になったときに行う処理
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // 後処理
        this.context = null;
        this.listener = null;
        // Detaching the adapter and click handler drops the list's references to this fragment and
        // its items.
        this.listView.setAdapter(null);
        this.listView.setOnItemClickListener(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a plain dialog with its title bar removed.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_input_height_dialog);
        return dialog;
    }
}
