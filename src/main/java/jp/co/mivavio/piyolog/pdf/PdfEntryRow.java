/*
 * Draws one timeline row for a BabyEvent. The time sits in a 24-wide left column, the event icon
 * is centred in the middle space, and the title and memo sit in a 78-wide column 3 units from the
 * right. A photo thumbnail, when present, is centred near the bottom, with dashed rules above and
 * below. PdfDayPage sets the indented, first and last flags and calls addVaccineRows before
 * drawing. For Japanese vaccine entries, those calls add PdfHeaderRow children laid out two per
 * row under the title.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import app.chart.ChartElement;
import app.common.IconThemeManager;
import app.common.Localizer;
import app.image.ImageFiles;
import app.model.BabyEvent;
import app.model.EventType;
import app.model.Vaccination;
import app.model.VaccinationRecord;

public class PdfEntryRow extends ChartElement {

    private BabyEvent entry;
    private boolean indented = false, firstInGroup = false, lastInGroup = false;
    /**
     * The width of the time column, matching the 24 used as a literal in drawTime, drawSerial and
     * drawDivider.
     */
    final float offsetX = 24f;


    public PdfEntryRow(Context c, RectF bounds, BabyEvent entry) {
        super(c, bounds);
        this.entry = entry;
    }

    /**
     * Draws a dashed 0.25-wide line along the row's bottom edge, inset 3 units at each end.
     */
    private void drawBottomRule() {
        float right = getBounds().width() - 3;
        float bottom = getBounds().height();
        PointF left = new PointF(3f, bottom);
        PointF right2 = new PointF(right, bottom);

        PdfDrawer.setRenderMode(2);
        PdfDrawer.drawLine(offsetPoint(left), offsetPoint(right2),
                Color.BLACK, 0.25f);
        PdfDrawer.resetRenderMode();
    }



    private void drawSerial() {

        float hh = PdfPageRenderer.LayoutSizes.iconSize.height;
        float ww = PdfPageRenderer.LayoutSizes.iconSize.width;

        float margin = 3;

        // Centres the icon between the time column and the title column. For a width of 200 and a
        // 16-unit icon, contentWidth = 121, padding = 79 and left = 24 + 39.5 = 63.5, and top =
        // (22 - 16) / 2 = 3 centres it in the 22-high title line.
        float contentWidth = (102 + ww + margin);
        float padding = getBounds().width() - contentWidth;
        float offset = 24;

        float left = offset + padding / 2;
        float top = (22 - hh) / 2;

        // 項目画像の描画
        String path = IconThemeManager.getInstance()
                .getResourcePath(this.getContext(), entry.getEventType());

        RectF pos = new RectF( left, top, left + ww, top + hh );
        PdfDrawer.drawTextBox(path, offsetRect(pos));
    }



    private void drawMemo() {
        if (entry.getMemoValue().length() == 0)
            return;

        // For Japanese vaccine entries, the memo starts below the vaccine rows that layoutVaccines
        // adds.
        float imageOffset = 0;
        if ( entry.getEventType() == EventType.VACCINE && Localizer.getInstance().isJapanese) {
            imageOffset = DiaryTextLayout.estimateImageRowsHeight(this.getContext(), entry);
        }

        // テキストボディの描画位置算出
        float margin = 3;

        float col5 = 78;
        float memoLeft = getBounds().width() - col5 - margin;
        float memoTop = 18 + imageOffset + 1;

        // フォントサイズを小さくしながらテキストの高さが収まるようにする
        float baseFontSize = 5;
        PdfDrawer.TextSize sz = PdfDrawer.measureText( entry.getMemoValue(), col5, baseFontSize );

        // The available height comes from the shared body size, not from this row's own bounds.
        float availableHeight = PdfPageRenderer.LayoutSizes.bodySize.height - memoTop;
        // When the entry has a photo, room is kept for the thumbnail, plus the margin.
        if( entry.hasImage() ) {
            PdfDrawer.TextSize szImg = DiaryTextLayout.estimateThumbnailSize(this.getContext(), entry);
            availableHeight -= (szImg.height + margin);
        }

        // 必要な高さが収まるまでフォントサイズを下げる
        while( sz.height > availableHeight ) {
            baseFontSize *= 0.9f;
            sz = PdfDrawer.measureText(entry.getMemoValue(), col5, baseFontSize);
        }

        RectF rc = new RectF( memoLeft, memoTop, memoLeft + sz.width, memoTop + sz.height );

        PdfDrawer.drawWrappedText( entry.getMemoValue(), offsetRect(rc), baseFontSize, Color.BLACK, PdfDrawer.TextAlign.LEFT);
    }

    /**
     * Centres the thumbnail across the row, 3 units above the bottom, and passes the local file
     * path of its image to PdfDrawer.drawText.
     */
    private void drawSubtitle() {
        if( !entry.hasImage() ) return;

        // 写真の描画位置算出
        PdfDrawer.TextSize sz = DiaryTextLayout.estimateThumbnailSize(this.getContext(), entry);
        float margin = 3;
        float left = ( this.getBounds().width() - sz.width ) / 2;
        float top = this.getBounds().height() - sz.height - margin;
        RectF pos = new RectF(left, top, left + sz.width, top + sz.height);

        String path = ImageFiles.fileNameOf( entry.getImageUrlValue() );
        PdfDrawer.drawText( ImageFiles.getImageFile(this.getContext(), path).getPath(), offsetRect(pos));

    }

    /**
     * Indented rows share the hour of the row above, so they show only the minutes: 9:05 prints as
     * ":05".
     */
    private void drawTime() {
        String time = indented
                ? String.format(":%02d", entry.getMinutePart())
                : Localizer.getInstance().formatClockTime(entry.getHourPart(), entry.getMinutePart());

        RectF rc = new RectF( 0, 0, 24, 22 );
        PdfDrawer.drawWrappedText( time, offsetRect(rc), 7.0f, Color.BLACK, PdfDrawer.TextAlign.RIGHT);

    }

    private void drawTitle() {
        float margin = 3;
        float col5 = 78;

        float baseline = 0;

        float left = getBounds().width() - col5 - margin;
        RectF rc = new RectF( left, baseline, left + col5, baseline + 22 );

        PdfDrawer.drawWrappedText(entry.getDisplayText(), offsetRect(rc), 7.0f, Color.BLACK, PdfDrawer.TextAlign.LEFT );
    }

    /**
     * On indented rows the divider starts at the icon's left edge, the same 24 + padding / 2 that
     * drawSerial computes, so rows in one hour stay joined under the time column.
     */
    private void drawDivider() {

        float left = 3f;
        if( indented ) {
            float none = 3;

            float drawing = (getBounds().width() - (24 + 78 + PdfPageRenderer.LayoutSizes.iconSize.width + none));
            left = 24 + drawing / 2;
        }

        float right = getBounds().width() - 3;

        PointF pl = new PointF( left, 0);
        PointF pr = new PointF( right, 0);

        PdfDrawer.setRenderMode( 2 );
        PdfDrawer.drawLine( offsetPoint(pl), offsetPoint(pr), Color.BLACK, 0.25f );
        PdfDrawer.resetRenderMode();
    }

    private void layoutVaccines() {
        float margin = 3;
        float col5 = 78;
        float left = getBounds().width() - col5 - margin;

        VaccinationRecord vr = entry.getVaccine();
        if( vr == null ) return;

        for(int i=0; i<vr.getVaccinations().size(); i++) {
            float odd = i % 2 == 0 ? left : left + PdfHeaderRow.rowHeight;
            int oddEven = i / 2 ;

            float top = 19 + (PdfHeaderRow.padding + margin) * oddEven;
            RectF rc = new RectF(odd, top, odd + PdfHeaderRow.rowHeight, top + PdfHeaderRow.padding);
            PdfHeaderRow row = new PdfHeaderRow(getContext(), rc, (Vaccination) vr.getVaccinations().get(i));
            addChild(row);
        }
    }

    @Override
    protected void onDraw() {
        super.onDraw();

        drawTime();
        drawSerial();
        drawTitle();
        drawMemo();
        drawSubtitle();

        // The first row of a group has no top divider, and only the last row draws the bottom
        // rule.
        if(!firstInGroup)
            drawDivider();

        if (lastInGroup)
            drawBottomRule();
    }


    /**
     * Uses the same vaccine and Japanese-locale test as drawMemo's offset, so the memo and the
     * vaccine rows don't overlap.
     */
    public void addVaccineRows() {
        if( entry.getEventType() == EventType.VACCINE && Localizer.getInstance().isJapanese ) {
            layoutVaccines();
        }
    }

    public void setFirstInGroup(boolean firstInGroup) {
        this.firstInGroup = firstInGroup;
    }

    public void setLastInGroup(boolean lastInGroup) {
        this.lastInGroup = lastInGroup;
    }

    public void setIndented(boolean indented) {
        this.indented = indented;
    }
}
