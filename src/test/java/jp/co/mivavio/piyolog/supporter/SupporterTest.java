/*
 * Exercises the supporter screens against a local ApiServer: the list fetched from the server, the
 * request wizard, and stopping a supporter. seed creates a user on the server through
 * SyncApiClient and waits for its callback. It then writes that user's profile, a session row and
 * one baby into Realm in a single transaction, and registers one supporter for that baby on the
 * server. waitFor polls a condition while AppHost settles. list relaunches the list screen each
 * time so that it fetches again.
 */
package jp.co.mivavio.piyolog.supporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.image.SyncApiClient;
import app.model.Baby;
import app.model.BabyProfile;
import app.model.DataManager;
import app.model.Measurement;
import app.model.MemberRole;
import host.AppHost;
import io.realm.Realm;
import server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The list from the server, a request sent through the wizard, a supporter stopped. */
@RunWith(RobolectricTestRunner.class)
public class SupporterTest {

    private ApiServer server;
    private String userId;
    /**
     * Not final: list and the test replace it with a new AppHost for each screen they launch, and
     * the waitFor lambdas read this field.
     */
    private AppHost host = new AppHost();

    @Before
    public void seed() throws Exception {
        server = ApiServer.start();
        System.setProperty("api.server.url", server.getBaseUrl());
        // Initialized before getRealm is used below.
        DataManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        // createUser answers through a callback. This reference carries the id, client id and
        // token out of it, and stays null on failure so waitFor fails with its message.
        AtomicReference<Object[]> created = new AtomicReference<>();
        SyncApiClient.getInstance().createUser(null, new SyncApiClient.CreateUserListener() {
            public void onCreated(String id, int clientId, String token) { created.set(new Object[]{id, clientId, token}); }
            public void onFailure() { }
        });
        waitFor(() -> created.get() != null);
        userId = (String) created.get()[0];
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        BabyProfile profile = new BabyProfile();
        profile.setName(userId);
        realm.copyToRealm(profile);
        Measurement client = new Measurement();
        // This row holds the client id in value and the token in label, with the ADMIN role. The
        // no-session test deletes it and expects the session-expired toast.
        client.setValue((Integer) created.get()[1]);
        client.setLabel((String) created.get()[2]);
        client.setRole(MemberRole.ADMIN);
        realm.copyToRealm(client);
        Baby baby = new Baby();
        baby.setBabyId("baby-1");
        baby.setUserId(userId);
        baby.setNickname("Hana");
        realm.copyToRealm(baby);
        realm.commitTransaction();
        // One supporter for baby-1 exists on the server before each test, and the list must show
        // it.
        server.addSupporter(userId, "grandma", "baby-1", 0, 0L);
    }

    @After
    public void stop() {
        System.clearProperty("api.server.url");
        server.stop();
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // Up to 300 rounds of 10 ms, about 3 seconds plus settle time, before the final assert.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            host.settle();
        }
        assertTrue("no answer from the server", done.getAsBoolean());
    }

    private List<String> list() throws Exception {
        host = new AppHost();
        host.launch(SupporterListActivity.class);
        // Waits for either supporter name, because the list content arrives from the server after
        // launch.
        waitFor(() -> host.texts().contains("grandma") || host.texts().contains("papa"));
        return host.texts();
    }

    @Test
    public void listRequestAndStop() throws Exception {
        List<String> shown = list();
        // Exact order: the title, then supporter name, baby, status with role, and scope.
        assertEquals(List.of("Supporters", "grandma", "Hana", "Active (caregiver)", "All records"), shown);

        host = new AppHost();
        host.launch(RequestSupporterActivity.class);
        host.tap("Baby: not chosen");
        host.tap("Hana");
        host.type("supporter_screen_name", "Papa");
        host.tap("OK");
        host.tap("Supporter: not chosen");
        host.type("supporter_id_edit", "papa");
        host.type("supporter_code_edit", "1234");
        host.tap("OK");
        host.tap("Role: not chosen");
        host.tap("Guardian");
        // The summary line combines the baby's nickname and the screen name once both are chosen.
        assertTrue(host.texts().contains("Baby: Hana / Papa"));
        host.tap("Send request");
        waitFor(() -> host.texts().contains("The request was sent."));
        host.tap("OK");

        shown = list();
        // The new request shows as pending with the chosen role.
        assertTrue(shown.toString(), shown.containsAll(List.of("grandma", "papa", "Pending (guardian)")));

        host.tap("grandma");
        assertEquals("Stop grandma supporting Hana?", host.texts().get(0));
        host.tap("Stop");
        // The row disappears only after the server answers. The remaining list keeps the same
        // layout, now showing the new supporter.
        waitFor(() -> !host.texts().contains("grandma"));
        assertEquals(List.of("Supporters", "papa", "Hana", "Pending (guardian)", "All records"), host.texts());
    }

    @Test
    public void noSessionClosesTheWizard() {
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        // Deleting the only session row leaves no session, so the wizard cannot start.
        realm.where(Measurement.class).findFirst().deleteFromRealm();
        realm.commitTransaction();
        Activity wizard = host.launch(RequestSupporterActivity.class);
        // Passes whether launch returned null or an activity that is already finishing.
        assertFalse(wizard != null && !wizard.isFinishing());
        assertEquals("Your session has expired. Please sign in again.", ShadowToast.getTextOfLatestToast());
    }
}
