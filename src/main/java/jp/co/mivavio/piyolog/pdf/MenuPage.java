/*
 * Draws the name-and-birthday box: a rounded frame in the main PDF color, a 0.5-wide divider at
 * half height, the nickname in the upper half and the birthday in the lower half, both at 18pt and
 * centered. Each part is laid out in local coordinates and shifted into the bounds with offsetRect
 * or offsetPoint.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import app.chart.ChartElement;
import app.common.Localizer;
import app.model.Baby;

import jp.co.mivavio.piyolog.R;

/**
 * 名前と誕生日の枠
 */

public class MenuPage extends ChartElement {
    private Baby child;

    /** 名前の描画 */
    private void drawName() {
        RectF rect = new RectF(0f, 0f, getBounds().width(), getBounds().height() / 2);
        PdfDrawer.drawWrappedText(child.getNicknameValue(), offsetRect(rect), 18f, Color.BLACK, PdfDrawer.TextAlign.CENTER);
    }

    /** 誕生日の描画 */
    private void drawBirthday() {
        // Zero means no birthday, so the lower half is left empty.
        if (child.getBirthdayValue() == 0) {
            return;
        }
        int birthday = child.getBirthdayValue();
        // The value is read as yyyymmdd: 20230415 gives year 2023, month (20230415 − 20230000)/100
        // = 4, and day 15.
        int year = birthday / 10000;
        int month = (birthday - year * 10000) / 100;
        int day = birthday % 100;
        String text = String.format(
                getContext().getString(R.string.fragment_menu_format_birthday),
                Localizer.getInstance().formatFullDate(year, month, day));

        RectF rect = new RectF(0f, getBounds().height() / 2, getBounds().width(), getBounds().height());
        PdfDrawer.drawWrappedText(text, offsetRect(rect), 18f, Color.BLACK, PdfDrawer.TextAlign.CENTER);
    }

    /** 区分線を描画 */
    private void drawDivider() {
        PointF start = new PointF(10f, getBounds().height() / 2);
        PointF end = new PointF(getBounds().width() - 10f, getBounds().height() / 2);
        // The render mode is changed only around this line and reset afterwards, so later drawing
        // keeps the default mode.
        PdfDrawer.setRenderMode(1);
        PdfDrawer.drawLine(offsetPoint(start), offsetPoint(end), Color.BLACK, 0.5f);
        PdfDrawer.resetRenderMode();
    }

    /** 外枠の描画 */
    private void drawFrame() {
        PdfDrawer.drawRoundRect(offsetRect(getSize()), 14f, 14f, 14f, 14f, getPdfMainColor(), 1f);
    }

    @Override
    protected void onDraw() {
        super.onDraw();
        // 外枠の描画
        drawFrame();
        // 区切り線
        drawDivider();

        // 名前の描画
        drawName();
        // 誕生日の描画
        drawBirthday();
    }

    public MenuPage(Context context, RectF bounds, Baby child) {
        super(context, bounds);
        this.child = child;
    }
}
