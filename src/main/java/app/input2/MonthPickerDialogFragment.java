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

import androidx.fragment.app.e_2;

import app.common.Localizer;

import java.util.Calendar;

import jp.co.mivavio.piyolog.R;

public class MonthPickerDialogFragment extends e_2
{
    /**
     * month is 1-based (1 to 12), the same convention onMonthSelected reports and the selection
     * arithmetic below expects.
     */
    public static MonthPickerDialogFragment newInstance(final int year, final int month)
    {
        MonthPickerDialogFragment fragment = new MonthPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        fragment.W1(args);
        return fragment;
    }


    @Override
    public void I0(Context context)
    {
        super.I0(context);
    }


    @Override
    public void L0(Bundle savedInstanceState)
    {
        super.L0(savedInstanceState);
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
    public View P0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_input_month_dialog, container, false);

        monthList = (ListView)view.findViewById(R.id.list_view);

        // one entry per month, from January 2011 up to the current month
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the + 1. In March 2024 this gives (2024 - 2011) * 12
        // + 2 + 1 = 159 entries, and the last entry is March 2024.
        int last = (cal.get(Calendar.YEAR) - 2011) * 12 + (cal.get(Calendar.MONTH) + 1);
        // A count of 0 comes only from a clock set to December 2010. In that case 108 entries,
        // nine full years from January 2011, are listed.
        if (last == 0) last = 108;
        String[] values = new String[last];
        for (int i = 0; i < last; ++i)
        {
            int year = (i / 12) + 2011;
            int month = (i % 12) + 1;
            values[i] = Localizer.getInstance().formatYearMonth(year, month);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                t(),
                android.R.layout.simple_list_item_1,
                values);

        monthList.setAdapter(adapter);

        monthList.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Must mirror the mapping used to build the list, so position 13 is February 2012.
                int year = (position / 12) + 2011;
                int month = (position % 12) + 1;
                if (listener != null)
                {
                    listener.onMonthSelected(year, month);
                }
                o2();
            }
        });

        final Bundle args = x();
        int selected = 0;
        if (args != null)
        {
            // Inverse of the list mapping, with 2017 and 1 as defaults. Year 2015, month 6 gives 4
            // * 12 + 5 = 53. A date past the last entry is pulled back to that entry.
            selected = ((args.getInt("year", 2017) - 2011) * 12) + args.getInt("month", 1) - 1;
            if (selected >= last) selected = last - 1;
        }

        monthList.setSelection(selected);

        return view;
    }


    @Override
    public void T0()
    {
        super.T0();
        listener = null;
    }


    @Override
    public Dialog t2(Bundle savedInstanceState)
    {
        Dialog dialog = new Dialog(t());
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_input_month_dialog);
        return dialog;
    }


    private ListView monthList;
    private OnMonthSelectedListener listener;
}
