/*
 * Hosts a weekly summary screen that swaps one of six child summary views (meal, sleep, napkin,
 * temperature, diary, all events) into a container and keeps the shared selected date in step
 * across them. Category buttons store the choice in shared preferences under "selected_summary"
 * and the matching show method installs the child, while the week arrows, horizontal flings and
 * the date dialog move selectedDate and push it to the current child through onDateChanged. A
 * header shows the selected baby, a Realm change listener reloads the child when stored data
 * changes, and non-premium users get a banner from whichever ad network the mediator picks. After
 * a milk timer saves a record, a snackbar offers undo, which soft-deletes the record and reopens
 * the timer.
 */
package app.summary;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import ads.AdApi;
import ads.AdMediator;
import ads.AdView2;

import app.common.ActionLogger;
import app.common.DateUtils;
import app.common.IconThemeManager;
import app.common.Localizer;

import app.input.TouchFeedbackListener;
import app.input2.SelectDateDialog;

import app.billing.PurchaseManager;

import app.model.Baby;
import app.model.BabyEvent;
import app.model.DataManager;
import app.model.RecordCategory;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.Calendar;
import java.util.Date;

import jp.co.mivavio.piyolog.AppController;
import jp.co.mivavio.piyolog.BaseActivity;
import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.summary.SummaryNapkinFragment;
import jp.co.mivavio.piyolog.summary.SummarySleepFragment;
import jp.co.mivavio.piyolog.summary.SummaryTemperatureFragment;
import jp.co.mivavio.piyolog.timer.MilkTimerFragment;

/**
 * Acts as the milk timer's record listener, so it can offer undo after a save, and as the date
 * dialog's listener, so a picked date flows back into the weekly view.
 */
public class SummaryFragment extends Fragment implements MilkTimerFragment.MilkRecordListener, SelectDateDialog.OnDateSelectedListener {
    /**
     * Captured in onAttach; the preference reads, the date formatting and the snackbar colours all
     * go through it.
     */
    private Context context;

    private TextView milkButton;
    private TextView sleepButton;
    private TextView napkinButton;
    private TextView temperatureButton;
    private TextView diaryButton;
    private TextView allButton;

    private ImageView milkButtonImage;
    private ImageView sleepButtonImage;
    private ImageView napkinButtonImage;
    private ImageView temperatureButtonImage;
    private ImageView diaryButtonImage;

    private ImageButton prevWeekButton;
    private ImageButton nextWeekButton;
    private TextView dateTextView;

    private AdView adView;
    private FrameLayout adContainer;
    private LinearLayout babyNameLayout;
    private TextView babyNameText;
    private TextView babyAgeText;
    private ImageView babySexImageView;

    private FrameLayout summaryFragmentContainer;
    private View swipeAreaView;
    private FrameLayout adArea;
    private CoordinatorLayout snackLayout;

    private GestureDetector gestureDetector;

    /**
     * Any day inside the shown week; updateDateText derives the week range from it. It starts at
     * now and is replaced by the saved value in onCreate when state is restored.
     */
    private Date selectedDate = new Date();
    /**
     * The child currently in the container. The week arrows, the fling handler, the Realm listener
     * and onDateSelected all call it directly, so a show method must have run before any of them
     * fires.
     */
    private BaseSummaryFragment summaryFragment;
    private RealmChangeListener realmChangeListener;

    /**
     * Codes for the shown summary: 0 meal, 1 sleep, 2 napkin, 3 temperature, 4 diary, 5 all. The
     * same codes are stored under "selected_summary" and drive the date dialog's record category.
     */
    private int selectedSummary = 0;

    private float density = 1.0f;

    /**
     * Returns an anchored adaptive banner sized to the full screen width in dp, or the standard
     * banner size when the fragment is detached. For example, a 1080 px wide screen at density 3.0
     * asks for a 360 dp wide ad.
     */
    private AdSize getAdSize() {
        Activity activity = getActivity();
        if (activity == null) {
            return AdSize.BANNER;
        }
        // Determine the screen width to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp, because the adaptive size API takes its width in dp.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("SummaryFragment", "onAttach");
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("SummaryFragment", "onCreate");
        // A restored instance carries the date as an int written by onSaveInstanceState, so the
        // user comes back to the week they were viewing.
        if (savedInstanceState != null) {
            selectedDate = DateUtils.dateFromInt(savedInstanceState.getInt("date"));
        }
        density = getResources().getDisplayMetrics().density;
    }

    /**
     * Each create method builds a fresh child and gives it the current selectedDate before it is
     * attached, so its first load already targets the shown week.
     */
    private SummaryAllFragment createAllFragment() {
        SummaryAllFragment all = SummaryAllFragment.newInstance();
        all.onDateChanged(selectedDate);
        return all;
    }

    private BaseSummaryFragment createDiaryFragment() {
        SummaryDiaryFragment diary = SummaryDiaryFragment.newInstance();
        diary.onDateChanged(selectedDate);
        return diary;
    }

    private BaseSummaryFragment createMilkFragment() {
        SummaryMealFragment meal = SummaryMealFragment.newInstance();
        meal.onDateChanged(selectedDate);
        return meal;
    }

    private BaseSummaryFragment createNapkinFragment() {
        SummaryNapkinFragment napkin = SummaryNapkinFragment.newInstance();
        napkin.onDateChanged(selectedDate);
        return napkin;
    }

    private BaseSummaryFragment createSleepFragment() {
        SummarySleepFragment sleep = SummarySleepFragment.newInstance();
        sleep.onDateChanged(selectedDate);
        return sleep;
    }

    private BaseSummaryFragment createTemperatureFragment() {
        SummaryTemperatureFragment temperature = SummaryTemperatureFragment.newInstance();
        temperature.onDateChanged(selectedDate);
        return temperature;
    }

    /**
     * Shifts the date by a whole week, so the derived week range moves exactly one week, then
     * refreshes the child and the header range. Unlike animateNextWeek, this method does not check
     * the arrow's visibility; the hidden arrow simply cannot be tapped.
     */
    private void moveToNextWeek() {
        selectedDate = DateUtils.addDays(selectedDate, 7);
        summaryFragment.onDateChanged(selectedDate);
        updateDateText();
    }

    private void moveToPreviousWeek() {
        selectedDate = DateUtils.addDays(selectedDate, -7);
        summaryFragment.onDateChanged(selectedDate);
        updateDateText();
    }

    /**
     * Adds a new AdMob view filling the ad container, sizes the container to the ad's height in
     * pixels, and loads a request that carries the consent extras.
     */
    private void loadAdmobBanner() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        adView = new AdView(activity);
        adContainer.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        AdSize adSize = getAdSize();
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;

        ViewGroup.LayoutParams layoutParams = adContainer.getLayoutParams();
        // Adaptive sizes report height in dp, so multiplying by density gives the pixel height the
        // container needs; a 50 dp banner at density 3.0 makes the container 150 px tall.
        layoutParams.height = (int) (adSize.getHeight() * density);
        adContainer.setLayoutParams(layoutParams);

        adView.setAdSize(adSize);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        Bundle extras = new Bundle();
        ConsentInformation consentInformation = ConsentInformation.getInstance(AppController.getInstance());
        // The "npa" extra set to "1" asks AdMob for non-personalized ads. It is sent when the user
        // is in the EEA or their location is unknown and consent is anything other than
        // personalized.
        if (consentInformation.isRequestLocationInEeaOrUnknown() && consentInformation.getConsentStatus() != ConsentStatus.PERSONALIZED) {
            extras.putString("npa", "1");
        }
        AdRequest request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        adView.loadAd(request);
    }

    private void loadAdgeneBanner() {
    }

    /**
     * With no saved state, a new child replaces whatever is in the container. With saved state,
     * the fragment manager has already restored the child, so the method only takes a reference to
     * it. Either way, the six buttons are set so that only this category shows as selected.
     */
    private void showAllSummary(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            summaryFragment = createAllFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.summary_fragment_container, summaryFragment).commit();
        } else {
            summaryFragment = (BaseSummaryFragment)getChildFragmentManager().findFragmentById(R.id.summary_fragment_container);
        }
        milkButton.setSelected(false);
        sleepButton.setSelected(false);
        napkinButton.setSelected(false);
        temperatureButton.setSelected(false);
        diaryButton.setSelected(false);
        allButton.setSelected(true);

        // For non-Japanese locales the buttons show icons instead of text. Multiplying by white
        // leaves an icon unchanged, so on the all view every icon keeps its own colours.
        if (!Localizer.getInstance().isJapanese) {
            final TypedValue value = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.babyColor, value, true);

            milkButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            sleepButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            napkinButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            temperatureButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            diaryButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        // Keeps the in-memory code in line with the stored preference; the date dialog and the
        // touch handler read this field.
        selectedSummary = 5;
    }

    /**
     * Same pattern as showAllSummary, but it selects the diary button and, outside Japanese, tints
     * the diary icon with the theme's babyColor.
     */
    private void showDiarySummary(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            summaryFragment = createDiaryFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.summary_fragment_container, summaryFragment).commit();
        } else {
            summaryFragment = (BaseSummaryFragment)getChildFragmentManager().findFragmentById(R.id.summary_fragment_container);
        }
        milkButton.setSelected(false);
        sleepButton.setSelected(false);
        napkinButton.setSelected(false);
        temperatureButton.setSelected(false);
        diaryButton.setSelected(true);
        allButton.setSelected(false);

        if (!Localizer.getInstance().isJapanese) {
            final TypedValue value = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.babyColor, value, true);
            // The resolved theme colour as a packed ARGB int; multiplying by it tints the selected
            // icon while the others stay white-multiplied, which leaves them as they are.
            int baby_color = value.data;

            milkButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            sleepButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            napkinButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            temperatureButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            diaryButtonImage.setColorFilter(baby_color, PorterDuff.Mode.MULTIPLY);
        }
        selectedSummary = 4;
    }

    /**
     * Selects the meal summary, code 0, which is also the fallback when the stored preference
     * holds an unknown value.
     */
    private void showMilkSummary(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            summaryFragment = createMilkFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.summary_fragment_container, summaryFragment).commit();
        } else {
            summaryFragment = (BaseSummaryFragment)getChildFragmentManager().findFragmentById(R.id.summary_fragment_container);
        }

        milkButton.setSelected(true);
        sleepButton.setSelected(false);
        napkinButton.setSelected(false);
        temperatureButton.setSelected(false);
        diaryButton.setSelected(false);
        allButton.setSelected(false);

        if (!Localizer.getInstance().isJapanese) {
            final TypedValue value = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.babyColor, value, true);
            int baby_color = value.data;

            milkButtonImage.setColorFilter(baby_color, PorterDuff.Mode.MULTIPLY);
            sleepButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            napkinButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            temperatureButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            diaryButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        selectedSummary = 0;
    }

    /**
     * Selects the napkin summary, code 2, and highlights only the napkin button and icon.
     */
    private void showNapkinSummary(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            summaryFragment = createNapkinFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.summary_fragment_container, summaryFragment).commit();
        } else {
            summaryFragment = (BaseSummaryFragment)getChildFragmentManager().findFragmentById(R.id.summary_fragment_container);
        }
        milkButton.setSelected(false);
        sleepButton.setSelected(false);
        napkinButton.setSelected(true);
        temperatureButton.setSelected(false);
        diaryButton.setSelected(false);
        allButton.setSelected(false);

        if (!Localizer.getInstance().isJapanese) {
            final TypedValue value = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.babyColor, value, true);
            int baby_color = value.data;

            milkButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            sleepButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            napkinButtonImage.setColorFilter(baby_color, PorterDuff.Mode.MULTIPLY);
            temperatureButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            diaryButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        selectedSummary = 2;
    }

    /**
     * Fills the ad container with the in-app ad view and binds it to a loader built with fixed
     * slot arguments. This path keeps no field reference to its view, so the lifecycle calls below
     * do not reach it.
     */
    private void loadHouseAds() {
        Log.d("Ads", "show acme ads");
        AdView2 adView = new AdView2(context);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        adContainer.addView(adView, params);

        AdApi.AdLoader2 loader = new AdApi.AdLoader2(context, "4", "14");
        adView.bindAdLoader(loader);
    }

    /**
     * Selects the sleep summary, code 1; the structure mirrors the other show methods.
     */
    private void showSleepSummary(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            summaryFragment = createSleepFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.summary_fragment_container, summaryFragment).commit();
        } else {
            summaryFragment = (BaseSummaryFragment)getChildFragmentManager().findFragmentById(R.id.summary_fragment_container);
        }
        milkButton.setSelected(false);
        sleepButton.setSelected(true);
        napkinButton.setSelected(false);
        temperatureButton.setSelected(false);
        diaryButton.setSelected(false);
        allButton.setSelected(false);

        if (!Localizer.getInstance().isJapanese) {
            final TypedValue value = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.babyColor, value, true);
            int baby_color = value.data;

            milkButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            sleepButtonImage.setColorFilter(baby_color, PorterDuff.Mode.MULTIPLY);
            napkinButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            temperatureButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            diaryButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        selectedSummary = 1;
    }

    /**
     * Selects the temperature summary, code 3; the structure mirrors the other show methods.
     */
    private void showTemperatureSummary(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            summaryFragment = createTemperatureFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.summary_fragment_container, summaryFragment).commit();
        } else {
            summaryFragment = (BaseSummaryFragment)getChildFragmentManager().findFragmentById(R.id.summary_fragment_container);
        }
        milkButton.setSelected(false);
        sleepButton.setSelected(false);
        napkinButton.setSelected(false);
        temperatureButton.setSelected(true);
        diaryButton.setSelected(false);
        allButton.setSelected(false);

        if (!Localizer.getInstance().isJapanese) {
            final TypedValue value = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.babyColor, value, true);
            int baby_color = value.data;

            milkButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            sleepButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            napkinButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            temperatureButtonImage.setColorFilter(baby_color, PorterDuff.Mode.MULTIPLY);
            diaryButtonImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        selectedSummary = 3;
    }

    /**
     * Runs on a single tap in the summary area and asks the current child to switch its display
     * mode; it does nothing when no child is held.
     */
    private void refreshSummaryFragment() {
        if (summaryFragment == null) {
            // 既に関連付けられていないとき
            return;
        }
        summaryFragment.toggleMode();
    }

    /**
     * Public entry for callers outside this fragment: it refreshes the baby header and has the
     * current child reload, skipping the reload when no child exists yet.
     */
    public void refreshAll() {
        updateBabyInfo();
        if (summaryFragment != null) {
            summaryFragment.reloadData();
        }
    }

    /**
     * Premium users get no banner at all. Otherwise the mediator chooses a network for the summary
     * banner slot, and an unrecognised choice leaves the container empty.
     */
    private void setupAdBanner() {
        PurchaseManager puman = PurchaseManager.getInstance();
        if (puman.isPremium()) {
            return;
        }

        AdMediator mediator = AdMediator.getInstance();
        AdMediator.AdNetwork adNetwork = mediator.pickNetwork(AdMediator.AdSlot.SUMMARY_BANNER);
        switch (adNetwork) {
            case ADMOB:
                loadAdmobBanner();
                break;
            case ADGENE:
                loadAdgeneBanner();
                break;
            case MIVAVIO_ADS:
                loadHouseAds();
                break;
            default:
                break;
        }
    }

    /**
     * Fling version of moving forward. It refuses to move when the next arrow is hidden, so
     * swiping cannot go past the week that contains today.
     */
    private void animateNextWeek() {
        if (nextWeekButton.getVisibility() == View.INVISIBLE) {
            return;
        }

        selectedDate = DateUtils.addDays(selectedDate, 7);
        summaryFragment.onDateChanged(selectedDate);

        updateDateText();

        View targetView = summaryFragmentContainer;
        // Starts the content one container width to the right and slides it to rest, so the new
        // week appears to arrive from the side the finger moved away from.
        ObjectAnimator animation = ObjectAnimator.ofFloat(targetView, "translationX", targetView.getWidth(), 0);
        animation.setDuration(300);
        animation.start();
    }

    /**
     * Has no lower limit; swiping right can always go back another week. The content slides in
     * from the left, starting at minus the container width.
     */
    private void animatePreviousWeek() {
        selectedDate = DateUtils.addDays(selectedDate, -7);
        summaryFragment.onDateChanged(selectedDate);

        updateDateText();

        ObjectAnimator animation = ObjectAnimator.ofFloat(summaryFragmentContainer, "translationX", summaryFragmentContainer.getWidth() * -1, 0);
        animation.setDuration(300);
        animation.start();
    }

    /**
     * Writes the "start~end" range for the week holding selectedDate and hides the next arrow when
     * moving forward would reach past today.
     */
    private void updateDateText() {
        if (selectedDate == null) {
            selectedDate = new Date();
        }
        Date weekStart = DateUtils.startOfWeek(context, selectedDate);
        // The week is seven days, so the end is the start plus six; a week starting on a Sunday
        // ends on the following Saturday.
        Date weekEnd = DateUtils.addDays(weekStart, 6);

        String tilde = getString(R.string.summary_tilde);
        String sinceText = Localizer.getInstance().formatDate(weekStart, false);
        String untilText = Localizer.getInstance().formatDate(weekEnd, false);
        String dateString = sinceText + tilde + untilText;
        dateTextView.setText(dateString);

        // If the day after the week's end is still in the future, the shown week has not finished
        // yet. Hiding the arrow then stops both taps and flings from going to a later week.
        Date tomorrow = DateUtils.addDays(weekEnd, 1);
        if (tomorrow.getTime() > new Date().getTime()) {
            nextWeekButton.setVisibility(View.INVISIBLE);
        } else {
            nextWeekButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the header with the selected baby's nickname, sex icon and age. It returns early when
     * there is no baby or the fragment is not attached.
     */
    private void updateBabyInfo() {
        DataManager dataManager = DataManager.getInstance();
        AppController appController = AppController.getInstance();
        Baby baby = dataManager.getSelectedBaby(appController);
        if (baby == null) {
            return;
        }
        if (context == null) {
            return;
        }

        String ageStr = "";
        // A birthday value of 0 means no birthday is stored, so the age text stays empty.
        if (baby.getBirthdayValue() != 0) {
            Date BirthDay = baby.getBirthdayDate();
            SharedPreferences sharedPrefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
            // The "age_notation" preference chooses between two age formats; 0, which is also the
            // value when the key is absent, uses formatAge.
            if (sharedPrefs.getInt("age_notation", 0) == 0) {
                ageStr = DateUtils.formatAge(BirthDay, new Date());
            } else {
                ageStr = DateUtils.formatAgeAlternate(BirthDay, new Date());
            }
        }
        babyNameText.setText(baby.getNicknameValue());
        babySexImageView.setImageResource(IconThemeManager.getInstance().getSexDrawableId(context, baby.getSexEnum()));
        babyAgeText.setText(ageStr);
    }

    /**
     * Binds the views, sets up the ad and the click handlers, then restores the last chosen
     * summary from preferences. When attached, it also fills the header, registers the Realm
     * listener and wires fling and tap handling on the summary container. Non-Japanese locales
     * swap the button text for icons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("SummaryFragment", "onCreateView");

        // Used only to log how long view creation took.
        final long startTime = new Date().getTime();
        // ルートのViewを生成
        View rootView = inflater.inflate(R.layout.fragment_summary, container, false);
        prevWeekButton = (ImageButton) rootView.findViewById(R.id.prev_week_button);
        nextWeekButton = (ImageButton) rootView.findViewById(R.id.next_week_button);
        dateTextView = (TextView) rootView.findViewById(R.id.date_text_view);

        milkButton = (TextView) rootView.findViewById(R.id.milk_button);
        sleepButton = (TextView) rootView.findViewById(R.id.sleep_button);
        napkinButton = (TextView) rootView.findViewById(R.id.napkin_button);
        temperatureButton = (TextView) rootView.findViewById(R.id.temperature_button);
        diaryButton = (TextView) rootView.findViewById(R.id.diary_button);
        allButton = (TextView) rootView.findViewById(R.id.all_button);

        milkButtonImage = (ImageView) rootView.findViewById(R.id.milk_button_image);
        sleepButtonImage = (ImageView) rootView.findViewById(R.id.sleep_button_image);
        napkinButtonImage = (ImageView) rootView.findViewById(R.id.napkin_button_image);
        temperatureButtonImage = (ImageView) rootView.findViewById(R.id.temperature_button_image);
        diaryButtonImage = (ImageView) rootView.findViewById(R.id.diary_button_image);

        adContainer = (FrameLayout) rootView.findViewById(R.id.ad_container);
        babyNameLayout = (LinearLayout) rootView.findViewById(R.id.baby_name_layout);
        babyNameText = (TextView) rootView.findViewById(R.id.baby_name_text);
        babyAgeText = (TextView) rootView.findViewById(R.id.baby_age_text);
        babySexImageView = (ImageView) rootView.findViewById(R.id.baby_sex_image_view);

        summaryFragmentContainer = (FrameLayout) rootView.findViewById(R.id.summary_fragment_container);
        swipeAreaView = (View) rootView.findViewById(R.id.swipe_area_view);
        adArea = (FrameLayout) rootView.findViewById(R.id.ad_area);
        snackLayout = (CoordinatorLayout) rootView.findViewById(R.id.snack_layout);

        // 広告の表示非表示
        PurchaseManager puman = PurchaseManager.getInstance();
        // Premium users get a zero-height ad area, so the summary takes the space the banner would
        // use.
        if (puman.isPremium()) {
            ViewGroup.LayoutParams layoutParams = adArea.getLayoutParams();
            layoutParams.height = 0;
            adArea.setLayoutParams(layoutParams);
        }

        setupAdBanner();

        babyNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Cycles to the next baby; a false result means nothing changed, so neither
                // logging nor a refresh happens.
                if (!DataManager.getInstance().switchToNextBaby(AppController.getInstance().getApplicationContext())) {
                    return;
                }
                ActionLogger.logAction(activity, "switch_baby_name_tap");
                // If the activity recreates itself for the new baby, the whole screen is rebuilt,
                // so refreshing this fragment's views would be wasted work.
                if ((activity instanceof BaseActivity) && ((BaseActivity) activity).recreateIfChanged()) {
                    return;
                }
                updateBabyInfo();
                summaryFragment.reloadData();
            }
        });

        prevWeekButton.setOnTouchListener(new TouchFeedbackListener());
        prevWeekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToPreviousWeek();
            }
        });

        nextWeekButton.setOnTouchListener(new TouchFeedbackListener());
        nextWeekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToNextWeek();
            }
        });

        milkButton.setOnTouchListener(new TouchFeedbackListener());
        milkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each category button reads the stored code first, so tapping the already
                // selected category does not rebuild its child. The new code is stored before the
                // show method runs.
                SharedPreferences sharedPrefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
                if (sharedPrefs.getInt("selected_summary", 0) == 0) {
                    return;
                }
                context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).edit().putInt("selected_summary", 0).apply();
                // A null bundle forces the show method to create and attach a fresh child instead
                // of looking for a restored one.
                showMilkSummary(null);
            }
        });

        sleepButton.setOnTouchListener(new TouchFeedbackListener());
        sleepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPrefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
                if (sharedPrefs.getInt("selected_summary", 0) == 1) {
                    return;
                }
                context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).edit().putInt("selected_summary", 1).apply();
                showSleepSummary(null);
            }
        });
        napkinButton.setOnTouchListener(new TouchFeedbackListener());
        napkinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPrefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
                if (sharedPrefs.getInt("selected_summary", 0) == 2) {
                    return;
                }
                context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).edit().putInt("selected_summary", 2).apply();
                showNapkinSummary(null);
            }
        });

        temperatureButton.setOnTouchListener(new TouchFeedbackListener());
        temperatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPrefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
                if (sharedPrefs.getInt("selected_summary", 0) == 3) {
                    return;
                }
                context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).edit().putInt("selected_summary", 3).apply();
                showTemperatureSummary(null);
            }
        });

        diaryButton.setOnTouchListener(new TouchFeedbackListener());
        diaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPrefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
                if (sharedPrefs.getInt("selected_summary", 0) == 4) {
                    return;
                }
                context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).edit().putInt("selected_summary", 4).apply();
                showDiarySummary(null);
            }
        });

        allButton.setOnTouchListener(new TouchFeedbackListener());
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPrefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
                if (sharedPrefs.getInt("selected_summary", 0) == 5) {
                    return;
                }
                context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).edit().putInt("selected_summary", 5).apply();
                showAllSummary(null);
            }
        });
        dateTextView.setOnTouchListener(new TouchFeedbackListener());
        dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the month of the selected date; Calendar.MONTH is
                // zero-based, so March is passed as 2.
                Calendar selectedCal = Calendar.getInstance();
                selectedCal.setTime(selectedDate);
                int year = selectedCal.get(Calendar.YEAR);
                int month = selectedCal.get(Calendar.MONTH);

                Baby baby = DataManager.getInstance().getSelectedBaby(getContext());

                // Maps the shown summary code to the record category the dialog should mark on its
                // calendar; the all view (code 5) asks for EVENTS, and any unknown code falls back
                // to ALL.
                RecordCategory type = RecordCategory.ALL;
                switch (selectedSummary) {
                    case 0:
                        type = RecordCategory.MEAL;
                        break;
                    case 1:
                        type = RecordCategory.SLEEP;
                        break;
                    case 2:
                        type = RecordCategory.NAPKIN;
                        break;
                    case 3:
                        type = RecordCategory.TEMPERATURE;
                        break;
                    case 4:
                        type = RecordCategory.DIARY;
                        break;
                    case 5:
                        type = RecordCategory.EVENTS;
                        break;
                    default:
                        type = RecordCategory.ALL;
                        break;
                }
                boolean isDayOnly = false;
                SelectDateDialog selectDateDialog = SelectDateDialog.newInstance(year, month, baby.getBabyIdValue(), isDayOnly, type);
                selectDateDialog.setListener(SummaryFragment.this);
                selectDateDialog.show(getParentFragmentManager(), "SelectDate");
            }
        });

        // 最後に表示していたサマリを表示
        SharedPreferences sharedPrefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        selectedSummary = sharedPrefs.getInt("selected_summary", 0);
        switch (selectedSummary) {
            case 0:
                showMilkSummary(savedInstanceState);
                break;
            case 1:
                showSleepSummary(savedInstanceState);
                break;
            case 2:
                showNapkinSummary(savedInstanceState);
                break;
            case 3:
                showTemperatureSummary(savedInstanceState);
                break;
            case 4:
                showDiarySummary(savedInstanceState);
                break;
            case 5:
                showAllSummary(savedInstanceState);
                break;
            default:
                showMilkSummary(savedInstanceState);
        }

        // When detached, the header, date range, Realm listener and gestures are not set up; only
        // the bare view is returned.
        if (getActivity() == null) {
            // detached時
            return rootView;
        }

        updateBabyInfo();
        updateDateText();

        // Removes any listener left over from an earlier view so that one Realm change never
        // triggers two reloads.
        if (realmChangeListener != null) {
            DataManager.getInstance().getRealm().removeChangeListener(realmChangeListener);
        }
        // Any committed change to the Realm, including the undo in onRecordSaved, makes the
        // current child reload its data.
        realmChangeListener = new RealmChangeListener() {
            @Override
            public void onChange(Object element) {
                summaryFragment.reloadData();
            }
        };

        DataManager.getInstance().getRealm().addChangeListener(realmChangeListener);

        // ジェスチャーの設定
        final float density = getResources().getDisplayMetrics().density;
        gestureDetector = new GestureDetector(this.context, new GestureDetector.OnGestureListener() {
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The gesture detector can deliver a fling without its starting event; with
                // nothing to compare, the fling is ignored.
                if ((e1 == null) || (e2 == null)) {
                    return false;
                }
                // Horizontal Swipe
                if (Math.abs(e1.getX() - e2.getX()) / density < 50) {
                    Log.d("Swipe", "Too Short:" + Math.abs(e1.getX() - e2.getX()) / density);
                    return false;
                }
                if (Math.abs(e1.getY() - e2.getY()) / density > 50)  {
                    Log.d("Swipe", "Too V:" + Math.abs(e1.getY() - e2.getY()) / density);
                    return false;
                }
                if (Math.abs(velocityX) < 100) {
                    Log.d("Swipe", "Too Slow:" + velocityX);
                    return false;
                }
                // The finger moving right to left, with the start X larger than the end X, goes to
                // the next week; the opposite direction goes to the previous week.
                if (e1.getX() > e2.getX()) {
                    Log.d("Swipe!", "Left");
                    animateNextWeek();
                } else {
                    Log.d("Swipe!", "Right");
                    animatePreviousWeek();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning false leaves the tap unconsumed by the detector; the mode toggle has
                // already run.
                refreshSummaryFragment();
                return false;
            }
        });
        summaryFragmentContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the detector before the diary check, so taps are still seen
                // in the diary view.
                gestureDetector.onTouchEvent(event);
                // Returning false on the down event means the container does not receive the rest
                // of the gesture, so no fling is detected and the diary view never swipes between
                // weeks.
                if (selectedSummary == 4) {
                    // 日記のときはスワイプしない
                    return false;
                }

                Log.d("summary touch", "y = " + event.getY());
                event.getY();
                // Consuming the event keeps later move and up events arriving here, which the
                // detector needs to recognise a fling.
                return true;
            }
        });

        // Outside Japanese, the category labels are cleared and replaced by icons; the all button
        // keeps its text.
        if (!Localizer.getInstance().isJapanese) {
            milkButton.setText("");
            sleepButton.setText("");
            napkinButton.setText("");
            temperatureButton.setText("");
            diaryButton.setText("");

            milkButtonImage.setVisibility(View.VISIBLE);
            milkButtonImage.setImageResource(2131232130);
            sleepButtonImage.setVisibility(View.VISIBLE);
            sleepButtonImage.setImageResource(2131232133);
            napkinButtonImage.setVisibility(View.VISIBLE);
            napkinButtonImage.setImageResource(2131232132);
            temperatureButtonImage.setVisibility(View.VISIBLE);
            temperatureButtonImage.setImageResource(2131232134);
            diaryButtonImage.setVisibility(View.VISIBLE);
            diaryButtonImage.setImageResource(2131232129);
        }

        long finishTime = new Date().getTime();
        Log.d("SummaryFragment", "onCreateView finish:" + (finishTime - startTime));

        return rootView;
    }

    /**
     * Undoes what onCreateView registered: the Realm listener, the click and touch handlers, and
     * the gesture detector. It then destroys the AdMob view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The Realm instance outlives this view, so without this removal it would keep calling
        // into a fragment whose views are gone.
        DataManager.getInstance().getRealm().removeChangeListener(realmChangeListener);
        realmChangeListener = null;
        babyNameLayout.setOnClickListener(null);
        prevWeekButton.setOnClickListener(null);
        nextWeekButton.setOnClickListener(null);
        dateTextView.setOnClickListener(null);
        milkButton.setOnClickListener(null);
        sleepButton.setOnClickListener(null);
        napkinButton.setOnClickListener(null);
        temperatureButton.setOnClickListener(null);
        diaryButton.setOnClickListener(null);
        swipeAreaView.setOnTouchListener(null);
        summaryFragmentContainer.setOnTouchListener(null);
        gestureDetector = null;

        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Pauses the AdMob view before the fragment pauses, and onResume resumes it; only the AdMob
     * path sets adView, so other ad types are not affected.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onTimerChanged() {
    }

    /**
     * Recomputes the date range on every resume, so the next arrow reappears once the shown week
     * has ended while the app was in the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("SummaryFragment", "onResume");
        updateDateText();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Called after the milk timer saves a record. It shows a five-second snackbar whose undo
     * action removes that record and reopens the timer.
     */
    @Override
    public void onRecordSaved(final String eventId) {
        Log.d("MilkTimer", "Completed");
        if (snackLayout == null) {
            return;
        }
        Snackbar.make(snackLayout, R.string.snack_timer_recorded, 5000)
                .setAction(R.string.snack_timer_undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finds the saved event by its id among the selected baby's events; if it
                        // is no longer there, the undo skips deletion and only reopens the timer.
                        BabyEvent be = (BabyEvent) DataManager.getInstance().getSelectedBaby(AppController.getInstance().getApplicationContext()).getEvents().where().equalTo("eventId", eventId).findFirst();
                        if (be != null) {
                            Realm realm = DataManager.getInstance().getRealm();
                            // The record is marked deleted rather than removed, and its
                            // modification time is updated. Committing the transaction fires the
                            // Realm listener, which reloads the summary.
                            realm.beginTransaction();
                            be.assignDeleted(true);
                            be.bumpModifiedAt(new Date().getTime());
                            be.assignMinorVersion(0);
                            realm.commitTransaction();
                        }
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        // タイマーを起動
                        MilkTimerFragment milkTimerFragment = new MilkTimerFragment();
                        milkTimerFragment.attachTimerListener(activity);
                        milkTimerFragment.attachRecordListener(SummaryFragment.this);
                        milkTimerFragment.show(getParentFragmentManager(), "MilkTimer");
                    }
                })
                .setActionTextColor(context.getColor(R.color.white))
                .setTextColor(context.getColor(R.color.white))
                .show();
    }

    /**
     * Stores the date as an int, so onCreate can rebuild the same week after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("SummaryFragment", "onSaveInstanceState");
        outState.putInt("date", DateUtils.toDateInt(selectedDate));
        super.onSaveInstanceState(outState);
    }

    /**
     * Receives the date picked in the dialog. It moves the shown week to contain that date and
     * updates the header range and the next-arrow state.
     */
    @Override
    public void onDateSelected(Date selectedDate) {
        this.selectedDate = selectedDate;
        summaryFragment.onDateChanged(selectedDate);
        updateDateText();
    }
}
