/*
 * Checks taking over another family's data during setup through ApiServer, either with the user id
 * and take-over code or with Google sign-in. Each test starts its own server and sets
 * api.server.url. Teardown first signs the Google client out so no signed-in account is left for a
 * later test, then clears the property and stops the server. takeOverScreen opens the take-over
 * page from InitialActivity. Both paths must end on MainActivity with the family's baby selected.
 */
package jp.co.mivavio.piyolog.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;

import java.util.Map;

import app.model.DataManager;
import host.AppHost;
import host.StartApp;
import jp.co.mivavio.piyolog.InitialActivity;
import jp.co.mivavio.piyolog.MainActivity;
import server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Setup > Take over: another family's data comes to this phone by its take-over code or by Google sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SetupTakeOverTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        System.setProperty("api.server.url", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        System.clearProperty("api.server.url");
        server.stop();
    }

    private static AppHost takeOverScreen() {
        AppHost host = new AppHost();
        host.launch(InitialActivity.class);
        host.tap("Take over from another phone");
        // Confirms the page hosts the Google sign-in button before any test taps it.
        assertTrue(host.find("google_sign_in_button") instanceof SignInButton);
        return host;
    }

    private static void assertHomeShows(AppHost host, String name) {
        assertEquals(MainActivity.class, host.current().getClass());
        assertEquals(name, DataManager.getInstance().getSelectedBaby(RuntimeEnvironment.getApplication()).getNickname());
    }

    @Test
    public void takeOverWithTheCode() throws Exception {
        Map<String, String> family = StartApp.otherFamily("Ken");
        AppHost host = takeOverScreen();
        host.type("user_id_edit_text", family.get("id"));
        // The "takeover" entry is a different credential from the share "code" used in the join
        // tests.
        host.type("passcord_edit_text", family.get("takeover"));
        host.click("button_send");
        assertHomeShows(host, "Ken");
    }

    @Test
    public void takeOverBySignInWithTheLinkedAddress() throws Exception {
        // The argument joins a nickname and an address with a comma, linking the family to the
        // address that sign-in uses below.
        StartApp.otherFamily("Ken,ken@example.com");
        AppHost host = takeOverScreen();
        host.tap("Sign in");
        // Backing out of the first sign-in must return to the take-over screen without leaving
        // setup. Only the second attempt signs in.
        host.back();
        assertEquals(SetupTakeOverActivity.class, host.current().getClass());
        host.tap("Sign in");
        host.signIn("ken@example.com");
        assertHomeShows(host, "Ken");
    }
}
