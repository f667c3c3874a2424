/*
 * Checks a fresh install's first launch: the initial activity lands on the setup home screen with
 * its start button shown, and pressing contact with no mail app leaves that screen in front.
 */
package jp.co.mivavio.piyolog;

import host.AppHost;

import jp.co.mivavio.piyolog.setup.SetupHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallOpensSetup() {
        AppHost host = new AppHost();
        host.launch(InitialActivity.class);
        assertEquals(SetupHomeActivity.class, host.current().getClass());
        assertTrue(host.find("button_start").isShown());
    }

    @Test
    public void contactWithNoMailAppKeepsSetupOpen() {
        AppHost host = new AppHost();
        host.launch(InitialActivity.class);
        // A phone with no mail app: nothing answers the contact mail.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on, the contact intent finds no handler; the assertion requires
        // setup to stay the current activity.
        host.click("button_contact");
        assertEquals(SetupHomeActivity.class, host.current().getClass());
    }
}
