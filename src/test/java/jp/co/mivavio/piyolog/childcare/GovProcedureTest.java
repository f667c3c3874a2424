/*
 * Runs the government-procedures flow end to end against a local ApiServer. The procedure data
 * comes from a JSON resource named by a system property, and the user's credentials come from the
 * server's create_user reply. Those credentials and one baby are stored in Realm before any screen
 * starts. The settings screen then saves a prefecture and ward for that baby, the area's
 * procedures are listed, and one detail is opened and bookmarked. After the server is stopped, a
 * second detail shows the connection error. Both system properties are cleared after the test so
 * later tests start without them.
 */
package jp.co.mivavio.piyolog.childcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.appcompat.widget.Toolbar;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import app.model.Baby;
import app.model.BabyProfile;
import app.model.DataManager;
import app.model.Measurement;
import app.model.MemberRole;
import host.AppHost;
import io.realm.Realm;
import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.childcare.settings.GovSettingActivity;
import server.ApiServer;
import unnamed.FavoriteStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Government procedures: the settings screen saves a baby's area, the procedures of that
 * area (two seeded on the web API stand-in) are listed, one opens with its sections and links and is
 * kept as a favourite; with the server stopped the detail screen shows its connection error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class GovProcedureTest {

    /**
     * Started inside the test, after gov.procedures is set, because the test itself stops it
     * halfway to reach the offline case.
     */
    private ApiServer server;

    @After
    public void stop() {
        System.clearProperty("gov.procedures");
        System.clearProperty("api.server.url");
    }

    @Test
    public void savedAreaListsItsProceduresAndOneOpens() throws Exception {
        // Set before the server starts so the procedures it serves are the ones in this resource
        // file.
        System.setProperty("gov.procedures", "src/test/resources/gov_procedures.json");
        server = ApiServer.start();
        // Points the app's API calls at the local server; it has to be in place before any screen
        // is launched.
        System.setProperty("api.server.url", server.getBaseUrl());
        // The reply's user_id, client_id and client_token become the stored profile name, client
        // value and client label, so the app's later requests carry credentials the server itself
        // issued.
        JSONObject user = post("create_user", new JSONObject());
        Context app = RuntimeEnvironment.getApplication();
        DataManager.getInstance().initialize(app);
        Realm realm = DataManager.getInstance().getRealm();
        // The profile, client and baby are written in one transaction and committed before the
        // first screen reads them.
        realm.beginTransaction();
        BabyProfile profile = new BabyProfile();
        profile.setName(user.getString("user_id"));
        realm.copyToRealm(profile);
        Measurement client = new Measurement();
        client.setValue(user.getInt("client_id"));
        client.setLabel(user.getString("client_token"));
        client.setRole(MemberRole.ADMIN);
        realm.copyToRealm(client);
        Baby baby = new Baby();
        baby.setBabyId("baby-1");
        baby.setUserId(user.getString("user_id"));
        baby.setNickname("Hana");
        baby.setBirthday(20260801);
        realm.copyToRealm(baby);
        realm.commitTransaction();

        AppHost host = new AppHost();
        host.launch(GovSettingActivity.class);
        // With no area saved yet, the baby's row reads Not set.
        assertTrue(host.texts().toString(), host.texts().contains("Not set"));
        host.tap("Hana");
        // The screen turns: the baby's setting is still the one shown and saved.
        host.recreate();
        // The prefecture is picked first and the ward under it second; save then stores both for
        // the baby tapped above.
        host.tap("東京都");
        host.tap("渋谷区");
        host.click("save_button");
        // The saved area shows as prefecture and ward joined with no separator, and the area's
        // procedures are listed under it.
        assertTrue(host.texts().toString(), host.texts().contains("東京都渋谷区"));
        assertTrue(host.texts().contains("乳幼児医療費助成"));

        host.tap("児童手当");
        assertEquals(GovProcedureDetailActivity.class, host.current().getClass());
        assertTrue(host.texts().toString(), host.texts().containsAll(java.util.Arrays.asList("概要", "関連リンク", "児童手当のご案内")));
        ((Toolbar) host.find("toolbar")).getMenu().performIdentifierAction(R.id.bookmark, 0);
        assertTrue(FavoriteStore.INSTANCE.getFavorites(app).getIds().contains("p-1"));

        host.back();
        // The server is stopped only after the list is back on screen, so the list stays as loaded
        // while the next detail's fetch has nothing to reach.
        server.stop();
        host.tap("乳幼児医療費助成");
        assertTrue(host.texts().toString(), host.texts().contains("Could not connect to the server."));
    }

    /**
     * Sends body as UTF-8 JSON in a POST to the server's base URL with the endpoint appended
     * as-is, and parses the whole reply as one JSON object.
     */
    private JSONObject post(String endpoint, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // If the server answers with an error status, getInputStream throws an IOException, which
        // fails the test here.
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the entire
            // body as a single token.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }
}
