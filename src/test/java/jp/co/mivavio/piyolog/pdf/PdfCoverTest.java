/*
 * Opens the cover design screen for a stored baby with a seven-day range ending now. It then
 * checks that the preview image has a drawable and that the report font file has been unpacked
 * into the app's files folder by the end of setup.
 */
package jp.co.mivavio.piyolog.pdf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import host.AppHost;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import java.io.File;

import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.pdf.pdf2.Pdf2CoverMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PDF report > cover design: the report fonts unzip from the assets and the preview draws. */
@RunWith(RobolectricTestRunner.class)
public class PdfCoverTest {

    @Test
    public void coverPreviewDraws() {
        Context app = RuntimeEnvironment.getApplication();
        AppHost.storeBaby(120);
        long now = System.currentTimeMillis();
        Pdf2CoverMenuActivity a = Robolectric.buildActivity(Pdf2CoverMenuActivity.class,
                new Intent(app, Pdf2CoverMenuActivity.class).putExtra("from", now - 7 * 86400000L).putExtra("to", now)).setup().get();
        assertNotNull(((ImageView) a.findViewById(R.id.preview_image_view)).getDrawable());
        // The font is expected in the app's files folder once the screen is set up.
        assertTrue(new File(app.getFilesDir(), "HigashiOme-Gothic.ttf").exists());
    }
}
