/*
 * Draws the chest scale strip beside the growth chart: a narrow tinted bar, one bold number per
 * step, and the unit name in parentheses above the highest number. The start value and step come
 * from GrowthCurveHeadView.chestStart and chestStep. Each item is placed on the chart's
 * fifteen-row grid, with value v at row 15 - (v - start) / step counted down from the top. The
 * value range depends only on whether Localizer's length unit is INCH.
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
 * 胸囲単位表示用ビュー
 */
public class GrowthCurveChestCmView extends View {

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
    private double getBaseValue() {
        return GrowthCurveHeadView.chestStart();
    }

    /***
     * 縦軸と縦軸要素間の幅に相当する数値を取得する
     *
     * @return 目盛りの間隔
     */
    private double getScaleFactor() {
        return GrowthCurveHeadView.chestStep();
    }

    /***
     * 縦軸の目盛りの数値表示を行う
     * @param canvas キャンバス
     * @param value 目盛りの位置
     */
    private void drawChestTick(Canvas canvas, int value, int min, int step) {

        DisplayMetrics dm = getResources().getDisplayMetrics();

        float marginHorizontal = dm.density * 4.0F;

        float tickHeight = getHeight() / 15.0F;
        // This is integer division, so a value off the step grid snaps to the row of the grid
        // value below it; e.g. start 20, step 4 and value 30 give (30 - 20) / 4 = 2, the same row
        // as 28.
        float verticalPos = tickHeight * (15 - (value - min) / step);

        // The baseline sits 5dp below the row line (minus 1dp, plus half of 12dp); e.g. density 2,
        // height 300 and row 13 give 260 - 2 + 12 = 270.
        float top = verticalPos - dm.density * 1.0F + baseSize * dm.density / 2;

        float textSize = dm.density * baseSize;

        int color = ContextCompat.getColor(getContext(), R.color.growth_chest);

        Paint paint = new Paint();

        paint.setColor(color);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setAntiAlias(true);
        paint.setTypeface(Localizer.getInstance().getFont(getContext()));

        canvas.drawText(String.format("%d", value), marginHorizontal, top, paint);
    }

    /***
     * 目盛り範囲を示す背景を描画する
     * @param canvas キャンバス
     */
    private void drawChestBackground(Canvas canvas, int top, int bottom, int min, int step) {

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // The row height keeps its fraction, as in drawChestTick; e.g. a height of 400 gives
        // about 26.67.
        float tickHeight = getHeight() / 15.0F;
        // Screen y grows downward, so the larger value bottom gives the bar's upper edge and top
        // gives its lower edge.
        float verticalTopPos = tickHeight * (15 - (bottom - min) / step);
        // The lower edge is 13dp (6dp plus 7dp) below the row line of the smallest value, past
        // that number's baseline at 5dp.
        float verticalBottomPos = tickHeight * (15 - (top - min) / step) + baseSize * dm.density / 2 + dm.density * 7.0F;

        float top_ = verticalTopPos + baseSize * dm.density / 2;
        float margin = 10 * dm.density;
        // Adding 6dp and subtracting 10dp puts the bar's upper edge 4dp above the row line of the
        // largest value.
        float top__ = top_ - margin;
        float right = dm.density * 6.0F;
        float left = dm.density * 2.0F;
        float bottom_ = verticalBottomPos;

        int color = ContextCompat.getColor(getContext(), R.color.growth_chest_bg);

        Paint paint = new Paint();
        paint.setColor(color);

        canvas.drawRect(left, top__, right, bottom_, paint);
    }

    //--------------------------------------------------------------------------------------------------
    // public constructor/method
    //--------------------------------------------------------------------------------------------------

    public GrowthCurveChestCmView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    //--------------------------------------------------------------------------------------------------
    // overwrite method
    //--------------------------------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The casts drop any fraction; a step below 1 becomes 0, and the integer division in
        // drawChestBackground then throws ArithmeticException.
        int min_value = (int) getBaseValue();
        int scale_factor = (int) getScaleFactor();
        // top holds the smallest value and is drawn lowest on screen; bottom holds the largest and
        // is drawn highest.
        int top;
        int bottom;

        // 単位に合わせた基線の設定
        if (Localizer.getInstance().lengthUnit == Localizer.LengthUnit.INCH) {
            top = 8;
            bottom = 24;
        } else {
            top = 28;
            bottom = 60;
        }

        // The bar is painted first so the numbers lie over it.
        drawChestBackground(canvas, top, bottom, min_value, scale_factor);

        // The loop is inclusive, so the largest value gets a number only when bottom - top is a
        // multiple of the step.
        for (int tick = top; tick <= bottom; tick += scale_factor) {
            drawChestTick(canvas, tick, min_value, scale_factor);
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float tickHeight = getHeight() / 15.0F;

        float top_ = tickHeight * (15 - (bottom - min_value) / scale_factor);
        float textSize = dm.density * 10.0F;

        int color = ContextCompat.getColor(getContext(), R.color.growth_chest);

        String str = Localizer.getInstance().lengthUnit.getShortName();
        str = "(" + str + ")";
        float left = dm.density * 1.0F;
        // The unit label's baseline is 8dp above the row line of the largest value (plus 6dp,
        // minus 14dp), 13dp higher than that number's baseline.
        float top__ = top_ + baseSize * dm.density / 2 - dm.density * 14.0F;

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setTypeface(Localizer.getInstance().getFont(getContext()));
        canvas.drawText(str, left, top__, paint);
    }
}
