/*
 * Lays out one content page: the given blocks are stacked top-down from the top margin, and then
 * the pdf_logo.png file under the app's files/resources folder is placed in the bottom-right
 * corner inside the margins. onBuild runs the parent build first, then the blocks, then the logo,
 * so the logo is painted last.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.RectF;

import java.io.File;
import java.util.List;

/**
 * 内容ページを表すクラス
 */

public class ContentPage extends PdfElement {
    /** アイテムのサイズ */
    public static final PdfDrawer.TextSize itemSize = new PdfDrawer.TextSize(125f, 18f);
    /** ロゴのサイズ */
    public static final PdfDrawer.TextSize logoSize = new PdfDrawer.TextSize(36f, 36f);

    /** アイテムのリスト */
    private List items;

    /** アイテムのブロックを描画 */
    private void drawItems() {
        // Blocks span x 60 to width−60; on a 595-wide page, contentWidth is 475 and each block
        // covers 60 to 535.
        float contentWidth = getSize().width - 120f;
        float top = margin.top;
        for (Object item : items) {
            // Every element of items must be a DiaryBlock, or this cast throws ClassCastException.
            DiaryBlock block = (DiaryBlock)item;
            block.setBounds(new RectF(60f, top, contentWidth + 60f, block.getHeight() + top));
            block.draw();
            // The next block starts 10 below this one: heights 100 and 50 put the second block at
            // margin.top+110.
            top += block.getHeight() + 10f;
        }
    }

    /** ロゴの描画 */
    private void drawLogo() {
        // The logo's right and bottom edges sit on the right and bottom margins.
        float left = getSize().width - margin.right - logoSize.width;
        float top = getSize().height - margin.bottom - logoSize.height;
        RectF rect = new RectF(left, top, left + logoSize.width, top + logoSize.height);
        PdfDrawer.drawTextBox(new File(getContext().getFilesDir(), "resources").getPath() + "/pdf_logo.png",
                rect);
    }

    @Override
    protected void onBuild() {
        super.onBuild();
        drawItems();
        drawLogo();
    }

    /**
     * コンストラクタ
     * @param context 描画に使用するコンテキスト
     * @param size スペース
     * @param items コンテントブロックのリスト
     */
    public ContentPage(Context context, PdfDrawer.TextSize size, List items) {
        super(context, size);
        this.items = items;
    }
}
