/*
 * Draws the cover title box. A 1-wide line in the main PDF color runs along the top edge of the
 * bounds and another along the bottom edge. The cover title string is then drawn at 24pt in black,
 * centered in the whole box. The lines are drawn before the text, and all positions are local and
 * shifted by offsetPoint and offsetRect.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import app.chart.ChartElement;

import jp.co.mivavio.piyolog.R;

/**
 * 表紙ページを表すクラス
 */

public class TitlePage extends ChartElement {
    /** 下部の横線を描く */
    private void drawBottomBand() {
        int color = getPdfMainColor();
        // y equals the box height, so offsetPoint puts this line on the bottom edge.
        PointF start = new PointF(0f, getBounds().height());
        PointF end = new PointF(getBounds().width(), getBounds().height());
        PdfDrawer.drawLine(offsetPoint(start), offsetPoint(end), color, 1f);
    }

    /** タイトルの描画 */
    private void drawTitle() {
        PdfDrawer.drawWrappedText(
                getContext().getString(R.string.pdf_cover_title),
                offsetRect(getSize()),
                24f,
                Color.BLACK,
                PdfDrawer.TextAlign.CENTER);
    }

    /** 上部の横線を描く */
    private void drawTopBand() {
        int color = getPdfMainColor();
        PointF start = new PointF(0f, 0f);
        PointF end = new PointF(getBounds().width(), 0f);
        PdfDrawer.drawLine(offsetPoint(start), offsetPoint(end), color, 1f);
    }

    @Override
    protected void onDraw() {
        super.onDraw();
        // 上部の横線
        drawTopBand();
        // 下部の横線
        drawBottomBand();
        // 文章の描画
        drawTitle();
    }

    /**
     * コンストラクタ
     * @param context 描画に使用するコンテキスト
     * @param bounds 描画範囲
     */
    public TitlePage(Context context, RectF bounds) {
        super(context, bounds);
    }
}
