/*
 * Drives the combined pee-and-poo input through InputTestSupport and reads back what was stored.
 * It records the type and confirms the time, then picks amount, firmness and colour on the
 * InputPoo screen and presses OK.
 */
package app.input2;

import static org.junit.Assert.assertEquals;

import java.util.List;

import app.input.InputType;
import app.model.BabyEvent;
import app.model.EventType;
import app.model.PooAmount;
import app.model.PooColor;
import app.model.PooHardness;
import jp.co.mivavio.piyolog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NappyInputTest {

    @Test
    public void peeAndPooRecordsBothWithAmountFirmnessAndColour() {
        InputTestSupport t = new InputTestSupport();
        t.record(InputType.PEE_POO);
        t.confirmTime();
        t.click("InputPoo", R.id.amount_large_button);
        t.click("InputPoo", R.id.hardness_soft_button);
        t.click("InputPoo", R.id.color_green_view);
        t.click("InputPoo", R.id.ok_button);

        // One input yields two stored events, pee first and poo second.
        List<BabyEvent> events = t.storedEvents();
        assertEquals(2, events.size());
        assertEquals(EventType.PEE, events.get(0).getEventType());
        BabyEvent poo = events.get(1);
        assertEquals(EventType.POO, poo.getEventType());
        // The poo's choices sit in separate fields: amount in getAmountInt, firmness in
        // getValueAmount and colour in getLeftDuration. Each is turned back into its enum before
        // comparing.
        assertEquals(PooAmount.Large, PooAmount.fromCode(poo.getAmountInt()));
        assertEquals(PooHardness.Soft, PooHardness.fromValue(poo.getValueAmount()));
        assertEquals(PooColor.Green, PooColor.fromValue(poo.getLeftDuration()));
        // Both events must carry the same stored time.
        assertEquals(events.get(0).getDateTime2Value(), poo.getDateTime2Value());
    }
}
