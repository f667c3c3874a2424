/*
 * Lays out one page chunk of a day's diary as a chart element. onDraw draws a rounded frame in the
 * theme's main colour and then the body. When the chunk has a title, the body adds a band of
 * height hDiary.height that starts at getBounds().height() - hDiary.height, holding the diary
 * title, the chunk title and, with a footer, the diary's first photo. A vertical centre rule spans
 * the rest of the height. draw2 adds the event rows as child PdfEntryRow elements in two columns,
 * each row sized by DiaryTextLayout.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import io.realm.RealmResults;

import java.util.Date;

import app.chart.ChartElement;
import app.common.DateUtils;
import app.image.ImageFiles;
import app.model.Baby;
import app.model.BabyEvent;
import app.model.DiaryEntry;

import jp.co.mivavio.piyolog.R;

public class PdfDayPage extends ChartElement {

    private Baby baby;
    private DiaryEntry diary;
    private RealmResults records;
    /**
     * Chooses which records this page shows and whether it has the title band and the photo
     * footer.
     */
    private PdfPageRenderer.PageChunk range;
    private Date day;

    public PdfDayPage(Context context, RectF bounds,
                      Baby baby, DiaryEntry diary, RealmResults entries, PdfPageRenderer.PageChunk chunk ) {

        super(context, bounds);
        this.baby = baby;
        this.diary = diary;
        this.records = entries;
        // The diary's integer date is converted once here.
        this.day = DateUtils.dateFromInt( diary.getDate() );
        this.range = chunk;
    }

    /**
     * Draws the title 6 units in from the left at size 8, with a dashed 0.25-wide rule 3 units
     * past it. The chunk title starts 9 units past the title box and wraps within hDiary.width -
     * 12 at size 7.
     */
    private void drawTitleBar( PdfDrawer.TextSize hDiary ) {
        String title = this.getContext().getString( R.string.pdf_diary );
        float top = getBounds().height() - hDiary.height + 6;
        float left = 6;

        RectF rc = new RectF( left, top, left + hDiary.width, top+ 8);

        PdfDrawer.drawWrappedText( title, offsetRect(rc), 8, Color.BLACK, PdfDrawer.TextAlign.LEFT );

        PointF pl = new PointF(left, rc.bottom+3);
        PointF pr = new PointF(getBounds().width() - left, pl.y);

        PdfDrawer.setRenderMode( 2 );
        PdfDrawer.drawLine(offsetPoint(pl), offsetPoint(pr), Color.BLACK, 0.25f);
        PdfDrawer.resetRenderMode();

        // draw chunk title
        PdfDrawer.TextSize text = PdfDrawer.measureTextSize( this.range.title, hDiary.width - 12, 7, 1.0f );
        RectF txt = new RectF( left, rc.bottom + 9, left + text.width, rc.bottom + 9 + text.height );
        PdfDrawer.drawWrappedTextWithSpacing( this.range.title, offsetRect(txt), 7.0f, Color.BLACK, PdfDrawer.TextAlign.LEFT, 1.0f );
    }

    /**
     * Draws a solid line across the full width at the start of the title band.
     */
    private void drawTopRule( PdfDrawer.TextSize hDiary ) {

        int color = getPdfMainColor();

        float p1 = getBounds().height() - hDiary.height;
        float p2 = getBounds().width();

        PointF pfl = offsetPoint( new PointF(0, p1 ) );
        PointF pfr = offsetPoint( new PointF( p2, p1 ) );

        PdfDrawer.drawLine( pfl, pfr, color, 1.0f );

    }

    /**
     * The whole element size becomes a rounded rectangle with 3-unit corners, painted with
     * fillPath in the main colour at line width 1.
     */
    private void drawFrame() {
        int color = getPdfMainColor();

        RectF rcPage = offsetRect(this.getSize());

        PdfDrawer.setFillColor( color );
        PdfDrawer.setLineWidth( 1.0f );
        PdfDrawer.drawRoundedRect( rcPage, 3.0f, 3.0f, 3.0f, 3.0f );
        PdfDrawer.fillPath();
    }

    /**
     * A zero thumbnail size means there is no photo footer, so nothing is drawn.
     */
    private void drawSummary( PdfDrawer.TextSize hThumb, PdfDrawer.TextSize hDiary ) {
        if( hThumb.height == 0 || hThumb.width == 0 )
            return;

        // Centres the thumbnail inside the title band; for a height of 500, a band of 100 and a
        // thumbnail of 60, top = 400 + 20 = 420. The thumbnail sits 6 units in from the right
        // edge.
        float top = this.getBounds().height() - hDiary.height + (hDiary.height - hThumb.height) / 2.0f;
        float left = getBounds().width() - 6 - hThumb.width;

        RectF rc = new RectF( left, top, left + hThumb.width, top + hThumb.height );

        // Only the first of the diary's image URLs is used, reduced to its file name and resolved
        // to a local image file.
        String fullPath = diary.splitImageUrls()[0];
        String fileName = ImageFiles.fileNameOf( fullPath );

        PdfDrawer.drawText( ImageFiles.getImageFile(this.getContext(), fileName).getPath(), offsetRect(rc));
    }

    /**
     * Draws a vertical line at half the width, from 0 to dim.height, so it stops short of the
     * title band when there is one.
     */
    private void drawCenterRule( PdfDrawer.TextSize dim ) {

        int color = getPdfMainColor();
        float centerX = getBounds().width() / 2.0f;
        PointF pt0 = new PointF( centerX, 0 );
        PointF pt1 = new PointF( centerX, dim.height );

        PdfDrawer.drawLine( offsetPoint(pt0), offsetPoint(pt1), color, 1.0f );
    }


    /**
     * The photo size is measured only when there is a footer, because estimateDiarySize needs it
     * to size the band.
     */
    private void drawBody() {
        PdfDrawer.TextSize hThumb = new PdfDrawer.TextSize(0, 0);
        if( this.range.hasFooter ) {
            hThumb = DiaryTextLayout.estimatePhotoSize( this.getContext(), diary );
        }

        PdfDrawer.TextSize bodyDim = new PdfDrawer.TextSize( getBounds().width(), getBounds().height() );

        if( this.range.hasTitle ) {
            PdfDrawer.TextSize hDiary = DiaryTextLayout.estimateDiarySize(getContext(), this.range.title, hThumb);

            drawTopRule( hDiary );
            drawTitleBar( hDiary );


            // The centre rule covers only the height left after the title band.
            bodyDim.height = getBounds().height() - hDiary.height;

            if( this.range.hasFooter ) {
                drawSummary(hThumb, hDiary);
            }
        }

        drawCenterRule(bodyDim);
    }

    /**
     * Rows from startIndex to startIndex + lineCount - 1 are stacked at x = 0, each placed at the
     * running height of the rows before it.
     */
    private void layoutRowsVertically() {
        float yOffset = 0;
        BabyEvent last = null;
        for( int i = this.range.startIndex; i < this.range.startIndex + this.range.lineCount; i++ ) {
            BabyEvent e = (BabyEvent)records.get(i);

            PdfDrawer.TextSize sz = DiaryTextLayout.estimateEntrySize( this.getContext(), e );

            float left = 0;
            RectF rc = new RectF( left, yOffset, sz.width, yOffset + sz.height );
            PdfEntryRow row = new PdfEntryRow(this.getContext(), rc, e);

            // The first and last rows of the run are flagged, so PdfEntryRow skips the top divider
            // on the first and draws a bottom rule on the last.
            if( i == this.range.startIndex ) {
                row.setFirstInGroup(true);
            }

            if( i == this.range.startIndex + this.range.lineCount - 1 ) {
                row.setLastInGroup(true);
            }

            // A row in the same hour as the row before it is indented, so it shows only its
            // minutes.
            if( (last != null) && (last.getHourPart() == e.getHourPart()) ) {
                row.setIndented(true);
            }

            row.addVaccineRows();

            addChild(row);
            yOffset += sz.height;

            last = e;
        }
    }

    /**
     * Works like layoutRowsVertically, but starts rows at half the width. The loop index runs from
     * firstLine up to firstLine + lastLine - 1, and the vertical offset restarts at 0.
     */
    private void layoutRowsHorizontally() {
        float xOffset = getBounds().width() / 2.0f;

        BabyEvent last = null;
        float yOffset = 0;
        for( int i = this.range.firstLine; i < this.range.firstLine + this.range.lastLine; i++ ) {
            BabyEvent e = (BabyEvent)this.records.get(i);

            PdfDrawer.TextSize sz = DiaryTextLayout.estimateEntrySize( getContext(), e );

            float left = xOffset;
            RectF rc = new RectF( left, yOffset, left + sz.width, yOffset + sz.height );
            PdfEntryRow row = new PdfEntryRow(this.getContext(), rc, e);

            if( i == this.range.firstLine ) {
                row.setFirstInGroup(true);
            }

            if( i == this.range.firstLine + this.range.lastLine - 1 ) {
                row.setLastInGroup(true);
            }

            if( (last != null) && (last.getHourPart() == e.getHourPart()) ) {
                row.setIndented(true);
            }

            row.addVaccineRows();

            addChild(row);
            yOffset += sz.height;

            last = e;
        }
    }

    /**
     * Both columns are added as children; the two loops take their ranges from different fields of
     * the chunk.
     */
    private void drawContents() {
        layoutRowsVertically();
        layoutRowsHorizontally();
    }


    @Override
    protected void onDraw() {
        super.onDraw();

        drawFrame();
        drawBody();

    }

    /**
     * Adds the row children; onDraw draws only the frame and the body.
     */
    public void draw2() {
        drawContents();
    }
}
