/*
 * Checks joining another family's shared log during setup, either by typing its id and share code
 * or by opening a share link. Each test gets its own ApiServer, whose URL goes into
 * api.server.url, plus a family created on it by StartApp.otherFamily. The first screen is
 * launched before each test. Both paths must end on MainActivity with that family's baby selected.
 */
package jp.co.mivavio.piyolog.setup;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import app.model.DataManager;
import host.AppHost;
import host.StartApp;
import jp.co.mivavio.piyolog.InitialActivity;
import jp.co.mivavio.piyolog.MainActivity;
import jp.co.mivavio.piyolog.R;
import server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setup > Join: another family joined with its share code, from the first screen or by its share link. */
@RunWith(RobolectricTestRunner.class)
public class SetupShareTest {

    private ApiServer server;
    private Map<String, String> family;
    private final AppHost host = new AppHost();

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        System.setProperty("api.server.url", server.getBaseUrl());
        // The map's "id" and "code" entries feed both the typed fields and the link's query.
        family = StartApp.otherFamily("Ken");
        host.launch(InitialActivity.class);
    }

    @After
    public void stopServer() {
        System.clearProperty("api.server.url");
        server.stop();
    }

    private void assertHomeShowsKen() {
        assertEquals(MainActivity.class, host.current().getClass());
        assertEquals("Ken", DataManager.getInstance().getSelectedBaby(RuntimeEnvironment.getApplication()).getNickname());
    }

    @Test
    public void joinWithTheShareCodeAfterAWrongOne() throws Exception {
        host.tap("Join a shared log");
        host.click("button_agree");
        host.type("user_id_edit_text", family.get("id"));
        // A made-up code, for which the test expects the invalid-code toast before retrying with
        // the real one.
        host.type("passcord_edit_text", "11111111");
        host.click("button_send");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.activity_input_code_invalid_error), ShadowToast.getTextOfLatestToast());
        host.waitSeconds(1);
        host.type("passcord_edit_text", family.get("code"));
        host.click("button_send");
        assertHomeShowsKen();
    }

    @Test
    public void theShareLinkJoins() {
        // The activity is opened with a data URI that carries the id and code as query parameters,
        // so nothing is typed.
        host.open("ShareLinkActivity -d https://www.babylog.example/share?id=" + family.get("id") + "&code=" + family.get("code"));
        host.click("button_agree");
        assertHomeShowsKen();
    }
}
