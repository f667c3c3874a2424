/*
 * Starts one ApiServer for the whole class, with a remote config and an articles folder taken from
 * test resources, and points the app at it. The test waits until InfoHistory holds English
 * notices, then opens the notice list, clicks its single row and checks the intent for the article
 * screen. It then builds that screen from the intent and polls its view tree until the article's
 * blocks have been drawn.
 */
package jp.co.mivavio.piyolog.menu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import app.common.InfoHistory;
import app.common.Language;
import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.article.ArticleBrowseActivity;
import server.ApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Menu > Notices: the notices the web API hands out as remote config list and open. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("remote.config", "src/test/resources/remote_config.json");
        System.setProperty("articles", "src/test/resources/articles");
        server = ApiServer.start();
        // The two resource paths are cleared as soon as start has run; the test still expects
        // their content, so start has already taken it in.
        System.clearProperty("remote.config");
        System.clearProperty("articles");
        // Only the API address stays set for the whole class, until stopServer clears it.
        System.setProperty("api.server.url", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("api.server.url");
        server.stop();
    }

    @Test
    public void noticesListAndOpen() throws Exception {
        // Waits up to 100 × 50 ms, about 5 s; each pass idles the main looper so callbacks posted
        // from the config fetch can run.
        for (int i = 0; i < 100 && InfoHistory.getInstance().getItemsForLang(Language.ENGLISH).isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        InfoListActivity a = Robolectric.buildActivity(InfoListActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        // Position 0 is clicked through the list's item-click path with no row view passed.
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(ArticleBrowseActivity.class.getName(), opened.getComponent().getClassName());
        // The notice links to the server's own articles/feed address.
        assertEquals(server.getBaseUrl() + "articles/feed", opened.getStringExtra("url"));

        // The article that the notice links to is fetched and shown block by block.
        ArticleBrowseActivity article = Robolectric.buildActivity(ArticleBrowseActivity.class, opened).setup().get();
        String shown = "";
        // Polls the same way until the last block's text shows, because the article is fetched
        // after setup returns.
        for (int i = 0; i < 100 && !shown.contains("Formula and breast milk"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            shown = texts(article.getWindow().getDecorView());
        }
        assertTrue(shown, shown.contains("How to record a feed") && shown.contains("Formula and breast milk")
                && shown.contains("The record shows on the timeline at once."));
    }

    /**
     * Walks the view tree depth first and joins the text of every TextView, each followed by a
     * newline. TextView subclasses such as buttons count too, and other leaf views add nothing.
     */
    private static String texts(android.view.View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }
}
