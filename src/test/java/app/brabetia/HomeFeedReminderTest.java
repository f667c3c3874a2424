/*
 * Robolectric tests of the next-feed reminder, run against a local ApiServer that the class starts
 * once and passes to the app through the "api.server.url" system property. The first test goes
 * through onboarding by clicking ids with AppHost, records formula feeds from home and fires the
 * reminder alarm by hand. The second hands two babies' events to MilkSpanManager in one call. The
 * third recreates the interval screen while its dialog is open.
 */
package app.brabetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.startup.InitializationProvider;

import app.common.Localizer;
import app.model.Baby;
import app.model.DataManager;
import host.AppHost;
import jp.co.mivavio.piyolog.InitialActivity;
import jp.co.mivavio.piyolog.food.FoodListActivity;
import jp.co.mivavio.piyolog.search.SearchActivity;
import jp.co.mivavio.piyolog.timer.MilkSpanBroadcastReceiver;
import jp.co.mivavio.piyolog.timer.MilkSpanManager;
import server.ApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Home's Search and Food list buttons open their screens; a formula feed recorded from home's
 * buttons sets the next-feed reminder (jobs 3, 7, 13, 15), a feed for an earlier day keeps the day
 * logs in date order, and the reminder's alarm posts its notification through WorkManager.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedReminderTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start();
        // Set before any test runs, so the app's requests reach the local server.
        System.setProperty("api.server.url", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        // Cleared before stopping, so later test classes do not see the address of a stopped
        // server.
        System.clearProperty("api.server.url");
        server.stop();
    }

    @Test
    public void homeButtonsAndAFeedSetTheNextFeedReminder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes at once, before launch; the test later clicks food_list_button.
        app.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).edit().putBoolean("enable_food_list", true).commit();
        AppHost host = new AppHost();
        host.launch(InitialActivity.class);
        // Steps through the first onboarding screens in order; each id must be on the current
        // screen when it is clicked.
        for (String id : new String[]{"button_start", "button_skip", "button_agree", "button_next"}) host.click(id);
        host.type("nickname_edit_text", "Hana");
        host.click("button_next");
        host.click("woman_radio_button");
        host.click("button_next");
        host.click("button_birth");
        host.pickDate(2026, 10, 1);
        // Registers the baby and skips the remaining screens, leaving home in front.
        for (String id : new String[]{"button_register", "button_next", "button_next", "button_next", "button_skip"}) host.click(id);

        host.click("search_button");
        assertEquals(SearchActivity.class, host.current().getClass());
        // back() returns to home so the next button can be clicked.
        host.back();
        host.click("food_list_button");
        assertEquals(FoodListActivity.class, host.current().getClass());
        host.back();

        Baby baby = DataManager.getInstance().getSelectedBaby(app);
        // The baby needs a feeding span for a recorded feed to schedule a reminder.
        MilkSpanManager.getInstance().setSpan(baby, 6, 0);
        // The 12-hour clock picker reads back an evening hour as morning under Robolectric.
        Localizer.getInstance().use24HourFormat = true;
        // Taps go by visible text: the feed type, OK on the time, then the amount.
        host.tap("Formula");
        host.tap("OK");
        host.tap("40ml");
        assertTrue(MilkSpanManager.getInstance().isScheduled(baby));
        DialogFragment alert = (DialogFragment) ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag("MilkSpanAlert");
        assertNotNull(alert);

        // A feed for the day before is kept in date order among the day logs (search's period).
        host.tap("OK");
        // prev_day_button moves home to the day before, and the same three taps record a feed
        // there.
        host.click("prev_day_button");
        host.tap("Formula");
        host.tap("OK");
        host.tap("40ml");
        io.realm.RealmList<app.model.DiaryEntry> days = baby.getDailyRecordList();
        // Oldest first: the first day log must be earlier than the last.
        assertTrue(days.get(0).getDate() < days.get(days.size() - 1).getDate());

        // The host's part: the system creates the manifest's start-up provider at process start.
        Robolectric.setupContentProvider(InitializationProvider.class);
        // The reminder's alarm fires.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // The saved intent shows which receiver each pending alarm targets; only the
            // reminder's alarms are sent.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MilkSpanBroadcastReceiver.class.getName())) {
                alarm.operation.send();
            }
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted later, so the loop waits up to 100 rounds of 50 ms, idling
        // the main looper each time.
        for (int i = 0; i < 100 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The text carries the nickname typed during onboarding.
        assertEquals("It is time for Hana's next feed.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void syncedFeedsOfTwoBabiesEachSetTheirReminder() {
        // hanaFeed below carries "baby-1", the id this test relies on storeBaby giving Hana.
        Baby hana = host.AppHost.storeBaby(120);
        io.realm.Realm realm = DataManager.getInstance().getRealm();
        Baby ken = new Baby();
        ken.setBabyId("baby-2");
        ken.setNickname("Ken");
        // copyToRealm needs an open write transaction.
        realm.beginTransaction();
        realm.copyToRealm(ken);
        realm.commitTransaction();
        MilkSpanManager manager = MilkSpanManager.getInstance();
        manager.setSpan(hana, 3, 0);
        manager.setSpan(ken, 3, 0);
        // A sync brings Hana's feed of an hour ago and Ken's feed of now.
        long now = System.currentTimeMillis();
        app.model.BabyEvent hanaFeed = new app.model.BabyEvent();
        hanaFeed.setBabyId("baby-1");
        // 60 * 60 * 1000 = 3,600,000 ms, one hour.
        hanaFeed.setDatetime2(now - 60 * 60 * 1000);
        app.model.BabyEvent kenFeed = new app.model.BabyEvent();
        kenFeed.setBabyId("baby-2");
        kenFeed.setDatetime2(now);
        // Both events arrive in one call, and each baby must get its own reminder.
        manager.onNewEvents(new java.util.ArrayList<>(java.util.Arrays.asList(hanaFeed, kenFeed)));
        assertTrue(manager.isScheduled(hana));
        assertTrue(manager.isScheduled(ken));
    }

    @Test
    public void theFeedingIntervalDialogKeepsItsBabyWhenTheScreenTurns() {
        Baby baby = AppHost.storeBaby(60);
        org.robolectric.android.controller.ActivityController<jp.co.mivavio.piyolog.settings.NextNursingSettingActivity> controller =
                Robolectric.buildActivity(jp.co.mivavio.piyolog.settings.NextNursingSettingActivity.class).setup();
        android.widget.ListView list = controller.get().findViewById(jp.co.mivavio.piyolog.R.id.list_view);
        // Clicking the first row opens the dialog tagged "InputMilkSpan".
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity as on a rotation; the dialog is then looked
        // up on the new activity's fragment manager.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("InputMilkSpan");
        ((android.widget.NumberPicker) dialog.getView().findViewById(jp.co.mivavio.piyolog.R.id.hour_picker)).setValue(6);
        dialog.getView().findViewById(jp.co.mivavio.piyolog.R.id.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The value picked after recreation is saved for the same baby.
        assertEquals(6, MilkSpanManager.getInstance().getHour(baby));
        // The list is fetched again because the old one belongs to the destroyed activity.
        list = controller.get().findViewById(jp.co.mivavio.piyolog.R.id.list_view);
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertTrue("the row shows the new interval", texts(row).contains("6h"));
    }

    /**
     * Collects the text of every TextView under view, depth first, whether or not it is visible.
     */
    private static java.util.List<String> texts(android.view.View view) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        if (view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
