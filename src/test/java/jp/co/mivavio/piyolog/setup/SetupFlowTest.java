/*
 * Walks the first-run setup screens through AppHost, from InitialActivity to MainActivity, and
 * checks the baby DataManager then reports as selected. A local ApiServer is started once for the
 * whole class. Its base URL is published in the api.server.url system property, which is cleared
 * before the server stops. toNameScreen and registered are shared prefixes of the flow that each
 * test continues from.
 */
package jp.co.mivavio.piyolog.setup;

import host.AppHost;

import app.model.Baby;
import app.model.DataManager;
import app.model.Sex;

import jp.co.mivavio.piyolog.InitialActivity;
import jp.co.mivavio.piyolog.MainActivity;
import jp.co.mivavio.piyolog.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start();
        System.setProperty("api.server.url", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("api.server.url");
        server.stop();
    }

    private static AppHost toNameScreen() {
        AppHost host = new AppHost();
        host.launch(InitialActivity.class);
        host.click("button_start");
        host.click("button_skip");
        host.click("button_agree");
        host.click("button_next");
        // Guards the click sequence: if a screen is added or removed, the failure shows here
        // rather than in a later step.
        assertEquals(SetupBabyNameActivity.class, host.current().getClass());
        return host;
    }

    /** Registers Hana, a girl born 2026-10-01, and arrives on the registered screen. */
    private static AppHost registered() {
        AppHost host = toNameScreen();
        host.type("nickname_edit_text", "Hana");
        host.click("button_next");
        host.click("woman_radio_button");
        host.click("button_next");
        host.click("button_birth");
        // The month is given as 10 for October, which matches the 20261001 checked later.
        host.pickDate(2026, 10, 1);
        host.click("button_register");
        return host;
    }

    @Test
    public void setupStoresTheBabyAndOpensTheHomeTab() {
        AppHost host = registered();
        assertEquals(SetupBabyDoneActivity.class, host.current().getClass());
        // Three next clicks and a skip pass the screens after registration. The colour test shows
        // that the second next lands on SetupBabyColorActivity.
        host.click("button_next");
        host.click("button_next");
        host.click("button_next");
        host.click("button_skip");

        assertEquals(MainActivity.class, host.current().getClass());
        Baby baby = DataManager.getInstance().getSelectedBaby(RuntimeEnvironment.getApplication());
        assertEquals("Hana", baby.getNickname());
        assertEquals(Sex.WOMAN, baby.getSexEnum());
        // The birthday is stored as a yyyyMMdd integer.
        assertEquals(20261001, baby.getBirthdayValue());
        // The nickname must appear among the texts visible on the home screen.
        assertTrue(host.texts().contains("Hana"));

        // A second start goes straight to the main screen.
        AppHost again = new AppHost();
        // The new AppHost runs while the data stored above is still present.
        again.launch(InitialActivity.class);
        assertEquals(MainActivity.class, again.current().getClass());
    }

    @Test
    public void anEmptyNameIsRefused() {
        AppHost host = toNameScreen();
        // Clicking next with the nickname field left empty must keep the name screen open and show
        // the error toast.
        host.click("button_next");
        assertEquals(SetupBabyNameActivity.class, host.current().getClass());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.activity_setup_baby_nickname_error),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theColourChosenInSetupIsTheBabysColour() {
        AppHost host = registered();
        host.click("button_next");
        host.click("button_next");
        assertEquals(SetupBabyColorActivity.class, host.current().getClass());
        host.tap("Blue");
        host.click("button_next");
        host.click("button_skip");

        Baby baby = DataManager.getInstance().getSelectedBaby(RuntimeEnvironment.getApplication());
        // The item tapped as "Blue" on the colour screen must come back as BabyColorTheme.BLUE
        // when read with a Context.
        assertEquals(app.model.BabyColorTheme.BLUE, baby.loadBabyColor(RuntimeEnvironment.getApplication()));
    }
}
