/*
 * Records bottle milk from the amount list and expressed milk from the keypad, then checks the
 * stored type, amount, baby and day.
 */
package app.input2;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Date;
import java.util.List;

import app.common.DateUtils;
import app.input.InputType;
import app.model.BabyEvent;
import app.model.EventType;
import jp.co.mivavio.piyolog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MilkInputTest {

    @Test
    public void bottleMilkFromTheAmountListIsStoredForTheBaby() {
        InputTestSupport t = new InputTestSupport();
        t.record(InputType.MILK);
        t.confirmTime();
        // ml rows: 0, 5, 10, 15, then 20, 30, ... so row 14 is 120 ml.
        t.clickRow("InputQuantity", R.id.list_view, 14);

        List<BabyEvent> events = t.storedEvents();
        assertEquals(1, events.size());
        BabyEvent event = events.get(0);
        assertEquals(EventType.MILK, event.getEventType());
        assertEquals(120, event.getAmountInt());
        assertEquals("baby-1", event.getBabyId());
        // The sort key is today's date int, the day the record flow was started for.
        assertEquals(DateUtils.toDateInt(new Date()), event.getSortKey());
        // The listener passed by InputTestSupport received exactly the stored events.
        assertEquals(events, t.recorded);
    }

    @Test
    public void expressedMilkFromTheKeypadIsStoredInMl() {
        InputTestSupport t = new InputTestSupport();
        // Setting drink_input_mode to 1 makes the amount dialog show a keypad in place of the
        // list.
        t.activity.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).edit().putInt("drink_input_mode", 1).commit();
        t.record(InputType.MILKING);
        t.confirmTime();
        // The digits 8 then 5 give 85.
        t.click("InputQuantity", R.id.number_button8);
        t.click("InputQuantity", R.id.number_button5);
        t.click("InputQuantity", R.id.ok_button);

        BabyEvent event = t.storedEvents().get(0);
        assertEquals(EventType.MILKING, event.getEventType());
        assertEquals(85, event.getAmountInt());
    }
}
