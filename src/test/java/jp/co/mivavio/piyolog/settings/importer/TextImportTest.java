/*
 * Drives ImportActivity's text import screens under Robolectric and checks what is stored for the
 * baby with id "baby-1" through DataManager. The main looper is pumped by hand between steps.
 * startImport walks the screens in a fixed order: first menu entry, text entry and parse, first
 * listed baby, then import. waitFor then polls the fragment manager until a tagged dialog or a
 * toast appears. A separate test calls TextEventParser directly to check how a period that spans
 * New Year assigns years to dates written without one.
 */
package jp.co.mivavio.piyolog.settings.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import host.AppHost;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;


import app.importer.ParserBase;
import app.model.Baby;
import app.model.BabyEvent;
import app.model.DataManager;
import app.parse.TextEventParser;
import jp.co.mivavio.piyolog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Importing a sticker text stores its records once and OK closes the import's
 * pages; importing the same text again finds only duplicates and stores nothing more.
 */
@RunWith(RobolectricTestRunner.class)
public class TextImportTest {

    /**
     * Sample text with a period header and three dated record lines under its section headers, so
     * one full import stores three events.
     */
    private static final String TEXT = "■期間\n"
            + "2024年5月1日 - 2024年5月31日\n"
            + "\n"
            + "■飲食\n"
            + "5月3日 8:30 ミルク:120ml\n"
            + "5月3日 12:00 母乳:10分（左）\n"
            + "\n"
            + "■たいおん\n"
            + "5月3日 9:00 36.8℃\n";

    /**
     * Runs every task queued on the main looper. Robolectric's paused looper does not advance on
     * its own, so each UI step is followed by this call.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts the events of baby "baby-1" whose deleted flag is false, so soft-deleted rows do not
     * count toward the expected 3 or 4.
     */
    private long storedEvents() {
        return DataManager.getInstance().getBaby(null, "baby-1").getEventList().where().equalTo("deleted", false).count();
    }

    /** Runs the whole import once and waits until it ends (completed or stopped as duplicates). */
    private void importOnce(ImportActivity activity) throws Exception {
        startImport(activity, TEXT);
        // Returns on the Complete dialog or on any toast, so callers must check which of the two
        // actually happened.
        waitFor(activity, "Complete");
    }

    private void startImport(ImportActivity activity, String text) {
        idle();
        ListView menu = activity.findViewById(R.id.list_view);
        // Clicks position 0 of the menu list to reach the page holding import_text_edit_text. The
        // idle after it lets that fragment transaction run before the lookup.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        idle();
        EditText input = activity.findViewById(R.id.import_text_edit_text);
        input.setText(text);
        activity.findViewById(R.id.parse_button).performClick();
        // Parsing fills select_baby_list_view. The idle is needed before that list has an adapter
        // to click.
        idle();
        ListView babies = activity.findViewById(R.id.select_baby_list_view);
        // The first listed baby becomes the import target before the import button is clicked.
        babies.performItemClick(babies.getAdapter().getView(0, null, babies), 0, 0);
        activity.findViewById(R.id.import_button).performClick();
    }

    /** Waits until the dialog with this tag shows, or a toast ends the import. */
    private void waitFor(ImportActivity activity, String tag) throws Exception {
        // Polls for up to 30 seconds of wall time, sleeping 20 ms between rounds so background
        // work can post back to the looper. On timeout it returns silently, and the caller's
        // asserts fail instead.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            idle();
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (dialog != null || ShadowToast.getLatestToast() != null) {
                return;
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void importingTheSameTextTwiceStoresItOnce() throws Exception {
        Baby baby = AppHost.storeBaby(100);

        ImportActivity first = Robolectric.buildActivity(ImportActivity.class).setup().get();
        importOnce(first);
        assertNotNull("the import completes", first.getSupportFragmentManager().findFragmentByTag("Complete"));
        // Three, one for each dated record line in TEXT.
        assertEquals(3, storedEvents());
        // OK closes the import's pages (it used to crash once the first pop had removed ListWriter).
        Fragment complete = first.getSupportFragmentManager().findFragmentByTag("Complete");
        ((androidx.fragment.app.DialogFragment) complete).getDialog().findViewById(android.R.id.button1).performClick();
        // Lets the OK handler's back stack pops run before counting. Zero means every import page
        // was popped.
        idle();
        assertEquals(0, first.getSupportFragmentManager().getBackStackEntryCount());

        // A fresh activity repeats the same steps against the stored data, so each of the three
        // records matches an existing one.
        ImportActivity second = Robolectric.buildActivity(ImportActivity.class).setup().get();
        importOnce(second);
        assertEquals("すべて重複していたため、中断しました", ShadowToast.getTextOfLatestToast());
        // Still three: stopping on duplicates stores nothing.
        assertEquals(3, storedEvents());
    }

    @Test
    public void aPeriodOverNewYearDatesFebruaryInTheEndYear() {
        // The period runs from 2023-11-01 to 2024-03-31, so a record that has only month and day
        // takes the year in which that month falls inside the period. February falls only in 2024.
        TextEventParser parser = new TextEventParser("■期間\n"
                + "2023年11月1日 - 2024年3月31日\n"
                + "\n"
                + "■飲食\n"
                + "2月3日 8:30 ミルク:120ml\n");
        final List<BabyEvent> parsed = new ArrayList<>();
        parser.setCallback(new ParserBase.ParseCallback() {
            @Override
            public void onEventsParsed(List<? extends BabyEvent> events) {
                parsed.addAll(events);
            }

            @Override
            public void onError(String message) {
            }
        });
        // The asserts right after this call expect the callback to have delivered the events
        // already.
        parser.parseEvents();
        assertEquals(1, parsed.size());
        // Dates are packed as yyyyMMdd integers: 2024, 02, 03 gives 20240203.
        assertEquals(20240203, parsed.get(0).getDate());
    }

    @Test
    public void theDuplicateQuestionStillAnswersAfterTheScreenTurns() throws Exception {
        AppHost.storeBaby(100);
        importOnce(Robolectric.buildActivity(ImportActivity.class).setup().get());
        org.robolectric.android.controller.ActivityController<ImportActivity> controller =
                Robolectric.buildActivity(ImportActivity.class).setup();
        // Inserts one new record line after the second record, so three lines duplicate the first
        // import and one is new. This mixed case raises the EventDuplication question rather than
        // the all-duplicate toast.
        startImport(controller.get(), TEXT.replace("（左）\n", "（左）\n5月4日 9:00 ミルク:100ml\n"));
        waitFor(controller.get(), "EventDuplication");
        // Recreating the activity restores the dialog fragment under its tag. The click below
        // checks that its answer still reaches the import.
        controller.recreate();
        idle();
        Fragment question = controller.get().getSupportFragmentManager().findFragmentByTag("EventDuplication");
        ((androidx.fragment.app.DialogFragment) question).getDialog().findViewById(android.R.id.button1).performClick();
        waitFor(controller.get(), "Complete");
        assertNotNull("the import completes", controller.get().getSupportFragmentManager().findFragmentByTag("Complete"));
        // Four: the three first-import records plus the added line, so no duplicate was stored
        // twice.
        assertEquals(4, storedEvents());
    }
}
