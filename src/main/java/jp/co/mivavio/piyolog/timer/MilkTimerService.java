/*
 * Runs a two-sided (left and right) milk stopwatch as a foreground service whose ongoing
 * notification shows both totals and offers start and pause buttons. Each side keeps its finished
 * time in an elapsed field plus a start date while a run is open, and the readers add the open run
 * on demand. Bound clients drive it through LocalBinder, and start commands carry the same action
 * strings as the notification buttons. Toggles, resets and actions write the state to the
 * PiyoLogData preferences, and onCreate reads it back. With the alarm enabled, rescheduleAlarm
 * sets an in-process Handler callback plus an AlarmManager broadcast for when the running side
 * reaches the chosen length.
 */
package jp.co.mivavio.piyolog.timer;

import android.app.AlarmManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.model.TextDirection;

import util.ErrorReporter;

import java.util.Date;

import jp.co.mivavio.piyolog.InitialActivity;
import jp.co.mivavio.piyolog.R;

public class MilkTimerService extends Service {
    private final String action = "jp.co.mivavio.piyolog.milktimer";
    /**
     * Id of the foreground notification; updateNotification reposts under the same id, so the
     * ongoing notification is replaced in place.
     */
    private final int notificationId = 1237;
    /**
     * Used as a notification id: cancelAlarmNotification removes whatever notification is shown
     * under it.
     */
    private final int alarmRequestCode = 5092;
    /**
     * Whether a session is active; change it only through setRunning, which starts or stops the
     * foreground notification on each transition.
     */
    private boolean running = false;
    private boolean leftTimerRunning = false;
    private boolean rightTimerRunning = false;
    /**
     * Time the left side collected over finished runs; the open run is added from
     * leftTimerStartDate when the side is paused or read.
     */
    private long leftElapsedMs = 0;
    private long rightElapsedMs = 0;
    /**
     * Start of the whole session, stamped by the first toggle and cleared by reset.
     */
    private Date startDate;
    /**
     * Moment of the latest pause; getStoppedDate substitutes the current time while this is null.
     */
    private Date stoppedDate;
    /**
     * Set while the left side has an open run; pauseLeftTimer and reset clear it.
     */
    private Date leftTimerStartDate;
    private Date rightTimerStartDate;
    private TextDirection direction = TextDirection.NONE_DIRECTION;
    private boolean autoStop = false;
    private boolean alarmEnabled = false;
    /**
     * Defaults to five minutes, the same fallback AlarmDuration.fromMinutes uses.
     */
    private AlarmDuration alarmDuration = AlarmDuration.FIVE;
    /**
     * Set by clients through setAlarmRinging; when true, the in-process alarm sounds and vibrates
     * itself and cancels the pending AlarmManager broadcast.
     */
    private boolean alarmRinging = false;
    /**
     * Holds the in-process alarm callback posted by scheduleAlarm; cancelPendingAlarm and
     * onDestroy clear it.
     */
    private Handler timeoutHandler = new Handler();
    private SoundPool soundPool;
    private int chickSoundId;
    private int startSoundId;
    private int stopSoundId;
    /**
     * Static, so a snapshot from captureRecoveryState outlives this service instance and a later
     * instance in the same process can restore it; either toggle discards it.
     */
    private static RecoveryState savedState;
    private LocalBinder binder;
    /**
     * Built in startForegroundTimer, then changed in place by updateNotificationContent on every
     * refresh.
     */
    private Notification.Builder notificationBuilder = null;
    /**
     * Runs the one-second notification refresh loop; its callbacks are removed whenever the
     * foreground notification stops.
     */
    private Handler uiHandler = new Handler();
    public static Long lastAlarmTime = 0L;

    /**
     * Handed to bound clients; detach drops the service reference in onDestroy, so a client still
     * holding the binder gets null from getService instead of a destroyed service.
     */
    static public class LocalBinder extends Binder {
        private MilkTimerService service;

        LocalBinder(MilkTimerService service) {
            this.service = service;
        }

        public MilkTimerService getService() {
            return service;
        }

        public void detach() {
            service = null;
        }
    }

    /**
     * Selectable alarm lengths in minutes; callers turn them into milliseconds as minutes * 60 *
     * 1000 in long arithmetic, so FIVE gives 300000 ms.
     */
    public enum AlarmDuration {
        ONE(1),
        THREE(3),
        FIVE(5),
        SEVEN(7),
        TEN(10),
        FIFTEEN(15),
        TWENTY(20);

        private final int minutes;

        AlarmDuration(int minutes) {
            this.minutes = minutes;
        }

        public int getMinutes() {
            return this.minutes;
        }

        /**
         * Linear lookup by minute count; any unlisted value falls back to FIVE, including the 0
         * default that onCreate reads when nothing was saved.
         */
        public static AlarmDuration fromMinutes(int minutes) {
            for (AlarmDuration value : values()) {
                if (value.getMinutes() == minutes) {
                    return value;
                }
            }
            return FIVE;
        }
    }

    /**
     * Snapshot of a paused session that lets reset be undone; it holds no running flags or
     * per-side start dates, so a restored session comes back with both sides paused.
     */
    private class RecoveryState {
        public Date startDate;
        public Date stoppedDate;
        public long leftElapsedMs;
        public long rightElapsedMs;
        public TextDirection direction;

        public RecoveryState(Date start, Date stop, long left, long right, TextDirection drc) {
            startDate = start;
            stoppedDate = stop;
            leftElapsedMs = left;
            rightElapsedMs = right;
            direction = drc;
        }
    }

    /**
     * Returns the LocalBinder made in onCreate; after onDestroy this is null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MilkTimerService", "onCreate");
        binder = new LocalBinder(this);
        // Settings are read before restoreState runs, because its auto-stop check depends on
        // autoStop and alarmDuration.
        SharedPreferences sp = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        alarmEnabled = sp.getBoolean("enable_alarm", false);
        autoStop = sp.getBoolean("auto_stop", false);
        alarmDuration = AlarmDuration.fromMinutes(sp.getInt("alarm_time", 0));
        AudioAttributes audioAttributes =
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
        // At most three sounds play at once; load returns ids right away while decoding continues,
        // so a play call made before a sound finishes loading may be silent.
        soundPool =
                new SoundPool.Builder()
                        .setAudioAttributes(audioAttributes)
                        .setMaxStreams(3)
                        .build();
        // 効果音のロード
        chickSoundId = soundPool.load(this, R.raw.chick2, 0);
        startSoundId = soundPool.load(this, R.raw.button03a, 0);
        stopSoundId = soundPool.load(this, R.raw.button03b, 0);
        // restoreState may call setRunning(true), which puts the service in the foreground at once
        // when a running session was saved.
        restoreState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        binder.detach();
        binder = null;
        // Only in-process callbacks are dropped here; the AlarmManager broadcast stays scheduled.
        timeoutHandler.removeCallbacksAndMessages(null);
        // Ends the one-second refresh loop so it no longer touches this destroyed service.
        uiHandler.removeCallbacksAndMessages(null);
        // Frees the loaded sounds; playSound must not run after this.
        soundPool.release();
        Log.d("MilkTimerService", "onDestroy");
    }

    /**
     * Handles the left, right and pause actions. A null intent (as on a system restart), a missing
     * action or an unknown action is ignored, and Service's default start mode is returned in
     * every case.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        if (intent.getAction() == null) {
            Log.d("MilkTimerService", "start command with no action");
            return super.onStartCommand(intent, flags, startId);
        }

        final String action = intent.getAction();
        Log.d("MilkTimerService", action);
        switch (action) {
            case "jp.co.mivavio.piyolog.timer.left":
                handleLeftAction();
                break;
            case "jp.co.mivavio.piyolog.timer.right":
                handleRightAction();
                break;
            case "jp.co.mivavio.piyolog.timer.pause":
                handlePauseAction();
                break;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets a wake-up broadcast to MilkTimerBroadcastReceiver at the absolute wall-clock time
     * timeMillis, which is delivered even while the device idles.
     */
    private void registerLocalPush(long timeMillis) {
        Log.d("MilkTimer", "register local push");
        final Context appContext = getBaseContext();
        final Intent intent = new Intent(appContext, MilkTimerBroadcastReceiver.class);
        intent.setAction("jp.co.mivavio.piyolog." + "milktimer");
        // cancelLocalPush rebuilds this same component, action and request code. An equal
        // PendingIntent reuses this one, so a new registration replaces the earlier alarm instead
        // of adding a second.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 298345, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Log.d("MilkTimer", "register intent = " + pendingIntent.toString());
        final AlarmManager alarmMgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

        // From Android 12 exact alarms need a user grant; without it a toast tells the user, and
        // an inexact alarm is set that may fire late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmMgr.canScheduleExactAlarms()) {
            Toast.makeText(appContext, R.string.exact_alarm_is_not_permitted, Toast.LENGTH_LONG).show();
            alarmMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
        } else {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
        }
    }

    /**
     * Rebuilds the in-memory session from the keys that saveState writes. A stored time of 0 or
     * less counts as absent and leaves its date null, and the per-side fields are read only when a
     * running session was saved.
     */
    private void restoreState() {
        // restore running state from shared preferences
        final SharedPreferences sp = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        // setRunning(true) starts the foreground notification before the fields below are read;
        // its first refresh is posted a second later, after they are set.
        setRunning(sp.getBoolean("alarm_running", false));
        if (running) {
            leftTimerRunning = sp.getBoolean("alarm_running_left", false);
            rightTimerRunning = sp.getBoolean("alarm_running_right", false);
            final long stateDate = sp.getLong("alarm_state_date", 0);
            if (stateDate > 0) {
                startDate = new Date(stateDate);
            }
            final long stoppedDateValue = sp.getLong("alarm_state_stopped_date", 0);
            if (stoppedDateValue > 0) {
                stoppedDate = new Date(stoppedDateValue);
            }
            final long leftTimerStartDateValue = sp.getLong("alarm_state_left_timer_date", 0);
            if (leftTimerStartDateValue > 0) {
                leftTimerStartDate = new Date(leftTimerStartDateValue);
            }
            final long rightTimerStartDateValue = sp.getLong("alarm_state_right_timer_date", 0);
            if (rightTimerStartDateValue > 0) {
                rightTimerStartDate = new Date(rightTimerStartDateValue);
            }
            leftElapsedMs = sp.getLong("alarm_state_left_time", 0);
            rightElapsedMs = sp.getLong("alarm_state_right_time", 0);
            // Direction is stored as a float and mapped back through TextDirection.fromValue.
            direction = TextDirection.fromValue(sp.getFloat("alarm_state_direction", 0));

            // Catches a limit that passed while the service was not alive. With FIVE (300000 ms),
            // 240000 ms saved and a run started 120000 ms ago, the total of 360000 ms reaches the
            // limit, and autoStopTimers pauses the side and clamps it to 300000 ms.
            if (autoStop) {
                if (leftTimerRunning) {
                    final long timeoutMs = (long) alarmDuration.getMinutes() * 60 * 1000;
                    // A side already at or past the limit is left as it is.
                    if (leftElapsedMs < timeoutMs) {
                        final long leftLastStartMs = new Date().getTime() - leftTimerStartDate.getTime();
                        final long leftLastTotalMs = leftElapsedMs + leftLastStartMs;
                        if (leftLastTotalMs >= timeoutMs) {
                            autoStopTimers();
                        }
                    }
                }
                if (rightTimerRunning) {
                    final long timeoutMs = (long) alarmDuration.getMinutes() * 60 * 1000;
                    if (rightElapsedMs < timeoutMs) {
                        final long rightLastStartMs = new Date().getTime() - rightTimerStartDate.getTime();
                        final long rightLastTotalMs = rightElapsedMs + rightLastStartMs;
                        if (rightLastTotalMs >= timeoutMs) {
                            autoStopTimers();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the ongoing notification (a tap opens InitialActivity with the ShowTimer extra),
     * moves the service to the foreground, and starts a refresh loop that runs until
     * stopForegroundTimer.
     */
    private void startForegroundTimer() {
        final Intent notificationIntent = new Intent(this, InitialActivity.class);
        notificationIntent.putExtra("ShowTimer", true);
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);

        notificationBuilder = new Notification.Builder(this)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.milk)
                .setColor(ContextCompat.getColor(this, R.color.main_pink))
                .setPriority(Notification.PRIORITY_LOW)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a NotificationManager the service gets neither foreground status nor a
            // refresh loop.
            if (nm == null) {
                return;
            }

            // Android 8 and later need a channel; creating one again with the same id does not
            // duplicate it.
            final NotificationChannel channel = new NotificationChannel(
                    "piyolog_milk_timer_running2",
                    getString(R.string.channel_name_piyolog_milk_timer_running2),
                    NotificationManager.IMPORTANCE_LOW
            );
            nm.createNotificationChannel(channel);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationBuilder.setChannelId("piyolog_milk_timer_running2");
        }

        final Notification notification = notificationBuilder.build();
        // Android 12 can refuse a foreground start from the background. The exception is reported,
        // and the timer and refresh loop still run, only without foreground status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                startForeground(notificationId, notification);
            } catch (ForegroundServiceStartNotAllowedException e) {
                ErrorReporter.log(e);
            }
        } else {
            startForeground(notificationId, notification);
        }

        // The runnable re-posts itself, so there is one tick every 1000 ms, the first one second
        // after start.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateNotification();
                uiHandler.postDelayed(this, 1000);
            }
        }, 1 * 1000);
    }

    /**
     * Adds the open run to leftElapsedMs (60000 ms saved plus a run started 30000 ms ago gives
     * 90000 ms) and records the pause moment. A side that is not running is left untouched, so a
     * second call does nothing.
     */
    public void pauseLeftTimer() {
        if (!leftTimerRunning) {
            return;
        }
        // 一時停止
        leftTimerRunning = false;

        // 停止時に左の経過時間も計算する
        if (leftTimerStartDate != null) {
            // 左の前回のトータル時間に現在までの時間を追加して記録する
            final long leftLastStartMs = new Date().getTime() - leftTimerStartDate.getTime();
            leftElapsedMs += leftLastStartMs;
            leftTimerStartDate = null;
        }
        stoppedDate = new Date();
    }

    /**
     * Right-side mirror of pauseLeftTimer.
     */
    public void pauseRightTimer() {
        if (!rightTimerRunning) {
            return;
        }
        // 一時停止
        rightTimerRunning = false;
        // 停止時に右の経過時間も計算する
        if (rightTimerStartDate != null) {
            // 右の前回からのトータル時間に現在までの時間を追加して記録する
            final long rightLastStartMs = new Date().getTime() - rightTimerStartDate.getTime();
            rightElapsedMs += rightLastStartMs;
            rightTimerStartDate = null;
        }
        stoppedDate = new Date();
    }

    /**
     * Only opens a new run; the collected time stays, so the side resumes from its total. The
     * right side is not paused here.
     */
    private void startLeftTimer() {
        // タイマーの値を記録
        leftTimerRunning = true;
        leftTimerStartDate = new Date();

    }

    private void startRightTimer() {
        // タイマーの値を記録
        rightTimerRunning = true;
        rightTimerStartDate = new Date();
    }

    /**
     * Removes the notification and leaves the foreground, then ends the refresh loop.
     */
    private void stopForegroundTimer() {
        stopForeground(true);
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Reposts the notification under notificationId with fresh text and buttons. It is skipped
     * when no session runs or before startForegroundTimer has built the builder.
     */
    private void updateNotification() {
        if (!isRunning()) {
            return;
        }

        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        // ここでテキストを差し替える
        updateNotificationContent();
        if (notificationBuilder == null) {
            return;
        }
        nm.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Picks buttons by state: one pause button while a side runs, otherwise left and right
     * buttons. Each button is a broadcast to NotificationActionBroadcastReceiver with its own
     * request code, carrying an action string that onStartCommand switches on.
     */
    private void updateNotificationContent() {
        if (notificationBuilder == null) {
            return;
        }
        // Left is checked first, so if both flags were set the left text is shown.
        if (isLeftRunning()) {
            // setContentTitle, setContentTextで変更する
            notificationBuilder.setContentText(getString(R.string.milk_timer_left));
            // 一時停止アクションを設定する
            final Intent pauseButtonIntent = new Intent(this, NotificationActionBroadcastReceiver.class);
            pauseButtonIntent.setAction("jp.co.mivavio.piyolog.timer.pause");
            final int pauseIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            final PendingIntent pauseActionIntent = PendingIntent.getBroadcast(this, 12423, pauseButtonIntent, pauseIntentFlags);
            final Notification.Action pauseAction = new Notification.Action(
                    android.R.drawable.ic_media_pause,
                    getString(R.string.milk_timer_pause),
                    pauseActionIntent
            );
            notificationBuilder.setActions(pauseAction);
        } else if (isRightRunning()) {
            // setContentTitle, setContentTextで変更する
            notificationBuilder.setContentText(getString(R.string.milk_timer_right));
            // 一時停止アクションを設定する
            final Intent pauseButtonIntent = new Intent(this, NotificationActionBroadcastReceiver.class);
            pauseButtonIntent.setAction("jp.co.mivavio.piyolog.timer.pause");
            final int pauseIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            final PendingIntent pauseActionIntent = PendingIntent.getBroadcast(this, 12423, pauseButtonIntent, pauseIntentFlags);
            final Notification.Action pauseAction = new Notification.Action(
                    android.R.drawable.ic_media_pause,
                    getString(R.string.milk_timer_pause),
                    pauseActionIntent
            );
            notificationBuilder.setActions(pauseAction);
        } else {
            // setContentTitle, setContentTextで変更する
            notificationBuilder.setContentText(getString(R.string.milk_timer_pause));
            // 左右ボタンのアクションを設定する
            final Intent leftButtonIntent = new Intent(this, NotificationActionBroadcastReceiver.class);
            leftButtonIntent.setAction("jp.co.mivavio.piyolog.timer.left");
            final int pauseIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            final PendingIntent leftActionIntent = PendingIntent.getBroadcast(this, 5234, leftButtonIntent, pauseIntentFlags);
            final Notification.Action leftAction = new Notification.Action(
                    android.R.drawable.ic_media_previous,
                    getString(R.string.milk_timer_left),
                    leftActionIntent
            );
            final Intent rightButtonIntent = new Intent(this, NotificationActionBroadcastReceiver.class);
            rightButtonIntent.setAction("jp.co.mivavio.piyolog.timer.right");
            final PendingIntent rightActionIntent = PendingIntent.getBroadcast(this, 48344, rightButtonIntent, pauseIntentFlags);
            final Notification.Action rightAction = new Notification.Action(
                    android.R.drawable.ic_media_next,
                    getString(R.string.milk_timer_right),
                    rightActionIntent
            );
            notificationBuilder.setActions(leftAction, rightAction);
        }
        // getLeftRemaining and getRightRemaining return elapsed totals that include any open run.
        final long leftTotalMs = getLeftRemaining();
        final long rightTotalMs = getRightRemaining();
        // Splits milliseconds into minutes and seconds, so 125000 ms gives 2 minutes and 5
        // seconds.
        final int leftMinutes = (int) leftTotalMs / 60 / 1000;
        final int leftSeconds = (int) leftTotalMs / 1000 - leftMinutes * 60;
        final int rightMinutes = (int) rightTotalMs / 60 / 1000;
        final int rightSeconds = (int) rightTotalMs / 1000 - rightMinutes * 60;
        notificationBuilder.setContentTitle(getString(R.string.format_milk_timer_notification, leftMinutes, leftSeconds, rightMinutes, rightSeconds));
    }

    /**
     * Pauses whichever side runs, then overwrites its total with exactly the alarm length, so
     * 312000 ms becomes 300000 ms for FIVE. The result is persisted at once, but the notification
     * is not refreshed here.
     */
    private void autoStopTimers() {
        if (leftTimerRunning) {
            pauseLeftTimer();
            leftElapsedMs = (long) alarmDuration.getMinutes() * 60 * 1000;
        }
        if (rightTimerRunning) {
            pauseRightTimer();
            rightElapsedMs = (long) alarmDuration.getMinutes() * 60 * 1000;
        }
        saveState();
    }

    /**
     * Clears both alarm paths: the AlarmManager broadcast and the in-process callback.
     */
    private void cancelPendingAlarm() {
        cancelLocalPush();
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs from the in-process callback when the running side hits its limit. If auto-stop is on,
     * the sides are paused and clamped; if alarmRinging is set, the service plays the chick sound,
     * vibrates for 300 ms and cancels the broadcast alarm.
     */
    private void onAlarmFired() {
        if (autoStop) {
            autoStopTimers();
        }
        if (alarmRinging) {
            playSound(chickSoundId);
            final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(300);
            cancelLocalPush();
        }
    }

    /**
     * Posts the in-process callback after delayMs and sets the broadcast alarm one second later
     * than that: at time T with a delay of 180000 ms, the broadcast is set for T + 181000 ms.
     */
    private void scheduleAlarm(long delayMs) {
        Handler handler = timeoutHandler;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onAlarmFired();
            }
        }, delayMs);

        final Date alarmDate = new Date();
        long triggerAtMillis = alarmDate.getTime() + delayMs + 1000;
        registerLocalPush(triggerAtMillis);
    }

    /**
     * Every state change calls this, and it always clears old alarms first. The delay is the time
     * left to the limit, so FIVE with 120000 ms elapsed on the left gives 300000 − 120000 = 180000
     * ms. A disabled alarm, no running side, or a side at or past the limit schedules nothing.
     */
    private void rescheduleAlarm() {
        cancelPendingAlarm();
        if (!alarmEnabled) {
            // アラームが有効でないのにカウントするものはない
            return;
        }
        final long delay;
        if (leftTimerRunning) {
            delay = (long) alarmDuration.getMinutes() * 60 * 1000 - getLeftRemaining();
            if (delay <= 0) {
                return;
            }
        } else if (rightTimerRunning) {
            delay = (long) alarmDuration.getMinutes() * 60 * 1000 - getRightRemaining();
            if (delay <= 0) {
                return;
            }
        } else {
            return;
        }
        scheduleAlarm(delay);
    }

    /**
     * Start action from a start command. Unlike toggleLeftTimer it plays no sound, does not pause
     * the right side and does not call setRunning, but it persists the state and refreshes the
     * notification at once.
     */
    private void handleLeftAction() {
        startLeftTimer();
        if (rightElapsedMs > 0) {
            // Direction becomes right-to-left only when the right side already has time.
            direction = TextDirection.RIGHT_TO_LEFT;
        }
        rescheduleAlarm();
        saveState();
        updateNotification();
    }

    private void handleRightAction() {
        startRightTimer();
        // 左から来たボタンは左から右に始まるイベント
        if (leftElapsedMs > 0) {
            direction = TextDirection.LEFT_TO_RIGHT;
        }
        rescheduleAlarm();
        saveState();
        updateNotification();
    }

    /**
     * Pauses whichever side runs, checking left first; when no session is running the command is
     * ignored.
     */
    private void handlePauseAction() {
        if (!isRunning()) {
            // すでに停止しているのであれば無視
            return;
        }
        if (leftTimerRunning) {
            pauseLeftTimer();
        } else if (rightTimerRunning) {
            pauseRightTimer();
        }
        rescheduleAlarm();
        saveState();
        updateNotification();
    }

    /**
     * Plays once at 30 percent volume, only in normal ringer mode and when the milk_timer_sound
     * preference is on, which is its default.
     */
    private void playSound(int soundId) {
        // マナーモードで無いときのみ鳴動する
        final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }

        // 効果音：ON の場合のみを鳴動する
        final SharedPreferences sp = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        if (!sp.getBoolean("milk_timer_sound", true)) {
            return;
        }

        soundPool.play(soundId, 0.3f, 0.3f, 0, 0, 1);
    }

    /**
     * Called by bound clients. It drops any recovery snapshot, stamps the session start on first
     * use, and either pauses the left side or starts it, with a stop or start sound. Then it
     * reschedules the alarm, marks the session running (the first toggle shows the foreground
     * notification) and persists everything.
     */
    public void toggleLeftTimer() {
        savedState = null;
        if (startDate == null) {
            startDate = new Date();
        }

        if (leftTimerRunning) {
            // 停止音
            playSound(stopSoundId);
            pauseLeftTimer();
        } else {
            // 開始音
            playSound(startSoundId);
            // Pausing the right first makes starting the left a switch of sides; pauseRightTimer
            // does nothing if the right is idle.
            pauseRightTimer();
            startLeftTimer();
            // 右から左のほうが先に始まっている場合のみ続けて始まる
            if (rightElapsedMs > 0) {
                direction = TextDirection.RIGHT_TO_LEFT;
            }
        }
        rescheduleAlarm();
        setRunning(true);
        saveState();
    }

    /**
     * Right-side mirror of toggleLeftTimer; direction becomes left-to-right only when the left
     * side already has time.
     */
    public void toggleRightTimer() {
        savedState = null;
        if (startDate == null) {
            startDate = new Date();
        }

        if (rightTimerRunning) {
            // 停止音
            playSound(stopSoundId);
            pauseRightTimer();
        } else {
            // 開始音
            playSound(startSoundId);
            pauseLeftTimer();
            startRightTimer();

            // 左から右のほうが先に始まっている場合のみ続けて始まる
            if (leftElapsedMs > 0) {
                direction = TextDirection.LEFT_TO_RIGHT;
            }
        }
        rescheduleAlarm();
        setRunning(true);
        saveState();
    }

    /**
     * アラームのスケジュールを解除する
     */
    void cancelLocalPush() {
        Log.d("MilkTimer", "cancel local push");
        final Context appContext = getBaseContext();
        final Intent intent = new Intent(appContext, MilkTimerBroadcastReceiver.class);
        intent.setAction("jp.co.mivavio.piyolog." + "milktimer");
        // Rebuilds a PendingIntent equal to the one from registerLocalPush (same component, action
        // and request code), so AlarmManager matches and removes it; the PendingIntent itself is
        // then cancelled.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 298345, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Log.d("MilkTimer", "cancel intent = " + pendingIntent.toString());
        final AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * Writes every persisted field with apply, which returns before the disk write finishes. A
     * null date removes its key, and restoreState reads a missing key back as absent through its 0
     * default.
     */
    private void saveState() {
        final SharedPreferences sp = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("alarm_running", running).putBoolean("alarm_running_left", leftTimerRunning).putBoolean("alarm_running_right", rightTimerRunning);
        if (startDate != null) {
            editor.putLong("alarm_state_date", startDate.getTime());
        } else {
            editor.remove("alarm_state_date");
        }
        if (stoppedDate != null) {
            editor.putLong("alarm_state_stopped_date", stoppedDate.getTime());
        } else {
            editor.remove("alarm_state_stopped_date");
        }
        if (leftTimerStartDate != null) {
            editor.putLong("alarm_state_left_timer_date", leftTimerStartDate.getTime());
        } else {
            editor.remove("alarm_state_left_timer_date");
        }
        if (rightTimerStartDate != null) {
            editor.putLong("alarm_state_right_timer_date", rightTimerStartDate.getTime());
        } else {
            editor.remove("alarm_state_right_timer_date");
        }

        // Direction is stored as a float of its getValue.
        editor.putLong("alarm_state_left_time", leftElapsedMs).putLong("alarm_state_right_time", rightElapsedMs).putFloat("alarm_state_direction", (float) direction.getValue());
        editor.apply();
    }

    /**
     * Pauses both sides so their totals are final, keeps a snapshot for restoreRecoveryState, then
     * clears everything. setRunning(false) drops the foreground notification, and rescheduleAlarm,
     * with no side running, only cancels alarms.
     */
    public void reset() {
        pauseLeftTimer();
        pauseRightTimer();
        // A snapshot is kept only when the session has start and stop dates; the pauses above set
        // the stop date whenever a side was running.
        captureRecoveryState();

        startDate = null;
        leftElapsedMs = 0;
        rightElapsedMs = 0;
        stoppedDate = null;
        leftTimerStartDate = null;
        rightTimerStartDate = null;
        leftTimerRunning = false;
        rightTimerRunning = false;
        setRunning(false);
        direction = TextDirection.NONE_DIRECTION;
        rescheduleAlarm();
        saveState();
    }

    /**
     * Stores the length in minutes under alarm_time and moves a pending alarm to the new length at
     * once.
     */
    public void setAlarmDuration(AlarmDuration duration) {
        alarmDuration = duration;
        final SharedPreferences sp = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putInt("alarm_time", alarmDuration.getMinutes()).apply();
        rescheduleAlarm();
    }

    /**
     * Only stored; it takes effect at the next alarm callback or the next restoreState.
     */
    public void setAutoStop(boolean isAutoStop) {
        autoStop = isAutoStop;
        final SharedPreferences sp = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("auto_stop", autoStop).apply();
    }

    /**
     * Turning it off clears any pending alarm through rescheduleAlarm, and turning it on schedules
     * one for a running side.
     */
    public void setAlarmEnabled(boolean isAlarmEnabled) {
        alarmEnabled = isAlarmEnabled;
        final SharedPreferences sp = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("enable_alarm", alarmEnabled).apply();
        rescheduleAlarm();
    }

    /**
     * An unchanged value does nothing; switching it on removes any notification shown under
     * alarmRequestCode.
     */
    public void setAlarmRinging(boolean ringing) {
        if (alarmRinging == ringing) {
            return;
        }
        alarmRinging = ringing;
        if (alarmRinging) {
            cancelAlarmNotification();
        }
    }

    private void cancelAlarmNotification() {
        final NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(alarmRequestCode);
    }

    /**
     * Elapsed left time including an open run: 60000 ms stored plus a run started 15000 ms ago
     * gives 75000 ms.
     */
    public long getLeftRemaining() {
        if (leftTimerStartDate == null) {
            return leftElapsedMs;
        }
        final Date now = new Date();
        final long diff = now.getTime() - leftTimerStartDate.getTime();
        return leftElapsedMs + diff;
    }

    public long getRightRemaining() {
        if (rightTimerStartDate == null) {
            return rightElapsedMs;
        }
        final Date now = new Date();
        final long diff = now.getTime() - rightTimerStartDate.getTime();
        return rightElapsedMs + diff;
    }

    public AlarmDuration getAlarmDuration() {
        return alarmDuration;
    }

    /**
     * Only transitions act: false to true enters the foreground and true to false leaves it, so
     * repeating the same value changes nothing.
     */
    public void setRunning(boolean isRunning) {
        if (isRunning && !running) {
            // 初めて走り出したのでフォアグラウンドとして起動する
            startForegroundTimer();
        }
        if (!isRunning && running) {
            stopForegroundTimer();
        }
        running = isRunning;
    }

    public boolean isAutoStop() {
        return autoStop;
    }

    public boolean isAlarmEnabled() {
        return alarmEnabled;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isLeftRunning() {
        return leftTimerRunning;
    }

    public boolean isRightRunning() {
        return rightTimerRunning;
    }

    public Date getStartDate() {
        return startDate;
    }

    public TextDirection getDirection() {
        return direction;
    }

    /**
     * Before any pause, returns the current time.
     */
    public Date getStoppedDate() {
        return stoppedDate == null ? new Date() : stoppedDate;
    }

    public boolean hasSavedState() {
        return savedState != null;
    }

    /**
     * Replaces any earlier snapshot; nothing is kept unless both the start and stop dates exist.
     */
    public void captureRecoveryState() {
        savedState = null;
        if (startDate != null && stoppedDate != null) {
            savedState = new RecoveryState(startDate, stoppedDate, leftElapsedMs, rightElapsedMs, direction);
        }
    }

    /**
     * Brings back the snapshot's dates, totals and direction with both sides paused.
     * setRunning(true) runs first so the foreground notification exists, and the snapshot is then
     * discarded, so it can be restored only once.
     */
    public void restoreRecoveryState() {
        if (savedState == null) {
            Log.d("MilkTimer", "no recovery state");
            return;
        }
        Log.d("MilkTimer", "recover");
        setRunning(true);
        startDate = savedState.startDate;
        stoppedDate = savedState.stoppedDate;
        leftElapsedMs = savedState.leftElapsedMs;
        rightElapsedMs = savedState.rightElapsedMs;
        direction = savedState.direction;

        rescheduleAlarm();
        savedState = null;
        saveState();
    }
}
