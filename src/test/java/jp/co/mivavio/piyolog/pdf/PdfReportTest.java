/*
 * Exercises both PDF report paths from the export menu. The first list's row opens
 * Pdf2MenuActivity, and the second list's row opens PdfMenuActivity. Each test first calls seed(),
 * which waits for PDF drawing threads left over from an earlier test and then stores one baby with
 * yesterday's feed and sleep, today's weight and a diary entry for yesterday. A report starts with
 * a button click; waitForStart idles the main looper until the save picker intent appears. The
 * test then opens the written file from the cache or pdf_tmp folder with PDFBox and checks pages,
 * text, images and drawing operators.
 */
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

    /**
     * Builds an unmanaged event for baby-1 at the given date int, hour and minute. Callers add it
     * to the baby's event list inside a transaction.
     */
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
        // Row 0 of the second list is the entry for the old report menu.
        oldRow.performItemClick(oldRow.getAdapter().getView(0, null, oldRow), 0, 0);
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(PdfMenuActivity.class.getName(), open.getComponent().getClassName());
        // The old menu writes only when external storage is mounted.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        PdfMenuActivity activity = Robolectric.buildActivity(PdfMenuActivity.class, open).setup().get();
        activity.findViewById(R.id.output_button).performClick();
        Intent save = waitForStart(activity);
        // The latest toast text is put into the failure message, so a failed build shows the
        // reason the app gave.
        assertNotNull("the save picker opens when the PDF is built: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), save);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
    }

    /**
     * Keeps idling the main looper, so work posted when the report is done can run, and checks for
     * a started activity every 20 ms. It gives up after 120 000 ms, two minutes, and returns null,
     * which the callers' assertNotNull turns into a failure.
     */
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
        // The result comes back cancelled and with no data, so the Leaves choice is expected to
        // reach the report without any result data.
        shadowOf(activity).receiveResult(coverMenu, android.app.Activity.RESULT_CANCELED, null);
        activity.findViewById(R.id.create_pdf_button).performClick();

        Intent save = waitForStart(activity);
        assertNotNull("the save picker opens when the report is built", save);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        // The file name is in EXTRA_TITLE, and the built file sits under that name in the
        // activity's cache folder.
        String name = save.getStringExtra(Intent.EXTRA_TITLE);
        File pdf = new File(activity.getCacheDir(), name);
        assertTrue(pdf.getPath(), pdf.isFile());
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            int pages = doc.getNumberOfPages();
            System.out.println("pages: " + pages + ", bytes: " + pdf.length());
            // At least four pages: a cover and at least one page for each section.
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
        // The text is set on the baby's first daily record, the diary entry seed stored, inside a
        // transaction.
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
            // A split with limit -1 keeps a trailing empty piece, so the number of pieces minus
            // one counts matches even at the very end: one match gives two pieces.
            assertEquals("the last diary line is printed once", 1, text.split("diary line 259", -1).length - 1);
        }
    }

    /**
     * Opens the old menu from the second list's row; storage is marked mounted before
     * PdfMenuActivity is built, since that menu writes only to mounted external storage.
     */
    private static PdfMenuActivity oldMenu() {
        ExportMenuActivity menu = Robolectric.buildActivity(ExportMenuActivity.class).setup().get();
        ListView oldRow = menu.findViewById(R.id.second_list_view);
        oldRow.performItemClick(oldRow.getAdapter().getView(0, null, oldRow), 0, 0);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        return Robolectric.buildActivity(PdfMenuActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /**
     * The switches and the diary-mode choice are all CompoundButtons, so one cast serves every id.
     */
    private static void check(PdfMenuActivity activity, int id, boolean checked) {
        ((android.widget.CompoundButton) activity.findViewById(id)).setChecked(checked);
    }

    @Test
    public void theOldReportPrintsTheDiaryPhotoAndItsLines() throws Exception {
        seed();
        // The 64-pixel width is what later picks this photo out among the page's images.
        java.awt.image.BufferedImage photo = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Written as a JPEG into the file the app resolves for the name photo1.jpg.
        javax.imageio.ImageIO.write(photo, "jpg", app.image.ImageFiles.getImageFile(RuntimeEnvironment.getApplication(), "photo1.jpg"));
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        // The diary record names that file as its image.
        DataManager.getInstance().getBaby(null, "baby-1").getDailyRecordList().get(0).setImageUrl("photo1.jpg");
        realm.commitTransaction();
        PdfMenuActivity activity = oldMenu();
        // Cover and two growth sections off, with diary mode on, so the first page is the diary
        // page and the last page is the growth page.
        check(activity, R.id.cover_switch, false);
        check(activity, R.id.record_mode_diary_button, true);
        check(activity, R.id.growth_switch_1, false);
        check(activity, R.id.growth_switch_2, false);
        activity.findViewById(R.id.output_button).performClick();
        Intent save = waitForStart(activity);
        assertNotNull("the save picker opens", save);
        // The old menu writes its file into the external pdf_tmp folder under the name given to
        // the picker.
        File pdf = new File(activity.getExternalFilesDir("pdf_tmp"), save.getStringExtra(Intent.EXTRA_TITLE));
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            boolean photoDrawn = false;
            for (COSName name : doc.getPage(0).getResources().getXObjectNames()) {
                // Every XObject on the diary page is cast to an image; a form XObject there would
                // throw ClassCastException.
                photoDrawn |= ((PDImageXObject) doc.getPage(0).getResources().getXObject(name)).getWidth() == 64;
            }
            assertTrue("the diary page draws the photo", photoDrawn);
            PDPage growth = doc.getPage(doc.getNumberOfPages() - 1);
            // Parses the page's content stream into operands and operators; S is the PDF operator
            // that strokes a path.
            org.apache.pdfbox.pdfparser.PDFStreamParser parser = new org.apache.pdfbox.pdfparser.PDFStreamParser(growth);
            boolean stroked = false;
            for (Object token : parser.parse()) {
                stroked |= token instanceof org.apache.pdfbox.contentstream.operator.Operator
                        && "S".equals(((org.apache.pdfbox.contentstream.operator.Operator) token).getName());
            }
            assertTrue("the growth page draws its lines", stroked);
        }
    }

    @Test
    public void theAdjustedCurveOfABabyBornOnItsDueDateFallsOnTheCurve() throws Exception {
        seed();
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        Baby baby = DataManager.getInstance().getBaby(null, "baby-1");
        // A due date equal to the birthday makes adjusted age equal real age, so the adjusted
        // points should sit at the same x as the plain ones.
        baby.setDueDate(baby.getBirthdayValue());
        realm.commitTransaction();
        // The preference turns on the adjusted graph; commit writes it before the menu reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("PiyoLogData", 0).edit().putBoolean("enable_adjusted_graph", true).commit();
        PdfMenuActivity activity = oldMenu();
        // Cover, record and two growth sections are switched off, and page 0 is then read as the
        // growth page.
        check(activity, R.id.cover_switch, false);
        check(activity, R.id.record_switch, false);
        check(activity, R.id.growth_switch_1, false);
        check(activity, R.id.growth_switch_2, false);
        activity.findViewById(R.id.output_button).performClick();
        Intent save = waitForStart(activity);
        assertNotNull("the save picker opens", save);
        try (PDDocument doc = Loader.loadPDF(new File(activity.getExternalFilesDir("pdf_tmp"), save.getStringExtra(Intent.EXTRA_TITLE)))) {
            // Each point is a circle: a move followed by curves, in the colour set before it.
            java.util.List<Object> tokens = new org.apache.pdfbox.pdfparser.PDFStreamParser(doc.getPage(0)).parse();
            java.util.List<Float> red = new java.util.ArrayList<>();
            java.util.List<Float> others = new java.util.ArrayList<>();
            java.util.List<Object> operands = new java.util.ArrayList<>();
            boolean isRed = false;
            // Numbers pile up as operands until an operator arrives, and each operator then
            // consumes them.
            for (int i = 0; i < tokens.size(); i++) {
                Object token = tokens.get(i);
                if (!(token instanceof org.apache.pdfbox.contentstream.operator.Operator)) {
                    operands.add(token);
                    continue;
                }
                String op = ((org.apache.pdfbox.contentstream.operator.Operator) token).getName();
                // rg sets the fill colour in RGB; 1 0 0 is pure red, and every point drawn after
                // it counts as adjusted until the next rg.
                if (op.equals("rg")) {
                    isRed = ((org.apache.pdfbox.cos.COSNumber) operands.get(0)).floatValue() == 1f
                            && ((org.apache.pdfbox.cos.COSNumber) operands.get(1)).floatValue() == 0f
                            && ((org.apache.pdfbox.cos.COSNumber) operands.get(2)).floatValue() == 0f;
                } else if (op.equals("m") && i + 7 < tokens.size() && tokens.get(i + 7) instanceof org.apache.pdfbox.contentstream.operator.Operator
                        && ((org.apache.pdfbox.contentstream.operator.Operator) tokens.get(i + 7)).getName().equals("c")) {
                    (isRed ? red : others).add(((org.apache.pdfbox.cos.COSNumber) operands.get(0)).floatValue());
                }
                // Operands are cleared after every operator, so each rg or m reads only its own
                // numbers.
                operands.clear();
            }
            assertTrue("the adjusted weight is drawn", !red.isEmpty());
            for (float x : red) {
                // Each red x must match some other point's x within 0.01.
                assertTrue("adjusted point at " + x + ", points at " + others, others.stream().anyMatch(o -> Math.abs(o - x) < 0.01f));
            }
        }
    }

    @Test
    public void anOldReportWithNoSectionsOnlyFails() throws Exception {
        seed();
        PdfMenuActivity activity = oldMenu();
        // All five sections are switched off, which leaves the report nothing to print.
        for (int id : new int[]{R.id.cover_switch, R.id.record_switch, R.id.growth_switch_0, R.id.growth_switch_1, R.id.growth_switch_2}) {
            check(activity, id, false);
        }
        activity.findViewById(R.id.output_button).performClick();
        // Waits up to 60 000 ms for the failed toast, idling the main looper each pass so the
        // failure can be posted.
        long end = System.currentTimeMillis() + 60_000;
        while (!"failed".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs anything queued after the toast, so a save picker started late would
        // still be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failed", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("no save picker for an empty report", null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theDayRecordPreviewShowsItsFrameNotAFilledBlock() throws Exception {
        seed();
        // Renders the day-record pages without the second mode and takes the first page as a
        // bitmap.
        android.graphics.Bitmap page = (android.graphics.Bitmap) new app.pdf.PdfPageRenderer(RuntimeEnvironment.getApplication(),
                new event.EventPage(RuntimeEnvironment.getApplication(), DataManager.getInstance().getBaby(null, "baby-1"))).generatePages(false).get(0);
        int white = 0;
        // Every fourth pixel in both directions is sampled.
        for (int x = 0; x < page.getWidth(); x += 4) {
            for (int y = 0; y < page.getHeight(); y += 4) {
                white += page.getPixel(x, y) == android.graphics.Color.WHITE ? 1 : 0;
            }
        }
        // Rounds up to match the loop: a width of 10 gives (10 + 3) / 4 = 3 samples, at x 0, 4 and
        // 8.
        int samples = ((page.getWidth() + 3) / 4) * ((page.getHeight() + 3) / 4);
        // More than half of the samples white means only a frame is drawn, not a filled block.
        assertTrue("white share: " + white + "/" + samples, white > samples / 2);
    }

    /**
     * Counts only image XObjects on the page; form XObjects are skipped.
     */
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
        // Scans the stacks of all other threads for frames from the app's pdf package and waits,
        // up to 60 000 ms, until none is left.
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
        // Born 60 days ago, with events the day before and today, so the report has a day record
        // and a weight point to draw.
        baby.setBirthday(DateUtils.toDateInt(DateUtils.addDays(new Date(), -60)));
        int yesterday = DateUtils.toDateInt(DateUtils.addDays(new Date(), -1));
        int today = DateUtils.toDateInt(new Date());
        realm.beginTransaction();
        realm.copyToRealm(baby);
        BabyEvent milk = event(EventType.MILK, yesterday, 7, 0, "e1");
        // A 100 amount on the morning feed and a 5.2 weight give the day page and the growth curve
        // values.
        milk.setAmount(100);
        baby.getEventList().add(milk);
        baby.getEventList().add(event(EventType.SLEEP_BEGIN, yesterday, 13, 0, "e2"));
        baby.getEventList().add(event(EventType.SLEEP_END, yesterday, 14, 30, "e3"));
        BabyEvent weight = event(EventType.BODY_WEIGHT, today, 9, 0, "e4");
        weight.setValue(5.2);
        baby.getEventList().add(weight);
        DiaryEntry diary = new DiaryEntry();
        diary.setBabyId("baby-1");
        // The diary is dated yesterday, the same day as the feed and sleep, so all of them land on
        // one day page.
        diary.setDate(yesterday);
        diary.setDiary("First smile today. はじめての笑顔");
        baby.getDailyRecordList().add(diary);
        realm.commitTransaction();
    }
}
