/*
 * Records a vaccination by clicking two rows of the InputVaccine list and pressing OK. It then
 * checks the stored vaccine record: marked done and holding exactly the two chosen vaccines.
 */
package app.input2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.input.InputType;
import app.model.BabyEvent;
import app.model.EventType;
import app.model.VaccinationRecord;
import app.model.VaccineType;
import jp.co.mivavio.piyolog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VaccineInputTest {

    @Test
    public void chosenVaccinesAreStoredAsGiven() {
        InputTestSupport t = new InputTestSupport();
        t.record(InputType.VACCINE);
        t.confirmTime();
        // Rows: hepatitis B, rotavirus (1), rotavirus (5), Hib, ...
        t.clickRow("InputVaccine", R.id.list_view, 0);
        // A second row click adds to the choice rather than replacing it, as the size check of two
        // below requires.
        t.clickRow("InputVaccine", R.id.list_view, 3);
        t.click("InputVaccine", R.id.ok_button);

        BabyEvent event = t.storedEvents().get(0);
        assertEquals(EventType.VACCINE, event.getEventType());
        VaccinationRecord record = event.getVaccine();
        assertTrue(record.isDone());
        assertEquals(2, record.getVaccinations().size());
        // Rows were clicked in list order, so this check expects that order and cannot tell click
        // order from row order.
        assertEquals(VaccineType.HEPATITIS_B, record.getVaccinations().get(0).getGroup().getType());
        assertEquals(VaccineType.HIB, record.getVaccinations().get(1).getGroup().getType());
    }
}
