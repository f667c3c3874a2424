/*
 * Builds three activities straight from explicit intents with Robolectric and checks what each
 * does on start. The share-link test gives ShareLinkActivity URIs with id and code query values
 * and checks the next activity it starts or whether it finishes, first on an empty Realm and then
 * with one profile stored. The tutorial test reads the tab layout and the balloon text. The PDF
 * test writes files into the external pdf folder, checks that only the PDF is listed, and checks
 * that a click hands a view intent to a chooser.
 */
package jp.co.mivavio.piyolog.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import app.model.BabyProfile;
import app.model.DataManager;
import io.realm.Realm;
import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.ShareLinkActivity;
import jp.co.mivavio.piyolog.pdf.PdfFilerActivity;
import jp.co.mivavio.piyolog.setup.SetupHomeActivity;
import jp.co.mivavio.piyolog.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Screens that no screen of this version opens, started by an explicit intent as the system does:
 * the share link, the tutorial and the saved-PDF list.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTutorialFilerTest {

    /**
     * Builds an explicit intent to ShareLinkActivity with url as its data, which is where the
     * activity reads the id and code query values.
     */
    private static Intent link(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), ShareLinkActivity.class).setData(Uri.parse(url));
    }

    @Test
    public void shareLinkStartsSetupWithItsCodeOnlyOnAFreshInstall() {
        // An initialized but empty Realm stands for a fresh install.
        DataManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        Activity a = Robolectric.buildActivity(ShareLinkActivity.class, link("https://example.invalid/share?id=P-1&code=C-9")).setup().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SetupHomeActivity.class.getName(), next.getComponent().getClassName());
        // The link's id and code are passed on to the setup screen as extras.
        assertEquals("P-1", next.getStringExtra("piyolog_id"));
        assertEquals("C-9", next.getStringExtra("code"));

        // A link without its code closes without starting anything.
        Activity noCode = Robolectric.buildActivity(ShareLinkActivity.class, link("https://example.invalid/share?id=P-1")).setup().get();
        assertTrue(noCode.isFinishing());
        assertEquals(null, shadowOf(noCode).getNextStartedActivity());

        // With records already stored, the link stops with a message.
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        BabyProfile profile = new BabyProfile();
        profile.setName("user-1");
        realm.copyToRealm(profile);
        realm.commitTransaction();
        Activity stopped = Robolectric.buildActivity(ShareLinkActivity.class, link("https://example.invalid/share?id=P-1&code=C-9")).setup().get();
        assertTrue(stopped.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You already have some data."));
    }

    @Test
    public void tutorialShowsTheMainTabsWithHomeSelected() {
        TutorialActivity a = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        // Four main tabs, with the first, Home, selected.
        assertEquals(4, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals(a.getString(R.string.home_tutorial_balloon), ((TextView) a.findViewById(R.id.tutorial_text_view)).getText().toString());
    }

    @Test
    public void pdfFilerListsSavedPdfsAndOpensOneInAViewer() throws Exception {
        // FileProvider keeps its roots in a static cache: drop those of an earlier test's files folder.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // External storage is marked mounted so getExternalFilesDir gives a folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("pdf");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "report.pdf"))) {
            // Only a PDF header is written; the list needs the file to exist, not to be a full
            // document.
            out.write("%PDF-1.4".getBytes());
        }
        // A non-PDF file in the same folder must be left out of the list.
        new File(dir, "notes.txt").createNewFile();
        PdfFilerActivity a = Robolectric.buildActivity(PdfFilerActivity.class).setup().get();
        ListView list = a.findViewById(R.id.file_lise_view);
        assertEquals(1, list.getAdapter().getCount());
        // Each list item is a map, and the file name is under the filename key.
        assertEquals("report.pdf", ((Map<?, ?>) list.getAdapter().getItem(0)).get("filename"));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The click starts a chooser, and the real view intent is carried inside it as
        // EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }
}
