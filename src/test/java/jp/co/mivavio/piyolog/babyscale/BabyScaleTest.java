/*
 * Walks the baby scale feature end to end through the host helper on a device marked as having
 * Bluetooth LE. A baby is seeded straight into Realm and selected, and the scale button is
 * switched on in the action-button settings. The test steps through pairing, reads and records the
 * weight set by the "babyscale.weight" property, then changes the area and pairs again. The weight
 * property is cleared after the test.
 */
package jp.co.mivavio.piyolog.babyscale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Date;

import app.common.DateUtils;
import app.model.Baby;
import app.model.BabyEvent;
import app.model.DataManager;
import app.model.EventType;
import host.AppHost;
import io.realm.Realm;
import jp.co.mivavio.piyolog.MainActivity;
import jp.co.mivavio.piyolog.babyscale.tanita.TanitaRepairingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Baby scale from home: the Settings switch shows the button, which pairs the stand-in
 * scale for the child, then reads and records its weight; the area is changed and the scale
 * re-paired.
 */
@RunWith(RobolectricTestRunner.class)
public class BabyScaleTest {

    @After
    public void clearWeight() {
        System.clearProperty("babyscale.weight");
    }

    @Test
    public void pairReadRecordChangeAreaRepair() {
        Context app = RuntimeEnvironment.getApplication();
        // Without this feature flag the scale is not offered, so the pairing taps below would find
        // nothing.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        System.setProperty("babyscale.weight", "6.4");
        DataManager.getInstance().initialize(app);
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        Baby hana = new Baby();
        hana.setBabyId("baby-1");
        hana.setNickname("Hana");
        // Birthday 75 days before today, in the date-int form DateUtils produces.
        hana.setBirthday(DateUtils.toDateInt(DateUtils.addDays(new Date(), -75)));
        realm.copyToRealm(hana);
        realm.commitTransaction();
        // Marks baby-1 as selected in the PiyoLogData preferences so home opens on it.
        app.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).edit().putString("selected_baby_id", "baby-1").commit();

        AppHost host = new AppHost();
        host.launch(MainActivity.class);
        // The Scale button is absent until the setting below is switched on.
        assertFalse(host.texts().contains("Scale"));
        host.open(".settings.OrderActionButtonActivity");
        host.toggle("Baby scale");
        host.tap("Done");
        // Labels are tapped in this order; each Next moves one page further through pairing.
        for (String step : new String[] {"Scale", "Start pairing", "Agree", "Hana", "Kyushu", "Next", "Next", "Next", "No.1 (free)"}) {
            host.tap(step);
        }
        assertTrue(host.texts().contains("ペアリング設定が完了しました"));
        host.tap("OK");
        host.click("button_close");
        host.tap("Scale");
        // 6.4 from the property is shown with two decimals as 6.40kg.
        assertTrue(host.texts().contains("6.40kg"));
        host.tap("Record");
        host.tap("Close");
        assertTrue(host.current() instanceof MainActivity);
        assertTrue(host.texts().contains("6.40kg"));
        // The seeded baby had no events, so index 0 is the weight just recorded.
        BabyEvent weight = DataManager.getInstance().getSelectedBaby(app).getEvents().get(0);
        assertEquals(EventType.BODY_WEIGHT, weight.getEventType());
        assertEquals(6.4, weight.getValueAmount(), 0.0001);

        host.open(".babyscale.tanita.TanitaSettingActivity");
        host.tap("Change the area");
        host.tap("Okinawa");
        assertTrue(host.texts().contains("設定が完了しました"));
        host.tap("OK");
        host.back();
        host.back();
        host.back();
        host.tap("Pair again");
        assertTrue(host.current() instanceof TanitaRepairingActivity);
        host.tap("Hana");
        host.tap("Next");
        host.tap("No.1 Hana");
        assertTrue(host.texts().contains("ペアリング設定が完了しました"));
    }
}
