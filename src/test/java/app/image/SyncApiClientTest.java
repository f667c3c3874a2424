package app.image;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import app.history.RecordHistory;
import app.model.Baby;
import app.model.BabyEvent;
import app.model.BabyProfile;
import app.model.DataManager;
import app.model.EventType;
import app.model.Measurement;
import app.model.MemberRole;
import app.model.UserProfile;
import io.realm.Realm;
import server.ApiServer;

/**
 * The app's SyncApiClient against the web API stand-in (server.ApiServer) on 127.0.0.1: a new
 * user, a baby and an event synced up and back, a share code giving a second client that
 * downloads, edits and syncs the event (the server's event history names both clients), and a
 * wrong client token refused with status 403.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SyncApiClientTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        System.setProperty("api.server.url", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty("api.server.url");
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer from the server", done.getAsBoolean());
    }

    private static Measurement client(int id, String token, MemberRole role) {
        Measurement m = new Measurement();
        m.setValue(id);
        m.setLabel(token);
        m.setRole(role);
        return m;
    }

    private static String sync() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        SyncApiClient.getInstance().setSyncListener(new SyncApiClient.SyncListener() {
            public void onSyncStarted() {}
            public void onSyncSucceeded() { result.set("ok"); }
            public void onSyncFailed() { result.set("failed"); }
        });
        SyncApiClient.getInstance().syncIfNeedUpload();
        waitFor(() -> result.get() != null);
        SyncApiClient.getInstance().setSyncListener(null);
        return result.get();
    }

    private List<RecordHistory> history(String userId, Measurement m, String eventId) throws Exception {
        AtomicReference<List<RecordHistory>> result = new AtomicReference<>();
        SyncApiClient.getInstance().getEventExtra(userId, m, eventId, new SyncApiClient.LinkedAccountsListener() {
            public void onLoaded(ArrayList<RecordHistory> list) { result.set(list); }
            public void onFailure() { fail("history refused"); }
        });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void createUserSyncShareAndBadToken() throws Exception {
        SyncApiClient api = SyncApiClient.getInstance();

        // create_user: the server makes the user and this device's admin client
        AtomicReference<Object[]> created = new AtomicReference<>();
        api.createUser(null, new SyncApiClient.CreateUserListener() {
            public void onCreated(String userId, int clientId, String clientToken) { created.set(new Object[]{userId, clientId, clientToken}); }
            public void onFailure() { fail("create_user failed"); }
        });
        waitFor(() -> created.get() != null);
        String userId = (String) created.get()[0];
        Measurement admin = client((Integer) created.get()[1], (String) created.get()[2], MemberRole.ADMIN);
        assertFalse(userId.isEmpty());

        // the account, the client and a baby with one event, stored as the setup screen does
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        BabyProfile profile = new BabyProfile();
        profile.setName(userId);
        realm.copyToRealm(profile);
        realm.copyToRealm(client(admin.getValue(), admin.getLabel(), MemberRole.ADMIN));
        Baby baby = new Baby();
        baby.updateUserId(userId);
        baby.updateBabyId(userId + "-1");
        baby.updateNickname("Hana");
        realm.copyToRealm(baby);
        baby = realm.where(Baby.class).equalTo("babyId", userId + "-1").findFirst();
        BabyEvent event = new BabyEvent();
        event.setId("event-1");
        event.setBabyId(baby.getBabyId());
        event.setType(EventType.MILK.getRawValue());
        event.setAmount(120);
        event.setDatetime2(System.currentTimeMillis());
        baby.getEvents().add(event);
        realm.commitTransaction();

        // sync: both records go up and come back stamped with the server's new version
        assertEquals("ok", sync());
        BabyProfile user = DataManager.getInstance().getBabyProfile();
        // a new account holds the pair (1, 1); the upload is stamped (1, 2)
        assertEquals(1, user.getSecondVersion());
        assertEquals(2, user.getFirstVersion());
        assertEquals(2, baby.getMinorVersion());
        assertEquals(2, event.getMinorVersion());
        List<RecordHistory> h = history(userId, admin, "event-1");
        assertEquals(1, h.size());
        assertEquals(120, h.get(0).getSnapshot().getAmount());

        // share code: created by the admin with the role USER, confirmed by a second device
        AtomicReference<String> code = new AtomicReference<>();
        api.createShareCode(userId, admin, MemberRole.USER, SyncApiClient.ShareCodeType.SHARE, new SyncApiClient.CreateCodeListener() {
            public void onCreated(String c, long expireTime) {
                assertTrue(expireTime > System.currentTimeMillis());
                code.set(c);
            }
            public void onFailure() { fail("share_code_create failed"); }
        });
        waitFor(() -> code.get() != null);
        AtomicReference<Measurement> second = new AtomicReference<>();
        api.confirmShareCode(userId, code.get(), SyncApiClient.ShareCodeType.SHARE, new SyncApiClient.ConfirmCodeListener() {
            public void onConfirmed(String uid, Measurement c) { assertEquals(userId, uid); second.set(c); }
            public void onInvalidCode() { fail("code refused"); }
            public void onError() { fail("no server"); }
        });
        waitFor(() -> second.get() != null);
        assertNotEquals(admin.getValue(), second.get().getValue());
        assertEquals(MemberRole.USER, second.get().getRole());

        // a code works once
        AtomicReference<String> again = new AtomicReference<>();
        api.confirmShareCode(userId, code.get(), SyncApiClient.ShareCodeType.SHARE, new SyncApiClient.ConfirmCodeListener() {
            public void onConfirmed(String uid, Measurement c) { again.set("confirmed"); }
            public void onInvalidCode() { again.set("invalid"); }
            public void onError() { again.set("error"); }
        });
        waitFor(() -> again.get() != null);
        assertEquals("invalid", again.get());

        // the admin sees both clients and names the new one
        AtomicReference<List<UserProfile>> clients = new AtomicReference<>();
        api.getClientList(userId, admin, new SyncApiClient.ClientListListener() {
            public void onLoaded(List<UserProfile> list) { clients.set(list); }
            public void onFailure() { fail("client_list failed"); }
        });
        waitFor(() -> clients.get() != null);
        assertEquals(2, clients.get().size());
        AtomicReference<UserProfile> renamed = new AtomicReference<>();
        api.updateClient(userId, admin, second.get().getValue(), "Grandma", null, null, new SyncApiClient.UpdateClientListener() {
            public void onUpdated(UserProfile p) { renamed.set(p); }
            public void onFailure() { fail("update_client failed"); }
        });
        waitFor(() -> renamed.get() != null);
        assertEquals("Grandma", renamed.get().getName());

        // the second client (a device with an empty store) downloads everything, edits the event and syncs it up
        DataManager.getInstance().clear();
        AtomicReference<String> forced = new AtomicReference<>();
        api.forceSyncToAppWithClient(userId, second.get(), new SyncApiClient.ForceSyncListener() {
            public void onSuccess() { forced.set("ok"); }
            public void onFailure() { forced.set("failed"); }
            public void onCancel() { forced.set("cancel"); }
        });
        waitFor(() -> forced.get() != null);
        assertEquals("ok", forced.get());
        assertEquals(second.get().getValue(), DataManager.getInstance().getMeasurement().getValue());
        BabyEvent stored = realm.where(BabyEvent.class).equalTo("eventId", "event-1").findFirst();
        assertEquals(120, stored.getAmount());
        realm.beginTransaction();
        stored.setAmount(150);
        stored.setModifiedAt(System.currentTimeMillis() + 1);
        stored.setMinorVersion(0);
        realm.commitTransaction();
        assertEquals("ok", sync());
        assertEquals(3, stored.getMinorVersion());
        assertEquals(3, DataManager.getInstance().getBabyProfile().getFirstVersion());
        h = history(userId, admin, "event-1");
        assertEquals(2, h.size());
        assertEquals("Grandma", h.get(1).getClientName());
        assertEquals(150, h.get(1).getSnapshot().getAmount());

        // a wrong client token: the server answers 403 and the client reports a failure
        Measurement bad = client(admin.getValue(), "not-the-token", MemberRole.ADMIN);
        AtomicReference<String> info = new AtomicReference<>();
        api.getClientInfo(userId, bad, new SyncApiClient.ClientInfoListener() {
            public void onLoaded(UserProfile p) { info.set("loaded"); }
            public void onFailure() { info.set("failure"); }
        });
        waitFor(() -> info.get() != null);
        assertEquals("failure", info.get());
        JSONObject reply = post("client_info", new JSONObject().put("api_version", 2.0).put("user_id", userId)
                .put("client_id", bad.getValue()).put("client_token", bad.getLabel()));
        assertEquals(SyncApiClient.ApiStatusCode.INVALID_TOKEN.rawValue(), reply.getInt("status"));
    }

    private JSONObject post(String endpoint, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
