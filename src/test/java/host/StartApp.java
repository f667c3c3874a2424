package host;

import java.io.File;

import jp.co.mivavio.piyolog.InitialActivity;
import server.ApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): launches the manifest's launcher activity under Robolectric and
 * prints what each screen shows. -Dsteps="click:button_start;type:nickname_edit_text=Hana;date:2026-10-01;back"
 * walks on through the screens; each step prints the screen again and writes target/screens/N.png.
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
        host.launch(InitialActivity.class);
        show(host, 0, "start", dir);
        String steps = System.getProperty("steps", "");
        int n = 1;
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            if (step.equals("back")) host.back();
            else if (step.equals("allow")) host.allow();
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
            show(host, n++, step, dir);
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
