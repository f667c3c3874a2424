/*
 * Drives the sound-link thermometer screen through the host helper. A system property feeds the
 * thermometer its readings, and the test opens the screen from home's temperature entry and
 * accepts a reading. It then opens the screen again and cancels, checking the stored temperature
 * events after each pass. The readings property is cleared after each test so it cannot carry into
 * later tests in the same JVM.
 */
package jp.co.mivavio.piyolog;

import static org.junit.Assert.assertEquals;

import java.util.List;

import app.model.Baby;
import app.model.BabyEvent;
import app.model.DataManager;
import app.model.EventType;
import host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sound-link thermometer: home's Temperature > the time dialog's thermometer button opens
 * the screen; a reading out of the thermometer's range is passed over, the next one is recorded;
 * closing the screen without a reading records nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SonicThermoTest {

    /**
     * System property that holds the thermometer's queued readings, separated by commas.
     */
    private static final String READINGS = "sonic.thermometer.readings";

    @After
    public void clearReadings() {
        System.clearProperty(READINGS);
    }

    @Test
    public void thermometerRecordsTheReadingItHears() {
        Baby baby = AppHost.storeBaby(120);
        // 43.0 comes first so the out-of-range reading is passed over; 37.2 is the one expected in
        // the record.
        System.setProperty(READINGS, "43.0,37.2");

        AppHost host = new AppHost();
        host.launch(MainActivity.class);
        host.tap("Temperature");
        host.click("sonic_thermo_button");
        assertEquals(SonicThermoActivity.class, host.current().getClass());
        host.allow();
        assertEquals(MainActivity.class, host.current().getClass());
        List<BabyEvent> events = temperatures();
        assertEquals(1, events.size());
        assertEquals(37.2, events.get(0).getValueAmount(), 0.001);

        host.tap("Temperature#2");
        host.click("sonic_thermo_button");
        host.tap("Cancel");
        assertEquals(MainActivity.class, host.current().getClass());
        // Still one event: the cancelled pass added nothing.
        assertEquals(1, temperatures().size());
    }

    /**
     * Keeps only the selected baby's temperature events by dropping deleted ones and every other
     * event type.
     */
    private static List<BabyEvent> temperatures() {
        Baby baby = DataManager.getInstance().getSelectedBaby(RuntimeEnvironment.getApplication());
        return baby.getEvents().where().equalTo("deleted", false).equalTo("typeRawValue", EventType.BODY_TEMPERATURE.getRawValue()).findAll();
    }
}
