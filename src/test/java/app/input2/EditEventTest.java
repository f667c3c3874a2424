/*
 * Records a bottle milk event and opens it in the edit dialog the way a timeline tap does. It then
 * changes or deletes the event through the dialog's rows and buttons. Each edit opens a child
 * dialog under its own tag, and the assertions read the event back through storedEvents.
 */
package app.input2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import app.input.InputType;
import app.model.BabyEvent;
import jp.co.mivavio.piyolog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditEventTest {

    /** Records 120 ml of bottle milk and opens it the way a tap on the home timeline does. */
    private BabyEvent recordAndOpen(InputTestSupport t) {
        t.record(InputType.MILK);
        t.confirmTime();
        t.clickRow("InputQuantity", R.id.list_view, 14);
        BabyEvent event = t.storedEvents().get(0);
        EditEventDialogFragment dialog = EditEventDialogFragment.newInstance();
        dialog.setEvent(event);
        dialog.show(t.activity.getSupportFragmentManager(), "EventEdit");
        // Runs the pending show so that later lookups find the dialog under EventEdit.
        t.idle();
        return event;
    }

    @Test
    public void changedTimeAndAmountAreSavedAndShown() {
        InputTestSupport t = new InputTestSupport();
        // Selects the spinner picker, so that setHour and setMinute decide the confirmed time.
        t.activity.getSharedPreferences("PiyoLogData", 0).edit().putInt("time_input_mode", 1).commit();
        BabyEvent event = recordAndOpen(t);

        // Row 1 opens the time editor under edit_time, and row 2 opens the amount list under
        // EditQuantity.
        t.clickRow("EventEdit", R.id.list_view, 1);
        TimePicker picker = t.dialog("edit_time").requireView().findViewById(R.id.time_picker);
        picker.setHour(9);
        picker.setMinute(30);
        t.click("edit_time", R.id.ok_button);
        t.clickRow("EventEdit", R.id.list_view, 2);
        // With amount rows 0, 5, 10, 15, 20 and then steps of 10, row 16 is 20 + 12 × 10 = 140 ml.
        t.clickRow("EditQuantity", R.id.list_view, 16);

        BabyEvent stored = t.storedEvents().get(0);
        assertEquals(event.getEventIdValue(), stored.getEventIdValue());
        assertEquals(9, stored.getHourPart());
        assertEquals(30, stored.getMinutePart());
        assertEquals(140, stored.getAmountInt());
        // After the edit the minor version reads 0.
        assertEquals(0, stored.getMinorVersionValue());
        ListView rows = t.dialog("EventEdit").requireView().findViewById(R.id.list_view);
        // Builds row 2's view again from the adapter to check that the dialog shows the new
        // amount.
        TextView amountRow = rows.getAdapter().getView(2, null, rows).findViewById(R.id.summary_text_view);
        assertTrue(amountRow.getText().toString().contains("140"));
    }

    @Test
    public void deleteAsksFirstThenRemovesTheEvent() {
        InputTestSupport t = new InputTestSupport();
        BabyEvent event = recordAndOpen(t);

        // Delete only opens DELETE_CONFIRM; the event stays stored until that dialog's positive
        // button is pressed.
        t.click("EventEdit", R.id.delete_button);
        assertEquals(1, t.storedEvents().size());
        AlertDialog confirm = (AlertDialog) t.dialog("DELETE_CONFIRM").getDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        t.idle();

        // Confirming marks the event deleted, which storedEvents filters out, and closes the edit
        // dialog.
        assertTrue(event.isDeleted());
        assertEquals(0, t.storedEvents().size());
        assertEquals(null, t.dialog("EventEdit"));
    }
}
