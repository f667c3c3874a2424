/*
 * Records a body temperature by picking a row of the InputBodyTemperature list after confirming
 * the time, then checks the first stored event's type and numeric value.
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
public class TemperatureInputTest {

    @Test
    public void pickedTemperatureIsStoredInCelsius() {
        InputTestSupport t = new InputTestSupport();
        t.record(InputType.BODY_TEMPERATURE);
        t.confirmTime();
        // Rows run from 35.0 in steps of 0.1: row 22 is 37.2.
        t.clickRow("InputBodyTemperature", R.id.list_view, 22);

        BabyEvent event = t.storedEvents().get(0);
        assertEquals(EventType.BODY_TEMPERATURE, event.getEventType());
        // The 0.001 tolerance absorbs floating-point error in the stored double.
        assertEquals(37.2, event.getValueAmount(), 0.001);
    }
}
