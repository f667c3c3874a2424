/*
 * Shows one row per month from January 2011 through the current month, scrolls to the month passed
 * to newInstance, and reports the tapped row's year and 1-based month to a listener before
 * dismissing. Rows map to months by position = (year - 2011) * 12 + month - 1, both when building
 * labels and when decoding a tap. The listener is set only through setListener and is cleared in
 * onDetach.
 */
package app.input2;

import android.app.Dialog;
import android.content.Context;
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

import java.util.Calendar;

import jp.co.mivavio.piyolog.R;

public class MonthPickerDialogFragment extends DialogFragment
{
    public static MonthPickerDialogFragment newInstance(final int year, final int month)
    {
        MonthPickerDialogFragment fragment = new MonthPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    public interface OnMonthSelectedListener
    {
        void onMonthSelected(int year, int month);
    }


    public void setListener(OnMonthSelectedListener listener)
    {
        this.listener = listener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_input_month_dialog, container, false);

        monthList = (ListView)view.findViewById(R.id.list_view);

        // one entry per month, from January 2011 up to the current month
        Calendar cal = Calendar.getInstance();
        // Counts the rows: in March 2024 this is 13 * 12 + 3 = 159, and the last index 158 decodes
        // to 2024 and 3. A clock set to December 2010 gives 0, and the list then falls back to 108
        // rows.
        int last = (cal.get(Calendar.YEAR) - 2011) * 12 + (cal.get(Calendar.MONTH) + 1);
        if (last == 0) last = 108;
        String[] values = new String[last];
        for (int i = 0; i < last; ++i)
        {
            int year = (i / 12) + 2011;
            int month = (i % 12) + 1;
            values[i] = Localizer.getInstance().formatYearMonth(year, month);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_list_item_1,
                values);

        monthList.setAdapter(adapter);

        monthList.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Must stay the inverse of the label loop above, or the reported month would
                // differ from the tapped label.
                int year = (position / 12) + 2011;
                int month = (position % 12) + 1;
                if (listener != null)
                {
                    listener.onMonthSelected(year, month);
                }
                dismiss();
            }
        });

        final Bundle args = getArguments();
        int selected = 0;
        if (args != null)
        {
            // Missing keys default to January 2017, giving row 72; a month past the list's end is
            // clamped to the last row.
            selected = ((args.getInt("year", 2017) - 2011) * 12) + args.getInt("month", 1) - 1;
            if (selected >= last) selected = last - 1;
        }

        monthList.setSelection(selected);

        return view;
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_input_month_dialog);
        return dialog;
    }


    private ListView monthList;
    private OnMonthSelectedListener listener;
}
