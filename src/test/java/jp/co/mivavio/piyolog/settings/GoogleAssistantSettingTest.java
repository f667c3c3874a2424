/*
 * Starts an API server inside the test and points api.server.url at it. It then drives the Google
 * Assistant setting screen through an AppHost taken over under a given name: sign in, pick that
 * baby, go back, reopen, and expect the choice shown as checked. Teardown signs out of
 * GoogleSignIn and clears the property, so neither the session nor the URL carries into later
 * tests.
 */
package jp.co.mivavio.piyolog.settings;

import static org.junit.Assert.assertTrue;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import host.AppHost;
import server.ApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings > Google Assistant: signed in, the baby chosen for voice records is saved and shown again on reopening. */
@RunWith(RobolectricTestRunner.class)
public class GoogleAssistantSettingTest {

    private ApiServer server;

    @After
    public void stopServer() {
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        System.clearProperty("api.server.url");
        server.stop();
    }

    @Test
    public void theChosenBabyIsSavedAndShownAgain() throws Exception {
        server = ApiServer.start();
        System.setProperty("api.server.url", server.getBaseUrl());
        AppHost host = AppHost.takenOver("Ken");
        // The screen is opened by its class name as a string, through AppHost.
        host.open("GoogleAssistantSettingActivity");
        host.tap("Sign in");
        host.signIn("ken@example.com");
        // The baby names are only listed once sign-in completes.
        assertTrue(host.texts().contains("Ken"));
        host.tap("Ken");
        host.back();
        host.open("GoogleAssistantSettingActivity");
        // The "(checked)" suffix on reopening shows the choice was saved, not just shown on the
        // first screen.
        assertTrue(host.texts().contains("Ken (checked)"));
    }
}
