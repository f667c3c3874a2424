/*
 * Before each test, a profile, a Measurement and two babies are seeded. Each test then opens
 * BabyListActivity through AppHost and drives it with row clicks, typing and menu items. List rows
 * are Maps read by their "Title" key. The last row is "Add a baby", after the babies. Every click
 * that opens another screen goes through startedForResult, so AppHost starts that screen once.
 * After each step the test checks both the current activity and what DataManager stores.
 */
package jp.co.mivavio.piyolog.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.model.Baby;
import app.model.BabyColorTheme;
import app.model.BabyProfile;
import app.model.DataManager;
import app.model.Measurement;
import app.model.MemberRole;
import host.AppHost;
import io.realm.Realm;
import jp.co.mivavio.piyolog.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The baby list of the menu, the edit screen (name, delete) and the colour screens,
 * each reached the way the user reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class BabySettingsTest {

    private final AppHost host = new AppHost();

    @Before
    public void seed() {
        DataManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        BabyProfile profile = new BabyProfile();
        profile.setName("user-1");
        realm.copyToRealm(profile);
        Measurement client = new Measurement();
        client.setValue(1);
        client.setLabel("token");
        client.setRole(MemberRole.ADMIN);
        realm.copyToRealm(client);
        // Hana's earlier createdAt matches the order the tests expect: Hana at row 0, Sora at row
        // 1, "Add a baby" at row 2.
        realm.copyToRealm(baby("baby-1", "Hana", 1000L));
        realm.copyToRealm(baby("baby-2", "Sora", 2000L));
        realm.commitTransaction();
    }

    private static Baby baby(String id, String name, long createdAt) {
        Baby baby = new Baby();
        baby.setBabyId(id);
        baby.setUserId("user-1");
        baby.setNickname(name);
        baby.setCreatedAt(createdAt);
        return baby;
    }

    /**
     * Finds the list again on each call, so it reads whichever list activity is current. Every
     * adapter item must be a Map, or the cast fails.
     */
    private List<String> listTitles() {
        ListView list = (ListView) host.find("list_view");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add((String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("Title"));
        }
        return titles;
    }

    private void clickRow(int position) {
        ListView list = (ListView) host.find("list_view");
        // A view inflated with a null convertView is passed as the clicked row, and the position
        // doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        startedForResult();
    }

    /**
     * Robolectric lists a startActivityForResult both as started and as started for a result;
     * AppHost.settle would start it twice, so the plain entry is taken off first.
     */
    private void startedForResult() {
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        host.settle();
    }

    @Test
    public void editingANameStoresItAndDeletingRemovesTheBaby() {
        host.launch(BabyListActivity.class);
        // With two babies, the add row sits at index 2.
        assertEquals("Add a baby", listTitles().get(2));
        assertEquals("Hana", listTitles().get(0));

        clickRow(0);
        assertTrue(host.current() instanceof EditBabyActivity);
        host.type("nickname_edit_text", "Mio");
        host.click("done_button");

        assertTrue(host.current() instanceof BabyListActivity);
        // The stored nickname is checked as well as the list, so the change must reach the
        // database.
        assertEquals("Mio", DataManager.getInstance().getBaby(null, "baby-1").getNickname());
        assertEquals("Mio", listTitles().get(0));

        // delete the second baby: five taps on the menu item, then OK in the confirmation
        clickRow(1);
        for (int i = 0; i < 5; i++) {
            // Settling after each tap lets the activity handle it before the next one arrives.
            shadowOf(host.current()).clickMenuItem(R.id.action_delete);
            host.settle();
        }
        // Picks the dialog most recently shown, which is the delete confirmation.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        assertTrue(host.current() instanceof BabyListActivity);
        // baby-2 is still found but flagged deleted. The list drops it, leaving "Mio" and "Add a
        // baby".
        assertTrue(DataManager.getInstance().getBaby(null, "baby-2").isDeleted());
        assertEquals(2, listTitles().size());
        assertEquals("Mio", listTitles().get(0));
        assertEquals("Add a baby", listTitles().get(1));
    }

    @Test
    public void addingABabyAndPickingItsColour() {
        host.launch(BabyListActivity.class);
        // Row 2 is the add row, which opens the edit screen for a new baby.
        clickRow(2);
        host.type("nickname_edit_text", "Riku");
        host.find("color_button").performClick();
        // The colour screen is also started for a result, so it needs the same single-start
        // handling.
        startedForResult();
        assertTrue(host.current() instanceof ColorSettingActivity);
        host.click("color_select_blue");
        // The first done returns to the edit screen with the colour chosen. The second done saves
        // the new baby.
        host.click("done_button");
        assertTrue(host.current() instanceof EditBabyActivity);
        host.click("done_button");

        // Riku is third, at index 2, after the two seeded babies.
        assertEquals(3, DataManager.getInstance().getBabyCount(host.current()));
        Baby riku = DataManager.getInstance().getBabies(host.current()).get(2);
        assertEquals("Riku", riku.getNickname());
        assertEquals(BabyColorTheme.BLUE, riku.loadBabyColor(host.current()));
        assertEquals("Riku", listTitles().get(2));
    }
}
