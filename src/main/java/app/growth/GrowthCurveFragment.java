/*
 * Shows the selected baby's growth data in two modes. The default mode is a tabbed pager of growth
 * graphs. Edit mode is a list of height, weight, head and chest records, filtered by a row of five
 * segment buttons. onCreateView binds the views, loads a banner and registers a Realm change
 * listener that calls refresh, and refresh redraws the header, rebuilds the pager and reruns the
 * record query. Adding a record is a chain: a FAB tap opens a date picker, then a time picker,
 * then a numeric dialog chosen by the stored input mode and unit, whose callback hands a BabyEvent
 * to saveEvent. editMode and selectedMode are state shared by the FAB, the list query and the
 * segment buttons, and the static peek, set and forward helpers let the anonymous listeners reach
 * these private members.
 */
package app.growth;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.appsflyer.AppsFlyerLib;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import ads.AdApi;
import ads.AdMediator;
import ads.AdView2;

import app.billing.PurchaseManager;
import app.common.ActionLogger;
import app.common.DateUtils;
import app.common.IconThemeManager;
import app.common.Localizer;
import app.image.ImageFiles;
import app.image.ImageLoader;
import app.input.TouchFeedbackListener;
import app.input2.ChestListDialogFragment;
import app.input2.DecimalKeypadDialog;
import app.input2.EditEventDialogFragment;
import app.input2.HeightInputDialog;
import app.input2.HeightInputDialog2;
import app.input2.HeightInputFragment;
import app.input2.NumberInputDialogFragment;
import app.input2.NumberPadDialog;
import app.input2.NumberPadDialogFragment;
import app.input2.TimeInputFragment;
import app.input2.ValueInputDialog;
import app.input2.ValuePickerDialog;
import app.input2.WeightInputDialog;
import app.input2.WeightPickerDialog;
import app.model.Baby;
import app.model.BabyEvent;
import app.model.DataManager;
import app.model.DiaryEntry;
import app.model.EventType;
import app.model.Sex;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import jp.co.mivavio.piyolog.AppController;
import jp.co.mivavio.piyolog.BaseActivity;
import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.timer.MilkTimerFragment;
import jp.co.mivavio.piyolog.util.RoundImageView;

import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Implements the timer record listener so that a record saved by the milk timer can be undone from
 * this screen's snackbar; the timer-change callback is left empty.
 */
public class GrowthCurveFragment extends Fragment implements MilkTimerFragment.MilkRecordListener {

    /**
     * Set in onAttach. updateContent and the records listener stop early while it is null, and the
     * input dialogs read their SharedPreferences through it.
     */
    private Context context;
    private Button bothButton;
    private Button heightButton;
    private Button weightButton;
    private Button headButton;
    private Button chestButton;
    /**
     * Live async query result behind the edit-mode list. loadRecords removes its listeners before
     * replacing it, so only the newest query updates the adapter.
     */
    private RealmResults records;
    private TextView babyNameText;
    private TextView ageText;
    private ImageView sexImage;
    private AdView adView;
    private FrameLayout adContainer;
    private FrameLayout adArea;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Realm-wide listener that calls refresh on any committed change, including the writes from
     * saveEvent and the undo action. It is registered in onCreateView and removed in onDestroy.
     */
    private RealmChangeListener realmChangeListener;
    private ListView listView;
    private GrowthListAdapter listAdapter;
    private RelativeLayout segmentLayout;
    /**
     * Segment index: 0 is all four measures, 1 height, 2 weight, 3 head and 4 chest. It drives the
     * list query, the highlighted button and which measure the FAB adds.
     */
    private int selectedMode = 0;
    /**
     * False shows the graph pager and true shows the record list with the segment bar.
     * onCreateView does not reset it, so a recreated view keeps the last mode.
     */
    private boolean editMode = false;
    private ImageButton modeButton;
    private ProgressBar progressBar;
    private FloatingActionButton addButton;
    private TextView invalidTextView;
    private CoordinatorLayout snackLayout;
    private LinearLayout babyNameLayout;
    /**
     * Set by onCreateView so the next updatePagerTabs picks the tab from the baby's age. Later
     * refreshes keep whatever tab the user is on.
     */
    private boolean firstLoad = false;

    /**
     * Supplies five pages: four graph fragments at different time scales, and a fifth page of a
     * separate graph class under the head and chest title. Titles and items use the same position
     * numbering.
     */
    class GrowthPagerAdapter extends FragmentPagerAdapter {

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public Fragment getItem(int position) {
            // Created for every position but returned only for positions 0 to 3, or for an
            // out-of-range position, where no scale is set.
            GrowthGraphFragment pager1 = new GrowthGraphFragment();
            switch (position) {
                case 0: {
                    pager1.setScale(GrowthScale.ONE_YEAR);
                    break;
                }
                case 1: {
                    pager1.setScale(GrowthScale.TWO_YEARS);
                    break;
                }
                case 2: {
                    pager1.setScale(GrowthScale.FOUR_YEARS);
                    break;
                }
                case 3: {
                    pager1.setScale(GrowthScale.TWELVE_YEARS);
                    break;
                }
                case 4: {
                    // The head and chest page uses a different fragment class that gets no scale.
                    GrowthGraphFragment2 pager2 = new GrowthGraphFragment2();
                    return pager2;
                }
            }
            return pager1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: {
                    return GrowthCurveFragment.this.getString(R.string.fragment_growth_curve_one_year);
                }
                case 1: {
                    return GrowthCurveFragment.this.getString(R.string.fragment_growth_curve_two_year);
                }
                case 2: {
                    return GrowthCurveFragment.this.getString(R.string.fragment_growth_curve_four_year);
                }
                case 3: {
                    return GrowthCurveFragment.this.getString(R.string.fragment_growth_curve_twelve_year);
                }
                case 4: {
                    return GrowthCurveFragment.this.getString(R.string.head_chest);
                }
            }
            // Empty title for positions outside 0 to 4, which getCount never produces.
            return "";
        }

        public GrowthPagerAdapter(FragmentManager fm) {
            super(fm);
        }

    }

    public GrowthCurveFragment() {

    }

    /**
     * Stamps the event with the selected baby and a freshly generated id, then stores it. In the
     * same Realm transaction it makes sure a non-deleted diary entry exists for the event's day
     * key, so the Realm listener sees one commit. It expects a selected baby and does not check
     * for null.
     */
    private void saveEvent(BabyEvent event) {
        Baby baby = DataManager.getInstance().getSelectedBaby(AppController.getInstance().getApplicationContext());
        event.assignBabyId(baby.getBabyIdValue());
        event.assignEventId(event.generateId());

        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        // Counts diary entries for this day key that are not soft-deleted. A deleted entry for the
        // same day does not count, so a new entry is created beside it.
        RealmQuery<DiaryEntry> query = baby.getDailyRecordList().where().equalTo("date", event.getSortKey()).equalTo("deleted", false);
        long dailyCount = query.count();
        if (dailyCount == 0) {
            DiaryEntry daily = new DiaryEntry();
            daily.setDate(event.getSortKey());
            daily.setBabyId(baby.getBabyIdValue());
            daily.resetModifiedAt(new Date().getTime());
            baby.getDailyRecordList().add(daily);
        }
        // Added inside the same transaction as the diary entry, so both writes land in one commit.
        baby.addDailyRecord(event);
        realm.commitTransaction();

        Bundle eventBundle = new Bundle();
        // The event type's raw value is sent as a decimal string parameter named type.
        eventBundle.putString("type", String.format("%d", event.getEventType().getRawValue()));
        logConversion("record_event", eventBundle);
        // Weight records also send an AppsFlyer event, in addition to the Firebase one logged
        // above.
        if (event.getEventType() == EventType.BODY_WEIGHT) {
            AppsFlyerLib.getInstance().logEvent(context.getApplicationContext(), "piyolog_record_weight", null);
        }
    }

    /**
     * Computes the anchored adaptive banner size from the screen width in dp; for example, 1080
     * pixels at density 3.0 gives 360 dp. It falls back to the standard banner size when the
     * fragment has no activity.
     */
    private AdSize getAdSize() {
        Activity activity = getActivity();
        if (activity == null) {
            return AdSize.BANNER;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Third step of the add flow for height. Mode 0 uses the picker dialog; otherwise the length
     * unit chooses a centimetre or inch dialog, and any other unit returns with no dialog. Every
     * callback builds a BODY_HEIGHT event for the chosen day and time and saves it.
     */
    private void showBodyHeightInput(int year, int month, int day, int hour, int minute) {
        SharedPreferences sp = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        // A missing preference reads as 1, so the unit-based dialogs are the default; only a
        // stored 0 selects the picker.
        int mode = sp.getInt("number_input_mode", 1);
        // Packs the date into one int as year, month and day digits: year Y, month 3 and day 7
        // give Y*10000 + 307. month must already be 1-based here.
        final int sortKey = year * 10000 + month * 100 + day;
        DialogFragment dialog;

        if (mode == 0) {
            HeightInputDialog2 heightInputDialog2 = HeightInputDialog2.newInstance(0.0);
            heightInputDialog2.setListener(new HeightInputDialog2.HeightListener() {
                @Override
                public void onHeightSelected(double value) {
                    BabyEvent event = new BabyEvent();
                    event.setTypeEnum(EventType.BODY_HEIGHT);
                    // The event time is the day key plus the hour and minute captured by the time
                    // picker.
                    event.setTimeParts(sortKey, hour, minute);
                    event.assignValue(value);
                    forwardSaveEvent(GrowthCurveFragment.this, event);
                }
            });
            dialog = heightInputDialog2;
        }
        else {
            if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.CM) {
                HeightInputDialog heightInputDialog = HeightInputDialog.newInstance();
                dialog = heightInputDialog;
                heightInputDialog.setListener(new HeightInputDialog.OnHeightInputListener() {
                    @Override
                    public void onHeight(double heightCm) {
                        BabyEvent event = new BabyEvent();
                        event.setTypeEnum(EventType.BODY_HEIGHT);
                        event.setTimeParts(sortKey, hour, minute);
                        event.assignValue(heightCm);
                        forwardSaveEvent(GrowthCurveFragment.this, event);
                    }
                });
            }
            else if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.INCH) {
                HeightInputFragment heightInputFragment = HeightInputFragment.newInstance();
                dialog = heightInputFragment;
                heightInputFragment.setListener(new HeightInputFragment.HeightListener() {
                    @Override
                    public void onHeightSelected(double inch) {
                        BabyEvent event = new BabyEvent();
                        event.setTypeEnum(EventType.BODY_HEIGHT);
                        event.setTimeParts(sortKey, hour, minute);
                        event.assignValue(inch);
                        forwardSaveEvent(GrowthCurveFragment.this, event);
                    }
                });
            }
            else {
                // Neither unit matched, so nothing is shown and nothing can be saved.
                return;
            }
        }
        // Null when the fragment is no longer attached; the built dialog is then dropped unshown.
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        dialog.show(fm, "InputBodyHeight");
    }

    /**
     * Follows the same shape as the height flow, with two differences. The kilogram dialog is
     * configured from the baby's age on the chosen day and shown directly. The picker and kilogram
     * callbacks also record whether a fraction was entered.
     */
    private void showBodyWeightInput(int year, int month, int day, int hour, int minute) {
        SharedPreferences sp = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        int mode = sp.getInt("number_input_mode", 1);
        final int sortKey = year * 10000 + month * 100 + day;
        // Builds the chosen day's Date only to compute the baby's age for the kilogram dialog;
        // month is turned back into Calendar's 0-based month.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month -1, day);
        Date date = cal.getTime();
        DialogFragment dialog;
        if (mode == 0) {
            WeightPickerDialog weightPickerDialog = WeightPickerDialog.newInstance(0.0);
            weightPickerDialog.setListener(new WeightPickerDialog.OnWeightSelectedListener() {
                @Override
                public void onWeightSelected(double value, boolean hasFraction) {
                    BabyEvent event = new BabyEvent();
                    event.setTypeEnum(EventType.BODY_WEIGHT);
                    event.setTimeParts(sortKey, hour, minute);
                    event.assignValue(value);
                    // amount carries the fraction flag as 0 or 1.
                    int amount = 0;
                    if (hasFraction) {
                        amount = 1;
                    }
                    event.assignAmount(amount);
                    forwardSaveEvent(GrowthCurveFragment.this, event);
                }
            });
            dialog = weightPickerDialog;
        }
        else {
            if (Localizer.getInstance().weightUnit == Localizer.WeightUnit.KG) {
                WeightInputDialog weightDialog = WeightInputDialog.newInstance();
                // Days from birthday to the chosen day. A record on day 366 or later turns on
                // extendedIntegerMode, while day 365 leaves it off.
                long ageInDays = DateUtils.daysBetween(DataManager.getInstance().getSelectedBaby(AppController.getInstance().getApplicationContext()).getBirthdayDate(), date);
                weightDialog.extendedIntegerMode = (ageInDays > 365);
                weightDialog.setWeightListener(new WeightInputDialog.WeightListener() {
                    @Override
                    public void onWeightChanged(double newWeight, boolean hasFraction) {
                        BabyEvent event = new BabyEvent();
                        event.setTypeEnum(EventType.BODY_WEIGHT);
                        event.setTimeParts(sortKey, hour, minute);
                        event.assignValue(newWeight);
                        int amount = 0;
                        if (hasFraction) {
                            amount = 1;
                        }
                        event.assignAmount(amount);
                        forwardSaveEvent(GrowthCurveFragment.this, event);
                    }
                });
                FragmentManager fm = getFragmentManager();
                if (fm == null) {
                    return;
                }
                weightDialog.show(fm, "InputBodyWeight");
                // Returns early because this branch shows its own dialog and never assigns the
                // shared dialog variable.
                return;
            }
            else {
                if (Localizer.getInstance().weightUnit == Localizer.WeightUnit.LBS) {
                    NumberPadDialog numberPadDialog = NumberPadDialog.newInstance();
                    numberPadDialog.setListener(new NumberPadDialog.OnValueSetListener() {
                        @Override
                        public void onValueSet(double value) {
                            BabyEvent event = new BabyEvent();
                            event.setTypeEnum(EventType.BODY_WEIGHT);
                            event.setTimeParts(sortKey, hour, minute);
                            event.assignValue(value);
                            // Pound entry reports no fraction flag, so amount is 0 on this path.
                            event.assignAmount(0);
                            forwardSaveEvent(GrowthCurveFragment.this, event);
                        }
                    });
                    dialog = numberPadDialog;
                }
                else {
                    // No matching weight unit: no dialog is shown.
                    return;
                }
            }
        }
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        dialog.show(fm, "InputBodyWeight");
    }

    /**
     * Chest counterpart of the height flow: mode 0 uses the picker, otherwise a centimetre or inch
     * dialog; each callback saves a CHEST event for the chosen day and time.
     */
    private void showChestInput(int year, int month, int day, int hour, int minute) {
        SharedPreferences sp = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        int mode = sp.getInt("number_input_mode", 1);
        final int sortKey = year * 10000 + month * 100 + day;
        DialogFragment dialog;
        if (mode == 0) {
            ChestListDialogFragment chestDialog = ChestListDialogFragment.newInstance(0.0);
            chestDialog.setListener(new ChestListDialogFragment.OnChestSelectedListener() {
                @Override
                public void onValueSelected(double value) {
                    BabyEvent event = new BabyEvent();
                    event.setTypeEnum(EventType.CHEST);
                    event.setTimeParts(sortKey, hour, minute);
                    event.assignValue(value);
                    forwardSaveEvent(GrowthCurveFragment.this, event);
                }
            });
            dialog = chestDialog;
        }
        else {
            if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.CM) {
                NumberInputDialogFragment numberDialog = NumberInputDialogFragment.newInstance();
                numberDialog.setListener(new NumberInputDialogFragment.OnNumberConfirmedListener() {
                    @Override
                    public void onNumberConfirmed(double number) {
                        BabyEvent event = new BabyEvent();
                        event.setTypeEnum(EventType.CHEST);
                        event.setTimeParts(sortKey, hour, minute);
                        event.assignValue(number);
                        forwardSaveEvent(GrowthCurveFragment.this, event);
                    }
                });
                dialog = numberDialog;
            }
            else if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.INCH) {
                NumberPadDialogFragment numberPadDialog = NumberPadDialogFragment.newInstance();
                numberPadDialog.setListener(new NumberPadDialogFragment.OnHeightSetListener() {
                    @Override
                    public void onHeightSet(double value) {
                        BabyEvent event = new BabyEvent();
                        event.setTypeEnum(EventType.CHEST);
                        event.setTimeParts(sortKey, hour, minute);
                        event.assignValue(value);
                        forwardSaveEvent(GrowthCurveFragment.this, event);
                    }
                });
                dialog = numberPadDialog;
            }
            else {
                return;
            }
        }
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        // Shown under its own tag so it does not collide with the height or weight dialogs.
        dialog.show(fm, "InputChest");
    }

    /**
     * First step of the add flow. Opens a date picker set to today, takes the first weekday from
     * preferences, blocks future dates and passes the chosen day on to the time picker.
     */
    private void showDatePicker(final EventType eventType) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are 0-based, which is what DatePickerDialog expects.
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        SharedPreferences sp = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        // Defaults to 1, the value of Calendar.SUNDAY.
        int weekStartAt = sp.getInt("week_start_at", 1);
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                // Adds 1 so every later step works with a 1-based month; picking the fourth month
                // arrives as 3 and goes on as 4.
                forwardShowTimePicker(GrowthCurveFragment.this, eventType, year, monthOfYear + 1, dayOfMonth);
            }
        }, year, month, dayOfMonth);
        datePickerDialog.getDatePicker().setFirstDayOfWeek(weekStartAt);
        // Caps selection at the current moment, so a record cannot be dated in the future.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    /**
     * Head counterpart of the height flow: mode 0 uses the picker, otherwise a centimetre or inch
     * keypad; each callback saves a HEAD event for the chosen day and time.
     */
    private void showHeadInput(int year, int month, int day, int hour, int minute) {
        SharedPreferences sp = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        int mode = sp.getInt("number_input_mode", 1);
        final int sortKey = year * 10000 + month * 100 + day;
        DialogFragment dialog;
        if (mode == 0) {
            ValuePickerDialog pickerDialog = ValuePickerDialog.newInstance(0.0);
            pickerDialog.setListener(new ValuePickerDialog.PickerListener() {
                @Override
                public void onValueSelected(double value) {
                    BabyEvent event = new BabyEvent();
                    event.setTypeEnum(EventType.HEAD);
                    event.setTimeParts(sortKey, hour, minute);
                    event.assignValue(value);
                    forwardSaveEvent(GrowthCurveFragment.this, event);
                }
            });
            dialog = pickerDialog;
        }
        else {
            if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.CM) {
                ValueInputDialog valueInputDialog = ValueInputDialog.newInstance();
                valueInputDialog.setListener(new ValueInputDialog.ValueListener() {
                    @Override
                    public void onValueSelected(double value) {
                        BabyEvent event = new BabyEvent();
                        event.setTypeEnum(EventType.HEAD);
                        event.setTimeParts(sortKey, hour, minute);
                        event.assignValue(value);
                        forwardSaveEvent(GrowthCurveFragment.this, event);
                    }
                });
                dialog = valueInputDialog;
            }
            else if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.INCH) {
                DecimalKeypadDialog decimalKeypadDialog = DecimalKeypadDialog.newInstance();
                decimalKeypadDialog.setListener(new DecimalKeypadDialog.KeypadListener() {
                    @Override
                    public void onValueEntered(double value) {
                        BabyEvent event = new BabyEvent();
                        event.setTypeEnum(EventType.HEAD);
                        event.setTimeParts(sortKey, hour, minute);
                        event.assignValue(value);
                        forwardSaveEvent(GrowthCurveFragment.this, event);
                    }
                });
                dialog = decimalKeypadDialog;
            }
            else {
                return;
            }
        }
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        dialog.show(fm, "InputHead");
    }

    /**
     * Second step of the add flow. Opens the time dialog for the chosen day and routes the
     * confirmed time to the input dialog for eventType. month arrives 1-based.
     */
    private void showTimePicker(final EventType eventType, int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // Converted back to Calendar's 0-based month only to test whether the chosen day is today.
        cal.set(year, month -1, day);
        // Days other than today start at 12:00.
        int hour = 12;
        int minute = 0;
        Date date = cal.getTime();
        if (DateUtils.isToday(date)) {
            cal.setTime(new Date());
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
            // Rounds down to a multiple of five: 14:37 becomes 14:35 and 14:04 becomes 14:00.
            minute = minute / 5 * 5; // 5分刻み
        }
        TimeInputFragment timeInputFragment = TimeInputFragment.newInstanceFromEvent(hour, minute, eventType, false, null);
        timeInputFragment.setListener(new TimeInputFragment.TimeListener() {
            @Override
            public void onTimeConfirmed(int hour, int minute, java.util.List babies) {
                // The checks are separate ifs, but eventType matches at most one of them. Exactly
                // one input dialog opens for the four measure types, and none for any other type.
                if (eventType == EventType.BODY_HEIGHT) {
                    forwardShowBodyHeightInput(GrowthCurveFragment.this, year, month, day, hour, minute);
                }
                if (eventType == EventType.BODY_WEIGHT) {
                    forwardShowBodyWeightInput(GrowthCurveFragment.this, year, month, day, hour, minute);
                }
                if (eventType == EventType.HEAD) {
                    forwardShowHeadInput(GrowthCurveFragment.this, year, month, day, hour, minute);
                }
                if (eventType == EventType.CHEST) {
                    forwardShowChestInput(GrowthCurveFragment.this, year, month, day, hour, minute);
                }
            }

            @Override
            public void onSonicThermoSelected() {

            }
        });
        timeInputFragment.show(getFragmentManager(), "InputTime");
    }

    /**
     * Adds an AdMob view to adContainer, resizes the container to the ad's height in pixels, then
     * requests an ad. It does nothing when the fragment has no activity.
     */
    private void loadAdMobBanner() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        adView = new AdView(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        adContainer.addView(adView, lp);
        AdSize adSize = getAdSize();
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        // The ad height is in dp; a height of 50 at density 3.0 gives a 150-pixel container.
        int frameHeight = (int)(adSize.getHeight() * density);
        ViewGroup.LayoutParams frameLayoutParams = adContainer.getLayoutParams();
        frameLayoutParams.height = frameHeight;
        // The layout params are written back so the new container height takes effect.
        adContainer.setLayoutParams(frameLayoutParams);
        adView.setAdSize(adSize);

        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        Bundle extras = new Bundle();
        ConsentInformation consentInformation = ConsentInformation.getInstance(AppController.getInstance());
        // Applies only when the user is in the EEA or their location is unknown. Without
        // personalized consent, the npa extra asks for non-personalized ads; otherwise the extras
        // bundle stays empty.
        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
            if (consentInformation.getConsentStatus() != ConsentStatus.PERSONALIZED) {
                extras.putString("npa", "1");
            }
        }
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        adView.loadAd(adRequest);
    }

    private void loadAdGeneBanner() {
    }

    /**
     * Adds the in-house banner view to adContainer and binds it to a loader built with two fixed
     * identifiers.
     */
    private void loadHouseBanner() {
        Log.d("Ads", "show Examplesoft ads");
        AdView2 adView2 = new AdView2(getActivity());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        adContainer.addView(adView2, lp);

        AdApi.AdLoader2 loader = new AdApi.AdLoader2(getActivity(), "4", "15");
        adView2.bindAdLoader(loader);
    }

    /**
     * Premium users get no banner. Otherwise the mediator picks a network for the growth slot and
     * the matching loader runs; an unlisted network loads nothing.
     */
    private void loadGrowthBanner() {
        if (PurchaseManager.getInstance().isPremium()) {
            return;
        }

        AdMediator.AdNetwork network = AdMediator.getInstance().pickNetwork(AdMediator.AdSlot.GROWTH_BANNER);
        switch (network) {
            case ADMOB:
                loadAdMobBanner();
                break;
            case ADGENE:
                loadAdGeneBanner();
                break;
            case MIVAVIO_ADS:
                loadHouseBanner();
                break;
            default:
                break;
        }
    }

    /**
     * Logs the event name locally, then sends it with its parameters to Firebase Analytics.
     */
    private void logConversion(String eventName, Bundle bundle) {
        Log.d("Send Conversion", eventName);
        FirebaseAnalytics.getInstance(AppController.getInstance().getApplicationContext()).logEvent(eventName, bundle);
    }

    /**
     * The FAB appears only in edit mode with a single measure selected (modes 1 to 4), because the
     * combined list has no single type to add.
     */
    private void updateFabState() {
        if (!editMode) {
            addButton.hide();
            return;
        }
        if (selectedMode == 0) {
            addButton.hide();
        }
        else {
            addButton.show();
        }
    }

    /**
     * Rebuilds the pager adapter on each refresh and restores the previous tab. The exception is
     * the first load after view creation, when the tab comes from the baby's age. A missing
     * birthday or sex shows the invalid-data message and leaves the tab alone.
     */
    private void updatePagerTabs() {
        Baby baby = DataManager.getInstance().getSelectedBaby(AppController.getInstance().getApplicationContext());
        if (baby == null) {
            return;
        }

        // Captured before the adapter is replaced, so the same tab can be restored afterwards.
        int currentItem = viewPager.getCurrentItem();

        GrowthPagerAdapter pagerAdapter = new GrowthPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        long birthdayValue = baby.getBirthdayValue();
        // A birthday value of 0 means no birthday is set; the graphs need both a birthday and a
        // sex.
        if ((birthdayValue == 0) || (baby.getSexEnum() == Sex.UNDEFINED)) {
            invalidTextView.setVisibility(View.VISIBLE);
        }
        else {
            invalidTextView.setVisibility(View.GONE);
            if (firstLoad) {
                firstLoad = false;
                Calendar birthday = new GregorianCalendar();
                birthday.setTime(baby.getBirthdayDate());
                Calendar currentDate = new GregorianCalendar();
                currentDate.setTime(new Date());
                Calendar oneMonthAgo = new GregorianCalendar();
                oneMonthAgo.setTime(new Date());
                oneMonthAgo.add(Calendar.MONTH, -1);

                // Computes whole years from calendar fields. It borrows a month when this month's
                // day has not been reached and a year when the month has not been reached.
                // Example: birthday on the 20th of month 5, today the 10th of month 5 two years
                // later gives age_y 2, age_M 0 and age_d -10, so age_M becomes -1 and age_y
                // becomes 1.
                int age_y = currentDate.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
                int age_M = currentDate.get(Calendar.MONTH) - birthday.get(Calendar.MONTH);
                int age_d = currentDate.get(Calendar.DAY_OF_MONTH) - birthday.get(Calendar.DAY_OF_MONTH);

                if (age_d < 0) {
                    age_M--;
                }
                if (age_M < 0) {
                    age_y--;
                }

                // Age 0 opens the one-year tab, 1 the two-year tab, 2 to 3 the four-year tab, and
                // older ages the twelve-year tab. A negative age, from a future birthday, lands in
                // the <= 3 branch. The head and chest page is never preselected.
                if (age_y == 0) {
                    viewPager.setCurrentItem(0);
                }
                else if (age_y == 1) {
                    viewPager.setCurrentItem(1);
                }
                else if (age_y <= 3) {
                    viewPager.setCurrentItem(2);
                }
                else {
                    viewPager.setCurrentItem(3);
                }
            }
            else {
                viewPager.setCurrentItem(currentItem);
            }
        }
    }

    /**
     * Runs only in edit mode. Clears the list, shows the spinner and starts an async Realm query
     * for the selected measure. The listener fills a new adapter when the results arrive and again
     * on every later change to them.
     */
    private void loadRecords() {
        if (!editMode) {
            return;
        }
        listView.setAdapter(null);
        progressBar.setVisibility(View.VISIBLE);
        final Baby baby = DataManager.getInstance().getSelectedBaby(AppController.getInstance().getApplicationContext());
        if (baby == null) {
            return;
        }
        RealmQuery<BabyEvent> query = null;
        // Oldest first by event time, with ties broken by creation time.
        String[] sortFields = { "datetime2", "createdAt" };
        Sort[] sortDirections = { Sort.ASCENDING, Sort.ASCENDING };

        // Each case opens a group that endGroup closes below, which keeps the OR chain of types
        // apart from the deleted filter. Out-of-range modes fall to the combined query.
        switch (selectedMode) {
            case 0:
            default: {
                query = baby.getEventList().where().beginGroup()
                        .equalTo("typeRawValue", EventType.BODY_HEIGHT.getRawValue()).or()
                        .equalTo("typeRawValue", EventType.BODY_WEIGHT.getRawValue()).or()
                        .equalTo("typeRawValue", EventType.HEAD.getRawValue()).or()
                        .equalTo("typeRawValue", EventType.CHEST.getRawValue());
                break;
            }
            case 1: {
                query = baby.getEventList().where().beginGroup()
                        .equalTo("typeRawValue", EventType.BODY_HEIGHT.getRawValue());
                break;
            }
            case 2: {
                query = baby.getEventList().where().beginGroup()
                        .equalTo("typeRawValue", EventType.BODY_WEIGHT.getRawValue());
                break;
            }
            case 3: {
                query = baby.getEventList().where().beginGroup()
                        .equalTo("typeRawValue", EventType.HEAD.getRawValue());
                break;
            }
            case 4: {
                query = baby.getEventList().where().beginGroup()
                        .equalTo("typeRawValue", EventType.CHEST.getRawValue());
                break;
            }
        }

        // Detaches the previous query's listener, so a slower earlier query cannot overwrite the
        // list for a newly chosen segment.
        if (records != null) {
            records.removeAllChangeListeners();
        }
        // Soft-deleted events are excluded from the list.
        records = query.endGroup().equalTo("deleted", false).sort(sortFields, sortDirections).findAllAsync();
        records.addChangeListener(new RealmChangeListener() {
            @Override
            public void onChange(Object o) {
                updateRecords((RealmResults) o);
            }

            // Builds a fresh adapter each time instead of updating the old one, then scrolls to
            // the last row, which is the newest record given the ascending sort.
            public void updateRecords(RealmResults results) {
                // The new adapter is built from the fragment's context, so nothing happens while
                // it is missing.
                if (peekContext(GrowthCurveFragment.this) == null) {
                    return;
                }
                peekProgressBar(GrowthCurveFragment.this).setVisibility(View.GONE);
                setListAdapter(GrowthCurveFragment.this, new GrowthListAdapter(peekContext(GrowthCurveFragment.this)));
                // Reads the fragment's current records, which is the RealmResults this listener is
                // attached to, because older listeners were removed in loadRecords.
                peekListAdapter(GrowthCurveFragment.this).setRecords(peekRecords(GrowthCurveFragment.this));
                peekListAdapter(GrowthCurveFragment.this).setBaby(baby);
                peekListView(GrowthCurveFragment.this).setAdapter(peekListAdapter(GrowthCurveFragment.this));
                if (peekRecords(GrowthCurveFragment.this) != null && peekRecords(GrowthCurveFragment.this).size() > 0) {
                    peekListView(GrowthCurveFragment.this).setSelection(peekRecords(GrowthCurveFragment.this).size() - 1);
                }
            }
        });
    }

    /**
     * Clears all five buttons, then selects the one for selectedMode; exactly one is highlighted
     * for values 0 to 4 and none for any other value.
     */
    private void updateSegmentSelection() {
        bothButton.setSelected(false);
        heightButton.setSelected(false);
        weightButton.setSelected(false);
        headButton.setSelected(false);
        chestButton.setSelected(false);
        switch (selectedMode) {
            case 0: {
                bothButton.setSelected(true);
                break;
            }
            case 1: {
                heightButton.setSelected(true);
                break;
            }
            case 2: {
                weightButton.setSelected(true);
                break;
            }
            case 3: {
                headButton.setSelected(true);
                break;
            }
            case 4: {
                chestButton.setSelected(true);
                break;
            }
        }
    }

    /**
     * This and the static helpers below give the anonymous listener classes access to this
     * fragment's private fields and methods; each one only reads, writes or calls through.
     */
    static Context peekContext(GrowthCurveFragment fragment) {
        return fragment.context;
    }

    static RealmResults peekRecords(GrowthCurveFragment fragment) {
        return fragment.records;
    }

    static GrowthListAdapter peekListAdapter(GrowthCurveFragment fragment) {
        return fragment.listAdapter;
    }

    static RelativeLayout peekSegmentLayout(GrowthCurveFragment fragment) {
        return fragment.segmentLayout;
    }

    static int peekSelectedMode(GrowthCurveFragment fragment) {
        return fragment.selectedMode;
    }

    static ListView peekListView(GrowthCurveFragment fragment) {
        return fragment.listView;
    }

    static ImageButton peekModeButton(GrowthCurveFragment fragment) {
        return fragment.modeButton;
    }

    static ProgressBar peekProgressBar(GrowthCurveFragment fragment) {
        return fragment.progressBar;
    }

    static boolean isEditMode(GrowthCurveFragment fragment) {
        return fragment.editMode;
    }

    static TabLayout peekTabLayout(GrowthCurveFragment fragment) {
        return fragment.tabLayout;
    }

    static void setListAdapter(GrowthCurveFragment fragment, GrowthListAdapter listAdapter) {
        fragment.listAdapter = listAdapter;
    }

    static void setSelectedMode(GrowthCurveFragment fragment, int mode) {
        fragment.selectedMode = mode;
    }

    static void setEditMode(GrowthCurveFragment fragment, boolean editMode) {
        fragment.editMode = editMode;
    }

    static void forwardSaveEvent(GrowthCurveFragment fragment, BabyEvent event) {
        fragment.saveEvent(event);
    }

    static void forwardShowBodyHeightInput(GrowthCurveFragment fragment, int year, int month, int day, int hour, int minute) {
        fragment.showBodyHeightInput(year, month, day, hour, minute);
    }

    static void forwardShowBodyWeightInput(GrowthCurveFragment fragment, int year, int month, int day, int hour, int minute) {
        fragment.showBodyWeightInput(year, month, day, hour, minute);
    }

    static void forwardShowHeadInput(GrowthCurveFragment fragment, int year, int month, int day, int hour, int minute) {
        fragment.showHeadInput(year, month, day, hour, minute);
    }

    static void forwardShowChestInput(GrowthCurveFragment fragment, int year, int month, int day, int hour, int minute) {
        fragment.showChestInput(year, month, day, hour, minute);
    }

    static void forwardShowDatePicker(GrowthCurveFragment fragment, EventType eventType) {
        fragment.showDatePicker(eventType);
    }

    static void forwardShowTimePicker(GrowthCurveFragment fragment, EventType eventType, int year, int month, int day) {
        fragment.showTimePicker(eventType, year, month, day);
    }

    static void forwardLoadRecords(GrowthCurveFragment fragment) {
        fragment.loadRecords();
    }

    static void forwardUpdateFabState(GrowthCurveFragment fragment) {
        fragment.updateFabState();
    }

    static void forwardUpdateSegmentSelection(GrowthCurveFragment fragment) {
        fragment.updateSegmentSelection();
    }

    /**
     * Keeps the context used for preferences, date pickers and list adapters.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("GrowthCurveFragment", "onCreateView");
        Date now = new Date();
        long startTime = now.getTime();
        View rootView = inflater.inflate(R.layout.fragment_growth_curve, container, false);
        now = new Date();
        long endTime = now.getTime();
        Log.d("GrowthCurveFragment", "did inflate");
        adContainer = (FrameLayout)rootView.findViewById(R.id.ad_container);
        adArea = (FrameLayout)rootView.findViewById(R.id.ad_area);
        babyNameLayout = (LinearLayout)rootView.findViewById(R.id.baby_name_layout);
        babyNameText = (TextView)rootView.findViewById(R.id.baby_name_text);
        ageText = (TextView)rootView.findViewById(R.id.baby_age_text);
        sexImage = (ImageView)rootView.findViewById(R.id.baby_sex_image_view);
        tabLayout = (TabLayout)rootView.findViewById(R.id.tab_layout);
        viewPager = (ViewPager)rootView.findViewById(R.id.tab_view_pager);
        listView = (ListView)rootView.findViewById(R.id.list_view);
        modeButton = (ImageButton)rootView.findViewById(R.id.mode_button);
        invalidTextView = (TextView)rootView.findViewById(R.id.growth_curve_invalid_text_view);

        // Premium users get a zero-height ad area; loadGrowthBanner below also returns early for
        // them.
        if (PurchaseManager.getInstance().isPremium()) {
            ViewGroup.LayoutParams layoutParams = adArea.getLayoutParams();
            layoutParams.height = 0;
            adArea.setLayoutParams(layoutParams);
        }

        segmentLayout = (RelativeLayout)rootView.findViewById(R.id.list_segment_layout);
        bothButton = (Button)rootView.findViewById(R.id.both_button);
        heightButton = (Button)rootView.findViewById(R.id.height_button);
        weightButton = (Button)rootView.findViewById(R.id.weight_button);
        headButton = (Button)rootView.findViewById(R.id.head_button);
        chestButton = (Button)rootView.findViewById(R.id.chest_button);
        addButton = (FloatingActionButton)rootView.findViewById(R.id.fab);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
        snackLayout = (CoordinatorLayout)rootView.findViewById(R.id.snack_layout);
        loadGrowthBanner();
        // Keeps four pages on either side of the current one alive, so all five graph pages
        // survive swiping.
        viewPager.setOffscreenPageLimit(4);

        tabLayout.setupWithViewPager(viewPager, true);
        // Lets the refresh at the end of this method choose the starting tab from the baby's age.
        firstLoad = true;
        // Removes a listener left over from an earlier view of this same fragment, so refresh is
        // not registered twice.
        if (realmChangeListener != null) {
            DataManager.getInstance().getRealm().removeChangeListener(realmChangeListener);
        }
        realmChangeListener = new RealmChangeListener() {
            @Override
            public void onChange(Object o) {
                refresh();
            }
        };
        // From here on, any Realm commit triggers refresh, which redraws the header, the pager and
        // the list.
        DataManager.getInstance().getRealm().addChangeListener(realmChangeListener);

        // モードボタン
        if (editMode) {
            // Edit-mode layout: the list and segment bar are shown and the tab strip is hidden.
            modeButton.setImageResource(2131231659);
            listView.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.GONE);
            segmentLayout.setVisibility(View.VISIBLE);
        }
        else {
            // Graph layout: the list is made invisible rather than gone, the tabs are shown and
            // the segment bar is removed.
            modeButton.setImageResource(2131231661);
            listView.setVisibility(View.INVISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
            segmentLayout.setVisibility(View.GONE);
        }
        modeButton.setOnTouchListener(new TouchFeedbackListener());
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips editMode and swaps the same views as above. It reloads the list only when
                // entering edit mode; leaving it keeps the old adapter in the hidden list.
                setEditMode(GrowthCurveFragment.this, !isEditMode(GrowthCurveFragment.this));
                if (isEditMode(GrowthCurveFragment.this)) {
                    peekModeButton(GrowthCurveFragment.this).setImageResource(2131231659);
                    peekListView(GrowthCurveFragment.this).setVisibility(View.VISIBLE);
                    peekTabLayout(GrowthCurveFragment.this).setVisibility(View.GONE);
                    peekSegmentLayout(GrowthCurveFragment.this).setVisibility(View.VISIBLE);
                    forwardLoadRecords(GrowthCurveFragment.this);
                }
                else {
                    peekModeButton(GrowthCurveFragment.this).setImageResource(2131231661);
                    peekListView(GrowthCurveFragment.this).setVisibility(View.INVISIBLE);
                    peekTabLayout(GrowthCurveFragment.this).setVisibility(View.VISIBLE);
                    peekSegmentLayout(GrowthCurveFragment.this).setVisibility(View.GONE);
                }
                forwardUpdateFabState(GrowthCurveFragment.this);
            }
        });

        // Tapping the baby name moves to the next baby. If the activity recreates itself for the
        // change, this fragment is torn down and refresh is skipped.
        babyNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns false when no switch happened, and then nothing else runs.
                if (DataManager.getInstance().switchToNextBaby(AppController.getInstance().getApplicationContext())) {
                    FragmentActivity activity = GrowthCurveFragment.this.getActivity();
                    ActionLogger.logAction(activity, "switch_baby_name_tap");
                    if (activity instanceof BaseActivity) {
                        if (((BaseActivity)activity).recreateIfChanged()) {
                            return;
                        }
                    }
                    refresh();
                }
            }
        });

        bothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each segment button ignores a tap on the segment already selected. Otherwise it
                // sets the mode, updates the highlighting, reruns the query and updates the FAB,
                // in that order.
                if (peekSelectedMode(GrowthCurveFragment.this) == 0) {
                    return;
                }
                setSelectedMode(GrowthCurveFragment.this, 0);
                forwardUpdateSegmentSelection(GrowthCurveFragment.this);
                forwardLoadRecords(GrowthCurveFragment.this);
                forwardUpdateFabState(GrowthCurveFragment.this);
            }
        });

        heightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (peekSelectedMode(GrowthCurveFragment.this) == 1) {
                    return;
                }
                setSelectedMode(GrowthCurveFragment.this, 1);
                forwardUpdateSegmentSelection(GrowthCurveFragment.this);
                forwardLoadRecords(GrowthCurveFragment.this);
                forwardUpdateFabState(GrowthCurveFragment.this);
            }
        });

        weightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (peekSelectedMode(GrowthCurveFragment.this) == 2) {
                    return;
                }
                setSelectedMode(GrowthCurveFragment.this, 2);
                forwardUpdateSegmentSelection(GrowthCurveFragment.this);
                forwardLoadRecords(GrowthCurveFragment.this);
                forwardUpdateFabState(GrowthCurveFragment.this);
            }
        });

        headButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (peekSelectedMode(GrowthCurveFragment.this) == 3) {
                    return;
                }
                setSelectedMode(GrowthCurveFragment.this, 3);
                forwardUpdateSegmentSelection(GrowthCurveFragment.this);
                forwardLoadRecords(GrowthCurveFragment.this);
                forwardUpdateFabState(GrowthCurveFragment.this);
            }
        });

        chestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (peekSelectedMode(GrowthCurveFragment.this) == 4) {
                    return;
                }
                setSelectedMode(GrowthCurveFragment.this, 4);
                forwardUpdateSegmentSelection(GrowthCurveFragment.this);
                forwardLoadRecords(GrowthCurveFragment.this);
                forwardUpdateFabState(GrowthCurveFragment.this);
            }
        });

        // FAB押したとき
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEditMode(GrowthCurveFragment.this)) {
                    return;
                }
                // Mode 0 matches none of these checks, so a tap while the combined list is shown
                // opens nothing.
                if (peekSelectedMode(GrowthCurveFragment.this) == 1) {
                    forwardShowDatePicker(GrowthCurveFragment.this, EventType.BODY_HEIGHT);
                }
                if (peekSelectedMode(GrowthCurveFragment.this) == 2) {
                    forwardShowDatePicker(GrowthCurveFragment.this, EventType.BODY_WEIGHT);
                }
                if (peekSelectedMode(GrowthCurveFragment.this) == 3) {
                    forwardShowDatePicker(GrowthCurveFragment.this, EventType.HEAD);
                }
                if (peekSelectedMode(GrowthCurveFragment.this) == 4) {
                    forwardShowDatePicker(GrowthCurveFragment.this, EventType.CHEST);
                }
            }
        });

        // First full draw; because firstLoad is set, this also selects the starting tab.
        refresh();
        new Date().getTime();
        updateSegmentSelection();
        updateFabState();

        // Logs the elapsed milliseconds since view creation began.
        Log.d("GrowthCurveFragment", "onCreateView finish:" + (new Date().getTime() - startTime));
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Releases what onCreateView set up: the Realm listener, the ad view, the adapter's
        // records and the listeners on the views.
        super.onDestroy();
        // Without this, the Realm listener would keep calling refresh on a destroyed fragment.
        DataManager.getInstance().getRealm().removeChangeListener(realmChangeListener);

        if (adView != null) {
            adView.destroy();
        }
        if (listAdapter != null) {
            listAdapter.clearRecords();
            listAdapter = null;
        }
        listView.setAdapter(null);
        listView.setOnItemClickListener(null);
        babyNameLayout.setOnClickListener(null);
        modeButton.setOnTouchListener(null);
        modeButton.setOnClickListener(null);
    }

    /**
     * Single entry point used by the Realm listener, the baby switch and view creation; it only
     * delegates.
     */
    public void refresh() {
        updateContent();
    }

    /**
     * Redraws the header (name, sex icon and age), rebuilds the pager and reruns the list query.
     * It returns before touching any view when there is no selected baby or no context.
     */
    public void updateContent() {
        Date now = new Date();
        long startTime = now.getTime();
        final Baby baby = DataManager.getInstance().getSelectedBaby(AppController.getInstance().getApplicationContext());
        if (baby == null) {
            return;
        }
        if (context == null) {
            return;
        }

        String ageString = "";
        // With no birthday set, the age text stays empty.
        if (baby.getBirthdayValue() != 0) {
            Date birthday = baby.getBirthdayDate();
            Date now1 = new Date();
            SharedPreferences sp = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
            // A stored notation of 0, the default, uses formatAge; any other value uses the
            // alternate format.
            int age_notation = sp.getInt("age_notation", 0);
            if (age_notation == 0) {
                ageString = DateUtils.formatAge(birthday, now1);
            }
            else {
                ageString = DateUtils.formatAgeAlternate(birthday, now1);
            }
        }

        babyNameText.setText(baby.getNicknameValue());
        sexImage.setImageResource(IconThemeManager.getInstance().getSexDrawableId(context, baby.getSexEnum()));
        ageText.setText(ageString);

        updatePagerTabs();

        // Drops the old adapter's records before loadRecords replaces it. In graph mode
        // loadRecords returns at once, and the list keeps this emptied adapter.
        if (listAdapter != null) {
            listAdapter.clearRecords();
        }
        loadRecords();
        // Re-registered on every refresh. It reads the current records and adapter through the
        // helpers, so it always follows the newest query.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Ignores taps at or past the end of the current results.
                if (position >= peekRecords(GrowthCurveFragment.this).size()) {
                    return;
                }
                BabyEvent event = (BabyEvent) peekListAdapter(GrowthCurveFragment.this).getItem(position);
                EditEventDialogFragment dialogFragment = EditEventDialogFragment.newInstance();
                dialogFragment.setEvent(event);
                dialogFragment.show(getFragmentManager(), "EventEdit");
            }
        });

        now = new Date();
        long endTime = now.getTime();
        Log.d("GrowthCurveFragment", "update finish:" + (endTime - startTime));
    }

    @Override
    public void onPause() {
        // Pauses the banner before the fragment itself pauses; onResume resumes it after the
        // fragment resumes.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onTimerChanged() {

    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onRecordSaved(final String eventId) {
        Log.d("MilkTimer", "Completed");
        if (snackLayout == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(snackLayout, R.string.snack_timer_recorded, 5000);
        snackbar.setAction(R.string.snack_timer_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Baby baby = DataManager.getInstance().getSelectedBaby(AppController.getInstance().getApplicationContext());
                // Looks the event up by id in the list of the baby selected at tap time. If no
                // event is found, only the timer reopens.
                BabyEvent stored = baby.getEventList().where().equalTo("eventId", eventId).findFirst();
                if (stored != null) {
                    Realm realm = DataManager.getInstance().getRealm();
                    realm.beginTransaction();
                    // Soft delete: the row stays but is flagged as deleted, its modified time is
                    // bumped and its minor version is reset, all in one transaction that also
                    // triggers refresh.
                    stored.assignDeleted(true);
                    stored.bumpModifiedAt(new Date().getTime());
                    stored.assignMinorVersion(0);
                    realm.commitTransaction();
                }

                // Opens a new timer dialog with the activity as timer listener and this fragment
                // as record listener, so a second save comes back here with its own undo.
                MilkTimerFragment timerFragment = new MilkTimerFragment();
                timerFragment.attachTimerListener(GrowthCurveFragment.this.getActivity());
                timerFragment.attachRecordListener(GrowthCurveFragment.this);
                FragmentManager fm = GrowthCurveFragment.this.getFragmentManager();
                if (fm == null) {
                    return;
                }
                timerFragment.show(fm, "MilkTimer");
            }
        }).setActionTextColor(context.getColor(R.color.white)).setTextColor(context.getColor(R.color.white)).show();
    }

    /**
     * List adapter over the RealmResults from loadRecords. setRecords and setBaby must be called
     * before the list asks for rows, because getView reads baby for the age text.
     */
    private static class GrowthListAdapter extends BaseAdapter {

        private RealmResults records;
        private Baby baby;

        public GrowthListAdapter(Context context) {

        }

        public void clearRecords() {
            records = null;
        }

        public void setBaby(Baby baby) {
            this.baby = baby;
        }

        public void setRecords(RealmResults results) {
            records = results;
        }

        // アイテム数（データ数）を返す
        @Override
        public int getCount() {
            // A cleared adapter, or one never given records, reports no rows.
            if (records == null) {
                return 0;
            }
            return records.size();
        }

        // アイテム（データ）を返す
        @Override
        public Object getItem(int position) {
            // Reads straight from the results; the list only asks for positions below getCount,
            // and the click handler checks the size first.
            return records.get(position);
        }

        // アイテムのID（＝position)を返す
        @Override
        public long getItemId(int position) {
            // The row id is simply its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call without reusing convertView.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View resultView = inflater.inflate(R.layout.cell_growth_list, parent, false);
            BabyEvent record = (BabyEvent)getItem(position);

            TextView yearTextView = (TextView) resultView.findViewById(R.id.year_text_view);
            TextView dateTextView = (TextView) resultView.findViewById(R.id.date_text_view);
            TextView timeTextView = (TextView) resultView.findViewById(R.id.time_text_view);
            TextView ageTextView = (TextView) resultView.findViewById(R.id.age_text_view);

            TextView summaryTextView = (TextView) resultView.findViewById(R.id.summary_text_view);
            TextView memoTextView = (TextView) resultView.findViewById(R.id.memo_text_view);
            ImageView summaryImageView = (ImageView) resultView.findViewById(R.id.detail_image_view);
            RoundImageView photoView = (RoundImageView)resultView.findViewById(R.id.photo_view);

            String eventYearFormat = inflater.getContext().getString(R.string.format_growth_list_year);
            // The year, month-day and time come from the event's stored date parts, formatted by
            // the localizer.
            yearTextView.setText(String.format(eventYearFormat, record.getYearPart()));
            dateTextView.setText(Localizer.getInstance().formatMonthDayShort(record.getMonthPart(), record.getDayPart()));
            timeTextView.setText(Localizer.getInstance().formatTime(record.getHourPart(), record.getMinutePart()));

            // Shows the age on the record's date, not today's age, using the same notation
            // preference as the header; empty when the baby has no birthday.
            String ageString = "";
            if (baby.getBirthdayValue() != 0) {
                Date birthday = baby.getBirthdayDate();
                Date recordDate = record.getDateTime2Date();
                SharedPreferences sp = inflater.getContext().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
                int age_notation = sp.getInt("age_notation", 0);

                if (age_notation == 0) {
                    ageString = DateUtils.formatAge(birthday, recordDate);
                }
                else {
                    ageString = DateUtils.formatAgeAlternate(birthday, recordDate);
                }
            }
            ageTextView.setText(ageString);

            // Icon for the record's event type from the current icon theme.
            int eventImageId = IconThemeManager.getInstance().getEventDrawableId(parent.getContext(), record.getEventType());
            summaryImageView.setImageResource(eventImageId);

            String summaryString = record.getDisplayText();
            summaryTextView.setText(summaryString);

            String memoString = record.getMemoValue();
            // The memo line collapses when the memo is empty.
            if (memoString.length() > 0) {
                memoTextView.setVisibility(View.VISIBLE);
                memoTextView.setText(memoString);
            }
            else {
                memoTextView.setVisibility(View.GONE);
            }

            // Shows the thumbnail of the record's first image, read from local storage if present.
            // Otherwise a placeholder is shown while the loader fetches the image.
            if (record.hasImage()) {
                photoView.setVisibility(View.VISIBLE);
                String imageUrl = record.getImageUrlParts()[0];
                String thumbnailName = ImageFiles.thumbnailName(imageUrl);
                Bitmap thumbnail = ImageFiles.loadBitmap(parent.getContext(), thumbnailName);
                if (thumbnail != null) {
                    photoView.setImageBitmap(thumbnail);
                }
                else {
                    photoView.setImageResource(R.drawable.image_placeholder);
                    ImageLoader.getInstance().load(imageUrl, new ImageLoader.ImageLoadListener() {
                        @Override
                        public void onImageLoaded(String url, Bitmap bitmap) {
                            // Only a callback for this row's own URL with a non-null bitmap goes
                            // on to update the photo.
                            if (!url.equals(imageUrl)) {
                                Log.d("PiyoLogImageLoader", "different url");
                                return;
                            }
                            if (bitmap == null) {
                                Log.d("PiyoLogImageLoader", "no bitmap");
                                return;
                            }
                            // Rereads the thumbnail file instead of using the loaded bitmap, and
                            // gives up if the file is still absent.
                            Bitmap thumbnail = ImageFiles.loadBitmap(parent.getContext(), thumbnailName);
                            if (thumbnail == null) {
                                Log.d("PiyoLogImageLoader", "no thumb");
                                return;
                            }
                            photoView.setImageBitmap(thumbnail);
                        }

                        @Override
                        public void onImageLoadFailed(String url) {

                        }
                    });
                }
            }
            else {
                // Rows without an image hide the photo view.
                photoView.setVisibility(View.GONE);
            }

            return resultView;
        }
    }
}
