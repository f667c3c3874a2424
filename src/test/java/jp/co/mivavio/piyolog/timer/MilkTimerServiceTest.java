/*
 * Drives MilkTimerService directly on a Robolectric ServiceController, without binding, and reads
 * its state through its getters, the shadowed AlarmManager and the preferences. The first test
 * follows a left-side session from start, through a pause from the notification, to reset and
 * restore. The second checks that enabling the alarm schedules it at the chosen duration from
 * start, and that disabling it clears it. Real Thread.sleep calls let wall-clock time pass for the
 * elapsed-time checks.
 */
package jp.co.mivavio.piyolog.timer;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Feeding timer: the service runs a side, shows its foreground notification, takes the
 * notification's pause button, schedules the alarm and resets, keeping its state in "PiyoLogData".
 */
@RunWith(RobolectricTestRunner.class)
public class MilkTimerServiceTest {

    @Test
    public void leftSideRunsPausesFromTheNotificationAndResets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MilkTimerService> controller = Robolectric.buildService(MilkTimerService.class).create();
        MilkTimerService service = controller.get();
        assertFalse(service.isRunning());

        // Starting a side puts the service in the foreground, so the shadow records its
        // notification.
        service.toggleLeftTimer();
        assertTrue(service.isRunning());
        assertTrue(service.isLeftRunning());
        Notification running = shadowOf(service).getLastForegroundNotification();
        assertNotNull(running);
        SharedPreferences prefs = app.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        // The running flag is persisted as soon as the side starts.
        assertTrue(prefs.getBoolean("alarm_running_left", false));

        Thread.sleep(30);
        // The value grows with elapsed time: it is at least 30 after a 30 ms sleep.
        assertTrue(service.getLeftRemaining() >= 30);

        // The notification's pause button goes through the receiver to the service.
        new NotificationActionBroadcastReceiver().onReceive(app, new Intent("jp.co.mivavio.piyolog.timer.pause"));
        // The receiver does not pause the timer itself. It starts the service with the same
        // action, which the test delivers by hand through startCommand.
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals("jp.co.mivavio.piyolog.timer.pause", forwarded.getAction());
        controller.withIntent(forwarded).startCommand(0, 1);
        assertFalse(service.isLeftRunning());
        // Paused still counts as running overall: the session lasts until reset.
        assertTrue(service.isRunning());
        long elapsed = service.getLeftRemaining();
        Thread.sleep(20);
        // The value is frozen while paused: two reads 20 ms apart match.
        assertEquals(elapsed, service.getLeftRemaining());

        service.reset();
        assertFalse(service.isRunning());
        assertEquals(0, service.getLeftRemaining());
        // reset clears the live values but keeps a saved copy, which restoreRecoveryState brings
        // back with the paused elapsed time.
        assertTrue(service.hasSavedState());
        service.restoreRecoveryState();
        assertEquals(elapsed, service.getLeftRemaining());
    }

    @Test
    public void alarmIsScheduledForTheRemainingMinutes() {
        Application app = RuntimeEnvironment.getApplication();
        MilkTimerService service = Robolectric.buildService(MilkTimerService.class).create().get();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        service.setAlarmDuration(MilkTimerService.AlarmDuration.THREE);
        service.setAlarmEnabled(true);
        // No alarm exists before a side starts, even with alarms enabled.
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        long before = System.currentTimeMillis();
        service.toggleRightTimer();
        assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        // For example, a start at time t must trigger between t + 180000 ms and now + 181000 ms.
        long at = shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs();
        // three minutes of feeding plus the one-second margin
        assertTrue(at >= before + 3 * 60 * 1000 && at <= System.currentTimeMillis() + 3 * 60 * 1000 + 1000);
        // The chosen duration is persisted in minutes: THREE stores 3.
        assertEquals(3, app.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).getInt("alarm_time", 0));

        service.toggleRightTimer();
        service.setAlarmEnabled(false);
        // After the side is toggled again and alarms are turned off, no alarm remains scheduled.
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }
}
