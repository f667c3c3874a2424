/*
 * Tests the recent-event widget configuration activities through Robolectric's shadow
 * AppWidgetManager. Each test stores a baby with AppHost.storeBaby, creates a widget id and starts
 * the configuration activity with that id in EXTRA_APPWIDGET_ID. The tests then read the outcome
 * from the shared "jp.co.mivavio.piyolog.widget.RecentEventWidget" preferences, from the
 * activity's views, from the shadow widget view or from the shadow AlarmManager. Both widget
 * variants keep their settings in that one preferences file, keyed by widget id.
 */
package jp.co.mivavio.piyolog.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import host.AppHost;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;


import app.widget.EventCategory;
import jp.co.mivavio.piyolog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Widgets: a widget placed for the first time is set up for the selected baby. */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureTest {

    @Test
    public void aNewWidgetGetsTheSelectedBaby() {
        Context app = RuntimeEnvironment.getApplication();
        // The baby stored here is expected under the id "baby-1" below.
        AppHost.storeBaby(120);
        // The host's part: the launcher places each widget, then opens its configuration.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The shadow gives each created widget its own id, so the two preference keys below are
        // distinct.
        int first = widgets.createWidget(RecentEventWidget.class, R.layout.recent_event_widget);
        int second = widgets.createWidget(RecentEventWidget2.class, R.layout.recent_event_widget2);
        Robolectric.buildActivity(RecentEventWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first)).setup();
        Robolectric.buildActivity(RecentEventWidgetConfigureActivity2.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, second)).setup();
        android.content.SharedPreferences prefs = app.getSharedPreferences("jp.co.mivavio.piyolog.widget.RecentEventWidget", 0);
        assertEquals("baby-1", prefs.getString("appwidget_baby_id_" + first, null));
        assertEquals("baby-1", prefs.getString("appwidget_baby_id_" + second, null));
    }

    @Test
    public void aWidgetWhoseBabyWasDeletedListsTheBabies() {
        Context app = RuntimeEnvironment.getApplication();
        AppHost.storeBaby(120);
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(RecentEventWidget.class, R.layout.recent_event_widget);
        // commit writes synchronously, so the unknown baby id is already in place when the
        // activity reads it.
        app.getSharedPreferences("jp.co.mivavio.piyolog.widget.RecentEventWidget", 0).edit()
                .putString("appwidget_baby_id_" + id, "baby-gone").commit();
        RecentEventWidgetConfigureActivity screen = Robolectric.buildActivity(RecentEventWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // With one baby stored, the list offers exactly that one entry.
        assertEquals(1, ((android.widget.ListView) screen.findViewById(R.id.appwidget_baby_list)).getAdapter().getCount());
    }

    @Test
    public void aWidgetWhoseFetchCannotStartStillRefreshesAndShowsTheMedicineIcon() {
        Context app = RuntimeEnvironment.getApplication();
        AppHost.storeBaby(120);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(RecentEventWidget2.class, R.layout.recent_event_widget2);
        // Puts MEDICINE into slot 0, whose icon is later read from meal_icon_image_view.
        RecentEventWidgetConfigureActivity2.WidgetPrefs.saveEventCategory(app, id, 0, EventCategory.MEDICINE);
        // No user is signed up, so the stale sync's fetch does not start.
        Robolectric.buildActivity(RecentEventWidgetConfigureActivity2.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A minute on (the last request long past), the refresh timer fires; the fetch again cannot start.
        app.getSharedPreferences("jp.co.mivavio.piyolog.widget.RecentEventWidget", 0).edit()
                .putLong("widget_request_date_" + id, 0).commit();
        alarms.fireAlarm(refreshAlarm(alarms));
        // Idling the main looper runs the work that the fired alarm posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A refresh alarm is still found after firing, which shows that the next refresh was
        // scheduled again.
        assertNotNull("the next refresh is scheduled", refreshAlarm(alarms));
        android.widget.ImageView icon = shadowOf(manager).getViewFor(id).findViewById(R.id.meal_icon_image_view);
        assertNotNull("the medicine slot shows its icon", icon.getDrawable());
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets RecentEventWidget2's
     * component, or null if there is none. Alarms without an operation or without a component are
     * skipped.
     */
    private static org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm refreshAlarm(org.robolectric.shadows.ShadowAlarmManager alarms) {
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent fired = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (fired != null && fired.getComponent() != null
                    && RecentEventWidget2.class.getName().equals(fired.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }
}
