/*
 * Runs two Robolectric tests of push messaging against a local ApiServer whose base URL reaches
 * the app through the "api.server.url" system property. The first test creates a user over HTTP
 * and stores its credentials in Realm. It then starts MainActivity and polls the server's
 * client_info until the client record has an FCM token, and checks that the "PiyoLogData"
 * preferences hold the same token. The second test hands Bundles to MyFirebaseMessagingService as
 * RemoteMessages and reads what the shadow NotificationManager received. The property is set
 * before each test and cleared before the server stops.
 */
package jp.co.mivavio.piyolog.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.model.BabyProfile;
import app.model.DataManager;
import app.model.Measurement;
import io.realm.Realm;
import jp.co.mivavio.piyolog.InitialActivity;
import jp.co.mivavio.piyolog.MainActivity;
import server.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main screen hands the account to FcmTokenSender, which sends the messaging token
 * to the web API stand-in; a message handed to the messaging service, as the system does, is posted.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        // The server is started first, because its base URL is only known once it is running.
        System.setProperty("api.server.url", server.getBaseUrl());
        host.AppHost.startWorkManager();
    }

    @After
    public void stopServer() {
        System.clearProperty("api.server.url");
        server.stop();
    }

    /**
     * Sends the body as UTF-8 JSON to the base URL plus the endpoint and parses the whole reply as
     * JSON. HttpURLConnection throws from getInputStream on an error status, so a failed request
     * raises an exception instead of returning.
     */
    private JSONObject post(String endpoint, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Checks the condition up to 1000 times with 10 ms sleeps, about ten seconds in all. Each
        // round idles the main looper so that work posted to the main thread gets to run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more, so one that becomes true during the last round still
        // passes.
        assertTrue("nothing arrived", done.getAsBoolean());
    }

    @Test
    public void mainScreenSendsTheMessagingTokenToTheServer() throws Exception {
        // The reply's user_id, client_id and client_token form the info body that client_info
        // needs on every later call.
        JSONObject user = post("create_user", new JSONObject().put("api_version", 2.0));
        String userId = user.getString("user_id");
        JSONObject info = new JSONObject().put("api_version", 2.0).put("user_id", userId)
                .put("client_id", user.getInt("client_id")).put("client_token", user.getString("client_token"));
        DataManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        Realm realm = DataManager.getInstance().getRealm();
        // The profile and the measurement are written in one transaction, so both are committed
        // before MainActivity is built.
        realm.beginTransaction();
        BabyProfile profile = new BabyProfile();
        profile.setName(userId);
        realm.copyToRealm(profile);
        Measurement client = new Measurement();
        client.setValue(user.getInt("client_id"));
        client.setLabel(user.getString("client_token"));
        realm.copyToRealm(client);
        realm.commitTransaction();

        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> {
            try {
                // A request that throws counts as "not yet", so a slow or failing server keeps the
                // loop waiting instead of ending the test.
                return post("client_info", info).getJSONObject("client").has("fcm_token");
            } catch (Exception e) {
                return false;
            }
        });
        String sent = post("client_info", info).getJSONObject("client").getString("fcm_token");
        // The preferences write is waited for separately, because the server may record the token
        // before the app stores it.
        waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).contains("fcmToken"));
        assertEquals(sent, RuntimeEnvironment.getApplication().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).getString("fcmToken", null));
    }

    /**
     * A new service is built on each call, but notifications stay in the shared
     * NotificationManager, so the returned list accumulates across calls within one test.
     */
    private static List<Notification> handOver(Bundle message) {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(message));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void messagingServicePostsTheMessageOnlyWithPermission() {
        Bundle data = new Bundle();
        data.putString("from", "sender");
        data.putString("title", "Vaccine day");
        data.putString("body", "Tomorrow at 10:00");
        // Without POST_NOTIFICATIONS granted, the first hand-over posts nothing.
        assertEquals(0, handOver(data).size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        List<Notification> posted = handOver(data);
        assertEquals(1, posted.size());
        assertEquals("Vaccine day", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tomorrow at 10:00", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // Its tap opens the app.
        assertEquals(InitialActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // A notification message without a data title: its own title and body are shown.
        Bundle notice = new Bundle();
        // The bundle has no "title" or "body" key, so only the gcm.n.* notification fields can
        // supply the title and text.
        notice.putString("gcm.n.e", "1");
        notice.putString("gcm.n.title", "News");
        notice.putString("gcm.n.body", "A new article");
        posted = handOver(notice);
        // The count is 2 because the notification from the earlier hand-over is still listed, and
        // anyMatch is used because the list order is not relied on.
        assertEquals(2, posted.size());
        assertTrue(posted.stream().anyMatch(n -> "News".equals(n.extras.getString(Notification.EXTRA_TITLE))
                && "A new article".equals(n.extras.getString(Notification.EXTRA_TEXT))));
    }
}
