/*
 * Lays out a diary PDF by splitting the diary text and the day's event entries into page chunks,
 * then draws each chunk as a page. onBuild must first run calculateLayoutParams, which fills the
 * pages list and pageCount. Only then can it build the shared header and draw each page. Each page
 * gets an optional page number, the header, a body that draws its chunk, a sidebar over all
 * entries, and the logo. Height bookkeeping uses the 508-unit body height, reduced by whatever
 * diary text sits on that page.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;

import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.model.Baby;
import app.model.BabyEvent;
import app.model.DiaryEntry;

public class PdfPageRenderer extends PdfElement {

    /**
     * Ordered PageChunk objects, one per output page, built by calculateLayoutParams and read by
     * index in drawPage.
     */
    private List pages;
    /**
     * Stays 1 until the layout pass sets it to the number of chunks; drawPage shows page numbers
     * only when it exceeds 1.
     */
    private int pageCount = 1;
    private RealmResults entries;
    private Baby document;
    private DiaryEntry settings;

    /**
     * Built once in onBuild and drawn again on every page.
     */
    private DiaryPdfPage header;

    public static abstract class LayoutSizes {
        public final static PdfDrawer.TextSize footerSize = new PdfDrawer.TextSize(125.0f, 18.0f);
        public final static PdfDrawer.TextSize headerSize = new PdfDrawer.TextSize(300.0f, 20.0f);
        public final static PdfDrawer.TextSize bodySize = new PdfDrawer.TextSize(250, 508);
        public final static PdfDrawer.TextSize sidebarSize = new PdfDrawer.TextSize(44, 508);
        public final static PdfDrawer.TextSize pageNumberSize = new PdfDrawer.TextSize(32.0f, 18.0f);
        public final static PdfDrawer.TextSize logoSize = new PdfDrawer.TextSize(36, 36);
        public final static PdfDrawer.TextSize iconSize = new PdfDrawer.TextSize(18, 18);
    }

    /**
     * One page's share of the content: startIndex and lineCount give the first run of entries,
     * title holds this page's slice of diary text, and firstLine with lastLine record a second run
     * that starts partway down the first page, where lastLine is used as a count.
     */
    public static class PageChunk {
        public int startIndex;
        public int lineCount;
        public int firstLine;
        public int lastLine;
        public boolean hasTitle;
        public boolean hasFooter;
        public String title;

        public PageChunk () {
            startIndex = 0;
            lineCount = 0;
            firstLine = 0;
            lastLine = 0;
            hasTitle = false;
            hasFooter = false;
            title="";
        }
    }

    public PdfPageRenderer (Context context, PdfDrawer.TextSize size,
                            Baby document,
                            DiaryEntry settings,
                            RealmResults entries) {
        super(context, size);
        // 各種パラメータを保存
        this.document = document;
        this.settings = settings;
        this.entries = entries;
        pages = new ArrayList();

    }

    /**
     * Called before each page after the first, so each page starts from a reset graphics state.
     */
    private void newCanvasPage() {
        PdfDrawer.resetGraphicsState();
    }

    private void calculateLayoutParams() {
        Log.d("PDF", "Calculate Layout Params");

        // A photo forces a title area even when the diary text is empty, because the photo is
        // measured together with the title.
        boolean hasTitle = (settings.getDiary().length() > 0);
        boolean hasFooter = settings.hasImage() ? true : false;
        hasTitle |= hasFooter;

        // 1ページ目
        PageChunk pageInfo = new PageChunk();
        pageInfo.hasTitle = hasTitle;
        pageInfo.hasFooter = hasFooter;

        PdfDrawer.TextSize imageSize = new PdfDrawer.TextSize(0.0f, 0.0f);
        PdfDrawer.TextSize titleSize = new PdfDrawer.TextSize(0.0f, 0.0f);
        if (hasFooter) {
            imageSize = DiaryTextLayout.estimatePhotoSize(getContext(), settings);
        }

        String remainingTitle = settings.getDiary();

        if (hasTitle) {
            // The first slice of diary text is measured next to the photo size, so it fits the
            // body beside the image; any text that does not fit carries over to later pages.
            java.util.List splitTitle = DiaryTextLayout.splitDiaryText(getContext(), remainingTitle, imageSize, LayoutSizes.bodySize.height);
            pageInfo.title = (String) splitTitle.get(0);
            if (splitTitle.size() > 1) {
                remainingTitle = (String) splitTitle.get(1);
            } else {
                remainingTitle = "";
            }
            titleSize = DiaryTextLayout.estimateDiarySize(getContext(), pageInfo.title, imageSize);
        }

        Boolean firstChunk = true;
        float remainingHeight = LayoutSizes.bodySize.height;
        remainingHeight -= titleSize.height;

        // Space an entry gets if it starts a fresh run beneath this page's title; it is compared
        // against entries that overflow what is left.
        float continuingHeight = remainingHeight;

        for (int i = 0; i < entries.size(); i++) {
            BabyEvent entry = (BabyEvent) entries.get(i);

            PdfDrawer.TextSize entrySize = DiaryTextLayout.estimateEntrySize(getContext(), entry);
            Boolean doSplit = Boolean.FALSE;

            // Strict comparison, so an entry exactly as tall as the remaining space does not fit.
            if (remainingHeight > entrySize.height) {
                remainingHeight -= entrySize.height;
                if (firstChunk) {
                    pageInfo.lineCount++;
                } else {
                    pageInfo.lastLine++;
                }
            } else {
                if (firstChunk) {
                    // Example: body 508, title 100, entries 200, 150 and 100. The first two leave
                    // 58, so the third starts a second run with firstLine=2, lastLine=1 and 308
                    // left.
                    if (continuingHeight > entrySize.height) {
                        pageInfo.firstLine = i;
                        pageInfo.lastLine++;
                        remainingHeight = continuingHeight - entrySize.height;
                        firstChunk = false;
                    } else if (!(continuingHeight < LayoutSizes.bodySize.height)) {
                        pageInfo.lineCount++;
                        remainingHeight = 0.0f;
                    } else {
                        doSplit = true;
                    }
                } else {
                    doSplit = true;
                }

                // ページを分割
                while (doSplit) {
                    // Closes the current page. Each pass either places entry i on a new page or,
                    // if leftover diary text leaves too little room, emits a page holding only
                    // that text and tries again.
                    pages.add(pageInfo);
                    pageInfo = new PageChunk();

                    PdfDrawer.TextSize emptySize = new PdfDrawer.TextSize(0.0f, 0.0f);

                    if (remainingTitle.length() > 0) {
                        java.util.List splitTitle = DiaryTextLayout.splitDiaryText(getContext(), remainingTitle, emptySize, LayoutSizes.bodySize.height);
                        pageInfo.hasTitle = true;
                        pageInfo.title = (String) splitTitle.get(0);
                        if (splitTitle.size() > 1) {
                            remainingTitle = (String) splitTitle.get(1);
                        } else {
                            remainingTitle = "";
                        }
                        titleSize = DiaryTextLayout.estimateDiarySize(getContext(), pageInfo.title, emptySize);
                    } else {
                        titleSize = new PdfDrawer.TextSize(0.0f, 0.0f);
                    }
                    // Carried-over diary text is measured without the photo, since only the first
                    // page has the image.
                    continuingHeight = LayoutSizes.bodySize.height - titleSize.height;
                    if ((continuingHeight > entrySize.height)) {
                        pageInfo.startIndex = i;
                        pageInfo.lineCount++;
                        remainingHeight = continuingHeight - entrySize.height;
                        doSplit = false;
                    } else if (continuingHeight == LayoutSizes.bodySize.height) {
                        pageInfo.startIndex = i;
                        pageInfo.lineCount++;
                        doSplit = false;
                        remainingHeight = 0.0f;
                    }
                    // Every new page starts in first-run mode, so later entries count toward
                    // lineCount from startIndex.
                    firstChunk = true;
                }
            }
        }

        // あふれたタイトルを加える

        while (remainingTitle.length() > 0) {
            // Diary text left after all entries is spread over extra pages that hold only text.
            PdfDrawer.TextSize emptySize = new PdfDrawer.TextSize(0.0f, 0.0f);
            pages.add(pageInfo);
            pageInfo = new PageChunk();

            java.util.List splitTitle = DiaryTextLayout.splitDiaryText(getContext(), remainingTitle, emptySize, LayoutSizes.bodySize.height);
            pageInfo.hasTitle = true;
            pageInfo.title = (String) splitTitle.get(0);
            if (splitTitle.size() > 1) {
                remainingTitle = (String) splitTitle.get(1);
            } else {
                remainingTitle = "";
            }
        }

        // The last open chunk is always added, so even with no entries and no diary there is one
        // page.
        pages.add(pageInfo);

        pageCount = pages.size();


    }

    private void drawLogo() {
        PdfDrawer.TextSize logoSize = LayoutSizes.logoSize;
        // Places the 36×36 logo in the bottom-right corner, inside the right and bottom margins.
        float logoZeroX = getSize().width - margin.right - logoSize.width;
        float logoZeroY = getSize().height - margin.bottom - logoSize.height;
        RectF logoArea = new RectF(
                logoZeroX,
                logoZeroY,
                logoZeroX + logoSize.width,
                logoZeroY + logoSize.height
        );

        // The logo is read from a resources folder under the app's private files directory.
        String logoImage = new File(getContext().getFilesDir(), "resources").getPath() + "/pdf_logo.png";

        PdfDrawer.drawTextBox(logoImage, logoArea);

    }

    private void drawPage(int index) {
        PageChunk pageInfo = (PageChunk) pages.get(index);
        if (pageCount > 1) {
            drawPageNumber(index, pageCount);
        }
        header.draw();

        // The body spans the 508-unit height ending at the bottom margin, starting 60 units from
        // the left edge, and gets this page's chunk to decide which entries and text to draw.
        PdfDayPage dayPage = new PdfDayPage(getContext(),
                new RectF(
                        60.0f,
                        getSize().height - margin.bottom - LayoutSizes.bodySize.height,
                        LayoutSizes.bodySize.width + 60.0f,
                        getSize().height - margin.bottom
                ),
                document,
                settings,
                entries,
                pageInfo);
        dayPage.draw2();
        dayPage.draw();

        // The 44-unit sidebar mirrors the body's vertical span, 60 units in from the right edge.
        // It receives all entries rather than the page chunk, so it is the same on every page.
        new SleepTimeDrawer(getContext(),
                new RectF(
                        getSize().width - 60.0f - LayoutSizes.sidebarSize.width,
                        getSize().height - margin.bottom - LayoutSizes.sidebarSize.height,
                        getSize().width - 60.0f,
                        getSize().height - margin.bottom
                ),
                document,
                settings,
                entries
        ).draw();

        drawLogo();

    }

    private void drawPageNumber(int pageNumber, int pageCount) {

        // A 32×18 badge in the top-right corner, just inside the top and right margins.
        RectF pageNumberArea = new RectF(
                getSize().width - margin.right - LayoutSizes.pageNumberSize.width,
                margin.top,
                getSize().width - margin.right,
                margin.top + LayoutSizes.pageNumberSize.height
        );

        PdfDrawer.fillAndStrokeRoundRect(
                pageNumberArea,
                3,
                3,
                3,
                3,
                Color.DKGRAY,
                1.0f
        );
        // The zero-based index is shown one-based, so index 0 of 3 pages reads "1/3".
        String thePage = String.format("%d/%d", pageNumber + 1, pageCount);
        PdfDrawer.drawWrappedText(thePage, pageNumberArea, 10.0f, Color.WHITE, PdfDrawer.TextAlign.CENTER);

    }

    @Override
    protected void onBuild() {
        super.onBuild();
        // Must run before the header is built and before the page loop, because pageCount and
        // pages come from it.
        calculateLayoutParams();

        // Header starts 60 units from the left at the top margin and is 300 wide. Its height is
        // the header height plus the footer height, 20 + 18 = 38 units.
        header = new DiaryPdfPage(getContext(),
                new RectF(
                        60.0f,
                        margin.top,
                        LayoutSizes.headerSize.width + 60.0f,
                        LayoutSizes.footerSize.height + LayoutSizes.headerSize.height + margin.top),
                document, settings, entries);

        for (int i = 0; i < pageCount; i++) {
            if (i > 0) {
                newCanvasPage();
            }
            drawPage(i);
        }
    }
}
