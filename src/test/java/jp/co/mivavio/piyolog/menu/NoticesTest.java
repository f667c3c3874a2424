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

/** Menu > Notices (job 32): the notices the web API hands out as remote config list and open. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("remote.config", "src/test/resources/remote_config.json");
        server = ApiServer.start();
        System.clearProperty("remote.config");
        System.setProperty("api.server.url", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("api.server.url");
        server.stop();
    }

    @Test
    public void noticesListAndOpen() throws Exception {
        for (int i = 0; i < 100 && InfoHistory.getInstance().getItemsForLang(Language.ENGLISH).isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        InfoListActivity a = Robolectric.buildActivity(InfoListActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(ArticleBrowseActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://example.com/feed", opened.getStringExtra("url"));
    }
}
