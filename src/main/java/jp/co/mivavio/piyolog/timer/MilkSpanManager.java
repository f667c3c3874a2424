/*
 * Schedules a per-baby reminder alarm, a set span after a baby's event. Each baby's span (hours
 * and minutes) and next fire date are kept in settings under keys ending in "-" plus the baby id.
 * A fire date is the event time rounded down to a 5-minute mark plus the span, and it is handed to
 * AlarmManager as a broadcast to MilkSpanBroadcastReceiver. init must run first: it sets the
 * context every other method uses, runs a one-time migration of the old global span, and registers
 * for synced events that drive onNewEvents. The display helpers and the dialog read the same
 * stored values.
 */
package jp.co.mivavio.piyolog.timer;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.image.SyncApiClient;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.mivavio.piyolog.AppController;
import jp.co.mivavio.piyolog.R;

import app.model.BabyEvent;
import app.model.DataManager;
import app.model.Baby;

public class MilkSpanManager implements SyncApiClient.NewEventsListener {

    /**
     * Used by both scheduling and cancelling, so the PendingIntents match; Android matches them on
     * action, component and request code, not on extras.
     */
    private final String milkSpanAction = "jp.co.mivavio.piyolog.milkspan";
    /**
     * Once this flag is true, migrateMilkSpan returns at once.
     */
    private final String migrationKey = "migrate_milk_span_for_baby";
    /**
     * Null until init runs, so every settings, alarm or notification call needs init first.
     */
    private Context context;
    /**
     * Told only when onNewEvents set at least one alarm.
     */
    private Listener listener;

    public interface Listener { void onChanged(); }

    public MilkSpanManager() {

    }

    /**
     * Cancels the alarm under the fixed request code 12735 that the migration clears;
     * FLAG_UPDATE_CURRENT finds or builds a matching PendingIntent, which is then cancelled both
     * in AlarmManager and on itself.
     */
    private void cancelAlarm() {
        Intent existingIntent = new Intent(context, MilkSpanBroadcastReceiver.class);
        existingIntent.setAction(milkSpanAction);
        PendingIntent existingAlarm = PendingIntent.getBroadcast(context, 12735, existingIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
            alarmManager.cancel(existingAlarm);
        existingAlarm.cancel();
    }

    /**
     * Reads the old global keys with no baby suffix, used only by the migration; absent values
     * read as 0.
     */
    private long loadFireDate() {
        return app.common.AppSettings.getLong(context, "milk_span_fire_date", 0);
    }
    private int getSavedHour() { return app.common.AppSettings.getInt(context, "milk_span_hour", 0); }
    private int getSavedMinute() { return app.common.AppSettings.getInt(context, "milk_span_minute", 0); }

    private void migrateMilkSpan() {
        if (app.common.AppSettings.getBoolean(context, migrationKey, false))
            return;                 // Already migrated?
        // The flag is set before the work, so a run that stops partway is not retried.
        app.common.AppSettings.putBoolean(context, migrationKey, true);

        // cancel alarm so we don't get one for 12735 (the default code)
        cancelAlarm();

        // Move the old global milk span to a single baby
        int hour = getSavedHour();
        int minute = getSavedMinute();
        long fireDate = loadFireDate();
        Baby firstBaby = null;
        // Keeps the baby with the largest birthday value; ties go to the later one because of <=,
        // e.g. values 100, 200, 200 pick the third.
        for (Baby baby : DataManager.getInstance().getBabies(context)) {
            if (firstBaby == null || firstBaby.getBirthdayValue() <= baby.getBirthdayValue())
                firstBaby = baby;
        }
        // With no babies the flag is already set, so the old values are never moved.
        if (firstBaby == null)
            return;
        // A 0:00 span means "no span", so only a real span is copied.
        if (hour != 0 || minute != 0) {
            setHour(firstBaby, hour);
            setMinute(firstBaby, minute);
        }
        if (fireDate != 0) {
            // setFireDate also schedules the alarm for this time.
            setFireDate(firstBaby, fireDate);
        }
    }

    private void scheduleAlarm(Baby eb, long time) {
        Log.d("MilkSpanManager", "register push");
        // The nickname extra is for the receiver; FLAG_UPDATE_CURRENT replaces the extras of an
        // existing PendingIntent with the same request code.
        Intent i = new Intent(context, MilkSpanBroadcastReceiver.class);
        i.setAction(milkSpanAction);
        i.putExtra("nickname", eb.getNicknameValue());
        PendingIntent pi = PendingIntent.getBroadcast(context, getRequestCode(eb), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // On Android 12 and later without exact-alarm permission, the user is warned and an
        // inexact alarm is set instead, which may fire later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            Toast.makeText(context, R.string.exact_alarm_is_not_permitted, Toast.LENGTH_LONG).show();
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
        }
        else
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
    }

    // Singleton
    public static MilkSpanManager getInstance() {
        // The single instance is held by AppController.
        return AppController.getMilkSpanManager();
    }

    /**
     * Set fireDate for entry to lastEventTime + span, with lastEventTime rounded down to 5-minute intervals
     * @return true if alarm set
     */
    public boolean scheduleAlarmFor(Baby eb, Calendar lastEventTime)
    {
        int hour = getHour(eb);
        int minute = getMinute(eb);

        if (hour == 0 && minute == 0)
            return false;

        // The passed Calendar is changed in place by the rounding below; null means now.
        Calendar c = lastEventTime;
        if (c == null)
            c = Calendar.getInstance();
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        // Integer division rounds down, e.g. minute 7 becomes 7 / 5 * 5 = 5.
        c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) / 5 * 5);

        // The long cast keeps hour * 3,600,000 from overflowing int. Example: event 10:07:42 with
        // a 2 h 30 m span rounds to 10:05 and gives 12:35.
        long at = c.getTimeInMillis() + (((long) hour) * 60 * 60 * 1000);
        at += minute * 60L * 1000;

        // Make sure it's at least 5 minutes from now()
        Date now = new Date();
        // A time in the past or under 5 minutes away is refused, and the stored fire date is left
        // as it was.
        if (at < (now.getTime() + (5 * 60 * 1000)))
            return false;

        setFireDate(eb, at);
        return true;
    }

    // React to new events and check whether we need to reschedule alarms.
    // Deleted events are skipped and do not clear out an existing fireDate.
    @Override
    public void onNewEvents(List<BabyEvent> events) {
        // Sorts the caller's list in place, oldest first; comparing signs avoids casting a long
        // difference to int.
        events.sort(new Comparator() {
            private int compareEvents(BabyEvent lhs, BabyEvent rhs) {
                long diff = lhs.getDateTime2Value() - rhs.getDateTime2Value();
                if (diff == 0) {
                    return 0;
                } else if ( diff < 0 ) {
                    return -1;
                } else {
                    return 1;
                }
            }
            @Override
            public int compare(Object a, Object b) {
                return compareEvents((BabyEvent)a, (BabyEvent)b);
            }
        });
        // Baby id to the fire time worked out for that baby's last kept event.
        Map<String, Long> lastEventTimes = new HashMap<>();
        boolean didSchedule = false;
        for (BabyEvent be : events) {
            if (be.isDeletedFlag())
                continue;
            Baby eb = be.getEventManager();
            Calendar eventTime = Calendar.getInstance();
            eventTime.setTime(be.getDateTime2Date());
            // Events are sorted oldest first, and lastEventTime holds the previous fire time for
            // this baby. An event more than an hour before that fire time is skipped.
            Long lastEventTime = lastEventTimes.get(eb.getBabyIdValue());
            // Example with a 3 h span: an event at 10:00 gives 13:00; an event at 11:30 is 1.5 h
            // before that and is skipped; one at 12:30 is 0.5 h before and moves the alarm to
            // 15:30.
            if (lastEventTime != null && lastEventTime > 0 && lastEventTime - eventTime.getTime().getTime() > 1*60*60*1000 )
                continue;
            // Rounds eventTime in place; scheduleAlarmFor then rounds it again, which changes
            // nothing.
            long fireTime = computeFireTime(eb, eventTime);
            if (fireTime == 0)
                continue;       // no span for this baby
            if (scheduleAlarmFor(eb, eventTime))
                didSchedule = true;
            // Recorded even when scheduleAlarmFor refused the time for being too soon.
            lastEventTimes.put(eb.getBabyIdValue(), fireTime);
        }
        if (didSchedule && this.listener != null)
            this.listener.onChanged();
    }

    /**
     * Builds the same action, component and per-baby request code as scheduleAlarm, so it finds
     * that baby's alarm.
     */
    void cancelAlarmFor(Baby eb) {
        Intent existingIntent = new Intent(context, MilkSpanBroadcastReceiver.class);
        existingIntent.setAction(milkSpanAction);

        PendingIntent existingAlarm = PendingIntent.getBroadcast(context, getRequestCode(eb), existingIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
            alarmManager.cancel(existingAlarm);
        existingAlarm.cancel();
    }

    /**
     * Sets up the manager; new events from data sync trigger onNewEvents(), which reschedules alarms.
     */
    public void init(Context context) {
        this.context = context;
        // Removes any reminder notification already on screen.
        cancelNotification();
        // Migrate the old global milk span to a single baby
        // Watch for new events to keep the milk timer updated...
        migrateMilkSpan();
        SyncApiClient.getInstance().setEventsListener(this);
    }

    public void cancelNotification() {
        // Uses the worker's notification id, so the notification it posted is the one removed.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(MilkSpanNotificationWorker.Companion.getNotificationId());
    }

    // Next feed time
    public long getFireDate(Baby eb) {
        // A null baby reads as 0, which callers treat as no fire date.
        if (eb == null)
            return 0;
        return app.common.AppSettings.getLong(this.context, "milk_span_fire_date" + "-" + eb.getBabyIdValue(), 0);
    }

    public String formatTimeUntil(Baby eb) {
        long fireDate = getFireDate(eb);

        // Rounds now up to the next 5-minute mark. Only the minute is checked, so 10:05:40 stays
        // 10:05. Example: now 10:07 becomes 10:10, and a fire date of 12:35 gives 145 minutes,
        // shown as 2 h 25 m.
        Calendar today = new GregorianCalendar();
        boolean needsAdjustForFiveMin = (today.get(Calendar.MINUTE) % 5) != 0;

        today.set(Calendar.MILLISECOND, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MINUTE, today.get(Calendar.MINUTE) / 5 *5); // Zero based
        if (needsAdjustForFiveMin)
            today.add(Calendar.MINUTE, 5);

        long msDiff = fireDate - today.getTimeInMillis();
        int diff = 0;
        diff = (int) (fireDate - today.getTimeInMillis()) / (60*1000);

        Log.d("MilkSpanManager", "minutes:" + msDiff);
        int hours = diff / 60; // since both are ints, you get an int
        int minutes = diff - (hours*60);
        // A difference of zero minutes is shown as the "soon" string.
        if ( hours == 0 && minutes == 0 )
            return AppController.getInstance().getWrappedContext().getString(R.string.milk_span_manager_soon);
        else if ( hours == 0 )
            return AppController.getInstance().getWrappedContext().getString(R.string.format_minute_after, minutes);
        else if ( minutes == 0 )
            return AppController.getInstance().getWrappedContext().getString(R.string.format_hour_after, hours);
        else
            return AppController.getInstance().getWrappedContext().getString(R.string.format_time_after, hours, minutes);
    }

    public String formatFireTime(Baby eb) {
        long fireDate = getFireDate(eb);
        String rv;
        // Both an unset date and a past date show the "none" string.
        if ( fireDate == 0)
            rv = AppController.getInstance().getWrappedContext().getString(R.string.milk_span_manager_none);
        else if (fireDate < (new Date()).getTime())
            rv = AppController.getInstance().getWrappedContext().getString(R.string.milk_span_manager_none);
        else {
            Date date = new Date(fireDate);
            // Use device time format
            java.text.DateFormat dateFormat = DateFormat.getTimeFormat(context);
            rv = dateFormat.format(date);
        }
        return rv;
    }

    /**
     * Unlike getFireDate, a null baby is not checked here.
     */
    public int getHour(Baby eb) {
        return app.common.AppSettings.getInt(this.context, "milk_span_hour" + "-" + eb.getBabyIdValue(), 0);
    }

    public int getMinute(Baby eb) {
        return app.common.AppSettings.getInt(this.context, "milk_span_minute" + "-" + eb.getBabyIdValue(), 0);
    }

    public String formatSpan(Baby eb) {
        int hours =  getHour(eb);
        int minutes = getMinute(eb);
        String rv;

        if ( hours == 0 && minutes == 0 )
            rv = AppController.getInstance().getWrappedContext().getString(R.string.milk_span_manager_none);
        else if ( hours == 0 )
            rv = AppController.getInstance().getWrappedContext().getString(R.string.format_minute, minutes);
        else if ( minutes == 0 )
            rv = AppController.getInstance().getWrappedContext().getString(R.string.format_hour, hours);
        else
            rv = AppController.getInstance().getWrappedContext().getString(R.string.format_time, hours, minutes);
        return rv;
    }

    public boolean isScheduled(Baby eb) {
        long fireDate = getFireDate(eb);
        if ( fireDate == 0 )
            return false;
        else if (fireDate < (new Date()).getTime())
            return false;
        return true;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setHour( Baby eb, int hours ) {
        // Written straight to the "PiyoLogData" preferences with apply, which saves in the
        // background.
        SharedPreferences settings = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("milk_span_hour" + "-" + eb.getBabyIdValue(), hours);
        editor.apply();
    }

    public void setMinute( Baby eb, int minutes) {
        SharedPreferences settings = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("milk_span_minute" + "-" + eb.getBabyIdValue(), minutes);
        editor.apply();
    }

    /**
     * Only stores the span; the stored fire date and any alarm are left as they are.
     */
    public void setSpan(Baby eb, int hours, int minutes) {
        setHour( eb, hours );
        setMinute(eb, minutes);
    }

    // NOTE: cancels if fireDate is 0
    public void setFireDate(Baby eb, long fireDate) {
        Log.d("Set Fire Date", new Date(fireDate).toString());
        SharedPreferences settings = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("milk_span_fire_date" + "-" + eb.getBabyIdValue(), fireDate);
        editor.apply();
        // Zero cancels this baby's alarm; any other value schedules it, replacing the previous
        // one.
        if ( fireDate == 0 ) {
            cancelAlarmFor(eb);
        } else
            scheduleAlarm(eb, fireDate);
    }

    /**
     * True when a span is set and either no fire date is stored or it is under an hour away, past
     * dates included. Example: a fire date 40 minutes ahead gives true, and 2 hours ahead gives
     * false.
     */
    public boolean isAlarmImminent(Baby eb) {
        int hours =  getHour(eb);
        int minutes = getMinute(eb);

        if (hours == 0 && minutes == 0)
            return false;

        long fireDate = getFireDate(eb);

        if ( fireDate == 0 )
            return true;
        return (fireDate - (new Date().getTime())) < (60 * 60 * 1000);
    }

    public int getRequestCode(Baby eb) {

        // Uses the text after the last "-" of the baby id. A last part that is not a long throws
        // NumberFormatException.
        String[] parts = eb.getBabyIdValue().split("-");
        if ( parts.length < 1 ) {
            return (int) 12735;
        }
        long babyId = Long.parseLong(parts[parts.length - 1]);
        // Keeps the last nine digits so the sum fits an int. Example: 1234567890123 gives
        // 567890123, and the request code is 567902858.
        int dig = (int)(babyId % 1000000000);
        return 12735 + dig;
    }

    // Fire time for the given event time, without scheduling anything
    public long computeFireTime(Baby eb, Calendar lastEventTime) {
        int hours = getHour(eb);
        int minutes = getMinute(eb);

        if (hours == 0 && minutes == 0)
            return 0;

        Calendar c = lastEventTime;
        if (c == null)
            c = Calendar.getInstance();
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) / 5 * 5); // Zero based

        long at = c.getTimeInMillis() + (((long) hours) * 60 * 60 * 1000);
        at += minutes * 60L * 1000;
        return at;
    }

    /**
     * Asks about the next reminder for one baby. The listener and baby live only in fields set by
     * newInstance, not in arguments.
     */
    public static class MilkSpanDialogFragment extends DialogFragment {

        public interface MilkSpanDialogListener {
            void onAccept();
            void onEdit();
            void onDisable();
        }

        private MilkSpanDialogListener listener;
        private Baby entry;

        public static MilkSpanDialogFragment newInstance(Baby entry, MilkSpanDialogListener listener) {
            MilkSpanDialogFragment frag = new MilkSpanDialogFragment();
            frag.listener = listener;
            frag.entry = entry;
            return frag;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Dropped on detach, so the buttons never call into a host that has gone.
            this.listener = null;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // With no baby the fragment dismisses itself but still returns an empty dialog.
            if ( this.entry == null)
                dismiss();
            else {
                builder.setTitle(getString(R.string.milk_span_manager_next_milk_title_format, entry.getNicknameValue()));
                builder.setMessage(getString(R.string.format_milk_span_alarm_message, MilkSpanManager.getInstance().formatFireTime(entry)));

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (listener != null)
                            listener.onAccept();
                    }
                });

                builder.setNeutralButton(R.string.milk_span_manager_edit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (listener != null)
                            listener.onEdit();
                    }
                });

                builder.setNegativeButton(R.string.milk_span_manager_no_alarm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Storing 0 cancels this baby's alarm before the listener is told.
                        MilkSpanManager.getInstance().setFireDate(entry, 0);
                        if (listener != null)
                            listener.onDisable();
                    }
                });
            }
            return builder.create();
        }

    }
}
