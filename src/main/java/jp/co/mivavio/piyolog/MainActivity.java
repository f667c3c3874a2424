package jp.co.mivavio.piyolog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.ActionLogger;
import app.common.CloudPreferences;
import app.brabetia.HomeFragment;
import app.growth.GrowthCurveFragment;
import app.image.SyncApiClient;
import app.input.InputType;
import app.input2.BabySelectionDialogFragment;
import app.model.Baby;
import app.model.DataManager;
import app.summary.SummaryFragment;

import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;

import accountmenu.MenuFragment;

import java.util.Date;

import jp.co.mivavio.piyolog.timer.MilkSpanNotificationWorker;
import jp.co.mivavio.piyolog.timer.MilkTimerAlertWorker;
import jp.co.mivavio.piyolog.timer.MilkTimerFragment;
import jp.co.mivavio.piyolog.timer.MilkTimerService;
import jp.co.mivavio.piyolog.widget.RecentEventWidget;
import jp.co.mivavio.piyolog.widget.RecentEventWidget2;

/**
 * Tabs are fixed at positions 0 home, 1 summary, 2 growth curve and 3 menu. setupTabs,
 * getFragmentAt, getTabTag, refreshCurrentTab and the menu-tab checks must keep the same
 * numbering.
 */
public class MainActivity extends BaseActivity implements TabLayout.OnTabSelectedListener, MilkTimerFragment.MilkTimerListener, BabySelectionDialogFragment.BabySelectionListener, BaseActivity.Listener, CloudPreferences.ChangeNotifier.Listener {

    private TabLayout tabLayout;
    private HomeFragment homeFragment;
    private SummaryFragment summaryFragment;
    private GrowthCurveFragment growthFragment;
    private MenuFragment menuFragment;

    private TextView timerTextView;
    MilkTimerService.LocalBinder timerBinder;
    private volatile ServiceConnection serviceConnection;
    private Handler handler = new Handler();

    private boolean transitionLocked = false;

    private int reselectCount = 0;

    private BroadcastReceiver switchBabyReceiver = null;

    private void onTabSelectedPosition(int position) {
    }

    private void onTabUnselectedPosition (int position) {
    }

    /**
     * The timer label is hidden while transitions are locked and whenever the service is missing
     * or not running. Before the service binds, the method returns without touching the label.
     */
    private void updateTimerText() {
        if (timerBinder == null)
            return;
        if (transitionLocked) {
            timerTextView.setVisibility(View.GONE);
            return;
        }
        MilkTimerService timerService = timerBinder.getService();
        if (timerService != null && timerService.isRunning()) {
            timerTextView.setVisibility(View.VISIBLE);
            long leftRemaining = timerService.getLeftRemaining();
            long rightRemaining = timerService.getRightRemaining();
            // Remaining times are milliseconds split into minutes and leftover seconds, e.g.
            // 125000 gives 2 minutes and 125 - 60 * 2 = 5 seconds.
            timerTextView.setText(getString(R.string.format_milk_timer_view,
                (int)leftRemaining / 1000 / 60,
                    (int)leftRemaining / 1000 - 60 * ((int)leftRemaining / 1000 / 60),
                (int)rightRemaining / 1000 / 60,
                    (int)rightRemaining / 1000 - 60 * ((int)rightRemaining / 1000 / 60)));
        }
        else {
            timerTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The runnable reposts itself every 200 ms and stops only when onDestroy removes the handler's
     * callbacks. Each service connection starts its own loop.
     */
    private void startTimerUpdates() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateTimerText();
                handler.postDelayed(this, 200);
            }
        }, 200);
    }

    /**
     * When recreateIfChanged() returns true, no tab is refreshed. The menu tab has nothing to
     * refresh.
     */
    private void refreshCurrentTab() {
        if (recreateIfChanged()) {

        } else {
            switch (tabLayout.getSelectedTabPosition()) {
                case 0:
                    getHomeFragment().loadBaby();
                    break;
                case  1:
                    getSummaryFragment().refreshAll();
                    break;
                case  2:
                    getGrowthFragment().refresh();
                    break;
                case 3:
                    break;
                default:
                    break;
            }
        }
    }

    private Fragment getFragmentAt(int position) {
        switch (position) {
            case 0:
                return getHomeFragment();
            case 1:
                return getSummaryFragment();
            case 2:
                return getGrowthFragment();
            case 3:
                return getMenuFragment();
        }
        return getHomeFragment();
    }

    /**
     * Tags are the lookup key for restored fragments. Any position outside 1..3 maps to "Home",
     * matching the fallback in getFragmentAt.
     */
    private String getTabTag(int position) {
        switch (position) {
            case 1:
                return "Summary";
            case 2:
                return "Growth";
            case 3:
                return "Menu";
        }
        return "Home";
    }

    /**
     * The fragment manager's copy under the tab tag is reused after recreation, and a new one is
     * made only when none is found. The refresh listener that asks for a review is attached only
     * to a newly created instance.
     */
    private HomeFragment getHomeFragment() {
        if (homeFragment == null) {
            Log.d("MainActivity", "make home fragment");
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(getTabTag(0));
            if (fragment != null) {
                Log.d("MainActivity", "get fragment from tag");
                homeFragment = (HomeFragment)fragment;
            }
            else {
                homeFragment = new HomeFragment();
                homeFragment.setRefreshListener(new HomeFragment.RefreshListener() {
                    @Override
                    public void onRefresh() {
                        requestReview();
                    }
                });
            }
        }
        return homeFragment;
    }

    private SummaryFragment getSummaryFragment() {
        Log.d("MainActivity", "getSummaryFragment");
        if (summaryFragment == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(getTabTag(1));
            if (fragment != null) {
                Log.d("MainActivity", "get fragment from tag");
                summaryFragment = (SummaryFragment)fragment;
            }
            else {
                summaryFragment = new SummaryFragment();
            }
        }
        return summaryFragment;
    }

    private GrowthCurveFragment getGrowthFragment() {
        if (growthFragment == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(getTabTag(2));
            if (fragment != null) {
                Log.d("MainActivity", "get fragment from tag");
                growthFragment = (GrowthCurveFragment)fragment;
            }
            else {
                growthFragment = new GrowthCurveFragment();
            }
        }
        return growthFragment;
    }

    private MenuFragment getMenuFragment() {
        if (menuFragment == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(getTabTag(3));
            if (fragment != null) {
                Log.d("MainActivity", "get fragment from tag");
                menuFragment = (MenuFragment)fragment;
            }
            else {
                menuFragment = new MenuFragment();
            }
        }
        return menuFragment;
    }

    private Fragment getCurrentFragment() {
        int pageNumber = tabLayout.getSelectedTabPosition();
        return getFragmentAt(pageNumber);
    }

    private long lastTabTapTime = 0;

    /**
     * The container content is replaced by the chosen tab's fragment under its tag. Selecting any
     * tab other than the menu clears the reselect count, so only consecutive menu reselects add up
     * to ten.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Log.d("MainActivity", "onTabSelected");
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, getFragmentAt(tab.getPosition()), getTabTag(tab.getPosition())).commit();
        onTabSelectedPosition(tab.getPosition());
        if (tab.getPosition() != 3) {
            reselectCount = 0;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        onTabUnselectedPosition(tab.getPosition());
    }

    /**
     * Reselecting a tab lands here. On the menu tab (3) the count rises by one per reselect, and
     * only the tenth sets AppController's ready flag and shows the toast, so taps after that do
     * nothing more. On other tabs two reselects less than 1000 ms apart reload all data and
     * refresh the current tab.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        if (tab.getPosition() == 3) {
            reselectCount++;

            Log.d("MainActivity", "tab reselected:" + reselectCount);
            if (reselectCount == 10) {
                AppController.getInstance().ready = true;
                Toast.makeText(this, "beta", Toast.LENGTH_SHORT).show();
            }

        }
        else {
            long now = new Date().getTime();//0.001秒単位
            if (lastTabTapTime == 0) {// 初回
                lastTabTapTime = now;
            } else {
                if (now - lastTabTapTime < 1000) {
                    DataManager.getInstance().reloadData(this);
                    // Zero means no tap is waiting, so a third quick tap starts a new pair instead
                    // of reloading again.
                    lastTabTapTime = 0;
                    refreshCurrentTab();
                }
                else {
                    lastTabTapTime = now;
                }
            }
        }
    }

    /**
     * getFragmentAt(0) runs before homeFragment is used, which ensures the field is set.
     */
    public void showHomeTabWithDate(Date date) {
        tabLayout.selectTab(tabLayout.getTabAt(0));
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                getFragmentAt(0), getTabTag(0)).commit();
        homeFragment.onDateChanged(date);
    }

    @Override
    public void onTimerDialogShown() {
        transitionLocked = true;
    }

    @Override
    public void onTimerDialogDismissed() {
        transitionLocked = false;
    }

    @Override
    public void onChanged() {
        recreateIfChanged();
    }

    @Override
    public void onConfirm() {
        // The first call inflates the stub, and the stub is gone from the hierarchy after that.
        // Later calls therefore find the inflated view by its progress_layout id, which
        // hideProgress also depends on.
        ViewStub viewStub = (ViewStub) findViewById(R.id.stub_progress_layout);
        if (viewStub != null) {
            View rl = viewStub.inflate();
            // Consuming every touch keeps the views under the progress layout from reacting while
            // it is shown.
            rl.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            rl.setVisibility(View.VISIBLE);
        }
        else {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.progress_layout);
            if (rl != null)
                rl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCancel() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.progress_layout);
        if (rl != null)
            rl.setVisibility(View.GONE);
    }

    private void setupTabs(){
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_home), true) ;
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_summary), false) ;
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_curve), false) ;
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_menu), false) ;
        // The tab strip is taken to be the TabLayout's first child, a LinearLayout. Every tab view
        // in it gets the long press for baby selection.
        ViewGroup viewGroup = (LinearLayout) tabLayout.getChildAt(0);

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            final View v = viewGroup.getChildAt(i);
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return showBabySelection();
                }
            });
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Launch", "Main Activity created");
        Log.d("MainActivity", "OnCreate");

        setContentView(R.layout.activity_main);
        Log.d("Launch", "Main setContentView finish");

        tabLayout = (TabLayout)findViewById(R.id.tab_layout);
        setupTabs();

        Log.d("Launch", "init tab layout");

        // The home fragment is added only on a fresh start. After recreation the restored fragment
        // is found again by its tag.
        if (savedInstanceState == null) {
            Log.d("MainActivity", "no SaveInstanceState");
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, getHomeFragment(), getTabTag(0)).commit();
        }

        Log.d("Launch", "begin fragment transaction");

        bindTimerServiceInBackground();

        final MainActivity activity = this;

        timerTextView = (TextView)findViewById(R.id.timer_text_view);
        timerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MilkTimerFragment milkTimerFragment = new MilkTimerFragment();
                milkTimerFragment.attachTimerListener(activity);
                milkTimerFragment.attachRecordListener(getCurrentFragment());
                milkTimerFragment.show(getSupportFragmentManager(), "MilkTimer");
            }
        });

        SharedPreferences sp = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        if (!sp.getBoolean("show_tutorial", false)) {
            sp.edit().putBoolean("show_tutorial", true).apply();
        }

        // The push token goes to the web API once the account exists; FcmTokenSender skips a token
        // that it has already sent.
        app.model.BabyProfile user = DataManager.getInstance().getBabyProfile();
        app.model.Measurement client = DataManager.getInstance().getMeasurement();
        if (user != null && client != null) {
            androidx.work.WorkManager.getInstance(this).enqueue(new androidx.work.OneTimeWorkRequest.Builder(jp.co.mivavio.piyolog.util.FcmTokenSender.class)
                    .setInputData(new androidx.work.Data.Builder().putString("userId", user.getName())
                            .putInt("clientId", client.getValue()).putString("clientToken", client.getLabel()).build())
                    .build());
        }

        // The tab saved in onSaveInstanceState under "tab_state" is selected again, defaulting to
        // home.
        if (savedInstanceState != null) {
            Log.d("MainActivity", "has SaveInstanceState");
            int state = savedInstanceState.getInt("tab_state", 0);
            tabLayout.getTabAt(state).select();
            onTabUnselectedPosition(0);
            onTabSelectedPosition(state);
        }
        tabLayout.addOnTabSelectedListener(this);

        Log.d("Launch", "tab layouted");

        UserMessagingPlatform.getConsentInformation(getApplicationContext()).requestConsentInfoUpdate(
                this,
                new ConsentRequestParameters.Builder().build(),
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                MainActivity.this,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(FormError consentError) {
                                    }
                                });
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError consentError) {
                        Log.w("Consent", String.format("requestConsentInfoUpdate failed: %d : %s", consentError.getErrorCode(), consentError.getMessage()));
                    }
                }
        );

        Log.d("Launch", "consent information");

        Date now = new Date();
        // Intent extras are acted on only when the "date" extra is less than 10000 ms old. A
        // missing date reads as 0, which makes the difference the whole current epoch time and
        // fails the check. Each handled extra is removed so this intent does not trigger it again.
        if (now.getTime() - getIntent().getLongExtra("date", 0) < 10000)
            {
            if (getIntent().getBooleanExtra("ShowTimer", false)) {
                getIntent().removeExtra("ShowTimer");

                MilkTimerFragment milkTimerFragment = new MilkTimerFragment();
                milkTimerFragment.attachTimerListener(this);
                milkTimerFragment.attachRecordListener(getCurrentFragment());
                milkTimerFragment.show(getSupportFragmentManager(), "MilkTimer");
            }

            if (getIntent().getBooleanExtra("ShowSonicThermometer", false)) {
                getIntent().removeExtra("ShowSonicThermometer");

                getHomeFragment().openThermometerWhenReady();
            }

            if (getIntent().hasExtra("RequestInputType")) {
                InputType inputType = InputType.fromId(getIntent().getIntExtra("RequestInputType", 0));
                getIntent().removeExtra("RequestInputType");
                if (transitionLocked)
                    return;
                showHomeTabWithDate(new Date());
                getHomeFragment().requestInput(inputType);
            }

            if (getIntent().hasExtra("popup_open_url")) {
                showPopupFromIntent(getIntent());
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.co.mivavio.piyolog.SWITCH_BABY");

        // Any "SWITCH_BABY" broadcast reloads the visible tab. The receiver is unregistered in
        // onDestroy.
        switchBabyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshCurrentTab();
            }
        };

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(switchBabyReceiver, intentFilter);

        Log.d("Launch", "Main Activity created finish");

        CloudPreferences.ChangeNotifier.getSharedInstance().addListener(this);
    }

    /**
     * onDestroy undoes the registrations from onCreate: the receiver, the preferences listener,
     * the service binding and the timer polling loop.
     */
    @Override
    protected void onDestroy() {
        Log.d("MainActivity", "OnDestroy");
        super.onDestroy();

        if (switchBabyReceiver != null)
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(switchBabyReceiver);

        CloudPreferences.ChangeNotifier.getSharedInstance().removeListener(this);

        ServiceConnection connection = serviceConnection;
        if (connection != null) {
            try {
                unbindService(connection);
            } catch (IllegalArgumentException e) {
                Log.w("MainActivity", "service not bound yet", e);
            }
        }
        serviceConnection = null;

        handler.removeCallbacksAndMessages(null);
        handler = null;

        tabLayout.removeAllTabs();
        tabLayout.removeOnTabSelectedListener(this);

        homeFragment = null;
        summaryFragment = null;
        growthFragment = null;
        menuFragment = null;

        timerTextView.setOnClickListener(null);
    }

    private static void onReviewComplete(Task task) {
        Log.d("Review", "Complete");
    }

    private void launchReviewFlow(ReviewManager manager, ReviewInfo reviewInfo) {
        Log.d("Review", "Launch In App Review Flow");
        Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
        flow.addOnCompleteListener(task -> onReviewComplete(task));
    }

    /**
     * The review flow is launched only on the success branch. A failed request just logs.
     */
    private void onReviewInfoReceived(ReviewManager manager, Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            Log.d("Review", "Success: Request Review Flow");
            launchReviewFlow(manager, task.getResult());
        } else {
            Log.d("Review", "Fail: Request Review Flow");
        }
    }

    private void bindTimerService() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only the timer service's local binder is accepted. Timer polling begins once it
                // arrives.
                if (service instanceof MilkTimerService.LocalBinder) {
                    timerBinder = (MilkTimerService.LocalBinder)service;
                    startTimerUpdates();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {}
        };
        Log.d("Launch", "ServiceConnection");
        bindService(new Intent(getApplicationContext(), MilkTimerService.class), serviceConnection, BIND_AUTO_CREATE);
        Log.d("Launch", "bindService");
    }

    private void bindTimerServiceInBackground() {
        Log.d("Launch", "ServiceConnection in Background");
        new Thread(new Runnable() {
            @Override
            public void run() {
                bindTimerService();
            }
        }).start();
    }

    private void requestReview() {
        Log.d("Review", "Request Review");
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> onReviewInfoReceived(manager, task));
    }

    // 子供選択
    private  boolean showBabySelection () {
        Log.d("MainActivity", "show_baby_selection");
        if (DataManager.getInstance().getBabyCount(this) < 2)
            return false;

        if (tabLayout.getSelectedTabPosition() == 3)
            return false;

        BabySelectionDialogFragment fragment = new BabySelectionDialogFragment();
        fragment.show(getSupportFragmentManager(), "select_baby");
        return true;
    }

    @Override
    public void onBabySelected(String id) {
        Baby baby = DataManager.getInstance().getBaby(this, id);
        if (baby != null) {
            getApplicationContext().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).edit().putString("selected_baby_id", baby.getBabyId()).apply();
            ActionLogger.logAction(this, "switch_baby_tab_press");
            refreshCurrentTab();
        }
    }

    private void showPopupFromIntent(Intent intent) {
        // A missing title falls back to a fixed notice title and a missing message to an empty
        // string. The positive button opens openUrl in a viewing activity.
        final String openUrl = intent.getStringExtra("popup_open_url");
        String title = intent.getStringExtra("popup_title");
        String message = intent.getStringExtra("popup_message");
        String button = intent.getStringExtra("popup_button");

        PopupDialogFragment fragment = PopupDialogFragment.create(title == null ? "お知らせ" : title, message == null ? "" : message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(openUrl));
                startActivity(intent);
            }
        });
        if (button != null) {
            fragment.setPositiveText(button);
        }
        fragment.setNegativeText(getString(R.string.close));
        fragment.show(getSupportFragmentManager(), "popup");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("MainActivity", "onNewIntent");
        if (intent.getBooleanExtra("ShowTimer", false)) {
            intent.removeExtra("ShowTimer");
            if (!transitionLocked) {
                MilkTimerFragment milkTimerFragment = new MilkTimerFragment();
                milkTimerFragment.attachTimerListener(this);
                milkTimerFragment.attachRecordListener(getCurrentFragment());
                milkTimerFragment.show(getSupportFragmentManager(), "MilkTimer");
            }
        }
        if (intent.hasExtra("RequestInputType")) {
            final InputType inputType =  InputType.fromId(intent.getIntExtra("RequestInputType", 0));
            intent.removeExtra("RequestInputType");
            if (transitionLocked)
                return;
            showHomeTabWithDate(new Date());
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getHomeFragment().requestInput(inputType);
                }
            }, 100);
        }
        if (intent.hasExtra("popup_open_url")) {
            showPopupFromIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("MainActivity", "on pause");
        RecentEventWidget.Companion.updateAllWidgets(getApplicationContext());
        RecentEventWidget2.WidgetUpdater.updateAllWidgets(getApplicationContext());
        SyncApiClient.getInstance().setPaused(true);
        SyncApiClient.getInstance().cancelScheduledSync();
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateTimerText();

        Log.d("MainActivity", "on resume");

        if (SyncApiClient.getInstance().canSync()) {
            SyncApiClient.getInstance().setPaused(false);
            SyncApiClient.getInstance().runScheduledSync();
        }

        int days = ActionLogger.getDaysSinceFirstUse(this);
        int lastDays = ActionLogger.getDaysSinceLastUse(this);
        Log.d("open", "days = " + days);
        Log.d("open", "lastDays = " + lastDays);

        // "open_day1" is logged only when the day counts are exactly 1 since first use and 0 since
        // last use.
        if (lastDays == 0 && days == 1) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance().getApplicationContext());
            Bundle bundle = new Bundle();
            firebaseAnalytics.logEvent("open_day1", bundle);
        }

        // Both timer notifications are cleared whenever the activity comes to the front.
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(MilkSpanNotificationWorker.Companion.getNotificationId());
            notificationManager.cancel(MilkTimerAlertWorker.Companion.getTimerNotificationId());
        }

        CloudPreferences.refreshIfStale(getApplicationContext());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("MainActivity", "onSaveInstanceState");
        // The tab position is written before super so the saved bundle carries it.
        outState.putInt("tab_state", tabLayout.getSelectedTabPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * Title, message, listener and button texts are held only in fields set by create and the
     * setters, not in fragment arguments.
     */
    public static class PopupDialogFragment extends DialogFragment {

        private String title;
        private String message;
        private DialogInterface.OnClickListener listener;

        public static PopupDialogFragment create(String title, String message, DialogInterface.OnClickListener listener) {
            PopupDialogFragment f = new PopupDialogFragment();
            f.title = title;
            f.message = message;
            f.listener = listener;
            return f;
        }

        private String positiveText;
        private String negativeText;

        public void setNegativeText (String text) {
            this.negativeText = text;
        }
        public void setPositiveText (String text) {
            this.positiveText = text;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            listener = null;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, listener);
            }
            else {
                builder.setPositiveButton(R.string.ok, listener);
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, null);
            }
            else {
                builder.setNegativeButton(R.string.cancel, null);
            }
            return builder.create();
        }
    }
}
