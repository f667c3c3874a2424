package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import app.model.DataManager;
import app.model.Measurement;

import jp.co.mivavio.piyolog.InitialActivity;
import server.ApiServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): launches the manifest's launcher activity under Robolectric and
 * prints what each screen shows. -Dsteps="click:button_start;type:nickname_edit_text=Hana;date:2026-10-01;back"
 * walks on through the screens ("open:CLASS" starts an app screen that no screen opens); each step prints the screen again and writes target/screens/N.png.
 * The web API stand-in (server.ApiServer) runs on 127.0.0.1 meanwhile; "api.server.url" points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start();
        System.setProperty("api.server.url", server.getBaseUrl());
        System.out.println("== web API stand-in at " + server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("api.server.url");
        server.stop();
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        File dir = new File("target/screens");
        dir.mkdirs();
        // The try's device has Bluetooth LE, so the baby scale is offered.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        host.launch(InitialActivity.class);
        show(host, 0, "start", dir);
        String steps = System.getProperty("steps", "");
        int n = 1;
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            if (step.equals("back")) host.back();
            else if (step.equals("allow")) host.allow();
            else if (step.startsWith("open:")) host.open(step.substring(5));
            else if (step.startsWith("click:")) host.click(step.substring(6));
            else if (step.startsWith("tap:")) host.tap(step.substring(4));
            else if (step.startsWith("scroll:")) host.scroll(step.substring(7));
            else if (step.startsWith("open:")) host.open(step.substring(5));
            else if (step.startsWith("switch:")) host.toggle(step.substring(7));
            else if (step.startsWith("date:")) {
                String[] ymd = step.substring(5).split("-");
                host.pickDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
            }
            else if (step.startsWith("type:")) {
                String[] kv = step.substring(5).split("=", 2);
                host.type(kv[0], kv.length > 1 ? kv[1] : "");
            } else if (step.startsWith("wait:")) {
                // The app's timers run on the looper's clock, its "how long since" checks on the wall clock.
                long seconds = Long.parseLong(step.substring(5));
                Thread.sleep(Math.min(seconds, 4) * 1000);
                ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
                host.settle();
            } else if (step.startsWith("peer:")) peerFeed(Integer.parseInt(step.substring(5)));
            else throw new IllegalArgumentException("unknown step " + step);
            show(host, n++, step, dir);
        }
    }

    /**
     * A second phone of the same family, through the web API only: joins with a share code that
     * this app's client makes, downloads the records, and syncs up a copy of the first feed with
     * the given amount.
     */
    private static void peerFeed(int amount) throws Exception {
        String userId = DataManager.getInstance().getUserId();
        Measurement me = DataManager.getInstance().getMeasurement();
        JSONObject code = post("share_code_create", new JSONObject().put("user_id", userId)
                .put("client_id", me.getValue()).put("client_token", me.getLabel()).put("type", 1).put("role", 1));
        JSONObject peer = post("share_code_confirm", new JSONObject().put("user_id", userId)
                .put("code", code.getString("code")).put("type", 1).put("name", "Second phone"));
        JSONObject creds = new JSONObject().put("user_id", userId).put("client_id", peer.getInt("client_id"))
                .put("client_token", peer.getString("client_token"));
        JSONObject all = post("force_sync_to_app", new JSONObject(creds.toString()));
        JSONObject event = all.getJSONObject("data").getJSONArray("baby_event").getJSONObject(0);
        event.put("event_id", "peer-" + System.currentTimeMillis()).put("amount", amount)
                .put("modified_at", System.currentTimeMillis());
        JSONObject reply = post("sync", creds.put("main_version", all.getInt("main_version"))
                .put("minor_version", all.getInt("minor_version"))
                .put("data", new JSONObject().put("baby_event", new org.json.JSONArray().put(event))));
        System.out.println("== second phone (client " + peer.getInt("client_id") + ") synced a " + amount
                + " ml feed: status " + reply.getInt("status"));
    }

    private static JSONObject post(String endpoint, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.put("api_version", 2.0).toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    private static void show(AppHost host, int n, String step, File dir) {
        System.out.println("== [" + n + "] " + step + " -> " + (host.current() == null ? "(no activity)" : host.current().getClass().getName()));
        for (String t : host.texts()) System.out.println("   " + t);
        if (ShadowToast.getLatestToast() != null) System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        File png = new File(dir, n + ".png");
        System.out.println("   " + (host.snapshot(png) ? "picture: " + png.getPath() : "(no picture)"));
    }
}
