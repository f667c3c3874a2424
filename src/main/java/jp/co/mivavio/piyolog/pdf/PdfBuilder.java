/*
 * Builds a multi-page PDF for one baby on a background thread and reports progress, completion or
 * failure to a listener on the main thread. The constructor fixes the output path in a temp
 * directory and empties that directory. The caller then sets options and can call chooseFont and
 * copyResources; start reads the growth-curve settings and runs generatePdf on a new thread.
 * generatePdf opens its own Realm instance, queries the baby's diary entries and events, and hands
 * them to page classes that draw through the static PdfDrawer. cancel only sets a flag, which
 * generatePdf polls between pages.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.chart.FontExtractor;
import app.common.AppSettings;
import app.common.DateUtils;
import app.common.Language;
import app.common.Localizer;
import app.common.RealmQueries;
import app.growth.GrowthSource;
import app.model.Baby;
import app.model.DiaryEntry;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PdfBuilder {
    /**
     * Every callback is posted to the main looper. The value passed to onProgress is the
     * cumulative page count so far.
     */
    public interface Listener {
        void onProgress(int page);
        void onFinished(String path, int total);
        void onFailure();
    }

    private Listener listener;

    public Context context;
    public String fileName;
    public String filePath;
    /**
     * Layout size in points that the page classes use. It is separate from paperSize, which only
     * goes to beginPage.
     */
    public final PdfDrawer.TextSize pageSize = new PdfDrawer.TextSize(
            420f, 595f
    );
    private final String defaultFont = "HigashiOme-Gothic";
    private final String koreanFont = "NanumSquareRoundR";
    private String fontName = defaultFont;
    private String babyId = "";
    private Date startDate = new Date();
    private Date endDate = new Date();
    private PdfDrawer.PageSize paperSize = PdfDrawer.PageSize.A4;
    private boolean includeSummary = true;
    private boolean includeDiary = true;
    private boolean splitDiary = false;
    private boolean includeGraph1 = true;
    private boolean includeGraph2 = true;
    private boolean includeGraph3 = true;

    private GrowthSource settings;

    /**
     * Set by cancel on the caller's thread and polled by generatePdf after each page or diary
     * block.
     */
    private boolean cancelled = false;

    /** This worker's Realm instance, open from the start of generatePdf until it ends. */
    private Realm realm;

    /**
     * Ends the drawer's page and closes this worker's Realm; used on cancel and when no page was
     * built.
     */
    private void releaseResources() {
        PdfDrawer.endPage();
        realm.close();
    }

    private void notifyFinished(int total) {
        if (listener == null) {
            return;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinished(filePath, total);
            }
        });
    }

    private void notifyFailure() {
        if (listener == null) {
            return;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure();
            }
        });
    }

    /**
     * Passes the output path to the drawer, then ends its page. generatePdf closes the Realm
     * separately after this.
     */
    private void shareFile() {
        PdfDrawer.canEncode(filePath);

        PdfDrawer.endPage();
    }

    /**
     * Order of sections: summary, diary, then the three growth curves. On cancel the drawer and
     * the Realm instance are released and the listener gets no further callback. A missing baby
     * reports failure before any page is begun.
     */
    private void generatePdf() {
        // The engine is chosen before Realm is opened and before beginPage is called.
        PdfDrawer.setEngine(context, PdfDrawer.PdfEngine.LIB_HARU);

        realm = Realm.getDefaultInstance();

        RealmQuery query;
        Baby baby = null;
        // A null babyId skips the query, so baby stays null and failure is reported.
        if (babyId != null) {
            query = realm.where(Baby.class).equalTo("babyId", babyId);
            baby = (Baby) query.findFirst();
        }
        if (baby == null) {
            // No drawer page has begun yet, so only the Realm needs closing here.
            realm.close();
            notifyFailure();
            return;
        }

        query = baby.getDailyRecordList().where();
        query = query.equalTo(
                "deleted",
                false
        );
        // Both bounds compare day ints from toDateInt and are inclusive.
        query = query.greaterThanOrEqualTo("date", DateUtils.toDateInt(startDate));
        query = query.lessThanOrEqualTo("date", DateUtils.toDateInt(endDate));
        RealmResults<DiaryEntry> diaryEntries = query.sort("date").findAll();

        // Events are sorted by datetime2, with createdAt breaking ties. The same results feed the
        // per-day pages and all three growth-curve pages.
        query = baby.getEventList().where();
        query = query.equalTo(
                "deleted",
                false
        ).sort(new String[]{"datetime2", "createdAt"},
                new Sort[]{Sort.ASCENDING, Sort.ASCENDING});
        RealmResults events = query.findAll();

        PdfDrawer.beginPage(paperSize);

        // The font is read from filesDir under the name chooseFont selected, so chooseFont must
        // run before start.
        String fontPath = context.getFilesDir().getAbsolutePath() + "/" + fontName + ".ttf";
        Log.d("PDF", "font path = " + fontPath);
        PdfDrawer.setFont(fontPath);

        int total = 0;

        if (includeSummary) {
            MainPage page = new MainPage(
                    context, pageSize, baby
            );
            // build returns the number of pages it produced, which is added to the running total.
            total += page.build();
        }

        notifyProgress(total);

        if (cancelled) {
            releaseResources();
            return;
        }

        if (includeDiary) {
            if (splitDiary) {
                // The usable height is 595 minus 20 at the top and bottom, giving 555. Panels are
                // 420 - 120 = 300 wide.
                float pageHeight = pageSize.height - 2 * 20;
                float panelPadding = 10f;
                List panels = new ArrayList();
                float panelHeight = 0f;
                RectF panelRect = new RectF(0, 0, pageSize.width - 120f, 0);
                for (DiaryEntry entry : diaryEntries) {
                    // Entries with neither text nor an image are skipped; events are not used in
                    // this mode.
                    if ((entry.getDiary().length() > 0) || entry.hasImage()) {
                        List blocks = DiaryBlock.createBlocks(
                                context, baby, entry, panelRect.width(), pageHeight
                        );

                        for (DiaryBlock block : (List<DiaryBlock>) blocks) {
                            float height = block.getHeight() + panelPadding;
                            // Packs blocks greedily. Example: 300 already used plus a 260 block
                            // with 10 padding makes 570, which exceeds 555 and starts a new page.
                            // An empty page always accepts a block, however tall.
                            if ((panels.size() > 0) && (panelHeight + height > pageHeight)) {

                                ContentPage page = new ContentPage(
                                        context, pageSize, panels
                                );
                                total += page.build();
                                notifyProgress(total);

                                panels.clear();
                                panelHeight = 0f;
                            }

                            panelHeight += height;

                            panels.add(block);

                            if (cancelled) {
                                releaseResources();
                                return;
                            }
                        }
                    }
                }

                // Flushes the blocks still waiting after the last entry.
                if (panels.size() > 0) {
                    ContentPage page = new ContentPage(
                            context, pageSize, panels
                    );
                    total += page.build();
                    notifyProgress(total);
                }

                if (cancelled) {
                    releaseResources();
                    return;
                }
            } else {
                for (DiaryEntry entry : diaryEntries) {
                    // Narrows the shared events to the entry's date. A day gets its own page if it
                    // has events, text or an image.
                    RealmQuery q = events.where();
                    q = RealmQueries.getInstance().queryEqualDate(q, entry.getDate());
                    RealmResults entryEvents = q.equalTo(
                            "deleted",
                            false
                    ).findAll();
                    if ((entryEvents.size() > 0) || (entry.getDiary().length() > 0) || entry.hasImage()) {
                        PdfPageRenderer page = new PdfPageRenderer(
                                context, pageSize, baby, entry, entryEvents
                        );
                        total += page.build();
                        notifyProgress(total);

                        if (cancelled) {
                            releaseResources();
                            return;
                        }
                    }
                }
            }
        }

        if (includeGraph1) {
            // All three graph pages share the events, settings and units and differ only in the
            // index 0, 1 or 2.
            GrowthCurvePage page1 = new GrowthCurvePage(
                    context, pageSize, baby, events, 0, settings, Localizer.getInstance().weightUnit, Localizer.getInstance().lengthUnit
            );
            total += page1.build();
            notifyProgress(total);

            if (cancelled) {
                releaseResources();
                return;
            }
        }

        if (includeGraph2) {
            GrowthCurvePage page2 = new GrowthCurvePage(
                    context, pageSize, baby, events, 1, settings, Localizer.getInstance().weightUnit, Localizer.getInstance().lengthUnit
            );
            total += page2.build();
            notifyProgress(total);

            if (cancelled) {
                releaseResources();
                return;
            }
        }

        if (includeGraph3) {
            GrowthCurvePage page3 = new GrowthCurvePage(
                    context, pageSize, baby, events, 2, settings, Localizer.getInstance().weightUnit, Localizer.getInstance().lengthUnit
            );
            total += page3.build();
            notifyProgress(total);

            if (cancelled) {
                releaseResources();
                return;
            }
        }

        // The file is written only when at least one page was built; with none, only the failure
        // is reported.
        if (total > 0) {
            shareFile();
            realm.close();
        } else {
            releaseResources();
            notifyFailure();
            return;
        }

        notifyFinished(total);
    }

    /**
     * Uses the app's external files directory "pdf_tmp"; mkdirs does nothing when it already
     * exists.
     */
    private File getTempDir() {
        File tempDir = context.getExternalFilesDir("pdf_tmp");
        tempDir.mkdirs();
        return tempDir;
    }

    private void notifyProgress(int progress) {
        if (listener == null) {
            return;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(progress);
            }
        });
    }

    /**
     * Deletes every entry directly in the temp directory, including any earlier file with the
     * current name.
     */
    private void clearTempFiles() {
        File[] files = getTempDir().listFiles();
        if (files == null) {
            return;
        }

        for(File file : files) {
            file.delete();
        }
    }

    /**
     * generatePdf stops at its next check. After that it posts no finish or failure, though
     * progress posts already queued still arrive.
     */
    public void cancel() {
        cancelled = true;
    }

    public void start() {
        // Settings are read on the calling thread before the worker starts.
        settings = AppSettings.getGrowthCurveSource(context);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                generatePdf();
            }
        });

        thread.start();
    }

    /**
     * Korean gets the second font and every other language the default. The extractor is given the
     * chosen name.
     */
    public void chooseFont() {
        fontName = defaultFont;

        Language language = Localizer.getInstance().getLanguage(context);
        switch (language) {
            case KOREAN:
                fontName = koreanFont;
                break;
        }

        FontExtractor extractor = new FontExtractor();
        extractor.extractFont(context, fontName);
    }

    /**
     * Copies each asset under "resources" to filesDir/resources, overwriting existing files, in
     * 1024-byte chunks until read returns -1. The first IOException stops the copy and is only
     * printed.
     */
    public void copyResources() {
        try {
            AssetManager assetMgr = context.getResources().getAssets();
            String resourceName = "resources";
            String[] resources = assetMgr.list(resourceName);
            if (resources == null || resources.length == 0) {
                return;
            }

            File resourceDir = new File(context.getFilesDir(), resourceName);
            if (!resourceDir.exists()) {
                resourceDir.mkdir();
            }

            for (String resource : resources) {
                InputStream inputStream = assetMgr.open(resourceName + "/" + resource);

                String path = context.getFilesDir() + "/" + resourceName + "/" + resource;
                FileOutputStream fileOutputStream = new FileOutputStream(path, false);

                byte[] buffer = new byte[1024];
                int length;
                while ((length=inputStream.read(buffer, 0, buffer.length)) > -1) {
                    fileOutputStream.write(buffer,0,length);
                }
                fileOutputStream.close();
                inputStream.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True packs diary blocks onto shared pages; false renders one page per day.
     */
    public void setSplitDiary(boolean splitDiary) {
        this.splitDiary = splitDiary;
    }

    public void setPaperSize(PdfDrawer.PageSize paperSize) {
        this.paperSize = paperSize;
    }

    public void setIncludeSummary(boolean includeSummary) {
        this.includeSummary = includeSummary;
    }

    public void setIncludeGraph1(boolean includeGraph1) {
        this.includeGraph1 = includeGraph1;
    }

    public void setIncludeGraph2(boolean includeGraph2) {
        this.includeGraph2 = includeGraph2;
    }

    public void setIncludeGraph3(boolean includeGraph3) {
        this.includeGraph3 = includeGraph3;
    }

    public void setIncludeDiary(boolean includeDiary) {
        this.includeDiary = includeDiary;
    }

    /**
     * Only the day part matters, since generatePdf compares toDateInt values.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public PdfBuilder(Context context, String fileName, String babyId) {
        this.context = context;
        this.fileName = fileName;
        // getTempDir needs context, which is why it is assigned first. Clearing runs after the
        // path is built, so a leftover file with this name is removed.
        this.filePath = getTempDir().getPath() + "/" + fileName;
        this.babyId = babyId;

        clearTempFiles();
    }
}
