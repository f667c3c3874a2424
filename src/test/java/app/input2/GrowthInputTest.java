/*
 * Enters a height and a weight on the keypads and checks the stored values. It then switches the
 * weight unit to pounds, both for the keypad and for formatting.
 */
package app.input2;

import static org.junit.Assert.assertEquals;

import app.common.Localizer;
import app.input.InputType;
import app.model.BabyEvent;
import app.model.EventType;
import jp.co.mivavio.piyolog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GrowthInputTest {

    @Test
    public void heightAndWeightFromTheKeypadsAreStored() {
        InputTestSupport t = new InputTestSupport();
        t.record(InputType.BODY_HEIGHT);
        t.confirmTime();
        t.click("InputBodyHeight", R.id.number_button6);
        t.click("InputBodyHeight", R.id.number_button7);
        t.click("InputBodyHeight", R.id.point_button);
        // The digits 6, 7, point, 5 give 67.5.
        t.click("InputBodyHeight", R.id.number_button5);
        t.click("InputBodyHeight", R.id.ok_button);

        t.record(InputType.BODY_WEIGHT);
        t.confirmTime();
        t.click("InputBodyWeight", R.id.number_button7);
        t.click("InputBodyWeight", R.id.point_button);
        t.click("InputBodyWeight", R.id.number_button2);
        t.click("InputBodyWeight", R.id.number_button5);
        t.click("InputBodyWeight", R.id.ok_button);

        BabyEvent height = t.storedEvents().get(0);
        assertEquals(EventType.BODY_HEIGHT, height.getEventType());
        assertEquals(67.5, height.getValueAmount(), 0.001);
        BabyEvent weight = t.storedEvents().get(1);
        assertEquals(EventType.BODY_WEIGHT, weight.getEventType());
        assertEquals(7.25, weight.getValueAmount(), 0.001);
        // A weight is kept in the value amount, and its integer amount stays 0.
        assertEquals(0, weight.getAmountInt());
    }

    @Test
    public void poundKeypadReplacesTheOunceDigits() {
        // The weight unit is held on the Localizer singleton, so each pound test sets it back to
        // KG in finally for the tests that follow.
        Localizer.getInstance().weightUnit = Localizer.WeightUnit.LBS;
        try {
            InputTestSupport t = new InputTestSupport();
            t.record(InputType.BODY_WEIGHT);
            t.confirmTime();
            t.click("InputBodyWeight", R.id.number_button7);
            t.click("InputBodyWeight", R.id.number_button1);
            t.click("InputBodyWeight", R.id.number_button5);
            // After the first pound digit, each new digit replaces the ounce digits, so 7, 1, 5, 9
            // ends as 7 lb 9 oz. The expected value is 7 + 9/16 lb converted to kg.
            t.click("InputBodyWeight", R.id.number_button9);
            t.click("InputBodyWeight", R.id.ok_button);

            BabyEvent weight = t.storedEvents().get(0);
            assertEquals(Localizer.getInstance().lbsToKg(7 + 9 / 16.0), weight.getValueAmount(), 0.001);
        } finally {
            Localizer.getInstance().weightUnit = Localizer.WeightUnit.KG;
        }
    }

    @Test
    public void poundsShowNoSixteenOunces() {
        Localizer.getInstance().weightUnit = Localizer.WeightUnit.LBS;
        try {
            // 7.99 lb is 7 lb and 15.84 oz. Rounding would give 16 oz, so the result is carried up
            // to 8lbs.
            assertEquals("8lbs.", Localizer.getInstance().formatWeightValue(7.99));
        } finally {
            Localizer.getInstance().weightUnit = Localizer.WeightUnit.KG;
        }
    }
}
