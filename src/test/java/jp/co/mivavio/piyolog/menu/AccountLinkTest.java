/*
 * Checks linking and unlinking a Google account from the account-link screen, starting from
 * AppHost.takenOver("Ken") with a local ApiServer set as the API base. The test signs in, leaves
 * and reopens the screen to see the stored account, then asks to unlink, turns the screen while
 * the question is open and confirms. After that GoogleSignIn holds no account and the sign-in
 * button is enabled again.
 */
package jp.co.mivavio.piyolog.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import host.AppHost;
import server.ApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Menu > Sharing and takeover > Account link: a Google account signed in is linked, shown again on reopening, then unlinked. */
@RunWith(RobolectricTestRunner.class)
public class AccountLinkTest {

    private ApiServer server;

    @After
    public void stopServer() {
        System.clearProperty("api.server.url");
        server.stop();
    }

    @Test
    public void linkThenUnlink() throws Exception {
        server = ApiServer.start();
        System.setProperty("api.server.url", server.getBaseUrl());
        AppHost host = AppHost.takenOver("Ken");
        host.tap("Menu");
        host.tap("Sharing and takeover");
        host.tap("Account link");
        host.tap("Sign in");
        // signIn supplies the account that the sign-in step hands back to the screen.
        host.signIn("ken@example.com");
        host.back();
        host.tap("Account link");
        assertEquals(AccountLinkActivity.class, host.current().getClass());
        assertTrue(host.texts().contains("Google account:ken@example.com"));
        // While an account is linked, the sign-in button is disabled.
        assertFalse(host.find("google_sign_in_button").isEnabled());

        host.click("google_link_off_button");
        // The screen turns while the question is open: it still asks and unlinks.
        host.recreate();
        host.tap("Unlink");
        // INVISIBLE, not GONE: the unlink button is hidden but keeps its place in the layout.
        assertEquals(View.INVISIBLE, host.find("google_link_off_button").getVisibility());
        assertNull(GoogleSignIn.getLastSignedInAccount(RuntimeEnvironment.getApplication()));
        host.back();
        host.tap("Account link");
        assertTrue(host.find("google_sign_in_button").isEnabled());
    }
}
