/*
 * Exercises the calendar screens through the host helper on a 411 by 1400 dp screen. Each test
 * starts with a seeded profile and baby in Realm, notification permission granted and exact alarms
 * allowed, so an item's alarm can be scheduled and can post a notification. One test flips months
 * with the header buttons. The other adds a weekly item with a 10-minute alarm and checks its
 * occurrences and alarm. It then fires the alarm, edits and deletes the item, and checks the model
 * and the scheduled alarms.
 */
package jp.co.mivavio.piyolog.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;


import app.common.Localizer;
import app.model.Baby;
import app.model.BabyProfile;
import app.model.DataManager;
import host.AppHost;
import io.realm.Realm;
import jp.co.mivavio.piyolog.calendar.edit.EditCalendarItemActivity;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Calendar: an item with a time and a weekly repeat is added from the month view, shows on
 * its day and a week later, rings its alarm as a notification, is edited (an existing item needs a
 * title) and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class CalendarTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    @Before
    public void seed() {
        Application app = RuntimeEnvironment.getApplication();
        DataManager.getInstance().initialize(app);
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        BabyProfile profile = new BabyProfile();
        // The profile's name matches the baby's user id, user-1.
        profile.setName("user-1");
        realm.copyToRealm(profile);
        Baby baby = new Baby();
        baby.setBabyId("baby-1");
        baby.setUserId("user-1");
        baby.setNickname("Hana");
        realm.copyToRealm(baby);
        realm.commitTransaction();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @Test
    public void monthButtonsMoveBackAndForward() {
        host.launch(CalendarActivity.class);
        LocalDate today = LocalDate.now();
        for (String button : new String[]{"month_header_previous_month_button", "month_header_next_month_button", "month_header_next_month_button"}) {
            // Under Robolectric this advances the simulated clock one second before each click.
            android.os.SystemClock.sleep(1000);
            host.click(button);
        }
        // Previous, then next twice, ends one month ahead: starting in March gives February, then
        // March, then April, which is March plus one.
        LocalDate next = today.plusMonths(1);
        assertEquals(Localizer.getInstance().formatYearMonth(next.getYear(), next.getMonthValue()),
                ((TextView) host.find("month_header_text")).getText().toString());
    }

    @Test
    public void weeklyCheckupIsAddedRemindedEditedAndDeleted() {
        Application app = RuntimeEnvironment.getApplication();
        CalendarActivity calendar = (CalendarActivity) host.launch(CalendarActivity.class);
        LocalDate today = LocalDate.now();
        assertEquals(Localizer.getInstance().formatYearMonth(today.getYear(), today.getMonthValue()),
                ((TextView) host.find("month_header_text")).getText().toString());

        host.click("month_action_button");
        host.click("month_add_button");
        EditCalendarItemActivity edit = (EditCalendarItemActivity) host.current();
        host.type("calendar_row_edit", "Checkup");
        // The 8th of the current month, a day every month has.
        LocalDate day = today.withDayOfMonth(8);
        // Calls the start-date listener directly with null to open the date picker that pickDate
        // then fills.
        edit.getStartDateListener().invoke(null);
        host.pickDate(day.getYear(), day.getMonthValue(), 8);
        edit.getStartTimeListener().invoke(null);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 10:00, so a 10-minutes-before alarm falls at 9:50.
        time.updateTime(10, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.tap("Repeat");
        host.tap("Every week");
        host.tap("Alarm");
        host.tap("10 minutes before");
        host.click("done_button");

        assertSame(calendar, host.current());
        CalendarViewModel model = calendar.getViewModel();
        assertEquals("Checkup", model.occurrences(day).get(0).getEvent().getTitle());
        // A weekly repeat yields one occurrence seven days later and none on the following day.
        assertEquals(1, model.occurrences(day.plusWeeks(1)).size());
        assertTrue(model.occurrences(day.plusDays(1)).isEmpty());
        assertTrue(host.texts().contains("Checkup"));

        // The next occurrence's alarm is set 10 minutes before it; firing it posts the notification.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        // Only the minute is compared, so which occurrence the alarm is for does not matter.
        assertEquals(50, java.time.Instant.ofEpochMilli(alarm.getTriggerAtMs()).atZone(java.time.ZoneId.systemDefault()).getMinute());
        shadowOf(alarms).fireAlarm(alarm);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Settles the host up to 100 times until the fired alarm results in a posted notification.
        for (int i = 0; i < 100 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            host.settle();
        }
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Checkup", posted.extras.getString(Notification.EXTRA_TITLE));

        // Edit from the day's list: an existing item can't be saved without a title.
        host.tap("Checkup");
        // Rows in the day's list end with two spaces and the title; the whole row text is found by
        // that suffix and tapped.
        String row = host.texts().stream().filter(t -> t.endsWith("  Checkup")).findFirst().get();
        host.tap(row);
        host.tap("Edit");
        edit = (EditCalendarItemActivity) host.current();
        host.type("calendar_row_edit", "");
        // With the title cleared, done is disabled for an existing item.
        assertFalse(host.find("done_button").isEnabled());
        host.type("calendar_row_edit", "Checkup 2");
        host.click("done_button");
        // The renamed title also shows on the occurrence a week later.
        assertEquals("Checkup 2", model.occurrences(day.plusWeeks(1)).get(0).getEvent().getTitle());

        row = host.texts().stream().filter(t -> t.endsWith("  Checkup 2")).findFirst().get();
        host.tap(row);
        host.tap("Delete");
        assertTrue(model.occurrences(day).isEmpty());
        // Deleting the item leaves no alarm scheduled.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
