/*
 * A Robolectric test that stores two babies with today's events in Realm, marks the first as
 * selected in the "PiyoLogData" preferences and hosts HomeFragment in a bare FragmentActivity. It
 * then checks the name, list and menu shown, switches baby by tapping the name, opens the time
 * dialog from a menu button and writes a new record to see the fragment's refresh listener fire.
 */
package app.brabetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.common.DateUtils;
import app.model.Baby;
import app.model.BabyEvent;
import app.model.DataManager;
import app.model.EventType;
import io.realm.Realm;
import jp.co.mivavio.piyolog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    /**
     * The caller must have a Realm write transaction open; the birthday is 120 days before today.
     */
    static Baby baby(Realm realm, String id, String name) {
        Baby b = new Baby();
        b.setBabyId(id);
        b.setNickname(name);
        b.setBirthday(DateUtils.toDateInt(DateUtils.addDays(new Date(), -120)));
        // baby-2 is created 1000 ms later, so the two babies never share a creation time.
        b.setCreatedAt(System.currentTimeMillis() + (id.equals("baby-2") ? 1000 : 0));
        realm.copyToRealm(b);
        return b;
    }

    /**
     * Dates the event today at the given hour and minute, gives it a generated id and adds it to
     * the baby's daily records.
     */
    static void event(Baby b, EventType type, int hour, int minute, int amount) {
        BabyEvent e = new BabyEvent();
        e.setTypeEnum(type);
        e.setTimeParts(DateUtils.toDateInt(new Date()), hour, minute);
        e.assignAmount(amount);
        e.assignEventId(e.generateId());
        e.assignBabyId(b.getBabyIdValue());
        b.addDailyRecord(e);
    }

    static List<String> texts(View v, List<String> out) {
        // A hidden view is skipped with all its children, and empty text is left out.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) { CharSequence t = ((TextView) v).getText(); if (t != null && t.length() > 0) out.add(t.toString()); }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static List<String> listTexts(ListView list) {
        List<String> out = new ArrayList<>();
        // A null convertView builds a fresh row for each position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts(list.getAdapter().getView(i, null, list), out);
        return out;
    }

    @Test
    public void homeShowsTheDayOfTheSelectedBabyAndSwitches() {
        Context app = RuntimeEnvironment.getApplication();
        // The data manager is initialized before its Realm is read.
        DataManager.getInstance().initialize(app);
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        Baby hana = baby(realm, "baby-1", "Hana");
        Baby ken = baby(realm, "baby-2", "Ken");
        event(hana, EventType.MILK, 1, 0, 100);
        event(hana, EventType.MILK, 0, 30, 120);
        event(hana, EventType.PEE, 0, 10, 0);
        event(ken, EventType.POO, 0, 5, 0);
        realm.commitTransaction();
        // The selection is written synchronously before the fragment is created, so home opens on
        // Hana.
        app.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).edit().putString("selected_baby_id", "baby-1").commit();

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HomeFragment home = new HomeFragment();
        // A one-element array, since the lambda cannot assign a local variable.
        final int[] refreshed = {0};
        home.setRefreshListener(() -> refreshed[0]++);
        // commitNow attaches the fragment at once; the idle after it runs what the fragment posted
        // to the main looper.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home, "Home").commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        View root = home.requireView();
        assertEquals("Hana", ((TextView) root.findViewById(R.id.baby_name_text)).getText().toString());
        ListView list = root.findViewById(R.id.list_view);
        List<String> t = listTexts(list);
        // Passes on either the "Bottle" label or Hana's 100 amount in any row.
        assertTrue(t.toString(), t.contains("Bottle") || t.toString().contains("100"));
        GridLayout menu = root.findViewById(R.id.menu_button_layout);
        assertTrue(menu.getChildCount() > 0);
        // switch baby through the name
        root.findViewById(R.id.baby_name_layout).performClick();
        // With two babies stored, tapping the name switches to Ken.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ken", ((TextView) root.findViewById(R.id.baby_name_text)).getText().toString());

        // a menu button starts the time dialog
        menu.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("InputTime"));

        // new record reloads through the Realm listener
        realm.beginTransaction();
        // Adds to whichever baby is now selected; idling afterwards lets the Realm change reach
        // home.
        event(DataManager.getInstance().getSelectedBaby(app), EventType.PEE, 2, 0, 0);
        realm.commitTransaction();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refreshed[0] > 0);

    }

}
