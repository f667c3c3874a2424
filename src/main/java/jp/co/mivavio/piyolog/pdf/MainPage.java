/*
 * Builds the cover page. onBuild draws, in order: a header band outline along the top margin, a
 * footer box with the app name, a logo image, a TitlePage box, and a MenuPage box with the child's
 * name and birthday. The logo, title and name boxes are horizontally centered at fixed y positions
 * 228, 125 and 368; only their x position comes from the page size. The child model is passed
 * straight to MenuPage.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;

import java.io.File;

import jp.co.mivavio.piyolog.R;
import app.model.Baby;

/**
 * 表紙のページを表す表紙のページの定義
 */

public class MainPage extends PdfElement {
    /** ヘッダー帯の高さ */
    private final float margin2 = 10f;
    /** フッターの高さ */
    private final float footerHeight = 32f;

    /** Babyモデル */
    private Baby child;

    /** ヘッダー帯の線を描く */
    private void drawHeaderRule() {
        // The band spans the width between the side margins, starts at the top margin and is
        // margin2 (10) tall.
        PdfDrawer.strokeRect(new RectF(
                margin.left,
                margin.top,
                getSize().width - margin.right,
                margin.top + margin2), getMainColor());
    }

    /** フッターの描画 */
    private void drawFooter() {
        // The footer is footerHeight (32) tall and rests on the bottom margin.
        RectF rect = new RectF(
                margin.left,
                getSize().height - margin.bottom - footerHeight,
                getSize().width - margin.right,
                getSize().height - margin.bottom);

        PdfDrawer.strokeRect(rect, getMainColor());
        String name = getContext().getString(R.string.app_name);
        // The size is measured at 9pt so that the name's box can be right-aligned, in white, 3
        // units inside the footer's bottom-right corner.
        PdfDrawer.TextSize nameSize = PdfDrawer.measureText(name, 0f, 9f);
        PdfDrawer.drawWrappedText(name,
                new RectF(rect.right - 3f - nameSize.width, rect.bottom - nameSize.height - 3f, rect.right - 3f, rect.bottom - 3f),
                9f, Color.WHITE, PdfDrawer.TextAlign.RIGHT);
    }

    /** ロゴの描画 */
    private void drawLogo() {
        PdfDrawer.TextSize logoSize = new PdfDrawer.TextSize(75f, 75f);
        // On a 595-wide page, the 75-wide logo starts at 297.5 − 37.5 = 260.
        float left = getSize().width / 2 - logoSize.width / 2;
        RectF logoRect = new RectF(
                left,
                228f,
                left + logoSize.width,
                228f + logoSize.height
        );
        PdfDrawer.drawTextBox(new File(getContext().getFilesDir(), "resources").getPath() + "/pdf_logo.png",
                logoRect);
    }

    /** 表紙の描画 */
    private void drawCover() {
        PdfDrawer.TextSize size = new PdfDrawer.TextSize(200f, 46f);
        // The title box is 200 by 46 and centered; a width of 595 gives x 197.5 to 397.5 and y 125
        // to 171.
        RectF bounds = new RectF(
                getSize().width / 2f - size.width / 2f,
                125f,
                getSize().width / 2f + size.width / 2f,
                125f + size.height
        );
        TitlePage page = new TitlePage(getContext(), bounds);
        page.draw();
    }

    /** メニューページを描画 */
    private void drawMenuPage() {
        PdfDrawer.TextSize size = new PdfDrawer.TextSize(240f, 106f);

        // For this 240-wide box, a width of 595 gives left 177.5; y runs from 368 to 474.
        float left = getSize().width / 2 - size.width / 2;
        RectF bounds = new RectF(
                left,
                368f,
                left + size.width,
                368f + size.height);

        MenuPage page = new MenuPage(getContext(), bounds, child);
        page.draw();
    }

    @Override
    protected void onBuild() {
        super.onBuild();

        // ヘッダーバーの描画
        drawHeaderRule();
        // フッターの描画
        drawFooter();
        // ロゴの描画
        drawLogo();
        // 表紙の描画
        drawCover();

        // 名前と誕生日の描画
        drawMenuPage();
    }

    /**
     * コンストラクタ
     * @param context 描画に使用するコンテキスト
     * @param size ページサイズ
     * @param child Babyモデル
     */
    public MainPage(Context context, PdfDrawer.TextSize size, Baby child) {
        super(context, size);
        this.child = child;
    }
}
