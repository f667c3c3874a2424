package app.summary;

import androidx.fragment.app.Fragment;

import java.util.Date;

/**
 * Base of the child pages of SummaryFragment (meal, sleep, napkin, temperature, diary, all). The
 * parent hands each page the week to show through onDateChanged, asks it to switch between its
 * time and amount views through toggleMode (a tap on the page), and asks it to reload after the
 * store changed through reloadData.
 */
public class BaseSummaryFragment extends Fragment {
    /** Page shows daily totals (counts, amounts, total sleep); 0 as the meal settings store it. */
    public static final int AMOUNT_MODE = 0;
    /** Page shows events at their time of day (hour rows, sleep spans); 1 as the meal settings store it. */
    public static final int TIME_MODE = 1;

    /** Any day of the week shown; null until the parent sets one. */
    protected Date selectedDate;

    public void onDateChanged(Date date) {
        selectedDate = date;
    }

    /** Switches between TIME_MODE and AMOUNT_MODE; pages with two views override this. */
    public void toggleMode() {
    }

    /** Re-reads the shown week from the store; pages override this to refresh their day views. */
    public void reloadData() {
    }
}
