package app.brabetia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ads.RotatingAdView;
import app.billing.PurchaseManager;
import app.common.ActionLogger;
import app.common.AppSettings;
import app.common.DateUtils;
import app.common.IconThemeManager;
import app.common.InfoHistory;
import app.common.Localizer;
import app.common.RealmQueries;
import app.common.ScheduleEvent;
import app.input.InputType;
import app.input.TouchFeedbackListener;
import app.input2.DiaryInputDialogFragment;
import app.input2.EditEventDialogFragment;
import app.input2.EventRecorder;
import app.input2.FireDateDialogFragment;
import app.model.Baby;
import app.model.BabyEvent;
import app.model.DataManager;
import app.model.DiaryEntry;
import app.model.SleepTimeCalculator;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import jp.co.mivavio.piyolog.BaseActivity;
import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.article.ArticleBrowseActivity;
import jp.co.mivavio.piyolog.food.FoodListActivity;
import jp.co.mivavio.piyolog.home.TimeSummaryView;
import jp.co.mivavio.piyolog.home.TutorialBalloonView;
import jp.co.mivavio.piyolog.purchase.PurchaseActivity;
import jp.co.mivavio.piyolog.search.SearchActivity;
import jp.co.mivavio.piyolog.setup.SetupBornActivity;
import jp.co.mivavio.piyolog.timer.MilkSpanManager;
import jp.co.mivavio.piyolog.timer.MilkTimerFragment;

/**
 * Home tab: the selected baby's day. A header with the baby and the day shown, the action buttons,
 * the 24-hour timeline next to the section list (info, due date, next feed, day summary, ad, the
 * day's events, diary), the input menu buttons and the first-run tutorial balloon.
 */
public class HomeFragment extends Fragment implements MilkTimerFragment.MilkRecordListener {

    /**
     * Told each time the home reloads because the stored data changed.
     */
    public interface RefreshListener {
        void onRefresh();
    }

    private Context context;
    private RefreshListener refreshListener;

    /**
     * The day shown. Any time of day selects that whole day.
     */
    private Date selectedDate = new Date();

    // Requests that arrive before the view is up are kept and carried out in onResume.
    private boolean thermometerRequested = false;
    private InputType pendingInputType = null;

    private LinearLayout babyNameLayout;
    private TextView babyNameText;
    private TextView babyAgeText;
    private ImageView babySexImageView;
    private Button prevDayButton;
    private Button nextDayButton;
    private TextView dateTextView;
    private Button nursingTimerButton;
    private Button searchButton;
    private Button foodListButton;
    private Button diaryButton;
    private TimeSummaryView timeSummaryView;
    private ListView listView;
    private GridLayout menuButtonLayout;
    private TutorialBalloonView tutorialBalloonView;
    private CoordinatorLayout snackLayout;

    private SectionAdapter adapter;
    private DailySummaryCell dailySummaryCell;
    private RotatingAdView adView;
    private RealmChangeListener<Realm> realmChangeListener;
    private Thread sleepThread;

    private final MilkSpanManager.Listener milkSpanListener = new MilkSpanManager.Listener() {
        @Override
        public void onChanged() {
            reloadSections();
        }
    };

    private final InfoHistory.Listener infoListener = new InfoHistory.Listener() {
        @Override
        public void onChanged() {
            reloadSections();
        }
    };

    public void setRefreshListener(RefreshListener listener) {
        this.refreshListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The day is restored from the int written by onSaveInstanceState; without it, today.
        if (savedInstanceState != null) {
            selectedDate = DateUtils.dateFromInt(savedInstanceState.getInt("date"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        babyNameLayout = (LinearLayout) rootView.findViewById(R.id.baby_name_layout);
        babyNameText = (TextView) rootView.findViewById(R.id.baby_name_text);
        babyAgeText = (TextView) rootView.findViewById(R.id.baby_age_text);
        babySexImageView = (ImageView) rootView.findViewById(R.id.baby_sex_image_view);
        prevDayButton = (Button) rootView.findViewById(R.id.prev_day_button);
        nextDayButton = (Button) rootView.findViewById(R.id.next_day_button);
        dateTextView = (TextView) rootView.findViewById(R.id.date_text_view);
        nursingTimerButton = (Button) rootView.findViewById(R.id.nursing_timer_button);
        searchButton = (Button) rootView.findViewById(R.id.search_button);
        foodListButton = (Button) rootView.findViewById(R.id.food_list_button);
        diaryButton = (Button) rootView.findViewById(R.id.diary_button);
        timeSummaryView = (TimeSummaryView) rootView.findViewById(R.id.time_summary_view);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        menuButtonLayout = (GridLayout) rootView.findViewById(R.id.menu_button_layout);
        tutorialBalloonView = (TutorialBalloonView) rootView.findViewById(R.id.tutorial_balloon_view);
        snackLayout = (CoordinatorLayout) rootView.findViewById(R.id.snack_layout);

        adapter = new SectionAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.onItemClick(position);
            }
        });

        babyNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBabyNameClick();
            }
        });

        prevDayButton.setOnTouchListener(new TouchFeedbackListener());
        prevDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDateChanged(DateUtils.addDays(selectedDate, -1));
            }
        });
        nextDayButton.setOnTouchListener(new TouchFeedbackListener());
        nextDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDateChanged(DateUtils.addDays(selectedDate, 1));
            }
        });
        // A tap on the date goes back to today.
        dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDateChanged(new Date());
            }
        });

        nursingTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMilkTimer();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch();
            }
        });
        foodListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFoodList();
            }
        });
        diaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDiaryInput();
            }
        });
        tutorialBalloonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTutorial();
            }
        });

        // One Realm listener per view: any write reloads the day and tells the refresh listener.
        realmChangeListener = new RealmChangeListener<Realm>() {
            @Override
            public void onChange(Realm realm) {
                loadBaby();
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            }
        };
        DataManager.getInstance().getRealm().addChangeListener(realmChangeListener);

        // The day is loaded in onResume.
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (realmChangeListener != null) {
            DataManager.getInstance().getRealm().removeChangeListener(realmChangeListener);
            realmChangeListener = null;
        }
        if (sleepThread != null) {
            sleepThread.interrupt();
            sleepThread = null;
        }
        if (adView != null) {
            adView.stopRotation();
            adView = null;
        }
        listView.setOnItemClickListener(null);
        babyNameLayout.setOnClickListener(null);
        prevDayButton.setOnClickListener(null);
        nextDayButton.setOnClickListener(null);
        dateTextView.setOnClickListener(null);
        adapter = null;
        dailySummaryCell = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        MilkSpanManager.getInstance().setListener(milkSpanListener);
        InfoHistory.getInstance().setListener(infoListener);
        // The next-feed countdown and the elapsed-time labels follow the clock.
        loadBaby();
        if (adView != null) {
            adView.resumeRotation();
        }
        if (thermometerRequested) {
            thermometerRequested = false;
            openThermometer();
        }
        if (pendingInputType != null) {
            InputType inputType = pendingInputType;
            pendingInputType = null;
            requestInput(inputType);
        }
    }

    @Override
    public void onPause() {
        MilkSpanManager.getInstance().setListener(null);
        InfoHistory.getInstance().setListener(null);
        if (adView != null) {
            adView.stopRotation();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("date", DateUtils.toDateInt(selectedDate));
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the given day for the selected baby.
     */
    public void onDateChanged(Date date) {
        selectedDate = date == null ? new Date() : date;
        loadBaby();
    }

    /**
     * Reloads everything for the selected baby: header, day, buttons, sections, timeline and
     * tutorial. Before the view exists this does nothing; onCreateView loads it then.
     */
    public void loadBaby() {
        // adapter exists only while the view does.
        if (context == null || adapter == null) {
            return;
        }
        Baby baby = DataManager.getInstance().getSelectedBaby(context);
        updateBabyInfo(baby);
        updateDateText();
        setupActionButtons();
        setupMenuButtons(baby);
        reloadSections();
        updateTutorial(baby);
    }

    /**
     * Starts recording the given input type. Asked for before the fragment is resumed, it is kept
     * and started from onResume.
     */
    public void requestInput(InputType inputType) {
        if (inputType == null) {
            return;
        }
        if (!isResumed()) {
            pendingInputType = inputType;
            return;
        }
        hideTutorial();
        Baby baby = DataManager.getInstance().getSelectedBaby(context);
        if (baby == null) {
            return;
        }
        EventRecorder.start(context, getParentFragmentManager(), inputType, selectedDate, baby.getBabyIdValue(), new EventRecorder.Listener() {
            @Override
            public void onEventsRecorded(List<BabyEvent> events) {
                // The Realm listener reloads the day. A feed sets the next-feed reminder as the
                // timer's Record does.
                for (BabyEvent event : events) {
                    if (event.getEventType().isMilkEvent()) {
                        scheduleNextFeed(event);
                    }
                }
            }

            @Override
            public void onSonicThermoSelected() {
                openThermometer();
            }
        });
    }

    /**
     * Opens the sound-link thermometer once the fragment is resumed.
     */
    public void openThermometerWhenReady() {
        if (isResumed()) {
            openThermometer();
        } else {
            thermometerRequested = true;
        }
    }

    private void openThermometer() {
        Log.d("HomeFragment", "open thermometer");
        // The sound-link thermometer (jp.co.mivavio.piyolog.SonicThermoActivity) opens here.
    }

    private void openSearch() {
        startActivity(new Intent(context, SearchActivity.class));
    }

    private void openFoodList() {
        startActivity(new Intent(context, FoodListActivity.class));
    }

    private void onBabyNameClick() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // A tap on the name switches to the next baby; with one baby nothing happens.
        if (!DataManager.getInstance().switchToNextBaby(context)) {
            return;
        }
        ActionLogger.logAction(activity, "switch_baby_name_tap");
        if ((activity instanceof BaseActivity) && ((BaseActivity) activity).recreateIfChanged()) {
            return;
        }
        loadBaby();
    }

    private void updateBabyInfo(Baby baby) {
        if (baby == null) {
            babyNameText.setText("");
            babyAgeText.setText("");
            return;
        }
        String ageStr = "";
        // A birthday of 0 means the baby is not born yet; the due-date section shows instead.
        if (baby.getBirthdayValue() != 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
            if (sharedPrefs.getInt("age_notation", 0) == 0) {
                ageStr = DateUtils.formatAge(baby.getBirthdayDate(), selectedDate);
            } else {
                ageStr = DateUtils.formatAgeAlternate(baby.getBirthdayDate(), selectedDate);
            }
        }
        babyNameText.setText(baby.getNicknameValue());
        babySexImageView.setImageResource(IconThemeManager.getInstance().getSexDrawableId(context, baby.getSexEnum()));
        babyAgeText.setText(ageStr);
    }

    private void updateDateText() {
        dateTextView.setText(Localizer.getInstance().formatDate(selectedDate, true));
        // No days after today.
        Date tomorrow = DateUtils.startOfDay(DateUtils.addDays(selectedDate, 1));
        if (tomorrow.getTime() > new Date().getTime()) {
            nextDayButton.setVisibility(View.INVISIBLE);
        } else {
            nextDayButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the action buttons the settings enable, in their saved order (search 0, food list 1,
     * diary 50 by default); the nursing timer comes first.
     */
    private void setupActionButtons() {
        SharedPreferences sp = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        nursingTimerButton.setVisibility(sp.getBoolean("enable_nursing_timer", true) ? View.VISIBLE : View.GONE);
        searchButton.setVisibility(sp.getBoolean("enable_search", true) ? View.VISIBLE : View.GONE);
        foodListButton.setVisibility(sp.getBoolean("enable_food_list", false) ? View.VISIBLE : View.GONE);
        diaryButton.setVisibility(sp.getBoolean("enable_edit_diary_button", false) ? View.VISIBLE : View.GONE);

        List<View> ordered = new ArrayList<>();
        ordered.add(searchButton);
        ordered.add(foodListButton);
        ordered.add(diaryButton);
        final int searchOrder = sp.getInt("search_button_order", 0);
        final int foodOrder = sp.getInt("food_list_button_order", 1);
        final int diaryOrder = sp.getInt("edit_diary_button_order", 50);
        ordered.sort((a, b) -> Integer.compare(
                a == searchButton ? searchOrder : a == foodListButton ? foodOrder : diaryOrder,
                b == searchButton ? searchOrder : b == foodListButton ? foodOrder : diaryOrder));
        ViewGroup parent = (ViewGroup) nursingTimerButton.getParent();
        for (View v : ordered) {
            parent.removeView(v);
            parent.addView(v);
        }
    }

    /**
     * One menu button per input type the baby shows, in the baby's saved order.
     */
    private void setupMenuButtons(Baby baby) {
        menuButtonLayout.removeAllViews();
        if (baby == null) {
            return;
        }
        List<InputType> inputTypes = InputType.loadInputTypes(context, baby.getBabyIdValue());
        for (final InputType inputType : inputTypes) {
            if (inputType.isHidden(context, baby.getBabyIdValue())) {
                continue;
            }
            MenuButton button = new MenuButton(context);
            button.setInputType(inputType);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            button.setLayoutParams(params);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestInput(inputType);
                }
            });
            menuButtonLayout.addView(button);
        }
    }

    /**
     * Rebuilds the section list and the timeline for the selected baby and day.
     */
    private void reloadSections() {
        if (adapter == null || context == null) {
            return;
        }
        adapter.clearSections();
        dailySummaryCell = null;
        final Baby baby = DataManager.getInstance().getSelectedBaby(context);
        if (baby == null) {
            adapter.notifyDataSetChanged();
            return;
        }

        // お知らせ
        InfoSection infoSection = new InfoSection(context);
        if (infoSection.getRowCount() > 0) {
            infoSection.setListener(new InfoSection.InfoClickListener() {
                @Override
                public void onInfoClick(ScheduleEvent info) {
                    openInfo(info);
                }
            });
            adapter.addSection(infoSection);
        }

        // 出産予定日
        if (baby.getBirthdayValue() == 0 && baby.getDueDateValue() != 0) {
            BirthdaySection birthdaySection = new BirthdaySection(baby.getDueDate());
            birthdaySection.setListener(new BirthdaySection.BirthdayListener() {
                @Override
                public void onBorn() {
                    startActivity(new Intent(context, SetupBornActivity.class));
                }
            });
            adapter.addSection(birthdaySection);
        }

        // 次の授乳 (only on today's page)
        if (DateUtils.isToday(selectedDate) && MilkSpanManager.getInstance().isScheduled(baby)) {
            NextNursingSection nextNursingSection = new NextNursingSection(baby);
            nextNursingSection.setListener(new NextNursingSection.NextNursingListener() {
                @Override
                public void onNextNursing() {
                    showMilkTimer();
                }
            });
            adapter.addSection(nextNursingSection);
        }

        RealmResults<BabyEvent> events = RealmQueries.getInstance()
                .queryEqualDate(baby.getEvents().where(), DateUtils.toDateInt(selectedDate))
                .equalTo("deleted", false)
                .sort(new String[]{"datetime2", "createdAt"}, new Sort[]{Sort.ASCENDING, Sort.ASCENDING})
                .findAll();
        DiaryEntry dayLog = baby.getDailyRecordList().where()
                .equalTo("date", DateUtils.toDateInt(selectedDate))
                .equalTo("deleted", false)
                .findFirst();

        // 1日のまとめ
        DailySummary summary = new DailySummary(events, Localizer.getInstance().capacityUnit);
        dailySummaryCell = new DailySummaryCell(summary, dayLog);
        dailySummaryCell.setListener(new DailySummaryCell.DiaryClickListener() {
            @Override
            public void onClick() {
                showDiaryInput();
            }
        });
        adapter.addSection(dailySummaryCell);

        boolean premium = PurchaseManager.getInstance().isPremium();
        if (!premium && !ActionLogger.shouldHesitateAds(context)) {
            if (adView == null) {
                adView = new RotatingAdView(context);
                adView.refresh();
            }
            adapter.addSection(new NativeAdCell(adView));
        }

        // 記録
        FeedEventSection eventSection = new FeedEventSection(events);
        eventSection.setOnEventClickListener(new FeedEventSection.OnEventClickListener() {
            @Override
            public void onClick(BabyEvent event) {
                showEditEvent(event);
            }
        });
        adapter.addSection(eventSection);

        // 日記
        DiaryCellAdapter diarySection = new DiaryCellAdapter(dayLog);
        diarySection.setListener(new DiaryCellAdapter.Listener() {
            @Override
            public void onEntryClick() {
                showDiaryInput();
            }

            @Override
            public void onPhotoButtonClick(ImageButton view) {
                showDiaryInput();
            }

            @Override
            public void onImageViewClick() {
                showDiaryInput();
            }
        });
        adapter.addSection(diarySection);

        if (!premium) {
            RemoveAdSection removeAdSection = new RemoveAdSection();
            removeAdSection.setListener(new RemoveAdSection.RemoveAdListener() {
                @Override
                public void onRemoveAd() {
                    startActivity(new Intent(context, PurchaseActivity.class));
                }
            });
            adapter.addSection(removeAdSection);
        }

        adapter.notifyDataSetChanged();

        // タイムライン: events now, sleep bars when the sleep totals are in.
        timeSummaryView.setDate(selectedDate);
        timeSummaryView.setEvents(events);
        timeSummaryView.invalidate();
        loadSleep(baby, summary);
    }

    /**
     * Sleep totals and bars are worked out off the main thread; the result fills the summary's
     * sleep chips (total, and naps inside the nap hours when those are on) and the timeline bars.
     */
    private void loadSleep(Baby baby, final DailySummary summary) {
        if (sleepThread != null) {
            sleepThread.interrupt();
        }
        final DailySummaryCell cell = dailySummaryCell;
        SleepTimeCalculator calculator = new SleepTimeCalculator(context, baby.getBabyIdValue(), selectedDate,
                new Handler(Looper.getMainLooper()), new SleepTimeCalculator.ResultCallback() {
            @Override
            public void onResult(BabyEvent.DayStats result) {
                // A newer reload has replaced the cell, or the view is gone.
                if (cell != dailySummaryCell || adapter == null) {
                    return;
                }
                List<Double> begins = (List<Double>) result.events;
                List<Double> ends = (List<Double>) result.sleepEvents;
                timeSummaryView.setSleepBeginTimes(begins);
                timeSummaryView.setSleepEndTimes(ends);
                timeSummaryView.invalidate();

                int totalMinutes = (int) (result.totalSeconds / 60);
                summary.setSleepStart(new DailySummary.Duration(totalMinutes / 60, totalMinutes % 60));
                if (AppSettings.isNapEnabled(context)) {
                    double napBegin = AppSettings.getNapStart(context);
                    double napEnd = AppSettings.getNapEnd(context);
                    double napSeconds = 0;
                    for (int i = 0; i < begins.size() && i < ends.size(); i++) {
                        if (begins.get(i) >= napBegin && ends.get(i) <= napEnd) {
                            napSeconds += ends.get(i) - begins.get(i);
                        }
                    }
                    int napMinutes = (int) (napSeconds / 60);
                    summary.setSleepStop(new DailySummary.Duration(napMinutes / 60, napMinutes % 60));
                }
                cell.updateSummary(context, summary);
                adapter.notifyDataSetChanged();
            }
        });
        sleepThread = new Thread(calculator);
        sleepThread.start();
    }

    /**
     * The balloon over the menu buttons shows while the tutorial flag is on and the baby has no
     * records yet.
     */
    private void updateTutorial(Baby baby) {
        SharedPreferences sp = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        boolean show = sp.getBoolean("show_tutorial", false)
                && baby != null
                && baby.getEvents().where().equalTo("deleted", false).count() == 0;
        tutorialBalloonView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void hideTutorial() {
        if (context != null) {
            context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).edit().putBoolean("show_tutorial", false).apply();
        }
        if (tutorialBalloonView != null) {
            tutorialBalloonView.setVisibility(View.GONE);
        }
    }

    private void openInfo(ScheduleEvent info) {
        if (info == null) {
            return;
        }
        InfoHistory.getInstance().markRead(info.getEventId());
        Intent intent;
        if (info.getType() == ScheduleEvent.LinkType.EMBED) {
            intent = new Intent(context, ArticleBrowseActivity.class);
            intent.putExtra("title", info.getTitle());
            intent.putExtra("url", info.getLink());
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getLink()));
        }
        startActivity(intent);
    }

    private void showMilkTimer() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        MilkTimerFragment milkTimerFragment = new MilkTimerFragment();
        milkTimerFragment.attachTimerListener(activity);
        milkTimerFragment.attachRecordListener(this);
        milkTimerFragment.show(getParentFragmentManager(), "MilkTimer");
    }

    private void showEditEvent(BabyEvent event) {
        Log.d("HomeFragment", "edit event: " + event.getEventIdValue());
        EditEventDialogFragment dialog = EditEventDialogFragment.newInstance();
        dialog.setEvent(event);
        dialog.show(getParentFragmentManager(), "EventEdit");
    }

    private void showDiaryInput() {
        Baby baby = DataManager.getInstance().getSelectedBaby(context);
        if (baby == null) {
            return;
        }
        int date = DateUtils.toDateInt(selectedDate);
        DiaryEntry dayLog = baby.getDailyRecordList().where()
                .equalTo("date", date)
                .equalTo("deleted", false)
                .findFirst();
        DiaryInputDialogFragment.newInstance(baby.getBabyIdValue(), date, dayLog == null ? "" : dayLog.getDiary())
                .show(getParentFragmentManager(), "InputDiary");
    }

    private void scheduleNextFeed(BabyEvent event) {
        final Baby baby = event.getEventManager();
        final Calendar time = Calendar.getInstance();
        time.setTime(event.getDateTime2Date());
        if (!MilkSpanManager.getInstance().isAlarmImminent(baby) || !MilkSpanManager.getInstance().scheduleAlarmFor(baby, time)) {
            return;
        }
        reloadSections();
        MilkSpanManager.MilkSpanDialogFragment.newInstance(baby, new MilkSpanManager.MilkSpanDialogFragment.MilkSpanDialogListener() {
            @Override
            public void onAccept() {
            }

            @Override
            public void onEdit() {
                FireDateDialogFragment dialog = FireDateDialogFragment.newInstance(baby);
                dialog.setBaseTime(time);
                dialog.setListener(() -> reloadSections());
                dialog.show(getParentFragmentManager(), "InputMilkSpanFireDate");
            }

            @Override
            public void onDisable() {
                reloadSections();
            }
        }).show(getParentFragmentManager(), "MilkSpanAlert");
    }

    @Override
    public void onTimerChanged() {
        reloadSections();
    }

    @Override
    public void onRecordSaved(final String eventId) {
        if (snackLayout == null) {
            return;
        }
        // Undo within 5 seconds marks the record deleted and reopens the timer.
        Snackbar.make(snackLayout, R.string.snack_timer_recorded, 5000)
                .setAction(R.string.snack_timer_undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BabyEvent be = DataManager.getInstance().findEvent(eventId);
                        if (be != null) {
                            Realm realm = DataManager.getInstance().getRealm();
                            realm.beginTransaction();
                            be.assignDeleted(true);
                            be.bumpModifiedAt(new Date().getTime());
                            be.assignMinorVersion(0);
                            realm.commitTransaction();
                        }
                        showMilkTimer();
                    }
                })
                .show();
    }
}
