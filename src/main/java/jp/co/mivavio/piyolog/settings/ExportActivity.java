/*
 * Lets the user pick one day or one month and share that period's record text as plain text
 * through the system send flow. The day selection (year, month, day) and the month selection
 * (exportYear, exportMonth) are separate fields, both set to today in onCreate and changed only by
 * their pickers. Two switches are stored in the "PiyoLogData" shared preferences and are read
 * again at share time. They decide the title form and the line separator. The body text comes from
 * DataManager's export methods and is sent as a title plus body.
 */
package jp.co.mivavio.piyolog.settings;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.common.DateUtils;
import app.common.Localizer;

import app.input2.MonthPickerDialogFragment;

import app.model.Baby;
import app.model.DataManager;

import jp.co.mivavio.piyolog.BaseActivity;
import jp.co.mivavio.piyolog.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ExportActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView titleTextView;
    private Button dateButton;
    private Button exportButton;
    private Button monthButton;
    private Button monthExportButton;
    private SwitchCompat linebreakSwitch;
    private SwitchCompat shortenTitleSwitch;

    /**
     * Day chosen for the single-day export. month is 1-based (January is 1), unlike Calendar and
     * DatePicker, which count from 0.
     */
    private int year;
    private int month;
    private int day;

    /**
     * Month chosen for the monthly export. It is kept apart from the day selection so the two
     * buttons can point at different periods, and it is also 1-based.
     */
    private int exportYear;
    private int exportMonth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_export);

        toolbar = (Toolbar) findViewById(R.id.top_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_export_title);

        titleTextView = (TextView) findViewById(R.id.title_text_view);
        dateButton = (Button) findViewById(R.id.date_button);
        exportButton = (Button) findViewById(R.id.export_button);
        linebreakSwitch = (SwitchCompat) findViewById(R.id.linebreak_switch);
        shortenTitleSwitch = (SwitchCompat) findViewById(R.id.shorten_title_switch);
        monthButton = (Button) findViewById(R.id.month_button);
        monthExportButton = (Button) findViewById(R.id.month_export_button);

        // Both selections start at today. Calendar.MONTH is 0-based, so the +1 stores March (2) as
        // 3.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);

        exportYear = year;
        exportMonth = month;

        // Labels must be filled once here because after this they change only when a picker
        // returns.
        updateDateButton();
        updateMonthButton();

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        monthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonthPicker();
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDay();
            }
        });

        monthExportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMonth();
            }
        });

        // The heading names the baby currently selected in DataManager and is read only once, at
        // creation.
        Baby baby = DataManager.getInstance().getSelectedBaby(getApplicationContext());
        titleTextView.setText(getString(R.string.format_export_name, baby.getNicknameValue()));

        // Each switch takes its stored flag before its listener is attached, so restoring the
        // state does not write it back. After that, every toggle is saved at once with apply().
        // Both flags default to false.
        SharedPreferences prefs = getSharedPreferences("PiyoLogData", MODE_PRIVATE);
        linebreakSwitch.setChecked(prefs.getBoolean("alt_linebreak", false));
        linebreakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences prefs = getSharedPreferences("PiyoLogData", MODE_PRIVATE);
                prefs.edit().putBoolean("alt_linebreak", isChecked).apply();
            }
        });

        shortenTitleSwitch.setChecked(prefs.getBoolean("shorten_export_title", false));
        shortenTitleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences prefs = getSharedPreferences("PiyoLogData", MODE_PRIVATE);
                prefs.edit().putBoolean("shorten_export_title", isChecked).apply();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaches the click and change listeners so these inner classes stop pointing at the
        // destroyed activity.
        dateButton.setOnClickListener(null);
        exportButton.setOnClickListener(null);
        monthButton.setOnClickListener(null);
        monthExportButton.setOnClickListener(null);
        linebreakSwitch.setOnCheckedChangeListener(null);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow only closes the screen and sets no result.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void shareDay() {
        // The date is built the same way as in updateDateButton, so the shared text covers the day
        // shown on the button.
        Date date = DateUtils.createDate(year, month, day, 0, 0);

        String title;
        // The switch is read at share time. The short title is the app name, a hyphen, and the
        // date formatted with the false flag. Otherwise the header string is followed directly by
        // the date formatted with the true flag.
        if (shortenTitleSwitch.isChecked()) {
            title = getString(R.string.app_name) + "-" + Localizer.getInstance().formatDate(date, false);
        } else {
            title = getString(R.string.activity_export_header) + Localizer.getInstance().formatDate(date, true);
        }

        // The same separator joins the title to the body and is handed to the exporter. With the
        // switch on, every break in the text becomes "<br />" instead of a newline.
        String lb = linebreakSwitch.isChecked() ? "<br />" : "\n";
        String text = title + lb + DataManager.getInstance().exportDayText(date, lb);

        // An implicit ACTION_SEND intent lets the system offer apps that accept plain text. The
        // title also goes in EXTRA_TITLE for receivers that read it.
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TITLE, title);
        i.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(i);
    }

    /**
     * Same flow as shareDay, but the period is exportYear/exportMonth. Both title forms use
     * formatYearMonth, so the two options differ only in their prefix.
     */
    private void shareMonth() {
        String title;
        if (shortenTitleSwitch.isChecked()) {
            title = getString(R.string.app_name) + "-" + Localizer.getInstance().formatYearMonth(exportYear, exportMonth);
        } else {
            title = getString(R.string.activity_export_header) + Localizer.getInstance().formatYearMonth(exportYear, exportMonth);
        }

        String lb = linebreakSwitch.isChecked() ? "<br />" : "\n";
        String text = title + lb + DataManager.getInstance().exportMonthText(exportYear, exportMonth, lb);

        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TITLE, title);
        i.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(i);
    }

    /**
     * Takes a 1-based month, stores the day selection and refreshes its label. It leaves the month
     * export selection alone.
     */
    private void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;

        updateDateButton();
    }

    private void showDatePicker() {
        // The dialog opens on the current selection, with month shifted down by one for the
        // 0-based picker. The callback shifts it back up, so picker month 11 is stored as 12
        // (December).
        DatePickerDialog dialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        setDate(year, monthOfYear + 1, dayOfMonth);
                    }
                }, this.year, this.month - 1, this.day);
        dialog.show();
    }

    private void showMonthPicker() {
        // The current month selection seeds the picker. The listener stores the returned values as
        // given, so the fragment must report months in the same 1-based form it receives.
        final int year = this.exportYear;
        final int month = this.exportMonth;
        MonthPickerDialogFragment fragment = MonthPickerDialogFragment.newInstance(year, month);
        fragment.setListener(new MonthPickerDialogFragment.OnMonthSelectedListener() {
            @Override
            public void onMonthSelected(int year, int month) {
                exportYear = year;
                exportMonth = month;
                updateMonthButton();
            }
        });
        fragment.show(getSupportFragmentManager(), "InputMonth");
    }

    private void updateDateButton() {
        Date date = DateUtils.createDate(year, month, day, 0, 0);
        dateButton.setText(Localizer.getInstance().formatDate(date, true));
    }

    private void updateMonthButton() {
        monthButton.setText(Localizer.getInstance().formatYearMonth(exportYear, exportMonth));
    }
}
