/*
 * Stores a baby and a milk event for today at 8:30 in Realm, then opens ExportMenuActivity and
 * clicks the first row of its third list. The ExportActivity is built from the very Intent that
 * click recorded. Pressing export must then start an ACTION_SEND, text/plain Intent whose
 * EXTRA_TEXT holds the event's display string and its memo.
 */
package jp.co.mivavio.piyolog.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.Date;

import app.common.DateUtils;
import app.model.Baby;
import app.model.BabyEvent;
import app.model.DataManager;
import app.model.EventType;
import io.realm.Realm;
import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.menu.ExportMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The export menu's text row opens the export screen, and sending the day
 * shares a plain text that holds the day's stored events.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTextTest {

    @Test
    public void sendingADayCarriesItsStoredEvents() {
        DataManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        Realm realm = DataManager.getInstance().getRealm();
        Baby baby = new Baby();
        baby.setBabyId("baby-1");
        baby.setNickname("Hana");
        // The birthday is 100 days back, so the exported day falls after the birth date.
        baby.setBirthday(DateUtils.toDateInt(DateUtils.addDays(new Date(), -100)));
        BabyEvent milk = new BabyEvent();
        milk.setId("event-1");
        milk.setBabyId("baby-1");
        milk.setTypeEnum(EventType.MILK);
        milk.setAmount(120);
        milk.setMemo("after the bath");
        // The event is dated today, at hour 8 and minute 30.
        milk.setTimeParts(DateUtils.toDateInt(new Date()), 8, 30);
        realm.beginTransaction();
        realm.copyToRealm(baby);
        baby.getEventList().add(milk);
        realm.commitTransaction();

        ExportMenuActivity menu = Robolectric.buildActivity(ExportMenuActivity.class).setup().get();
        ListView textRow = menu.findViewById(R.id.third_list_view);
        textRow.performItemClick(textRow.getAdapter().getView(0, null, textRow), 0, 0);
        // Robolectric only records started activities, so the Intent is taken from the shadow and
        // the next activity is built by hand from it.
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), open.getComponent().getClassName());

        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, open).setup().get();
        // Lets the export screen finish its posted loading work before the button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        export.findViewById(R.id.export_button).performClick();
        Intent send = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The text is also passed as each assertion's message, so a failure shows the whole
        // export.
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        System.out.println(text);
        // The expected line comes from the model's own toDisplayString, so the test does not
        // hard-code the export format.
        assertTrue(text, text.contains(milk.toDisplayString()));
        assertTrue(text, text.contains("after the bath"));
    }
}
