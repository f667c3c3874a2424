/*
 * Seeds a profile and one baby, opens SettingActivity through AppHost, and walks into sub-screens
 * by row index, checking the class of host.current() at each step. Screens are confirmed through
 * their done menu item. Results are read from the PiyoLogData SharedPreferences, from Localizer,
 * from InputType and from DataManager's custom events. List rows are Maps read by key through
 * column. Every row click goes through settleStarted so AppHost starts the new screen once.
 */
package jp.co.mivavio.piyolog.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.common.Localizer;
import app.input.InputType;
import app.model.Baby;
import app.model.BabyProfile;
import app.model.DataManager;
import app.model.EventMemo;
import app.model.EventType;
import host.AppHost;
import io.realm.Realm;
import jp.co.mivavio.piyolog.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * From the settings top screen to units, week start, record types and their order,
 * and custom record titles, each stored where the rest of the app reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final AppHost host = new AppHost();

    @Before
    public void seed() {
        DataManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        BabyProfile profile = new BabyProfile();
        profile.setName("user-1");
        realm.copyToRealm(profile);
        Baby baby = new Baby();
        baby.setBabyId("baby-1");
        baby.setUserId("user-1");
        baby.setNickname("Hana");
        realm.copyToRealm(baby);
        realm.commitTransaction();
    }

    /**
     * Finds the list again on each call, so it follows the current activity.
     */
    private ListView list() {
        return (ListView) host.find("list_view");
    }

    /**
     * Collects one key from every row in order. Every adapter item must be a Map.
     */
    private List<String> column(String key) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            out.add((String) ((Map<?, ?>) list().getAdapter().getItem(i)).get(key));
        }
        return out;
    }

    private void clickRow(int position) {
        ListView list = list();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settleStarted();
    }

    /**
     * Robolectric lists an activity started by an activity both as started and as started for a
     * result; AppHost.settle would start it twice, so the plain entry is taken off first.
     */
    private void settleStarted() {
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        host.settle();
    }

    private void done() {
        // Most sub-screens confirm with action_done. The home button screen uses menu_done, so
        // that test clicks it directly.
        shadowOf(host.current()).clickMenuItem(R.id.action_done);
        host.settle();
    }

    private SharedPreferences prefs() {
        // The file name and MODE_PRIVATE are what the settings screens are expected to write to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
    }

    @Test
    public void unitsAndWeekStartAreStored() {
        host.launch(SettingActivity.class);
        assertEquals("General", column("Title").get(0));

        // Row 0 of the top screen opens General, and row 1 there opens the unit screen.
        clickRow(0);
        assertTrue(host.current() instanceof CustomizeGeneralActivity);
        clickRow(1);
        assertTrue(host.current() instanceof UnitSystemActivity);
        ((RadioButton) host.find("inch_radio_button")).setChecked(true);
        ((RadioButton) host.find("lbs_radio_button")).setChecked(true);
        done();
        // Choosing inch and lbs stores 2 for length and weight. Capacity stays at 1. The getInt
        // defaults of 0 make a missing key fail the check.
        assertEquals(2, prefs().getInt("unit_system_length", 0));
        assertEquals(2, prefs().getInt("unit_system_weight", 0));
        assertEquals(1, prefs().getInt("unit_system_capacity", 0));
        // Localizer must update at once, not only the stored preferences.
        assertEquals(Localizer.LengthUnit.INCH, Localizer.getInstance().lengthUnit);
        assertEquals(Localizer.WeightUnit.LBS, Localizer.getInstance().weightUnit);
        host.back();

        // Back on the top screen, row 3 opens the summary settings, and row 1 there opens the
        // weekday list.
        clickRow(3);
        assertTrue(host.current() instanceof CustomizeSummaryActivity);
        clickRow(1);
        assertTrue(host.current() instanceof WeekdayActivity);
        // Row 1 of the weekday list stores 2. The getInt default of 1 makes an unwritten key fail.
        clickRow(1);
        assertEquals(2, prefs().getInt("week_start_at", 1));
        host.back();
        // Relaunching the summary screen shows that stored value 2 is read back as "Monday" in row
        // 1's subtitle.
        host.launch(CustomizeSummaryActivity.class);
        assertEquals("Monday", column("SubTitle").get(1));
    }

    @Test
    public void recordTypesOrderAndCustomTitlesAreStored() {
        Context context = RuntimeEnvironment.getApplication();
        // The order and hidden flags are captured before any change, so the expectations hold
        // whatever the defaults are.
        List<InputType> before = InputType.loadInputTypes(context, "baby-1");
        boolean firstHidden = before.get(0).isHidden(context, "baby-1");
        boolean secondHidden = before.get(1).isHidden(context, "baby-1");
        host.launch(SettingActivity.class);
        clickRow(1);
        assertTrue(host.current() instanceof CustomizeRecordActivity);
        clickRow(0);
        assertTrue(host.current() instanceof PreInputEventTypeActivity);
        // This screen lists babies, with Hana as row 0.
        assertEquals("Hana", column("Title").get(0));
        clickRow(0);
        assertTrue(host.current() instanceof InputEventTypeActivity);

        // second type moved to the top, the (new) second one hidden
        ListView types = list();
        // Each call inflates row 1 afresh from the adapter's current data. Trace with types [A,
        // B]: the up arrow on row 1 gives [B, A]. The visibility button on the new row 1 then
        // toggles A.
        types.getAdapter().getView(1, null, types).findViewById(R.id.arrow_up_button).performClick();
        types.getAdapter().getView(1, null, types).findViewById(R.id.visibility_button).performClick();
        done();

        List<InputType> after = InputType.loadInputTypes(context, "baby-1");
        // Continuing the trace, B is now first with its hidden flag unchanged, and A is second
        // with its flag flipped.
        assertEquals(before.get(1), after.get(0));
        assertEquals(before.get(0), after.get(1));
        assertEquals(secondHidden, after.get(0).isHidden(context, "baby-1"));
        assertEquals(!firstHidden, after.get(1).isHidden(context, "baby-1"));

        host.back();
        assertTrue(host.current() instanceof CustomizeRecordActivity);
        clickRow(1);
        assertTrue(host.current() instanceof EditCustomEventActivity);
        host.type("custom_title_edit_text1", "Swimming");
        done();
        // Title field 1 maps to CUSTOM1, whose stored value is an EventMemo holding the label.
        EventMemo memo = (EventMemo) DataManager.getInstance().getCustomEvents().get(EventType.CUSTOM1);
        assertEquals("Swimming", memo.getLabel());
    }

    @Test
    public void homeButtonsAreSwitchedAndStoredInScreenOrder() {
        host.launch(SettingActivity.class);
        clickRow(2);
        assertTrue(host.current() instanceof OrderActionButtonActivity);

        ((android.widget.CompoundButton) host.find("nursing_timer_visibility_switch")).setChecked(false);
        androidx.recyclerview.widget.RecyclerView rows = (androidx.recyclerview.widget.RecyclerView) host.find("action_button_recycler_view");
        int count = rows.getAdapter().getItemCount();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Every position must already be laid out. For an unbound position,
            // findViewHolderForAdapterPosition gives null.
            android.view.View row = rows.findViewHolderForAdapterPosition(i).itemView;
            labels.add(((android.widget.TextView) row.findViewById(R.id.label)).getText().toString());
        }
        // The rows are expected to run from Search first to Diary last.
        assertEquals("Search", labels.get(0));
        assertEquals("Diary", labels.get(count - 1));
        // switch the diary button on
        ((android.widget.CompoundButton) rows.findViewHolderForAdapterPosition(count - 1).itemView.findViewById(R.id.toggle)).setChecked(true);
        shadowOf(host.current()).clickMenuItem(R.id.menu_done);
        host.settle();

        assertTrue(host.current() instanceof SettingActivity);
        // Each getBoolean default is the opposite of the expected value, so a key that was never
        // written fails.
        assertFalse(prefs().getBoolean("enable_nursing_timer", true));
        assertTrue(prefs().getBoolean("enable_edit_diary_button", false));
        assertTrue(prefs().getBoolean("enable_search", false));
        // Orders are stored by screen position: Search at 0 and Diary at count - 1. The -1 default
        // fails if nothing was written.
        assertEquals(0, prefs().getInt("search_button_order", -1));
        assertEquals(count - 1, prefs().getInt("edit_diary_button_order", -1));
    }
}
