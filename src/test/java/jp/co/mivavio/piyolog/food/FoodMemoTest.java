/*
 * Checks the food list and food detail screens against a Realm that seed fills before each test
 * with one profile, one admin client and one baby. The first test goes from the list's first row
 * to that food's detail, writes a memo through the dialog and reads the FoodRecord back from the
 * baby's memo list. The second plants a record eaten the day before and checks that one tap on its
 * check mark leaves it eaten. The third sets a food term for one of two babies through AppSettings
 * and checks that the other baby keeps AUTO.
 */
package jp.co.mivavio.piyolog.food;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import app.food.Food;
import app.model.Baby;
import app.model.BabyProfile;
import app.model.DataManager;
import app.model.FoodRecord;
import app.model.FoodStatus;
import app.model.Measurement;
import app.model.MemberRole;
import host.AppHost;
import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The food list reads the bundled food master, a food opens its detail
 * screen, and a memo written there is stored on the baby's food record.
 */
@RunWith(RobolectricTestRunner.class)
public class FoodMemoTest {

    /**
     * JUnit 4 makes a new instance of the class for each test method, so each test drives its own
     * AppHost.
     */
    private final AppHost host = new AppHost();

    @Before
    public void seed() {
        // Realm has to be initialized through DataManager before getRealm returns a usable
        // instance.
        DataManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        BabyProfile profile = new BabyProfile();
        profile.setName("user-1");
        realm.copyToRealm(profile);
        // The client holds value 1, token label and the ADMIN role, the same shape the other tests
        // build from a server's credentials.
        Measurement client = new Measurement();
        client.setValue(1);
        client.setLabel("token");
        client.setRole(MemberRole.ADMIN);
        realm.copyToRealm(client);
        Baby baby = new Baby();
        baby.setBabyId("baby-1");
        baby.setUserId("user-1");
        baby.setNickname("Hana");
        realm.copyToRealm(baby);
        realm.commitTransaction();
    }

    @Test
    public void memoOfAFoodIsSaved() {
        host.launch(FoodListActivity.class);
        ListView list = (ListView) host.find("list_view");
        assertTrue(list.getAdapter().getCount() > 0);
        // The assertion ties the test to the bundled master listing rice porridge first.
        Food first = (Food) list.getAdapter().getItem(0);
        assertEquals("米（おかゆ）", first.getNameJp());

        // a tap on the row opens the detail screen of that food
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // settle lets the started detail activity come up before current() is read.
        host.settle();
        assertEquals(FoodDetailActivity.class, host.current().getClass());
        assertEquals("米（おかゆ）", ((TextView) host.find("food_name_text_view")).getText().toString());

        // the memo field opens the memo dialog; OK saves what was typed
        host.click("memo_text_view");
        host.type("memo_edit_text", "よく食べた");
        host.click("ok_button");

        Baby baby = DataManager.getInstance().getSelectedBaby(RuntimeEnvironment.getApplication());
        // The record is looked up by foodId inside the selected baby's memo list; a memo alone is
        // expected to create it with status YET.
        FoodRecord record = baby.getMemoList().where().equalTo("foodId", first.getId()).findFirst();
        assertNotNull(record);
        assertEquals("よく食べた", record.getMemoText());
        assertEquals(FoodStatus.YET, record.getStatusEnum());
        // After OK the detail's memo field shows the saved text.
        assertEquals("よく食べた", ((TextView) host.find("memo_text_view")).getText().toString());
    }

    @Test
    public void aFoodEatenOnAnEarlierDayIsNotResetByOneTap() {
        host.launch(FoodListActivity.class);
        ListView list = (ListView) host.find("list_view");
        Food first = (Food) list.getAdapter().getItem(0);
        // The selected baby is read back here; seed stores only baby-1, so this is that baby.
        Baby baby = DataManager.getInstance().getSelectedBaby(RuntimeEnvironment.getApplication());
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        FoodRecord eaten = new FoodRecord();
        eaten.setFoodIdValue(first.getId());
        eaten.setStatusEnum(FoodStatus.DONE);
        // 86_400_000 ms is one day, so the record's date int is yesterday's date.
        eaten.setDateValue(app.common.DateUtils.toDateInt(new java.util.Date(System.currentTimeMillis() - 86_400_000L)));
        eaten.setBabyIdValue("baby-1");
        // The record is attached to the managed baby's memo list inside the transaction, so it is
        // stored with the baby.
        baby.getMemoList().add(eaten);
        realm.commitTransaction();

        // a tap on the check mark of a food eaten yesterday asks first; the record stays eaten
        list.getAdapter().getView(0, null, list).findViewById(jp.co.mivavio.piyolog.R.id.check_image_view).performClick();
        host.settle();

        FoodRecord record = baby.getMemoList().where().equalTo("foodId", first.getId()).findFirst();
        assertEquals(FoodStatus.DONE, record.getStatusEnum());
    }

    @Test
    public void aTermSetForOneBabyLeavesTheOtherBabysTerm() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Realm realm = DataManager.getInstance().getRealm();
        // seed already stored baby-1; a second baby under the same user gives the setting another
        // baby to leave alone.
        realm.beginTransaction();
        Baby second = new Baby();
        second.setBabyId("baby-2");
        second.setUserId("user-1");
        second.setNickname("Ken");
        realm.copyToRealm(second);
        realm.commitTransaction();
        // What the food list's term dialog stores for the baby shown.
        app.common.AppSettings.INSTANCE.setFoodTermMode(context, DataManager.getInstance().getBaby(null, "baby-1"), app.food.TermStatus.MID);
        // baby-1 has no birthday set in seed; its stage is expected to follow the MID term stored
        // just above.
        assertEquals(app.food.WeaningStage.MID, DataManager.getInstance().getBaby(null, "baby-1").getBabyStage(context, new java.util.Date()));
        // The second baby never had a term set and still reads AUTO.
        assertEquals(app.food.TermStatus.AUTO, app.common.AppSettings.INSTANCE.getFoodTermMode(context, second));
    }
}
