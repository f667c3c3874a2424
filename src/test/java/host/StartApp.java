package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import java.io.File;
import java.util.List;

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
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): launches the manifest's launcher activity under Robolectric and
 * prints what each screen shows. -Dsteps="click:button_start;type:nickname_edit_text=Hana;date:2026-10-01;back"
 * walks on through the screens (README lists the steps); each step prints the screen again, the posted
 * notifications, the intents handed to other apps and the placed widgets, and writes target/screens/N.png.
 * -Dlocale=ja starts the app in that language.
 * The web API stand-in (server.ApiServer) runs on 127.0.0.1 meanwhile; "api.server.url" points the app at it.
 */
@RunWith(StartApp.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w411dp-h891dp-xhdpi", shadows = HostContextImpl.class)
public class StartApp {

    /** Starts the app on a device set to the language that -Dlocale names (e.g. ja): the application is created in it. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws org.junit.runners.model.InitializationError {
            super(testClass, defaultInjector().bind(org.robolectric.pluginapi.config.GlobalConfigProvider.class,
                    () -> new Config.Builder().setQualifiers(System.getProperty("locale", "")).build()).build());
        }
    }

    private static ApiServer server;
    private static android.widget.Toast lastToast;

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
        show(host, 0, "start", dir, java.util.Collections.emptyList());
        String steps = System.getProperty("steps", "");
        int n = 1;
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            List<String> said = java.util.Collections.emptyList();
            if (step.startsWith("type:") || step.startsWith("open:")) step = withFamily(step);
            if (step.equals("back")) host.back();
            else if (step.equals("grant")) host.grant();
            else if (step.equals("deny")) host.deny();
            else if (step.equals("premium")) host.premium();
            else if (step.equals("alarm")) said = host.alarms();
            else if (step.equals("alarm:next")) said = host.alarms(true);
            else if (step.equals("key:enter")) host.key(android.view.KeyEvent.KEYCODE_ENTER);
            else if (step.startsWith("menu:")) host.menu(step.substring(5));
            else if (step.startsWith("pick:")) host.pick(step.substring(5));
            else if (step.startsWith("push:")) host.push(step.substring(5));
            else if (step.startsWith("notification:")) said = host.notification(step.substring(13));
            else if (step.startsWith("open:")) host.open(step.substring(5));
            else if (step.startsWith("widget:")) host.widget(step.substring(7));
            else if (step.startsWith("wait:")) host.waitSeconds(Double.parseDouble(step.substring(5)));
            else if (step.startsWith("switch:")) host.toggle(step.substring(7));
            else if (step.startsWith("peer:")) peerFeed(Integer.parseInt(step.substring(5)));
            else if (step.startsWith("family:")) otherFamily(step.substring(7));
            else if (step.startsWith("signin:")) host.signIn(step.substring(7));
            else if (step.startsWith("supporter:")) {
                // A supporter account that the family accepted earlier, for the selected baby (held by the web API stand-in).
                DataManager data = DataManager.getInstance();
                server.addSupporter(data.getUserId(), step.substring(10), data.getSelectedBaby(RuntimeEnvironment.getApplication()).getBabyId(), 0, System.currentTimeMillis());
            }
            else if (step.startsWith("click:")) host.click(step.substring(6));
            else if (step.startsWith("tap:")) host.tap(step.substring(4));
            else if (step.startsWith("scroll:")) host.scroll(step.substring(7));
            else if (step.startsWith("date:")) {
                String[] ymd = step.substring(5).split("-");
                host.pickDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
            }
            else if (step.startsWith("type:")) {
                String[] kv = step.substring(5).split("=", 2);
                host.type(kv[0], kv.length > 1 ? kv[1] : "");
            } else throw new IllegalArgumentException("unknown step " + step);
            show(host, n++, step, dir, said);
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

    /** The other family's values (id, code, takeover, token) that @family.KEY stands for in type: and open: steps. */
    private static final java.util.Map<String, String> family = new java.util.HashMap<>();

    private static String withFamily(String step) {
        for (java.util.Map.Entry<String, String> e : family.entrySet()) step = step.replace("@family." + e.getKey(), e.getValue());
        return step;
    }

    /**
     * Another family's phone, through the web API only ("NAME" or "NAME,GOOGLE_ADDRESS"): creates its
     * user, syncs up a baby NAME and a 120 ml formula feed of now, makes a share code and a take-over
     * code, and with an address links the Google account that signs in with it. Tests call it too:
     * the web API stand-in at "api.server.url"; the answer holds id, token, code and takeover.
     */
    public static java.util.Map<String, String> otherFamily(String spec) throws Exception {
        String[] parts = spec.split(",", 2);
        JSONObject user = post("create_user", new JSONObject().put("name", "Other family's phone"));
        String userId = user.getString("user_id");
        JSONObject creds = new JSONObject().put("user_id", userId).put("client_id", user.getInt("client_id"))
                .put("client_token", user.getString("client_token"));
        app.model.Baby baby = new app.model.Baby();
        baby.setUserId(userId);
        baby.setBabyId(java.util.UUID.randomUUID().toString());
        baby.setNickname(parts[0]);
        baby.setBirthday(20260901);
        java.util.Date now = new java.util.Date();
        JSONObject feed = new JSONObject().put("user_id", userId).put("baby_id", baby.getBabyId())
                .put("event_id", java.util.UUID.randomUUID().toString()).put("type", app.model.EventType.MILK.getRawValue()).put("amount", 120)
                .put("date", Integer.parseInt(new java.text.SimpleDateFormat("yyyyMMdd").format(now)))
                .put("time", new java.text.SimpleDateFormat("HH:mm").format(now))
                .put("datetime", new java.text.SimpleDateFormat("yyyyMMdd HH:mm").format(now)).put("datetime2", now.getTime())
                .put("memo", "").put("left_time", 0).put("right_time", 0).put("value", 0).put("image_url", "").put("meta", "")
                .put("created_at", now.getTime()).put("modified_at", now.getTime()).put("deleted", false).put("main_version", 0).put("minor_version", 0);
        JSONObject synced = post("sync", new JSONObject(creds.toString()).put("main_version", 0).put("minor_version", 0)
                .put("data", new JSONObject().put("baby", new org.json.JSONArray().put(baby.toJson())).put("baby_event", new org.json.JSONArray().put(feed))));
        family.put("id", userId);
        family.put("token", user.getString("client_token"));
        family.put("code", post("share_code_create", new JSONObject(creds.toString()).put("type", 1).put("role", 1)).getString("code"));
        family.put("takeover", post("share_code_create", new JSONObject(creds.toString()).put("type", 0).put("role", 0)).getString("code"));
        String linked = "";
        if (parts.length > 1) {
            // Its phone signs in with that address (the sign-in stand-in gives the token) and links it.
            android.content.Context context = RuntimeEnvironment.getApplication();
            com.google.android.gms.auth.api.signin.GoogleSignInAccount mine = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(context);
            String idToken = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(AppHost.signInResult(parts[1])).getResult().getIdToken();
            // This phone's own sign-in stays as it was.
            if (mine == null) com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(context, com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
            else com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(AppHost.signInResult(mine.getEmail()));
            linked = ", Google account " + parts[1] + ": " + post("google_account_link", new JSONObject(creds.toString()).put("id_token", idToken)).getString("result");
        }
        System.out.println("== another family's phone synced baby " + parts[0] + " and a 120 ml feed (status " + synced.getInt("status")
                + "): user id " + userId + ", client token " + family.get("token") + ", share code " + family.get("code")
                + ", take-over code " + family.get("takeover") + linked);
        return new java.util.HashMap<>(family);
    }

    private static JSONObject post(String endpoint, JSONObject body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(System.getProperty("api.server.url") + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(body.put("api_version", 2.0).toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    private static void show(AppHost host, int n, String step, File dir, List<String> said) {
        System.out.println("== [" + n + "] " + step + " -> " + (host.current() == null ? "(no activity)" : host.current().getClass().getName()));
        for (String t : host.texts()) System.out.println("   " + t);
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        lastToast = ShadowToast.getLatestToast();
        for (String t : host.notifications()) System.out.println("   " + t);
        for (String t : host.takeHandedOut()) System.out.println("   " + t);
        for (String t : host.widgetTexts()) System.out.println("   " + t);
        for (String t : said) System.out.println("   " + t);
        File png = new File(dir, n + ".png");
        System.out.println("   " + (host.snapshot(png) ? "picture: " + png.getPath() : "(no picture)"));
    }
}
