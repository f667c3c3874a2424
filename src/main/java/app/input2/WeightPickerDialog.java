/*
 * Shows a scrollable list of weights in the user's unit and starts it at the passed-in weight or
 * at the last one picked. It reports the tapped row in kilograms to an OnWeightSelectedListener,
 * then dismisses. buildValues, positionFor and valueAt each derive rows from the same start, end
 * and divisor chosen by Localizer's weight unit and gramMode. A row index therefore means the same
 * weight in all three, and the three must change together. In kilograms a kg/gram toggle rebuilds
 * the list at a finer step, keeping the weight at the top of the view, and each pick is stored in
 * shared preferences for the next opening.
 */
package app.input2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import app.common.Localizer;
import jp.co.mivavio.piyolog.R;

public class WeightPickerDialog extends DialogFragment {
    private ListView listView;
    private ImageView segmentBackground;
    private LinearLayout unitSegment;
    private Button gramButton;
    private Button kgButton;
    /**
     * Weight from the arguments, in kilograms. It stays 0.0 without arguments, which makes
     * onCreateView fall back to the stored last pick.
     */
    private double weight;
    private OnWeightSelectedListener listener;
    private Context context;
    /**
     * Selects the finer kilogram list: thousandths from 1 to 10 kg instead of hundredths from 1 to
     * 99.99 kg.
     */
    private boolean gramMode = false;

    public static WeightPickerDialog newInstance(double weight) {
        WeightPickerDialog dialogFragment = new WeightPickerDialog();
        Bundle args = new Bundle();
        args.putDouble("weight", weight);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    public WeightPickerDialog() {
    }

    /**
     * Rows run from start/divisor upward in steps of 1/divisor, with end inclusive. Pounds go from
     * 2 to 100 in sixteenths (1569 rows), kilograms from 1.00 to 99.99 (9900 rows) or, in gram
     * mode, from 1.000 to 10.000 (9001 rows), and other units from 1.00 to 50.00.
     */
    private List buildValues() {
        List values = new ArrayList();
        int start, end;
        double divisor;
        switch (Localizer.getInstance().weightUnit) {
            case LBS:
                start = 32;
                end = 1600;
                divisor = 16.0;
                break;
            case KG:
                if (gramMode) {
                    start = 1000;
                    end = 10000;
                    divisor = 1000.0;
                } else {
                    start = 100;
                    end = 9999;
                    divisor = 100.0;
                }
                break;
            default:
                start = 100;
                end = 5000;
                divisor = 100.0;
                break;
        }
        for (int i = start; i <= end; i++) {
            values.add(Localizer.getInstance().formatWeightValueOrGrams((double) i / divisor, gramMode));
        }
        return values;
    }

    /**
     * Swaps in a fresh adapter built for the current gramMode; the toggle handlers then scroll it
     * with setSelection.
     */
    private void populateList() {
        List values = buildValues();
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, values);
        listView.setAdapter(adapter);
    }

    // Maps a weight in the displayed unit to its list row, clamped to the valid range.
    private int positionFor(double weightKg) {
        int start, end;
        double divisor;
        switch (Localizer.getInstance().weightUnit) {
            case LBS:
                start = 32;
                end = 1600;
                divisor = 16.0;
                break;
            case KG:
                if (gramMode) {
                    start = 1000;
                    end = 10000;
                    divisor = 1000.0;
                } else {
                    start = 100;
                    end = 9999;
                    divisor = 100.0;
                }
                break;
            default:
                start = 100;
                end = 5000;
                divisor = 100.0;
                break;
        }
        double baseWeight = (double) start / divisor;
        // Example in kilograms without grams: 3.456 gives round((3.456 - 1.0) * 100) = 246, the
        // row for 3.46. In pounds, 7.5 gives (7.5 - 2.0) * 16 = 88.
        int pos = (int) Math.round((weightKg - baseWeight) * divisor);
        // Out-of-range input snaps to the first or last allowed row. In KG without grams the upper
        // bound here is row 9899 (99.99 kg).
        return Math.max(Math.min(pos, end - start), 0);
    }

    // Weight of a list row in kilograms.
    private double valueAt(int position, boolean gram) {
        double result;
        // Uses the same base and step as buildValues, so pound row 88 is 2 + 88/16 = 7.5 lb before
        // conversion and kilogram row 246 is 3.46. The gram flag is a parameter so a caller can
        // read a row under the mode the list was built with.
        switch (Localizer.getInstance().weightUnit) {
            case LBS:
                result = 32.0 / 16.0 + (double) position / 16.0;
                return Localizer.getInstance().lbsToKg(result);
            case KG:
                if (gram) {
                    result = 1000.0 / 1000.0 + (double) position / 1000.0;
                } else {
                    result = 100.0 / 100.0 + (double) position / 100.0;
                }
                return result;
            default:
                result = 100.0 / 100.0 + (double) position / 100.0;
                return result;
        }
    }

    /**
     * Marks whichever of the two buttons matches gramMode as selected.
     */
    private void updateUnitButtons() {
        if (gramMode) {
            gramButton.setSelected(true);
            kgButton.setSelected(false);
        } else {
            gramButton.setSelected(false);
            kgButton.setSelected(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host becomes the listener only when it implements the interface, replacing one given
        // to setListener.
        if (context instanceof OnWeightSelectedListener) {
            listener = (OnWeightSelectedListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            weight = getArguments().getDouble("weight");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_input_weight_dialog, container, false);
        listView = (ListView) view.findViewById(R.id.list_view);
        segmentBackground = (ImageView) view.findViewById(R.id.segment_bg);
        unitSegment = (LinearLayout) view.findViewById(R.id.unit_segment);
        gramButton = (Button) view.findViewById(R.id.gram_button);
        kgButton = (Button) view.findViewById(R.id.kg_button);

        // The unit segment is hidden for pounds, so the gram toggle is only reachable in
        // kilograms.
        if (Localizer.getInstance().weightUnit == Localizer.WeightUnit.LBS) {
            segmentBackground.setVisibility(View.GONE);
            unitSegment.setVisibility(View.GONE);
        }
        updateUnitButtons();

        List values = buildValues();
        // Both candidate start weights are brought into the list's unit, because the argument and
        // the stored last pick are kilograms and pounds need conversion. The stored value defaults
        // to 2.5 kg when nothing is saved. Other units use 0.0, which clamps to row 0.
        double initialWeight = weight;
        SharedPreferences prefs = getActivity().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        double initialInputWeight;
        switch (Localizer.getInstance().weightUnit) {
            case LBS:
                initialWeight = Localizer.getInstance().kgToLbs(weight);
                initialInputWeight = Localizer.getInstance().kgToLbs(prefs.getFloat("weight_last_input_value", (float) 2.5f));
                break;
            case KG:
                initialInputWeight = (double) prefs.getFloat("weight_last_input_value", (float) 2.5f);
                break;
            default:
                initialInputWeight = 0.0;
                break;
        }

        listView.setChoiceMode(1);
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, values);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // valueAt returns kilograms in every unit, which matches how the stored value is
                // read back above. Saving happens only when a listener is present, and the dialog
                // closes either way.
                if (listener != null) {
                    double selectedValue = valueAt(position, gramMode);
                    listener.onWeightSelected(selectedValue, gramMode);
                    getActivity().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
                            .edit()
                            .putFloat("weight_last_input_value", (float) selectedValue)
                            .apply();
                }
                dismiss();
            }
        });

        // A positive argument wins; otherwise the last picked weight decides the first row shown.
        int initialIndex = initialWeight > 0.0 ? positionFor(initialWeight) : positionFor(initialInputWeight);
        listView.setSelection(initialIndex);

        kgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing the button that is already active changes nothing.
                if (!gramMode) return;
                // The top visible row is read under the old gramMode before it flips, since the
                // new divisor would give a different weight. For example, gram row 2456 (3.456 kg)
                // becomes kilogram row 246.
                int savedPosition = listView.getFirstVisiblePosition();
                double savedValue = valueAt(savedPosition, gramMode);
                gramMode = false;
                updateUnitButtons();
                populateList();
                listView.setSelection(positionFor(savedValue));
            }
        });
        gramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gramMode) return;
                // Switching to grams can lose range: a top row of 25.00 kg maps past the gram list
                // and clamps to its last row, 10.000 kg.
                int savedPosition = listView.getFirstVisiblePosition();
                double savedValue = valueAt(savedPosition, gramMode);
                gramMode = true;
                updateUnitButtons();
                populateList();
                listView.setSelection(positionFor(savedValue));
            }
        });
        return view;
    }

    public void setListener(OnWeightSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the listener and detaches the adapter and click handler, so a tap after teardown
        // reaches nothing.
        context = null;
        listener = null;
        listView.setAdapter(null);
        listView.setOnItemClickListener(null);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // requestWindowFeature has to run before setContentView, because window features cannot be
        // requested once content is set.
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.fragment_input_weight_dialog);
        return dialog;
    }

    /**
     * onWeightSelected receives kilograms plus the gram flag in effect at the moment of the pick.
     */
    public interface OnWeightSelectedListener {
        void onWeightSelected(double weight, boolean gramMode);
    }
}
