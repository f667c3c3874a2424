/*
 * Saves a memo event and a diary entry through their dialogs and reads them back from the selected
 * baby.
 */
package app.input2;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.util.Date;

import app.common.DateUtils;
import app.input.InputType;
import app.model.BabyEvent;
import app.model.DataManager;
import app.model.DiaryEntry;
import app.model.EventType;
import jp.co.mivavio.piyolog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoDiaryInputTest {

    @Test
    public void memoTextIsStoredOnAMemoEvent() {
        InputTestSupport t = new InputTestSupport();
        t.record(InputType.MEMO);
        t.confirmTime();
        EditText memo = t.dialog("InputMemo").requireView().findViewById(R.id.memo_edit_text);
        // The trailing space is gone on save, as the assert on "first smile" shows.
        memo.setText("first smile ");
        t.click("InputMemo", R.id.ok_button);

        BabyEvent event = t.storedEvents().get(0);
        assertEquals(EventType.MEMO, event.getEventType());
        assertEquals("first smile", event.getMemoValue());
    }

    @Test
    public void diaryTextIsStoredForTheDay() {
        InputTestSupport t = new InputTestSupport();
        int today = DateUtils.toDateInt(new Date());
        // The home tab's diary cell opens the diary of the shown day.
        DiaryInputDialogFragment.newInstance(t.baby.getBabyIdValue(), today, "").show(t.activity.getSupportFragmentManager(), "InputDiary");
        EditText diary = t.dialog("InputDiary").requireView().findViewById(R.id.diary_edit_text);
        diary.setText("Went to the park.");
        t.click("InputDiary", R.id.ok_button);

        // The entry is found by today's date int among the daily records that are not deleted.
        DiaryEntry entry = DataManager.getInstance().getSelectedBaby(t.activity).getDailyRecordList()
                .where().equalTo("date", today).equalTo("deleted", false).findFirst();
        assertEquals("Went to the park.", entry.getDiary());
        // The entry belongs to the baby stored by the support class, whose id is baby-1.
        assertEquals("baby-1", entry.getBabyId());
    }
}
