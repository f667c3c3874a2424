/*
 * Robolectric tests that host MenuFragment in a bare FragmentActivity and read its views: the
 * first collects the ids of the toolbar's visible items, the second builds every row of the
 * function list under the "ja" qualifier and reads each row's title text.
 */
package accountmenu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import host.AppHost;

import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.mivavio.piyolog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Menu tab: in day mode the toolbar offers night mode; the food list and help rows show
 * in Japanese.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTabTest {

    private static View openMenu() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        AppHost.storeBaby(120);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MenuFragment menu = new MenuFragment();
        // commitNow attaches the fragment at once, so requireView works right after.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, menu, "Menu").commitNow();
        // The lists are inflated on a background thread.
        for (int i = 0; i < 100 && menu.requireView().findViewById(R.id.function_list_view) == null; i++) {
            // Each round sleeps for the background thread, then runs what it posted to the main
            // looper; after 100 rounds of 50 ms, about 5 seconds, the view is returned even if the
            // list never appeared.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return menu.requireView();
    }

    @Test
    public void dayModeOffersNightMode() throws Exception {
        Menu menu = ((Toolbar) openMenu().findViewById(R.id.top_bar)).getMenu();
        List<Integer> shown = new ArrayList<>();
        // Hidden items are left out, so the check covers only what is shown.
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) shown.add(menu.getItem(i).getItemId());
        assertTrue(shown.contains(R.id.night_mode_off));
        assertFalse(shown.contains(R.id.night_mode_on));
    }

    @Test
    @Config(qualifiers = "ja")
    public void japaneseShowsFoodListAndHelp() throws Exception {
        ListView functions = openMenu().findViewById(R.id.function_list_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < functions.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row for each position.
            View row = functions.getAdapter().getView(i, null, functions);
            titles.add(((TextView) row.findViewById(R.id.title_text_view)).getText().toString());
        }
        // The message lists every title, so a failure shows what was there.
        assertTrue(titles.toString(), titles.contains("Food list") && titles.contains("Help"));
    }
}
