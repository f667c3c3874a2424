/*
 * Before each test, a Realm database is seeded through DataManager with a profile, a Measurement,
 * one baby and three events. Each test then launches the search screen through AppHost and checks
 * what its ExpandableListView lists. The first test filters by memo text. The other two add
 * DiaryEntry rows to the same baby and switch to the Diary tab. Results are counted across every
 * group with countChildren, so the assertions do not depend on how rows are grouped.
 */
package jp.co.mivavio.piyolog.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.model.Baby;
import app.model.BabyEvent;
import app.model.BabyProfile;
import app.model.DataManager;
import app.model.EventType;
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

/**
 * Records are searched by their memo text; only the matching event is listed,
 * under its month, with the match in its memo.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchMemoTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    @Before
    public void seed() {
        // DataManager must be initialized before getRealm. The writes that follow must sit inside
        // a transaction.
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
        Baby baby = new Baby();
        baby.setBabyId("baby-1");
        baby.setUserId("user-1");
        baby.setNickname("Hana");
        realm.copyToRealm(baby);
        // The events are 1, 2 and 3 hours before now (3,600,000 ms per hour), so e-1 is the newest
        // and e-3 the oldest.
        long now = System.currentTimeMillis();
        baby.getEvents().add(event("e-1", EventType.MILK, "drank well after the bath", now - 3_600_000L));
        baby.getEvents().add(event("e-2", EventType.MEMO, "first hiccups today", now - 7_200_000L));
        // e-3 has an empty memo, so no query text can match it.
        baby.getEvents().add(event("e-3", EventType.SLEEP_BEGIN, "", now - 10_800_000L));
        realm.commitTransaction();
    }

    /**
     * Builds an event for baby-1. The type is stored as the enum's raw value rather than the enum
     * itself.
     */
    private static BabyEvent event(String id, EventType type, String memo, long time) {
        BabyEvent event = new BabyEvent();
        event.setId(id);
        event.setBabyId("baby-1");
        event.setType(type.getRawValue());
        event.setMemo(memo);
        event.setDatetime2(time);
        return event;
    }

    @Test
    public void findsAStoredEventByItsMemo() {
        host.launch(SearchActivity.class);
        ExpandableListView list = (ExpandableListView) host.find("list_view");
        // Before any query, all three seeded events are listed.
        assertEquals(3, countChildren(list.getExpandableListAdapter()));

        EditText search = (EditText) host.find("search_view");
        // The query is upper case while the memo is lower case, so the expected single match shows
        // the search ignores case.
        search.setText("HICCUPS");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Lets the work started by the Enter key finish before the list is read.
        host.settle();

        // The adapter is fetched again because the search may have replaced the one read earlier.
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(1, countChildren(adapter));
        // Passing a null convertView makes the adapter inflate a fresh row for group 0, child 0,
        // which is the only match.
        View row = adapter.getChildView(0, 0, true, null, list);
        TextView memo = row.findViewById(R.id.memo_text_view);
        assertEquals("first hiccups today", memo.getText().toString());
        // Only the leading digit of the count text is checked, so the rest of its wording may
        // vary.
        assertTrue(((TextView) host.find("count_text_view")).getText().toString().startsWith("1"));
    }

    @Test
    public void aPhotoWithTheCameraRefusedOpensTheCameraPermissionScreen() {
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        app.model.DiaryEntry diary = new app.model.DiaryEntry();
        diary.setBabyId("baby-1");
        // Dates the diary entry today, as an int from toDateInt.
        diary.setDate(app.common.DateUtils.toDateInt(new java.util.Date()));
        diary.setDiary("first walk");
        realm.where(Baby.class).findFirst().getDailyRecordList().add(diary);
        realm.commitTransaction();
        host.launch(SearchActivity.class);
        host.tap("Diary");
        host.click("camera_button");
        host.menu("Take a photo");
        // After one refusal, the test expects the second attempt to open CameraPermitActivity.
        host.deny();
        host.click("camera_button");
        host.menu("Take a photo");
        assertEquals(jp.co.mivavio.piyolog.CameraPermitActivity.class, host.current().getClass());
    }

    @Test
    public void theDiaryListLeavesOutADeletedDiaryWithAPhoto() {
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        app.model.DiaryEntry kept = new app.model.DiaryEntry();
        kept.setBabyId("baby-1");
        kept.setDate(app.common.DateUtils.toDateInt(new java.util.Date()));
        kept.setDiary("first walk");
        app.model.DiaryEntry deleted = new app.model.DiaryEntry();
        deleted.setBabyId("baby-1");
        deleted.setDate(app.common.DateUtils.toDateInt(new java.util.Date()));
        // Only the deleted entry has an image. An expected count of 1 therefore shows that deleted
        // entries are left out even when they carry a photo.
        deleted.setImageUrl("photo.jpg");
        deleted.realmSet$deleted(true);
        realm.where(Baby.class).findFirst().getDailyRecordList().add(kept);
        realm.where(Baby.class).findFirst().getDailyRecordList().add(deleted);
        realm.commitTransaction();
        host.launch(SearchActivity.class);
        host.tap("Diary");
        ExpandableListView list = (ExpandableListView) host.find("list_view");
        assertEquals(1, countChildren(list.getExpandableListAdapter()));
    }

    /**
     * Sums the child rows of every group. An adapter with no groups gives 0.
     */
    private static int countChildren(ExpandableListAdapter adapter) {
        int n = 0;
        for (int g = 0; g < adapter.getGroupCount(); g++) n += adapter.getChildrenCount(g);
        return n;
    }
}
