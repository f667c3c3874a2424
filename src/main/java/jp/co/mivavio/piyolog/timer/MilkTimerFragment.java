/*
 * Shows a full-screen dialog for a left/right nursing timer whose running state lives in
 * MilkTimerService, and redraws that state on a 200 ms polling loop. onCreateDialog reads the
 * stored theme, inflates one of two layouts, caches the views and wires click handlers that
 * forward toggles, alarm durations, reset and restore to the service. onResume starts and binds
 * the service; onServiceConnected syncs the switches and starts the tick loop through
 * startTicking, updateTimeDisplay and refreshTimerViews. The done button turns a running timer
 * into a BabyEvent written to Realm, and may open the MilkSpanManager dialog.
 * serviceStopRequested, set by cancel, done or an idle service, decides whether onDestroy stops
 * the service or leaves it running after the dialog closes.
 */
package jp.co.mivavio.piyolog.timer;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.util.Rational;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ads.AdMediator;
import ads.RotatingAdView;

import app.billing.PurchaseManager;
import app.common.ActionLogger;
import app.common.AppSettings;
import app.common.DateUtils;
import app.common.IconThemeManager;
import app.common.Localizer;
import app.input.TouchFeedbackListener;
import app.input2.FireDateDialogFragment;
import app.model.Baby;
import app.model.BabyEvent;
import app.model.DataManager;
import app.model.DiaryEntry;
import app.model.EventType;
import app.model.TextDirection;

import com.facebook.ads.NativeAdLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

import jp.co.mivavio.piyolog.R;

/**
 * The toggle, minute, cancel, done and reset handlers call serviceBinder.getService() directly, so
 * they rely on onServiceConnected having run first. Only the two switch listeners handle a missing
 * binder, by writing to SharedPreferences instead. View fields are valid from onCreateDialog
 * onward, and the layout-dependent code branches on theme.
 */
public class MilkTimerFragment extends DialogFragment {

    /**
     * onTimerDialogShown is called from onCreateDialog and onTimerDialogDismissed from onDismiss. onDestroy drops
     * this listener.
     */
    public interface MilkTimerListener {
        void onTimerDialogShown();
        void onTimerDialogDismissed();
    }

    /**
     * Set through attachRecordListener. onTimerChanged fires after the MilkSpanManager dialog
     * edits or disables an alarm. onRecordSaved receives the event id of the BabyEvent that the
     * done button committed.
     */
    public interface MilkRecordListener {
        void onTimerChanged();
        void onRecordSaved(String eventId);
    }

    /**
     * Maps the integer stored under the nursing_timer_theme setting to a layout and a title
     * string. getValue is the persisted form, so changing the 0 or 1 returned below would make
     * saved settings resolve to another theme or fall back to CLASSIC.
     */
    public enum MilkTimerTheme {

        CLASSIC() {
            @Override
            int getLayoutRes() {
                return R.layout.fragment_milk_timer_classic;
            }

            @Override
            public int getValue() {
                return 0;
            }

            @Override
            public int getTitleRes() {
                return R.string.nursing_timer_theme_classic;
            }
        },

        SIMPLE() {
            @Override
            int getLayoutRes() {
                return R.layout.fragment_milk_timer_simple;
            }

            @Override
            public int getValue() {
                return 1;
            }

            @Override
            public int getTitleRes() {
                return R.string.nursing_timer_theme_simple;
            }
        };

        /**
         * In this class only onCreateDialog's setContentView uses it, so it stays package-private,
         * unlike the two public getters used for display and storage.
         */
        abstract int getLayoutRes();
        public abstract int getValue();
        public abstract int getTitleRes();

        /**
         * Linear scan over values(). Any integer that matches no theme, e.g. 5 or -1, falls back
         * to CLASSIC, so a bad setting still opens a usable layout.
         */
        public static MilkTimerTheme fromValue(int value) {
            for (MilkTimerTheme theme : values()) {
                if (theme.getValue() == value) {
                    return theme;
                }
            }
            return CLASSIC;
        }
    }

    /**
     * Period of the tick loop in startTicking. At 200 ms the display refreshes five times a
     * second, so a shown second lags the service value by at most about one interval plus drawing
     * time.
     */
    private final long pollIntervalMillis = 200;
    /**
     * Carries only the self-reposting tick runnable. stopTicking removes every message on it, so
     * posting other work here would be cancelled with the loop.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Kept so onDismiss can cancel the cancel-confirmation toast if the dialog closes while it is
     * still showing.
     */
    private Toast cancelToast;
    /**
     * Seven alarm-duration buttons, one per AlarmDuration constant handled below. Their selected
     * state and alpha are recomputed from the service by updateMinuteButtons on each tick rather
     * than tracked here.
     */
    private View oneMinuteButton;
    private View threeMinuteButton;
    private View fiveMinuteButton;
    private View sevenMinuteButton;
    private View tenMinuteButton;
    private View fifteenMinuteButton;
    private View twentyMinuteButton;
    /**
     * Shown in place of alarmSwitch while a side runs with the alarm enabled; remainMinuteText and
     * remainSecondText inside it get the countdown from updateTimeDisplay.
     */
    private ViewGroup remainTimeLayout;
    private TextView remainMinuteText;
    private TextView remainSecondText;
    private SwitchCompat alarmSwitch;
    /**
     * Enabled only while the service reports the alarm as enabled, and its checked state is copied
     * from service.isAutoStop() on each refresh.
     */
    private SwitchCompat autoStopSwitch;
    /**
     * Whole side containers; the classic refresh dims the opposite container to 0.5 alpha while
     * one side runs, and the simple theme uses the same ids as tap targets.
     */
    private ViewGroup leftTimerLayout;
    private ViewGroup rightTimerLayout;
    private TextView leftTimerMinuteText;
    private TextView leftTimerSecondText;
    private TextView rightTimerMinuteText;
    private TextView rightTimerSecondText;
    private View resetButton;
    /**
     * Visibility follows getNextDirection in updateLastTimeViews; tapping it fades in the
     * last-time views.
     */
    private FrameLayout fukidashiLayout;
    private ImageView fukidashiLeftImage;
    private ImageView fukidashiRightImage;
    /**
     * Show the previous milk event's left and right durations. They start INVISIBLE and are
     * revealed only by showLastTimeViews.
     */
    private ViewGroup leftLastTimeView;
    private ViewGroup rightLastTimeView;
    private TextView leftLastMinuteText;
    private TextView leftLastSecondText;
    private TextView rightLastMinuteText;
    private TextView rightLastSecondText;
    /**
     * Null when loadAd skipped creating an ad, in which case showAdView returns early and the
     * pause, resume and stopRotation calls are skipped.
     */
    private RotatingAdView adView;
    private NativeAdLayout adContainer;
    /**
     * Non-null from makeServiceConnection until onDestroy or onResume unbinds it, or until the
     * start or bind throws and the catch clears it.
     */
    private ServiceConnection serviceConnection;
    /**
     * Null until onServiceConnected runs; onResume uses that null to decide whether to bind again.
     */
    MilkTimerService.LocalBinder serviceBinder;
    private MilkTimerListener listener;
    private MilkRecordListener recordListener;
    /**
     * Set by the first showAdView that passes its checks, so resumeRotation and resumeVideo run
     * once per fragment instance.
     */
    private boolean adLoaded = false;
    /**
     * Read in onDestroy: true stops the service, false keeps it running. Set by a confirmed
     * cancel, by done, or in onDestroy itself when the service is not running.
     */
    private boolean serviceStopRequested = false;
    /**
     * Gate for the two-tap cancel: false for five seconds after the warning toast, during which a
     * second tap resets and closes.
     */
    private boolean cancelConfirmEnabled = true;
    /**
     * Set through setAutoResume before the service connects; onServiceConnected then calls
     * restoreRecoveryState before drawing.
     */
    private boolean autoResume = false;
    /**
     * Used only for the screen-on timeout posted in onResume, so onPause can clear it without touching the
     * tick loop.
     */
    private Handler screenHandler = new Handler();
    /**
     * Replaced in onCreateDialog from the stored setting; every theme switch below reads this
     * value, so it must not change after the layout is inflated.
     */
    private MilkTimerTheme theme = MilkTimerTheme.CLASSIC;

    /**
     * Compact views for picture-in-picture; pipGroup is toggled by onPictureInPictureModeChanged,
     * and the two time texts are filled on each tick.
     */
    private Group pipGroup = null;
    private TextView pipLeftTime;
    private TextView pipRightTime;

    /**
     * Registered in a field initializer because registerForActivityResult has to be called before
     * the fragment reaches the STARTED state; requestNotificationPermission launches it from
     * onStart.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

    /**
     * Static and weak so that code elsewhere can reach the dialog that is showing without the
     * static field keeping a destroyed fragment alive. Set in onCreateDialog and nulled in
     * onDismiss, so readers must handle both a null field and a null get().
     */
    public static WeakReference<MilkTimerFragment> currentFragment;

    /**
     * A null token removes all callbacks and messages, which cancels the pending tick runnable and
     * so ends the loop started by startTicking.
     */
    private void stopTicking() {
        uiHandler.removeCallbacksAndMessages(null);
    }

    private void onPermissionResult(boolean granted) {
    }

    /**
     * Creates the connection callbacks first, then starts and binds the service. Binding is
     * asynchronous, so the switches and timer views are only filled once onServiceConnected runs
     * on the main thread.
     */
    private void makeServiceConnection() {
        Log.d("MilkTimerFragment", "makeServiceConnection");

        try {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The cast works because the service hands back its in-process LocalBinder,
                    // which exposes the service object directly.
                    serviceBinder = (MilkTimerService.LocalBinder)service;
                    // Paired with setAlarmRinging(false) in onPause and in onDestroy, so the flag
                    // is true only while this dialog is connected and in the foreground.
                    serviceBinder.getService().setAlarmRinging(true);

                    // Restoring happens before syncSwitches and the first tick, so the switches
                    // and times show the restored state instead of a reset one.
                    if (autoResume) {
                        serviceBinder.getService().restoreRecoveryState();
                    }

                    // setChecked fires the switch listeners when the state changes, and because
                    // serviceBinder is already set they write the same value back to the service
                    // and refresh the views.
                    syncSwitches();
                    // Draws once at once, then schedules the repeating redraw.
                    startTicking();
                    refreshTimerViews();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Ends the polling so updateTimeDisplay is not called against a service that
                    // is gone.
                    stopTicking();
                }
            };

            // The application context builds the explicit intent, so the component does not depend
            // on the activity instance.
            Intent intent = new Intent(getActivity().getApplicationContext(), MilkTimerService.class);
            // The service is started before it is bound. A service that is only bound with
            // BIND_AUTO_CREATE is destroyed once unbound, but a started one outlives unbindService
            // in onDestroy until stopTimerService calls stopService. This lets a running timer survive
            // the dialog closing.
            getActivity().startService(intent);
            getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // Cleared so that the unbind paths in onDestroy and onResume skip a connection that was never
            // bound.
            serviceConnection = null;
            // Without a running service the dialog has nothing to show, so it closes right away.
            dismiss();
        }
    }

    /**
     * Opens the system screen where the user can allow exact alarms for this app's package;
     * FLAG_ACTIVITY_NEW_TASK launches it as its own task.
     */
    private void openExactAlarmSettings() {
        startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                .setData(Uri.parse("package:jp.co.mivavio.piyolog"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Creates no ad for premium users, when getActivity() is null, or when shouldHesitateAds is true. adView
     * then stays null and showAdView does nothing.
     */
    private void loadAd() {
        if (PurchaseManager.getInstance().isPremium()) {
            return;
        }

        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        if (ActionLogger.shouldHesitateAds(activity)) {
            return;
        }

        // The ad view is added to adContainer before refresh, so the loaded ad has a parent to
        // draw in; the container stays as the layout set it until showAdView or syncSwitches makes
        // it visible.
        adView = new RotatingAdView(activity);
        adView.setAdPlace(AdMediator.AdSlot.MILK_TIMER_NATIVE);
        adContainer.addView(adView);
        adView.refresh();
    }

    /**
     * Wires the classic layout: each side has a button and an image, and both toggle the same
     * side. Each tap redraws at once instead of waiting up to 200 ms for the next tick, then may
     * show the ad.
     */
    private void bindClassicControls(Dialog dialog) {
        final View leftTimerButton = dialog.findViewById(R.id.left_timer_button);
        final View leftTimerImageView = dialog.findViewById(R.id.left_timer_image_view);
        final View rightTimerButton = dialog.findViewById(R.id.right_timer_button);
        final View rightTimerImageView = dialog.findViewById(R.id.right_timer_image_view);

        // The touch listener is added only to the buttons, not the images, so only the buttons
        // give touch feedback.
        leftTimerButton.setOnTouchListener(new TouchFeedbackListener());
        leftTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceBinder.getService().toggleLeftTimer();

                updateTimeDisplay();
                showAdView();
            }
        });

        leftTimerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceBinder.getService().toggleLeftTimer();
                updateTimeDisplay();
                showAdView();
            }
        });

        rightTimerButton.setOnTouchListener(new TouchFeedbackListener());
        rightTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceBinder.getService().toggleRightTimer();
                updateTimeDisplay();
                showAdView();
            }
        });

        rightTimerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceBinder.getService().toggleRightTimer();
                updateTimeDisplay();
                showAdView();
            }
        });
    }

    /**
     * The simple layout uses the whole side container as one tap target, in place of the classic
     * button and image pair.
     */
    private void bindSimpleControls(Dialog dialog) {
        final View leftTimerLayout = dialog.findViewById(R.id.left_timer_layout);
        final View rightTimerLayout = dialog.findViewById(R.id.right_timer_layout);

        leftTimerLayout.setOnTouchListener(new TouchFeedbackListener());
        leftTimerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceBinder.getService().toggleLeftTimer();

                updateTimeDisplay();
                showAdView();
            }
        });

        rightTimerLayout.setOnTouchListener(new TouchFeedbackListener());
        rightTimerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceBinder.getService().toggleRightTimer();
                updateTimeDisplay();
                showAdView();
            }
        });

        // The text above the close button is hidden for every language except Japanese, as
        // Localizer reports it.
        if (!Localizer.getInstance().isJapanese) {
            dialog.findViewById(R.id.close_button_upper_text_view).setVisibility(View.GONE);
        }
    }

    /**
     * Fills the suggestion bubble and the last-time views; called once from onCreateDialog, so the
     * values reflect the data at the time the dialog opened.
     */
    private void updateLastTimeViews() {
        TextDirection direction = DataManager.getInstance().getNextDirection(getActivity());
        // NONE_DIRECTION hides the whole bubble; the two other values show the bubble with only
        // the image on the side named by the direction's end.
        switch (direction) {
            case NONE_DIRECTION:
                fukidashiLayout.setVisibility(View.INVISIBLE);
                break;
            case LEFT_TO_RIGHT:
                fukidashiLayout.setVisibility(View.VISIBLE);
                fukidashiRightImage.setVisibility(View.VISIBLE);
                fukidashiLeftImage.setVisibility(View.INVISIBLE);
                break;
            case RIGHT_TO_LEFT:
                fukidashiLayout.setVisibility(View.VISIBLE);
                fukidashiRightImage.setVisibility(View.INVISIBLE);
                fukidashiLeftImage.setVisibility(View.VISIBLE);
                break;
        }

        // Reset to INVISIBLE before the lookup so that showLastTimeViews' visibility guard lets
        // the first tap fade them in.
        leftLastTimeView.setVisibility(View.INVISIBLE);
        rightLastTimeView.setVisibility(View.INVISIBLE);

        BabyEvent lastDailyEvent = DataManager.getInstance().getLastMilkEvent(getActivity());

        // With no previous milk event the texts keep whatever the layout defines and the method
        // stops here.
        if (lastDailyEvent == null) {
            return;
        }

        int leftMinute;
        int leftSecond;
        int rightMinute;
        int rightSecond;

        // getLeftTime is treated as seconds. For 125.7: minutes floor(125.7 / 60) = 2, seconds
        // floor(125.7) % 60 = 5, shown as 02 and 05. At 100 minutes or more %02d prints three
        // digits.
        leftMinute = (int)Math.floor(lastDailyEvent.getLeftTime() / 60.0);
        leftSecond = (int)Math.floor(lastDailyEvent.getLeftTime()) % 60;
        rightMinute = (int)Math.floor(lastDailyEvent.getRightTime() / 60.0);
        rightSecond = (int)Math.floor(lastDailyEvent.getRightTime()) % 60;

        leftLastMinuteText.setText(String.format("%02d", leftMinute));
        leftLastSecondText.setText(String.format("%02d", leftSecond));

        rightLastMinuteText.setText(String.format("%02d", rightMinute));
        rightLastSecondText.setText(String.format("%02d", rightSecond));
    }

    /**
     * Runs only on Android 12 (API 31) and later, where canScheduleExactAlarms exists. Called from
     * onStart, so the prompt reappears on each start while the permission is off.
     */
    private void showExactAlarmDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager am = (AlarmManager) requireContext().getSystemService(Context.ALARM_SERVICE);
            boolean isEnabled = am.canScheduleExactAlarms();

            if (isEnabled == false) {
                AlertDialog dialog = new AlertDialog.Builder(requireContext())
                        .setMessage(R.string.request_exact_alarm_message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            // Sends the user to the system exact-alarm screen; the negative button
                            // only closes the prompt.
                            public void onClick(DialogInterface dialog, int which) {
                                openExactAlarmSettings();
                            }
                        }).setNegativeButton(R.string.cancel, null).create();
                dialog.show();
            }
        }
    }

    /**
     * Android 13 (API 33) and later require POST_NOTIFICATIONS at runtime; the launcher is only
     * started while it is not yet granted, and its result goes to onPermissionResult.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Repeats loadAd's premium and ad-hesitation checks, then needs both adContainer and adView.
     * Called after each side toggle, so the ad appears once the user starts using the timer.
     */
    private void showAdView() {
        if (PurchaseManager.getInstance().isPremium()) {
            return;
        }

        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        if (ActionLogger.shouldHesitateAds(activity)) {
            return;
        }

        if (adContainer == null) {
            return;
        }

        if (adView == null) {
            return;
        }

        adContainer.setVisibility(View.VISIBLE);

        // Rotation and video are resumed only on the first successful call; later calls only make
        // the container visible again.
        if (adLoaded == false) {
            adView.resumeRotation();
            adView.resumeVideo();
        }

        adLoaded = true;
    }

    /**
     * Null when called before onCreateDialog has bound the views. The views are only set INVISIBLE after the
     * right fade ends, which keeps showLastTimeViews from restarting mid-fade.
     */
    private void hideLastTimeViews() {
        if (leftLastTimeView == null) {
            return;
        }

        // Passing null replaces any listener left on this view's animator by an earlier animation,
        // so a fade-out cannot trigger a stale end callback.
        leftLastTimeView.animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(null);

        rightLastTimeView.animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        leftLastTimeView.setVisibility(View.INVISIBLE);
                        rightLastTimeView.setVisibility(View.INVISIBLE);
                    }
                });
    }

    /**
     * Fades both last-time views in over 300 ms and hides them after 10 seconds. While they are
     * VISIBLE, including during the fade-out, taps return early, so no second hide timer is
     * queued.
     */
    private void showLastTimeViews() {
        if (leftLastTimeView.getVisibility() != View.INVISIBLE) {
            return;
        }

        // Alpha is set to zero before VISIBLE so the views never appear at full opacity before the
        // fade starts.
        leftLastTimeView.setAlpha(0f);
        rightLastTimeView.setAlpha(0f);

        leftLastTimeView.setVisibility(View.VISIBLE);
        rightLastTimeView.setVisibility(View.VISIBLE);

        leftLastTimeView.animate()
                .alpha(1f)
                .setDuration(300)
                .setListener(null);

        // Clearing the listener is needed because hideLastTimeViews leaves an end listener on this
        // view's animator that sets both views INVISIBLE; without null here the fade-in would end
        // by hiding them.
        rightLastTimeView.animate()
                .alpha(1f)
                .setDuration(300)
                .setListener(null);

        // Posted on its own Handler, not uiHandler or screenHandler, so neither stopTicking nor
        // onPause removes the 10,000 ms hide.
        Handler hideHandler = new Handler();
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLastTimeViews();
            }
        }, 10000);
    }

    /**
     * Each call starts another self-reposting chain, and only stopTicking ends them, so this is
     * started once per connection in onServiceConnected.
     */
    private void startTicking() {
        // 先に1回反映
        updateTimeDisplay();

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateTimeDisplay();
                // Reposting from inside run spaces redraws 200 ms after the end of the previous
                // one, so slow drawing lengthens the interval instead of queueing ticks.
                uiHandler.postDelayed(this, pollIntervalMillis);
            }
        }, pollIntervalMillis);
    }

    /**
     * A service that is both started and bound is destroyed only after stopService and after the
     * last client unbinds, so in onDestroy it goes away once unbindService runs.
     */
    private void stopTimerService() {
        Intent intent = new Intent(getActivity().getApplicationContext(), MilkTimerService.class);
        getActivity().stopService(intent);
    }

    /**
     * Dispatches on theme because the classic layout marks the choice with circle images and the
     * simple one with alpha.
     */
    private void updateMinuteButtons() {
        switch (theme) {
            case CLASSIC:
                updateClassicMinuteButtons();
                break;
            case SIMPLE:
                updateSimpleMinuteButtons();
                break;
        }
    }

    /**
     * Clears every circle and selection, then marks the one matching the service's duration. While
     * the alarm is off, none stays selected and autoStopSwitch is disabled. The circles are looked
     * up on each call rather than cached.
     */
    private void updateClassicMinuteButtons() {
        Dialog dialog = getDialog();

        ImageView oneMinuteCircle = (ImageView)dialog.findViewById(R.id.one_minute_circle);
        ImageView threeMinuteCircle = (ImageView)dialog.findViewById(R.id.three_minute_circle);
        ImageView fiveMinuteCircle = (ImageView)dialog.findViewById(R.id.five_minute_circle);
        ImageView sevenMinuteCircle = (ImageView)dialog.findViewById(R.id.seven_minute_circle);
        ImageView tenMinuteCircle = (ImageView)dialog.findViewById(R.id.ten_minute_circle);
        ImageView fifteenMinuteCircle = (ImageView)dialog.findViewById(R.id.fifteen_minute_circle);
        ImageView twentyMinuteCircle = (ImageView)dialog.findViewById(R.id.twenty_minute_circle);

        oneMinuteCircle.setVisibility(View.INVISIBLE);
        threeMinuteCircle.setVisibility(View.INVISIBLE);
        fiveMinuteCircle.setVisibility(View.INVISIBLE);
        sevenMinuteCircle.setVisibility(View.INVISIBLE);
        tenMinuteCircle.setVisibility(View.INVISIBLE);
        fifteenMinuteCircle.setVisibility(View.INVISIBLE);
        twentyMinuteCircle.setVisibility(View.INVISIBLE);

        oneMinuteButton.setSelected(false);
        threeMinuteButton.setSelected(false);
        fiveMinuteButton.setSelected(false);
        sevenMinuteButton.setSelected(false);
        tenMinuteButton.setSelected(false);
        fifteenMinuteButton.setSelected(false);
        twentyMinuteButton.setSelected(false);

        MilkTimerService service = serviceBinder.getService();
        if (service.isAlarmEnabled() == true) {
            autoStopSwitch.setEnabled(true);
            // A duration value not listed here leaves every button unselected.
            switch (service.getAlarmDuration()) {
                case ONE:
                    oneMinuteButton.setSelected(true);
                    oneMinuteCircle.setVisibility(View.VISIBLE);
                    break;
                case THREE:
                    threeMinuteButton.setSelected(true);
                    threeMinuteCircle.setVisibility(View.VISIBLE);
                    break;
                case FIVE:
                    fiveMinuteButton.setSelected(true);
                    fiveMinuteCircle.setVisibility(View.VISIBLE);
                    break;
                case SEVEN:
                    sevenMinuteButton.setSelected(true);
                    sevenMinuteCircle.setVisibility(View.VISIBLE);
                    break;
                case TEN:
                    tenMinuteButton.setSelected(true);
                    tenMinuteCircle.setVisibility(View.VISIBLE);
                    break;
                case FIFTEEN:
                    fifteenMinuteButton.setSelected(true);
                    fifteenMinuteCircle.setVisibility(View.VISIBLE);
                    break;
                case TWENTY:
                    twentyMinuteButton.setSelected(true);
                    twentyMinuteCircle.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            autoStopSwitch.setEnabled(false);
        }
    }

    /**
     * Shows the choice with alpha instead of circles: all seven buttons drop to 0.5 and the active
     * one returns to 1.0. If the duration matches no case, the default return leaves all of them
     * dimmed.
     */
    private void updateSimpleMinuteButtons() {
        oneMinuteButton.setSelected(false);
        threeMinuteButton.setSelected(false);
        fiveMinuteButton.setSelected(false);
        sevenMinuteButton.setSelected(false);
        tenMinuteButton.setSelected(false);
        fifteenMinuteButton.setSelected(false);
        twentyMinuteButton.setSelected(false);

        MilkTimerService service = serviceBinder.getService();
        if (service.isAlarmEnabled() == true) {
            autoStopSwitch.setEnabled(true);

            oneMinuteButton.setAlpha(0.5f);
            threeMinuteButton.setAlpha(0.5f);
            fiveMinuteButton.setAlpha(0.5f);
            sevenMinuteButton.setAlpha(0.5f);
            tenMinuteButton.setAlpha(0.5f);
            fifteenMinuteButton.setAlpha(0.5f);
            twentyMinuteButton.setAlpha(0.5f);

            View activeButton;
            switch (service.getAlarmDuration()) {
                case ONE:
                    oneMinuteButton.setSelected(true);
                    activeButton = oneMinuteButton;
                    break;
                case THREE:
                    threeMinuteButton.setSelected(true);
                    activeButton = threeMinuteButton;
                    break;
                case FIVE:
                    fiveMinuteButton.setSelected(true);
                    activeButton = fiveMinuteButton;
                    break;
                case SEVEN:
                    sevenMinuteButton.setSelected(true);
                    activeButton = sevenMinuteButton;
                    break;
                case TEN:
                    tenMinuteButton.setSelected(true);
                    activeButton = tenMinuteButton;
                    break;
                case FIFTEEN:
                    fifteenMinuteButton.setSelected(true);
                    activeButton = fifteenMinuteButton;
                    break;
                case TWENTY:
                    twentyMinuteButton.setSelected(true);
                    activeButton = twentyMinuteButton;
                    break;
                default:
                    return;
            }

            activeButton.setAlpha(1.0f);
        } else {
            autoStopSwitch.setEnabled(false);

            oneMinuteButton.setAlpha(0.5f);
            threeMinuteButton.setAlpha(0.5f);
            fiveMinuteButton.setAlpha(0.5f);
            sevenMinuteButton.setAlpha(0.5f);
            tenMinuteButton.setAlpha(0.5f);
            fifteenMinuteButton.setAlpha(0.5f);
            twentyMinuteButton.setAlpha(0.5f);
        }
    }

    /**
     * Called on every tick from updateTimeDisplay and after the alarm switch changes, so button
     * states follow the service even when it changes without a tap here.
     */
    private void refreshTimerViews() {
        switch (theme) {
            case CLASSIC:
                updateClassicTimerViews();
                break;
            case SIMPLE:
                updateSimpleTimerViews();
                break;
        }
    }
    /**
     * Keeps the two sides mutually exclusive. With left running and right stopped, the first check
     * disables the right side at 0.5 alpha and the second check re-enables the left side.
     */
    private void updateClassicTimerViews() {
        MilkTimerService service = serviceBinder.getService();

        Dialog dialog = getDialog();

        ImageButton leftTimerButton = (ImageButton)dialog.findViewById(R.id.left_timer_button);
        ImageView leftTimerImageView = (ImageView)dialog.findViewById(R.id.left_timer_image_view);
        ImageButton rightTimerButton = (ImageButton)dialog.findViewById(R.id.right_timer_button);
        ImageView rightTimerImageView = (ImageView)dialog.findViewById(R.id.right_timer_image_view);

        if (service.isLeftRunning()) {
            // The running side gets one drawable id and a stopped side another; the same pair is
            // used for the right button below.
            leftTimerButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), 2131232199, null));
            rightTimerButton.setEnabled(false);
            rightTimerImageView.setEnabled(false);
            rightTimerLayout.setAlpha(0.5f);
        } else {
            leftTimerButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), 2131232198, null));
            rightTimerButton.setEnabled(true);
            rightTimerImageView.setEnabled(true);
            rightTimerLayout.setAlpha(1.0f);
        }

        if (service.isRightRunning()) {
            rightTimerButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), 2131232199, null));
            leftTimerButton.setEnabled(false);
            leftTimerImageView.setEnabled(false);
            leftTimerLayout.setAlpha(0.5f);
        } else {
            rightTimerButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), 2131232198, null));
            leftTimerButton.setEnabled(true);
            leftTimerImageView.setEnabled(true);
            leftTimerLayout.setAlpha(1.0f);
        }

        // While stopped, the alarm switch is shown and reset is usable. While a side runs, reset
        // is disabled, and the countdown replaces the switch only if the alarm is enabled.
        if (service.isLeftRunning() == false && service.isRightRunning() == false) {
            alarmSwitch.setVisibility(View.VISIBLE);
            remainTimeLayout.setVisibility(View.INVISIBLE);
            resetButton.setEnabled(true);
            resetButton.setAlpha(1.0f);
        } else {
            resetButton.setEnabled(false);
            resetButton.setAlpha(0.5f);

            if (service.isAlarmEnabled()) {
                alarmSwitch.setVisibility(View.INVISIBLE);
                remainTimeLayout.setVisibility(View.VISIBLE);
            } else {
                alarmSwitch.setVisibility(View.VISIBLE);
                remainTimeLayout.setVisibility(View.INVISIBLE);
            }
        }

        // Copied from the service on each refresh; setChecked only fires the listener when the
        // state actually changes, so this does not write back on every tick.
        if (service.isAutoStop()) {
            autoStopSwitch.setChecked(true);
        } else {
            autoStopSwitch.setChecked(false);
        }

        // The image reflects what a reset tap will do: with saved state the reset handler restores
        // it, otherwise it resets.
        if (service.hasSavedState()) {
            ((ImageButton)resetButton).setImageDrawable(ResourcesCompat.getDrawable(getResources(), 2131232181, null));
        } else {
            ((ImageButton)resetButton).setImageDrawable(ResourcesCompat.getDrawable(getResources(), 2131232180, null));
        }

        updateMinuteButtons();
    }

    /**
     * Same state rules as the classic refresh, but with play images, an alarm bar, and a text
     * reset button whose background, label color and text switch between restore and reset.
     */
    private void updateSimpleTimerViews() {
        MilkTimerService service = serviceBinder.getService();

        Dialog dialog = getDialog();

        View leftTimerBTN = dialog.findViewById(R.id.left_timer_layout);
        ImageView leftPlayImage = (ImageView)dialog.findViewById(R.id.left_play_image_view);

        View rightTimerBTN = dialog.findViewById(R.id.right_timer_layout);
        ImageView rightPlayImage = (ImageView)dialog.findViewById(R.id.right_play_image_view);

        if (service.isLeftRunning()) {
            leftPlayImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), 2131232197, null));
            rightTimerBTN.setEnabled(false);
            rightTimerBTN.setAlpha(0.5f);
        } else {
            leftPlayImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), 2131232196, null));
            rightTimerBTN.setEnabled(true);
            rightTimerBTN.setAlpha(1.0f);
        }

        if (service.isRightRunning()) {
            rightPlayImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), 2131232197, null));
            leftTimerBTN.setEnabled(false);
            leftTimerBTN.setAlpha(0.5f);
        } else {
            rightPlayImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), 2131232196, null));
            leftTimerBTN.setEnabled(true);
            leftTimerBTN.setAlpha(1.0f);
        }

        // The bar is shown only while a side runs with the alarm enabled, matching
        // remainTimeLayout.
        View timerBar = dialog.findViewById(R.id.alarm_timer_bar_view);

        if (service.isLeftRunning() == false && service.isRightRunning() == false) {
            alarmSwitch.setVisibility(View.VISIBLE);
            remainTimeLayout.setVisibility(View.INVISIBLE);
            timerBar.setVisibility(View.INVISIBLE);
            resetButton.setEnabled(true);
            resetButton.setAlpha(1.0f);
        } else {
            resetButton.setEnabled(false);
            resetButton.setAlpha(0.5f);

            if (service.isAlarmEnabled()) {
                alarmSwitch.setVisibility(View.INVISIBLE);
                remainTimeLayout.setVisibility(View.VISIBLE);
                timerBar.setVisibility(View.VISIBLE);
            } else {
                alarmSwitch.setVisibility(View.VISIBLE);
                remainTimeLayout.setVisibility(View.INVISIBLE);
                timerBar.setVisibility(View.INVISIBLE);
            }
        }

        if (service.isAutoStop()) {
            autoStopSwitch.setChecked(true);
        } else {
            autoStopSwitch.setChecked(false);
        }

        // With saved state, the reset button shows the restore background and text, colored from
        // the theme's buttonColor attribute.
        if (service.hasSavedState()) {
            resetButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.timer_simple_resume_button, dialog.getContext().getTheme()));

            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = dialog.getContext().getTheme();
            // resolveAttribute with resolveRefs true follows references, so typedValue.data holds
            // the final value used as the text color.
            theme.resolveAttribute(R.attr.buttonColor, typedValue, true);
            int colorValue = typedValue.data;
            ((TextView)resetButton).setTextColor(colorValue);

            ((TextView)resetButton).setText(R.string.milk_timer_restore);
        } else {
            resetButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.timer_simple_reset_button, dialog.getContext().getTheme()));

            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = dialog.getContext().getTheme();
            // Without saved state the label uses coloredButtonLabelColor on the reset background.
            theme.resolveAttribute(R.attr.coloredButtonLabelColor, typedValue, true);
            int colorValue = typedValue.data;
            ((TextView)resetButton).setTextColor(colorValue);

            ((TextView)resetButton).setText(R.string.milk_timer_reset);
        }

        updateMinuteButtons();
    }

    /**
     * Copies the service's alarm and auto-stop flags into the switches; their listeners then write
     * the same values back because the binder is set. A running service also makes the ad
     * container visible.
     */
    private void syncSwitches() {
        MilkTimerService service = serviceBinder.getService();
        alarmSwitch.setChecked(service.isAlarmEnabled());
        autoStopSwitch.setChecked(service.isAutoStop());

        if (service.isRunning()) {
            adContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Main tick body: fills both side times, the picture-in-picture texts and the alarm countdown,
     * then refreshes buttons through refreshTimerViews.
     */
    private void updateTimeDisplay() {
        MilkTimerService service = serviceBinder.getService();

        if (service == null) {
            return;
        }

        // Both values are handled as milliseconds of time counted on each side: done saves them as
        // the side times, and the countdown subtracts them from the alarm duration.
        final long leftRemaining = service.getLeftRemaining();
        final long rightRemaining = service.getRightRemaining();

        // The int cast holds up to 2,147,483,647 ms, about 596 hours, well beyond a feeding.
        final int leftDiffMs = (int)leftRemaining;
        final int rightDiffMs = (int)rightRemaining;

        // Example: 754,300 ms gives 754 whole seconds, minutes 754 / 60 = 12 and seconds 754 - 720
        // = 34, shown as 12 and 34.
        int leftMinutes = leftDiffMs / 1000 / 60;
        int leftSeconds =  (leftDiffMs / 1000) - leftMinutes * 60;

        leftTimerMinuteText.setText(String.format("%02d", leftMinutes));
        leftTimerSecondText.setText(String.format("%02d", leftSeconds));

        int rightMinutes = rightDiffMs / 1000 / 60;
        int rightSeconds =  (rightDiffMs / 1000) - rightMinutes * 60;

        rightTimerMinuteText.setText(String.format("%02d", rightMinutes));
        rightTimerSecondText.setText(String.format("%02d", rightSeconds));

        // The same numbers appear as 12:34 in the compact picture-in-picture view.
        pipLeftTime.setText(String.format("%02d:%02d", leftMinutes, leftSeconds));
        pipRightTime.setText(String.format("%02d:%02d", rightMinutes, rightSeconds));

        // The countdown is drawn only with the alarm on and a side running; if both sides reported
        // running, the right block would write last and win.
        if (service.isAlarmEnabled() && (service.isLeftRunning() || service.isRightRunning())) {
            if (service.isLeftRunning()) {
                // Example with a 5 minute alarm and 200,400 ms on the left: 300 - 200.4 = 99.6,
                // ceil gives 100, so 01 and 40. Ceil keeps 00:01 on screen until the full duration
                // has passed; at or past 300 s it shows 00:00.
                double diff = Math.ceil(service.getAlarmDuration().getMinutes() * 60.0 - service.getLeftRemaining() / 1000.0);
                if (diff > 0) {
                    double min = Math.floor(diff / 60.0f);
                    double sec = Math.floor(diff - min * 60.0f);
                    // %02.0f prints the floored double without decimals, padded to two digits.
                    remainMinuteText.setText(String.format("%02.0f", min));
                    remainSecondText.setText(String.format("%02.0f", sec));
                } else {
                    remainMinuteText.setText("00");
                    remainSecondText.setText("00");
                }
            }
            if (service.isRightRunning()) {
                double diff = Math.ceil(service.getAlarmDuration().getMinutes() * 60.0 - service.getRightRemaining() / 1000.0);
                if (diff > 0) {
                    double min = Math.floor(diff / 60.0f);
                    double sec = Math.floor(diff - min * 60.0f);
                    remainMinuteText.setText(String.format("%02.0f", min));
                    remainSecondText.setText(String.format("%02.0f", sec));
                } else {
                    remainMinuteText.setText("00");
                    remainSecondText.setText("00");
                }
            }
        }

        refreshTimerViews();
    }

    /**
     * Ends the tick loop first, then decides the service's fate. An idle service is always
     * stopped; a running one is kept alive unless cancel or done asked for a stop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopTicking();

        listener = null;

        if (serviceBinder != null) {
            MilkTimerService service = serviceBinder.getService();

            if (service.isRunning() == false) {
                serviceStopRequested = true;
            }

            if (serviceStopRequested == true) {
                stopTimerService();
            } else {
                // Kept running after the dialog goes away, so the flag set in onServiceConnected
                // is turned off.
                service.setAlarmRinging(false);
            }
        }

        if (serviceConnection != null) {
            // The connection is nulled after unbinding so that a later unbind from onResume is skipped.
            getActivity().unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * Undoes onResume: calls setAlarmRinging(false) on a running service, pauses the ad, and drops the
     * pending screen-on timeout while clearing FLAG_KEEP_SCREEN_ON right away.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.d("Timer", "onpause");

        // An idle service is left alone here.
        if (serviceBinder != null) {
            MilkTimerService service = serviceBinder.getService();
            if (service.isRunning()) {
                service.setAlarmRinging(false);
            }
        }

        if (adView != null) {
            adView.setPause(true);
        }

        screenHandler.removeCallbacksAndMessages(null);

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Only toggles pipGroup, so pipGroup must already be bound by onCreateDialog before this is called.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPipMode) {
        super.onPictureInPictureModeChanged(isInPipMode);

        Log.d("PIP", "mode changed");

        // The compact picture-in-picture group is shown only in that mode; updateTimeDisplay keeps
        // its texts current in either mode.
        if (isInPipMode) {
            pipGroup.setVisibility(View.VISIBLE);
        } else {
            pipGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Re-marks a connected service, or builds a fresh connection when onServiceConnected has not
     * delivered a binder yet.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (serviceBinder != null) {
            serviceBinder.getService().setAlarmRinging(true);
        }

        if (serviceBinder == null) {
            // A connection that was bound but never delivered a binder is unbound first, so the
            // fragment has at most one outstanding binding.
            if (serviceConnection != null) {
                getActivity().unbindService(serviceConnection);
                serviceConnection = null;
            }
            makeServiceConnection();
        }

        if (adView != null) {
            adView.setPause(false);
        }

        // The flag is set on the activity's window, since that is the window the dialog sits over.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Keeps the screen on for at most 1000 * 60 * 90 = 5,400,000 ms (90 minutes). onPause removes
        // this callback, so the timeout restarts on each onResume.
        screenHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }, 1000 * 60 * 90);
    }

    /**
     * Both checks run on each start, so a denied notification permission or disabled exact alarm
     * is asked about again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // 通知権限の要求（Android 13+）
        requestNotificationPermission();

        // 正確アラームの設定誘導ダイアログ
        showExactAlarmDialog();
    }

    /**
     * Only a context that implements MilkTimerListener is kept; any other leaves listener
     * unchanged. To get onTimerDialogShown it has to be called before onCreateDialog.
     */
    public void attachTimerListener(Context context) {
        if (context instanceof MilkTimerListener) {
            listener = (MilkTimerListener)context;
        }
    }

    /**
     * Read only in onServiceConnected, so it has to be set before the service connects to take
     * effect.
     */
    public void setAutoResume(boolean f) {
        autoResume = f;
    }

    /**
     * Takes any Object and keeps it only if it implements MilkRecordListener.
     */
    public void attachRecordListener(Object context) {
        if (context instanceof MilkRecordListener) {
            recordListener = (MilkRecordListener)context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A missing setting reads as 0, which fromValue maps to CLASSIC.
        int themeValue = AppSettings.getInt(getActivity(), "nursing_timer_theme", 0);
        theme = MilkTimerTheme.fromValue(themeValue);

        Dialog dialog = new Dialog(getActivity());

        // requestWindowFeature must come before setContentView, since window features cannot be
        // changed once content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(theme.getLayoutRes());
        // A ColorDrawable of 0 is fully transparent, so only the layout's own background shows,
        // and setLayout after the content makes the window fill the screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Both theme layouts must contain these ids; the controls that differ between themes are
        // looked up in bindClassicControls or bindSimpleControls.
        oneMinuteButton = dialog.findViewById(R.id.one_minute_button);
        threeMinuteButton = dialog.findViewById(R.id.three_minute_button);
        fiveMinuteButton = dialog.findViewById(R.id.five_minute_button);
        sevenMinuteButton = dialog.findViewById(R.id.seven_minute_button);
        tenMinuteButton = dialog.findViewById(R.id.ten_minute_button);
        fifteenMinuteButton = dialog.findViewById(R.id.fifteen_minute_button);
        twentyMinuteButton = dialog.findViewById(R.id.twenty_minute_button);
        remainTimeLayout = (ViewGroup)dialog.findViewById(R.id.remain_time_layout);
        remainMinuteText = (TextView)dialog.findViewById(R.id.remain_minute_text_view);
        remainSecondText = (TextView)dialog.findViewById(R.id.remain_second_text_view);
        alarmSwitch = (SwitchCompat)dialog.findViewById(R.id.alarm_switch);
        autoStopSwitch = (SwitchCompat)dialog.findViewById(R.id.auto_stop_switch);
        leftTimerLayout = (ViewGroup)dialog.findViewById(R.id.left_timer_layout);
        rightTimerLayout = (ViewGroup)dialog.findViewById(R.id.right_timer_layout);
        leftTimerMinuteText = (TextView)dialog.findViewById(R.id.left_timer_minute_text_view);
        leftTimerSecondText = (TextView)dialog.findViewById(R.id.left_timer_second_text_view);
        rightTimerMinuteText = (TextView)dialog.findViewById(R.id.right_timer_minute_text_view);
        rightTimerSecondText = (TextView)dialog.findViewById(R.id.right_timer_second_text_view);
        resetButton = dialog.findViewById(R.id.reset_button);
        final View cancelButton = dialog.findViewById(R.id.cancel_button);
        final View closeButton = dialog.findViewById(R.id.close_button);
        View doneButton = dialog.findViewById(R.id.done_button);
        fukidashiLayout = (FrameLayout)dialog.findViewById(R.id.fukidashi_layout);
        fukidashiLeftImage = (ImageView)dialog.findViewById(R.id.fukidashi_left_image_view);
        fukidashiRightImage = (ImageView)dialog.findViewById(R.id.fukidashi_right_image_view);
        leftLastTimeView = (ViewGroup)dialog.findViewById(R.id.left_last_time_view);
        leftLastMinuteText = (TextView)dialog.findViewById(R.id.left_last_timer_minute_text_view);
        leftLastSecondText = (TextView)dialog.findViewById(R.id.left_last_timer_second_text_view);
        rightLastTimeView = (ViewGroup)dialog.findViewById(R.id.right_last_time_view);
        rightLastMinuteText = (TextView)dialog.findViewById(R.id.right_last_timer_minute_text_view);
        rightLastSecondText = (TextView)dialog.findViewById(R.id.right_last_timer_second_text_view);
        adContainer = (NativeAdLayout)dialog.findViewById(R.id.ad_container);
        pipGroup = (Group) dialog.findViewById(R.id.pip_group);
        pipLeftTime = (TextView)dialog.findViewById(R.id.pip_left_time);
        pipRightTime = (TextView)dialog.findViewById(R.id.pip_right_time);

        ImageView milkIcon = (ImageView)dialog.findViewById(R.id.icon_image_view);
        // Not every layout has this icon, so a missing view is skipped.
        if (milkIcon != null) {
            milkIcon.setImageResource(IconThemeManager.getInstance().getMiniDetailDrawableId(milkIcon.getContext(), EventType.MOTHERS_MILK));
        }

        // With a binder the change goes to the service and the views redraw at once. Without one
        // it is saved as enable_alarm in the PiyoLogData preferences.
        alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (serviceBinder != null) {
                    MilkTimerService service = serviceBinder.getService();

                    service.setAlarmEnabled(isChecked);

                    // 現在のテーマのリフレッシュを強制呼び出し
                    refreshTimerViews();
                } else {
                    SharedPreferences prefs = getActivity().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
                    prefs.edit().putBoolean("enable_alarm", isChecked).apply();
                }
            }
        });

        // Same split as the alarm switch, stored as auto_stop when no binder exists; no redraw is
        // needed since the next tick copies the state.
        autoStopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (serviceBinder != null) {
                    MilkTimerService service = serviceBinder.getService();

                    service.setAutoStop(isChecked);
                } else {
                    SharedPreferences prefs = getActivity().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
                    prefs.edit().putBoolean("auto_stop", isChecked).apply();
                }
            }
        });

        // Each minute button sets its duration and turns the alarm on. Checking alarmSwitch may
        // fire its listener, which sets the alarm again and refreshes; the explicit redraw covers
        // the case where the switch was already on.
        oneMinuteButton.setOnTouchListener(new TouchFeedbackListener());
        oneMinuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MilkTimerService service = serviceBinder.getService();
                service.setAlarmDuration(MilkTimerService.AlarmDuration.ONE);
                service.setAlarmEnabled(true);
                alarmSwitch.setChecked(true);
                updateTimeDisplay();
            }
        });

        threeMinuteButton.setOnTouchListener(new TouchFeedbackListener());
        threeMinuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MilkTimerService service = serviceBinder.getService();
                service.setAlarmDuration(MilkTimerService.AlarmDuration.THREE);
                service.setAlarmEnabled(true);
                alarmSwitch.setChecked(true);
                updateTimeDisplay();
            }
        });

        fiveMinuteButton.setOnTouchListener(new TouchFeedbackListener());
        fiveMinuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MilkTimerService service = serviceBinder.getService();
                service.setAlarmDuration(MilkTimerService.AlarmDuration.FIVE);
                service.setAlarmEnabled(true);
                alarmSwitch.setChecked(true);
                updateTimeDisplay();
            }
        });

        sevenMinuteButton.setOnTouchListener(new TouchFeedbackListener());
        sevenMinuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MilkTimerService service = serviceBinder.getService();
                service.setAlarmDuration(MilkTimerService.AlarmDuration.SEVEN);
                service.setAlarmEnabled(true);
                alarmSwitch.setChecked(true);
                updateTimeDisplay();
            }
        });

        tenMinuteButton.setOnTouchListener(new TouchFeedbackListener());
        tenMinuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MilkTimerService service = serviceBinder.getService();
                service.setAlarmDuration(MilkTimerService.AlarmDuration.TEN);
                service.setAlarmEnabled(true);
                alarmSwitch.setChecked(true);
                updateTimeDisplay();
            }
        });

        fifteenMinuteButton.setOnTouchListener(new TouchFeedbackListener());
        fifteenMinuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MilkTimerService service = serviceBinder.getService();
                service.setAlarmDuration(MilkTimerService.AlarmDuration.FIFTEEN);
                service.setAlarmEnabled(true);
                alarmSwitch.setChecked(true);
                updateTimeDisplay();
            }
        });

        twentyMinuteButton.setOnTouchListener(new TouchFeedbackListener());
        twentyMinuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MilkTimerService service = serviceBinder.getService();
                service.setAlarmDuration(MilkTimerService.AlarmDuration.TWENTY);
                service.setAlarmEnabled(true);
                alarmSwitch.setChecked(true);
                updateTimeDisplay();
            }
        });

        // Reveals the previous durations for ten seconds; see showLastTimeViews.
        fukidashiLayout.setOnTouchListener(new TouchFeedbackListener());
        fukidashiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLastTimeViews();
            }
        });

        // Two-tap cancel. With a running timer the first tap shows a toast and closes the gate for
        // 5,000 ms. A second tap in that window, e.g. at 2 s, resets and closes; after 5 s the
        // gate reopens and a tap warns again.
        cancelButton.setOnTouchListener(new TouchFeedbackListener());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MilkTimerService service = serviceBinder.getService();
                if (service.isRunning() == true && cancelConfirmEnabled == true) {
                    cancelToast = Toast.makeText(getActivity(), R.string.fragment_milk_timer_cancel_message, Toast.LENGTH_SHORT);
                    cancelToast.show();
                    cancelConfirmEnabled = false;
                    // A separate Handler, so stopTicking does not remove the reopening of the
                    // gate.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cancelConfirmEnabled = true;
                        }
                    }, 5000);
                } else {
                    // Reached on the second tap within the five-second window, or on the first tap
                    // when nothing is running. serviceStopRequested is set so that onDestroy stops the
                    // service rather than keeping it alive.
                    service.reset();
                    service.reset();
                    serviceStopRequested = true;

                    if (service.hasSavedState()) {
                        // no further action
                    }

                    // dismiss leads to onDismiss and then onDestroy, where serviceStopRequested
                    // stops the service.
                    dismiss();
                }
            }
        });

        // Closing does not set serviceStopRequested, so a running timer keeps going after the
        // dialog closes.
        closeButton.setOnTouchListener(new TouchFeedbackListener());
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        doneButton.setOnTouchListener(new TouchFeedbackListener());
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MilkTimerService service = serviceBinder.getService();

                // This is set before the running check, so a tap on done always leads onDestroy to stop
                // the service, even when nothing is saved.
                serviceStopRequested = true;

                // Only a running timer produces a record; an idle one is just reset and closed.
                if (service.isRunning() == true) {
                    BabyEvent newEntry = new BabyEvent();
                    newEntry.setTypeEnum(EventType.MOTHERS_MILK);
                    Calendar calendar = Calendar.getInstance();
                    Date date;

                    // record mode 0 records at the start time, otherwise at the stop time
                    if (getActivity().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).getInt("milk_timer_record_mode", 0) == 0) {
                        date = service.getStartDate();
                    } else {
                        date = service.getStoppedDate();
                    }
                    // The chosen date supplies the record's hour and minute, with minutes rounded
                    // down to a multiple of five: 14:37 becomes 14:35 and seconds are dropped.
                    calendar.setTime(date);

                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    minute = minute / 5 * 5;

                    newEntry.setTimeParts(DateUtils.toDateInt(date), hour, minute);

                    // Milliseconds become seconds for the event, e.g. 754,300 ms becomes 754.3;
                    // updateLastTimeViews reads these back as seconds.
                    double leftTime = service.getLeftRemaining() / 1000.0;
                    double rightTime = service.getRightRemaining() / 1000.0;

                    newEntry.assignLeftTime(leftTime);
                    newEntry.assignRightTime(rightTime);
                    newEntry.assignValue(service.getDirection().getValue());

                    // The record goes to the baby selected in DataManager.
                    Baby baby = DataManager.getInstance().getSelectedBaby(getActivity().getApplicationContext());
                    newEntry.assignBabyId(baby.getBabyIdValue());

                    // The id is generated after the other fields are assigned.
                    newEntry.assignEventId(newEntry.generateId());

                    // Finds the non-deleted diary entry for that date; the lookup is a read, so it
                    // runs before the transaction opens.
                    DiaryEntry targetEntry = (DiaryEntry) baby.getDailyRecordList().where().equalTo("date", DateUtils.toDateInt(date)).equalTo("deleted", false).findFirst();

                    Realm realm = DataManager.getInstance().getRealm();

                    // The optional DiaryEntry creation and addDailyRecord both come after
                    // beginTransaction, so they are written in one transaction that ends at
                    // realm.commitTransaction().
                    realm.beginTransaction();

                    // With no entry for that date a new one is created and appended to the baby's
                    // list before the record is added.
                    if (targetEntry == null) {
                        DiaryEntry diaryEntry = new DiaryEntry();

                        diaryEntry.setDate(DateUtils.toDateInt(date));
                        diaryEntry.setBabyId(baby.getBabyIdValue());
                        diaryEntry.clearModifiedAt();

                        baby.getDailyRecordList().add(diaryEntry);
                    }

                    // The static field is set to the current time in milliseconds.
                    MilkTimerService.lastAlarmTime = (new Date()).getTime();

                    baby.addDailyRecord(newEntry);

                    realm.commitTransaction();

                    // baseTime is the record's rounded time with seconds and milliseconds zeroed,
                    // e.g. 14:35:00.000, and becomes the edit dialog's base. scheduleAlarmFor
                    // receives calendar, which still holds the unrounded time.
                    Calendar baseTime = Calendar.getInstance();
                    baseTime.setTime(date);
                    baseTime.set(Calendar.HOUR_OF_DAY, hour);
                    baseTime.set(Calendar.MINUTE, minute);
                    baseTime.set(Calendar.SECOND, 0);
                    baseTime.set(Calendar.MILLISECOND, 0);

                    // The dialog is shown only when isAlarmImminent is true and scheduleAlarmFor
                    // returns true.
                    if (MilkSpanManager.getInstance().isAlarmImminent(baby)) {
                        if (MilkSpanManager.getInstance().scheduleAlarmFor(baby, calendar)) {
                            // The manager is captured now, before dismiss, so the callbacks can
                            // still show dialogs; onEdit returns if it is null.
                            FragmentManager manager = getFragmentManager();
                            // Accept does nothing; edit opens FireDateDialogFragment; disable
                            // cancels the baby's alarm. Edit and disable tell recordListener
                            // through onTimerChanged.
                            MilkSpanManager.MilkSpanDialogFragment.newInstance(baby, new MilkSpanManager.MilkSpanDialogFragment.MilkSpanDialogListener() {
                                @Override
                                public void onAccept() {
                                }

                                @Override
                                public void onEdit() {
                                    if (manager == null) {
                                        return;
                                    }

                                    FireDateDialogFragment dialog = FireDateDialogFragment.newInstance(baby);
                                    dialog.setBaseTime(baseTime);
                                    dialog.setListener(new FireDateDialogFragment.OnFireDateSelectedListener() {
                                        @Override
                                        public void onFireDateSelected() {
                                            if (recordListener != null) {
                                                recordListener.onTimerChanged();
                                            }
                                        }
                                    });
                                    dialog.show(manager, "InputMilkSpanFireDate");
                                }

                                @Override
                                public void onDisable() {
                                    MilkSpanManager.getInstance().cancelAlarmFor(baby);
                                    if (recordListener != null) {
                                        recordListener.onTimerChanged();
                                    }
                                }
                            }).show(manager, "MilkSpanAlert");
                        }
                    }

                    // Reported after the commit, so the listener can read the new event by its id.
                    if (recordListener != null) {
                        recordListener.onRecordSaved(newEntry.getEventIdValue());
                    }
                }

                // Runs whether or not a record was saved, leaving the service idle before dismiss.
                service.reset();

                dismiss();
            }
        });

        resetButton.setOnTouchListener(new TouchFeedbackListener());
        // Restores saved state when present, otherwise clears the timer. The refresh disables this
        // button while a side runs, so taps only arrive while the timer is stopped.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MilkTimerService service = serviceBinder.getService();
                if (service.hasSavedState()) {
                    service.restoreRecoveryState();
                } else {
                    service.reset();
                }
                updateTimeDisplay();
            }
        });

        // Side controls differ between layouts, so they are wired after the shared ones.
        switch (theme) {
            case CLASSIC:
                bindClassicControls(dialog);
                break;
            case SIMPLE:
                bindSimpleControls(dialog);
                break;
        }

        // フラグメントがダイアログのlistenerを通知する
        if (listener != null) {
            // Fired while the dialog is being built, with listener set only if attachTimerListener
            // ran earlier.
            listener.onTimerDialogShown();
        }

        // Each newly built dialog starts with the first cancel tap showing the warning.
        cancelConfirmEnabled = true;

        // loadAd needs adContainer, and updateLastTimeViews needs the last-time views, both bound
        // above.
        loadAd();
        updateLastTimeViews();

        currentFragment = new WeakReference<>(this);

        ImageButton pipButton = (ImageButton)dialog.findViewById(R.id.pipButton);

        // PictureInPictureParams exists from API 26, so older devices hide the button, and the
        // click repeats the check.
        if (Build.VERSION.SDK_INT < 26) {
            pipButton.setVisibility(View.GONE);
        }

        pipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 26) {
                    // A 16:8 rational asks for a window twice as wide as it is tall.
                    Rational rational = new Rational(16, 8);

                    PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                    builder.setAspectRatio(rational);

                    // The whole activity enters picture-in-picture, and
                    // onPictureInPictureModeChanged then shows the compact group.
                    requireActivity().enterPictureInPictureMode(builder.build());

                    // Logs start_pip to Firebase Analytics with no parameters.
                    FirebaseAnalytics.getInstance(requireContext()).logEvent("start_pip", null);
                }
            }
        });

        // The callback only fires on changes, so the group is set to match the current mode here,
        // after pipGroup is bound.
        onPictureInPictureModeChanged(requireActivity().isInPictureInPictureMode());

        return dialog;
    }

    /**
     * Only releases the ad, the toast, the listener call and currentFragment; stopping or keeping
     * the service is left to onDestroy.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // リソース解放
        if (adView != null) {
            adView.stopRotation();
        }
        if (cancelToast != null) {
            cancelToast.cancel();
        }

        // フラグメントがダイアログのlistenerを通知する
        if (listener != null) {
            listener.onTimerDialogDismissed();
        }

        currentFragment = null;
    }
}
