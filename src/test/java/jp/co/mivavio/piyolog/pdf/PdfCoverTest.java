package jp.co.mivavio.piyolog.pdf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import java.io.File;
import java.util.Date;

import app.common.DateUtils;
import app.model.Baby;
import app.model.DataManager;
import io.realm.Realm;
import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.pdf.pdf2.Pdf2CoverMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PDF report > cover design (job 17): the report fonts unzip from the assets and the preview draws. */
@RunWith(RobolectricTestRunner.class)
public class PdfCoverTest {

    @Test
    public void coverPreviewDraws() {
        Context app = RuntimeEnvironment.getApplication();
        DataManager.getInstance().initialize(app);
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        Baby b = new Baby();
        b.setBabyId("baby-1");
        b.setNickname("Hana");
        b.setBirthday(DateUtils.toDateInt(DateUtils.addDays(new Date(), -120)));
        realm.copyToRealm(b);
        realm.commitTransaction();
        long now = System.currentTimeMillis();
        Pdf2CoverMenuActivity a = Robolectric.buildActivity(Pdf2CoverMenuActivity.class,
                new Intent(app, Pdf2CoverMenuActivity.class).putExtra("from", now - 7 * 86400000L).putExtra("to", now)).setup().get();
        assertNotNull(((ImageView) a.findViewById(R.id.preview_image_view)).getDrawable());
        assertTrue(new File(app.getFilesDir(), "HigashiOme-Gothic.ttf").exists());
    }
}
