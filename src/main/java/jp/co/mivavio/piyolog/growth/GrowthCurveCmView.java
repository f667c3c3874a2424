/*
 * Draws the height scale strip at the left of the growth chart: a narrow tinted bar, one bold
 * number per step, and the unit name in parentheses above the highest number. Its start value and
 * step come from GrowthCurveView.heightOffsetFor and heightStepFor for the scale set through
 * setGrowthCurveScale. Its value range depends on that scale and on Localizer's length unit. Each
 * item is placed on the chart's fifteen-row grid, with value v at row 15 - (v - start) / step from
 * the top.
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
 * 身長単位表示用ビュー
 */
public class GrowthCurveCmView extends View {

    //--------------------------------------------------------------------------------------------------
    // private field
    //--------------------------------------------------------------------------------------------------
    /** 基準文字サイズ */
    private final float baseSize = 12.0F;

    // 成長曲線の月齢目盛りの種類
    private GrowthScale scale = GrowthScale.NONE;

    //--------------------------------------------------------------------------------------------------
    // private method
    //--------------------------------------------------------------------------------------------------

    /***
     * 縦軸の目盛りの数値表示を行う
     * @param canvas キャンバス
     * @param value 目盛りの位置
     */
    private void drawHeightTick(Canvas canvas, int value, int min, int step) {

        DisplayMetrics dm = getResources().getDisplayMetrics();

        float marginHorizontal = dm.density * 4.0F;

        float tickHeight = getHeight() / 15.0F;
        // This is integer division, so an off-grid value shares the row of the grid value below
        // it; e.g. start 25, step 5 and value 33 give 8 / 5 = 1, the row of 30.
        float verticalPos = tickHeight * (15 - (value - min) / step);

        // The baseline sits 5dp below the row line: 1dp up, then half of the 12dp text size down.
        float top = verticalPos - dm.density * 1.0F + baseSize * dm.density / 2;

        float textSize = dm.density * baseSize;

        int color = ContextCompat.getColor(getContext(), R.color.growth_height);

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
    private void drawHeightBackground(Canvas canvas, int top, int bottom, int min, int step) {

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // The row height keeps its fraction, as in drawHeightTick; e.g. a height of 400 gives
        // about 26.67.
        float tickHeight = getHeight() / 15.0F;
        float verticalTopPos = tickHeight * (15 - (bottom - min) / step);
        // The lower edge reaches 13dp below the row line of the smallest value.
        float verticalBottomPos = tickHeight * (15 - (top - min) / step) + baseSize * dm.density / 2 + dm.density * 7.0F;

        float top_ = verticalTopPos + baseSize * dm.density / 2;
        float margin = 10 * dm.density;
        // The upper edge ends 4dp above the row line of the largest value (plus 6dp, minus 10dp).
        float top__ = top_ - margin;
        float left = dm.density * 2.0F;
        float right = dm.density * 6.0F;
        float bottom_ = verticalBottomPos;

        int color = ContextCompat.getColor(getContext(), R.color.growth_height_bg);

        Paint paint = new Paint();
        paint.setColor(color);

        canvas.drawRect(left, top__, right, bottom_, paint);
    }
    //--------------------------------------------------------------------------------------------------
    // setter
    /**
     * 成長曲線の月齢目盛りの種類を設定
     * @param scale GrowthScale
     */
    public void setGrowthCurveScale(GrowthScale scale) {
        // The new scale takes effect at the next onDraw; this setter asks for no redraw itself.
        this.scale = scale;
    }

    //--------------------------------------------------------------------------------------------------
    // public constructor/method
    //--------------------------------------------------------------------------------------------------

    public GrowthCurveCmView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    //--------------------------------------------------------------------------------------------------
    // overwrite method
    //--------------------------------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The start value and step follow the scale. The int casts drop fractions, and a step
        // under 1 becomes 0, which makes drawHeightBackground's integer division throw
        // ArithmeticException.
        int min_value = (int) GrowthCurveView.heightOffsetFor(scale);
        int scale_factor = (int) GrowthCurveView.heightStepFor(scale);

        // 単位に合わせた基線の設定
        int bottom;
        // The default branch sets only bottom, so this initial 25 is the smallest value for any
        // unit other than CM or INCH.
        int top = 25;
        switch (Localizer.getInstance().lengthUnit) {
            case CM:
                // top is the smallest value, drawn lowest, and bottom is the largest, drawn
                // highest; e.g. CM with ONE_YEAR spans 25 to 80.
                if (scale == GrowthScale.ONE_YEAR) {
                    top = 25;
                    bottom = 80;
                } else if (scale == GrowthScale.TWO_YEARS) {
                    top = 45;
                    bottom = 100;
                } else if (scale == GrowthScale.FOUR_YEARS) {
                    top = 50;
                    bottom = 105;
                } else {
                    // Any other scale, NONE included, takes the widest range.
                    top = 30;
                    bottom = 140;
                }
                break;
            case INCH:
                if (scale == GrowthScale.ONE_YEAR) {
                    top = 16;
                    bottom = 32;
                } else if (scale == GrowthScale.TWO_YEARS) {
                    top = 16;
                    bottom = 38;
                } else if (scale == GrowthScale.FOUR_YEARS) {
                    top = 18;
                    bottom = 40;
                } else {
                    top = 15;
                    bottom = 70;
                }
                break;
            // Any other unit gets the range 25 to 80.
            default:
                bottom = 80;
        }

        // The bar is painted before the numbers so the digits lie over it.
        drawHeightBackground(canvas, top, bottom, min_value, scale_factor);

        // The loop is inclusive, so the last number is drawn only when bottom - top is a multiple
        // of the step; e.g. 25 to 80 with a step of 5 gives twelve numbers, ending at 80.
        for (int tick = top; tick <= bottom; tick += scale_factor) {
            drawHeightTick(canvas, tick, min_value, scale_factor);
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float tickHeight = getHeight() / 15.0F;

        float top_ = tickHeight * (15 - (bottom - min_value) / scale_factor);
        float textSize = dm.density * 10.0F;

        int color = ContextCompat.getColor(getContext(), R.color.growth_height);

        String str = Localizer.getInstance().lengthUnit.getShortName();
        str = "(" + str + ")";
        float left = dm.density * 1.0F;
        // The unit label's baseline lands 8dp above the row line of the largest value, 13dp above
        // that number's baseline.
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
