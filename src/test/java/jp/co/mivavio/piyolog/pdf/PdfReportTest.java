package jp.co.mivavio.piyolog.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.util.Date;

import app.common.DateUtils;
import app.model.Baby;
import app.model.BabyEvent;
import app.model.DataManager;
import app.model.DiaryEntry;
import app.model.EventType;
import io.realm.Realm;
import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.menu.ExportMenuActivity;
import jp.co.mivavio.piyolog.pdf.pdf2.Pdf2CoverMenuActivity;
import jp.co.mivavio.piyolog.pdf.pdf2.Pdf2MenuActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The export menu opens the report menu; creating the report builds a PDF file
 * with a page for each section and opens the save picker for it.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfReportTest {

    private static BabyEvent event(EventType type, int dateInt, int hour, int minute, String id) {
        BabyEvent e = new BabyEvent();
        e.setId(id);
        e.setBabyId("baby-1");
        e.setTypeEnum(type);
        e.setTimeParts(dateInt, hour, minute);
        return e;
    }

    @Test
    public void theOldMenuBuildsItsPdfToo() throws Exception {
        seed();
        ExportMenuActivity menu = Robolectric.buildActivity(ExportMenuActivity.class).setup().get();
        ListView oldRow = menu.findViewById(R.id.second_list_view);
        oldRow.performItemClick(oldRow.getAdapter().getView(0, null, oldRow), 0, 0);
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(PdfMenuActivity.class.getName(), open.getComponent().getClassName());
        // The old menu writes only when external storage is mounted.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        PdfMenuActivity activity = Robolectric.buildActivity(PdfMenuActivity.class, open).setup().get();
        activity.findViewById(R.id.output_button).performClick();
        Intent save = waitForStart(activity);
        assertNotNull("the save picker opens when the PDF is built: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), save);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
    }

    private static Intent waitForStart(android.app.Activity activity) throws InterruptedException {
        Intent started = null;
        long end = System.currentTimeMillis() + 120_000;
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
            if (started == null) {
                Thread.sleep(20);
            }
        }
        return started;
    }

    @Test
    public void creatingTheReportWritesAPdfWithPages() throws Exception {
        seed();
        ExportMenuActivity menu = Robolectric.buildActivity(ExportMenuActivity.class).setup().get();
        ListView pdfRow = menu.findViewById(R.id.first_list_view);
        pdfRow.performItemClick(pdfRow.getAdapter().getView(0, null, pdfRow), 0, 0);
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(Pdf2MenuActivity.class.getName(), open.getComponent().getClassName());

        Pdf2MenuActivity activity = Robolectric.buildActivity(Pdf2MenuActivity.class, open).setup().get();
        // Cover: the Leaves design, chosen in the cover menu.
        activity.findViewById(R.id.cover_layout).performClick();
        Intent coverMenu = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(Pdf2CoverMenuActivity.class, coverMenu).setup().get().findViewById(R.id.cover_top_leaf_view).performClick();
        shadowOf(activity).receiveResult(coverMenu, android.app.Activity.RESULT_CANCELED, null);
        activity.findViewById(R.id.create_pdf_button).performClick();

        Intent save = waitForStart(activity);
        assertNotNull("the save picker opens when the report is built", save);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        String name = save.getStringExtra(Intent.EXTRA_TITLE);
        File pdf = new File(activity.getCacheDir(), name);
        assertTrue(pdf.getPath(), pdf.isFile());
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            int pages = doc.getNumberOfPages();
            System.out.println("pages: " + pages + ", bytes: " + pdf.length());
            assertTrue("pages: " + pages, pages >= 4);
            String text = new PDFTextStripper().getText(doc);
            assertTrue("the cover names the baby", text.contains("Hana"));
            assertTrue("the day record holds the diary, Japanese included", text.contains("First smile today. はじめての笑顔"));
            // The pages draw the PNG files of assets/resources: the Leaves banners and the chick on the cover,
            // the event icons on the day page.
            assertEquals("cover images", 3, images(doc.getPage(0)));
            assertTrue("day page images", images(doc.getPage(1)) > 0);
        }
    }

    @Test
    public void aDiaryOverSeveralPagesPrintsEachLineOnce() throws Exception {
        seed();
        StringBuilder diary = new StringBuilder("diary line 100");
        for (int i = 101; i < 260; i++) {
            diary.append("\ndiary line ").append(i);
        }
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        DataManager.getInstance().getBaby(null, "baby-1").getDailyRecordList().get(0).setDiary(diary.toString());
        realm.commitTransaction();
        ExportMenuActivity menu = Robolectric.buildActivity(ExportMenuActivity.class).setup().get();
        ListView pdfRow = menu.findViewById(R.id.first_list_view);
        pdfRow.performItemClick(pdfRow.getAdapter().getView(0, null, pdfRow), 0, 0);
        Pdf2MenuActivity activity = Robolectric.buildActivity(Pdf2MenuActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        activity.findViewById(R.id.create_pdf_button).performClick();
        Intent save = waitForStart(activity);
        assertNotNull("the save picker opens when the report is built", save);
        try (PDDocument doc = Loader.loadPDF(new File(activity.getCacheDir(), save.getStringExtra(Intent.EXTRA_TITLE)))) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue("the first diary line is printed", text.contains("diary line 100"));
            assertEquals("the last diary line is printed once", 1, text.split("diary line 259", -1).length - 1);
        }
    }

    private static int images(PDPage page) throws Exception {
        int count = 0;
        for (COSName name : page.getResources().getXObjectNames()) {
            if (page.getResources().getXObject(name) instanceof PDImageXObject) {
                count++;
            }
        }
        return count;
    }

    private void seed() throws InterruptedException {
        // PdfDrawer's backend is static: wait until an earlier test's PDF drawing threads have ended.
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().entrySet().stream().anyMatch(e ->
                e.getKey() != Thread.currentThread() && java.util.Arrays.stream(e.getValue())
                        .anyMatch(f -> f.getClassName().startsWith("jp.co.mivavio.piyolog.pdf.")))) {
            Thread.sleep(50);
        }
        DataManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        Realm realm = DataManager.getInstance().getRealm();
        Baby baby = new Baby();
        baby.setBabyId("baby-1");
        baby.setNickname("Hana");
        baby.setBirthday(DateUtils.toDateInt(DateUtils.addDays(new Date(), -60)));
        int yesterday = DateUtils.toDateInt(DateUtils.addDays(new Date(), -1));
        int today = DateUtils.toDateInt(new Date());
        realm.beginTransaction();
        realm.copyToRealm(baby);
        BabyEvent milk = event(EventType.MILK, yesterday, 7, 0, "e1");
        milk.setAmount(100);
        baby.getEventList().add(milk);
        baby.getEventList().add(event(EventType.SLEEP_BEGIN, yesterday, 13, 0, "e2"));
        baby.getEventList().add(event(EventType.SLEEP_END, yesterday, 14, 30, "e3"));
        BabyEvent weight = event(EventType.BODY_WEIGHT, today, 9, 0, "e4");
        weight.setValue(5.2);
        baby.getEventList().add(weight);
        DiaryEntry diary = new DiaryEntry();
        diary.setBabyId("baby-1");
        diary.setDate(yesterday);
        diary.setDiary("First smile today. はじめての笑顔");
        baby.getDailyRecordList().add(diary);
        realm.commitTransaction();
    }
}
