/*
 * Records a custom event at a time set on the spinner picker, then checks the stored type, hour
 * and minute.
 */
package app.input2;

import static org.junit.Assert.assertEquals;

import android.widget.TimePicker;

import app.input.InputType;
import app.model.BabyEvent;
import app.model.EventType;
import jp.co.mivavio.piyolog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomEventInputTest {

    @Test
    public void customEventIsStoredAtTheChosenTime() {
        InputTestSupport t = new InputTestSupport();
        // The spinner picker (setting "time_input_mode" 1); the clock picker's header keeps its own value here.
        t.activity.getSharedPreferences("PiyoLogData", 0).edit().putInt("time_input_mode", 1).commit();
        t.record(InputType.CUSTOM1);
        TimePicker picker = t.dialog("InputTime").requireView().findViewById(R.id.time_picker);
        // The picker is set before confirmTime, so the confirmed time is 7:45 and not the dialog's
        // default.
        picker.setHour(7);
        picker.setMinute(45);
        t.confirmTime();

        BabyEvent event = t.storedEvents().get(0);
        assertEquals(EventType.CUSTOM1, event.getEventType());
        assertEquals(7, event.getHourPart());
        assertEquals(45, event.getMinutePart());
    }
}
