/*
 * Each test opens a record dialog or the diary dialog through InputTestSupport and gives it empty,
 * cleared, cancelled or out-of-range input. It then checks the stored events or daily records, or
 * whether the dialog is still present.
 */
package app.input2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import java.util.Date;

import app.common.DateUtils;
import app.input.InputType;
import app.model.DataManager;
import jp.co.mivavio.piyolog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dialogs' own checks: nothing is stored when a value is missing or the input is cancelled. */
@RunWith(RobolectricTestRunner.class)
public class BadInputTest {

    @Test
    public void keypadsWithoutDigitsStoreNothing() {
        InputTestSupport t = new InputTestSupport();
        t.record(InputType.BODY_HEIGHT);
        t.confirmTime();
        // OK is pressed with no digit typed; afterwards no dialog is found under the tag.
        t.click("InputBodyHeight", R.id.ok_button);
        assertNull(t.dialog("InputBodyHeight"));

        t.record(InputType.BODY_WEIGHT);
        t.confirmTime();
        // A digit followed by clear leaves the keypad empty again, so OK must store nothing.
        t.click("InputBodyWeight", R.id.number_button3);
        t.click("InputBodyWeight", R.id.clear_button);
        t.click("InputBodyWeight", R.id.ok_button);
        assertEquals(0, t.storedEvents().size());
    }

    @Test
    public void heightKeypadKeepsTheValueUnder200() {
        InputTestSupport t = new InputTestSupport();
        t.record(InputType.BODY_HEIGHT);
        t.confirmTime();
        // A hundreds digit is taken only after 1x: 5, 6, 7 reads as 56.7, not 567.
        t.click("InputBodyHeight", R.id.number_button5);
        t.click("InputBodyHeight", R.id.number_button6);
        t.click("InputBodyHeight", R.id.number_button7);
        t.click("InputBodyHeight", R.id.ok_button);
        assertEquals(56.7, t.storedEvents().get(0).getValueAmount(), 0.001);
    }

    @Test
    public void emptyMemoAndCancelledTimeStoreNothing() {
        InputTestSupport t = new InputTestSupport();
        t.record(InputType.MEMO);
        t.confirmTime();
        // OK on an empty memo closes the dialog.
        t.click("InputMemo", R.id.ok_button);
        assertNull(t.dialog("InputMemo"));

        t.record(InputType.PEE);
        // Cancels at the time step, the first dialog of the flow, and no event is stored.
        t.click("InputTime", R.id.cancel_button);
        assertEquals(0, t.storedEvents().size());
    }

    @Test
    public void unchangedDiaryIsNotSaved() {
        InputTestSupport t = new InputTestSupport();
        int today = DateUtils.toDateInt(new Date());
        // Opens today's diary with empty text, as the diary cell does, and the text field starts
        // empty.
        DiaryInputDialogFragment.newInstance(t.baby.getBabyIdValue(), today, "").show(t.activity.getSupportFragmentManager(), "InputDiary");
        EditText diary = t.dialog("InputDiary").requireView().findViewById(R.id.diary_edit_text);
        assertEquals("", diary.getText().toString());
        t.click("InputDiary", R.id.ok_button);

        assertNull(t.dialog("InputDiary"));
        // OK on unchanged empty text adds no daily record.
        assertEquals(0, DataManager.getInstance().getSelectedBaby(t.activity).getDailyRecordList().size());
    }
}
