/*
 * Records breast milk with 10 minutes on the left, 5 on the right and the left-to-right order,
 * then checks the stored event.
 */
package app.input2;

import static org.junit.Assert.assertEquals;

import app.input.InputType;
import app.model.BabyEvent;
import app.model.EventType;
import jp.co.mivavio.piyolog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BreastfeedingInputTest {

    @Test
    public void leftAndRightMinutesAndSideOrderAreStoredInSeconds() {
        InputTestSupport t = new InputTestSupport();
        t.record(InputType.MOTHERS_MILK);
        t.confirmTime();
        // Row n is n minutes (row 0 is "none").
        t.clickRow("InputMothersMilk", R.id.left_list_view, 10);
        t.clickRow("InputMothersMilk", R.id.right_list_view, 5);
        // Durations are stored in seconds: 10 × 60 = 600 and 5 × 60 = 300. The left-to-right
        // choice is stored as a value amount of 1.0.
        t.click("InputMothersMilk", R.id.left_to_right_button);
        t.click("InputMothersMilk", R.id.ok_button);

        BabyEvent event = t.storedEvents().get(0);
        assertEquals(EventType.MOTHERS_MILK, event.getEventType());
        assertEquals(600.0, event.getLeftDuration(), 0.0);
        assertEquals(300.0, event.getRightDuration(), 0.0);
        assertEquals(1.0, event.getValueAmount(), 0.0);
    }
}
