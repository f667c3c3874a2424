/*
 * Draws the head scale strip at the right edge of the growth chart: a narrow tinted bar, one
 * right-aligned bold number per step, and the unit name in parentheses above the highest number.
 * Its layout mirrors the chest strip at the left, but it uses GrowthCurveHeadView.headStart and
 * headStep. Value v goes at row 15 - (v - start) / step from the top. The value range depends only
 * on whether Localizer's length unit is INCH.
 */
package jp.co.mivavio.piyolog.growth;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.common.Localizer;

import app.growth.GrowthScale;

import jp.co.mivavio.piyolog.R;

/**
 * 頭囲単位表示用ビュー
 */
public class GrowthCurveHeadCmView extends View {

    //--------------------------------------------------------------------------------------------------
    // private field
    //--------------------------------------------------------------------------------------------------
    /** 基準文字サイズ */
    private final float baseSize = 12.0F;

    // 成長曲線の月齢目盛りの種類
    private final GrowthScale scale = GrowthScale.HEAD;

    //--------------------------------------------------------------------------------------------------
    // private method
    //--------------------------------------------------------------------------------------------------
    /**
     * 縦軸の基準値を取得する
     *
     * @return 基準値
     */
    private double getBaseOffset() {
        return GrowthCurveHeadView.headStart();
    }

    /***
     * 縦軸と縦軸要素間の幅に相当する数値を取得する
     *
     * @return 目盛りの間隔
     */
    private double getScaleSpan() {
        return GrowthCurveHeadView.headStep();
    }

    /***
     * 縦軸の目盛りの数値表示を行う
     * @param canvas キャンバス
     * @param value 目盛りの位置
     */
    private void drawHeadTick(Canvas canvas, int value, int min, int step) {

        DisplayMetrics dm = getResources().getDisplayMetrics();

        float marginHorizontal = dm.density * 4.0F;
        float screenWidth = getWidth();

        float tickHeight = getHeight() / 15.0F;
        // This is integer division, so an off-grid value shares the row of the grid value below
        // it; e.g. start 20, step 2 and value 29 give 9 / 2 = 4, the row of 28.
        float verticalPos = tickHeight * (15 - (value - min) / step);

        // The baseline sits 5dp below the row line; e.g. density 2, height 300 and row 13 give 260
        // - 2 + 12 = 270.
        float top = verticalPos - dm.density * 1.0F + baseSize * dm.density / 2;

        float textSize = dm.density * baseSize;

        int color = ContextCompat.getColor(getContext(), R.color.growth_head);

        Paint paint = new Paint();

        paint.setColor(color);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setAntiAlias(true);
        paint.setTypeface(Localizer.getInstance().getFont(getContext()));

        // Right alignment ends each number 4dp from the right edge, whatever its digit count.
        canvas.drawText(String.format("%d", value), screenWidth - marginHorizontal, top, paint);
    }

    /***
     * 目盛り範囲を示す背景を描画する
     * @param canvas キャンバス
     */
    private void drawHeadBackground(Canvas canvas, int top, int bottom, int min, int step) {

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // The row height keeps its fraction, as in drawHeadTick; e.g. a height of 400 gives
        // about 26.67.
        float tickHeight = getHeight() / 15.0F;
        float verticalTopPos = tickHeight * (15 - (bottom - min) / step);
        // The lower edge is 13dp below the row line of the smallest value, and the upper edge
        // below ends 4dp above the largest value's row.
        float verticalBottomPos = tickHeight * (15 - (top - min) / step) + baseSize * dm.density / 2 + dm.density * 7.0F;

        float top_ = verticalTopPos + baseSize * dm.density / 2;
        float margin = 10 * dm.density;
        float top__ = top_ - margin;
        // The bar runs from 6dp to 2dp in from the right edge, mirroring the chest strip's 2dp to
        // 6dp from the left.
        float left = getWidth() - dm.density * 6.0F;
        float right = getWidth() - dm.density * 2.0F;
        float bottom_ = verticalBottomPos;

        int color = ContextCompat.getColor(getContext(), R.color.growth_head_bg);

        Paint paint = new Paint();
        paint.setColor(color);

        canvas.drawRect(left, top__, right, bottom_, paint);
    }

    //--------------------------------------------------------------------------------------------------
    // public constructor/method
    //--------------------------------------------------------------------------------------------------
    public GrowthCurveHeadCmView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    //--------------------------------------------------------------------------------------------------
    // overwrite method
    //--------------------------------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int min_value = (int) getBaseOffset();
        // The casts drop fractions; a step under 1 becomes 0, which makes the integer division in
        // drawHeadBackground throw ArithmeticException.
        int scale_factor = (int) getScaleSpan();
        // top is the smallest value, drawn lowest; bottom is the largest, drawn highest.
        int top;
        int bottom;

        // 単位に合わせた基線の設定
        if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.INCH) {
            top = 12;
            bottom = 26;
        } else {
            top = 28;
            bottom = 56;
        }

        drawHeadBackground(canvas, top, bottom, min_value, scale_factor);

        // The loop is inclusive, so the largest value gets a number only when bottom - top is a
        // multiple of the step.
        for (int tick = top; tick <= bottom; tick += scale_factor) {
            drawHeadTick(canvas, tick, min_value, scale_factor);
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float tickHeight = getHeight() / 15.0F;

        float top_ = tickHeight * (15 - (bottom - min_value) / scale_factor);
        float textSize = dm.density * 10.0F;

        int color = ContextCompat.getColor(getContext(), R.color.growth_head);

        String str = Localizer.getInstance().lengthUnit.getShortName();
        str = "(" + str + ")";
        // The unit label is right-aligned 1dp from the right edge.
        float left = getWidth() - dm.density * 1.0F;
        // Its baseline is 8dp above the row line of the largest value, 13dp above that number's
        // baseline.
        float top__ = top_ + baseSize * dm.density / 2 - dm.density * 14.0F;

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setTypeface(Localizer.getInstance().getFont(getContext()));
        canvas.drawText(str, left, top__, paint);
    }
}
