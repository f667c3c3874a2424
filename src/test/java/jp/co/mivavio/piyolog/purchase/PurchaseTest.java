/*
 * Starts one local API server for the whole class and points the app at it through the
 * api.server.url system property. The single test builds the purchase screen under Robolectric,
 * waits for the monthly price to load, and taps the monthly button. It then polls the main looper
 * until the failure text appears. The server is static and shared by every test here, so it must
 * be running before any activity is built and must stop only after all tests have run.
 */
package jp.co.mivavio.piyolog.purchase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.billing.PurchaseManager;
import jp.co.mivavio.piyolog.R;
import server.ApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Premium: the products load; subscribing ends unpaid, says so and closes its loading dialog. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start();
        // The base URL is only known once the server is running, so the property can only be set
        // after start.
        System.setProperty("api.server.url", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        // System properties are JVM-wide, so this one is cleared to keep it from reaching later
        // test classes in the same run.
        System.clearProperty("api.server.url");
        server.stop();
    }

    /**
     * Searches the view tree depth-first and returns true at the first TextView whose whole text
     * equals the given text. A partial match does not count.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void subscribingEndsUnpaid() throws Exception {
        PurchaseActivity a = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        // Runs the main-thread work posted during setup, so the price text has left its loading
        // state before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((TextView) a.findViewById(R.id.top_purchase_monthly_price_text_view)).getText().toString().startsWith("loading"));
        a.findViewById(R.id.top_purchase_monthly_button).performClick();
        // The purchase result arrives off the main thread, so this polls up to 100 times at 50 ms,
        // about 5 seconds. Each pass idles the looper so pending callbacks can update the screen.
        // If the text never shows, the loop just ends and the assertion below fails.
        for (int i = 0; i < 100 && !shows(a.getWindow().getDecorView(), "The purchase could not be completed."); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loading dialog is found by its "progress" tag, so null means it was dismissed.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("progress"));
        assertTrue(shows(a.getWindow().getDecorView(), "The purchase could not be completed."));
        assertFalse(PurchaseManager.getInstance().isPremium());
    }
}
