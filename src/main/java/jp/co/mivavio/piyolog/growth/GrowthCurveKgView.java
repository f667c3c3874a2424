/*
 * Draws the weight axis down the right edge of the growth chart: a background strip, a number at
 * each step from start to stop, and the unit name above the top number. Vertical positions use the
 * same 15-row grid, with the value offset at the bottom and each row spanning step; both come from
 * GrowthCurveView for the current scale. start and stop depend on the weight unit and scale.
 * setGrowthCurveScale only stores the scale, so the change shows at the next onDraw.
 */
package jp.co.mivavio.piyolog.growth;

import android.content.Context;
import android.content.res.Resources;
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

public class GrowthCurveKgView extends View {

    private final float textSize = 12.0f;
    /**
     * Scale in use, NONE until setGrowthCurveScale is called; it is passed to
     * GrowthCurveView.weightOffsetFor and weightStepFor.
     */
    private GrowthScale scale = GrowthScale.NONE;

    public GrowthCurveKgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGrowthCurveScale(GrowthScale scale) {
        this.scale = scale;
    }

    /**
     * The row for value i is 15 - (i - offset) / step, with integer division. Example: offset 2,
     * step 2 and height 300 give label 6 row 13, so y = 20 * 13 = 260. The text is right-aligned 4
     * dp from the edge and shifted down by half the text size less 1 dp so it centres on the row
     * line.
     */
    private void drawLabel(Canvas canvas, int i, int offset, int step) {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        float width = getWidth();
        float base_y = getHeight() / 15.0f * (15 - (i - offset) / step);
        float margin = displayMetrics.density * 4;

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.growth_weight));
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(displayMetrics.density * textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setAntiAlias(true);
        paint.setTypeface(Localizer.getInstance().getFont(getContext()));
        canvas.drawText(String.format("%d", i), width - margin, base_y + textSize * displayMetrics.density / 2 - 1.0f * displayMetrics.density, paint);
    }

    /**
     * Fills a strip 4 dp wide, between 6 dp and 2 dp from the right edge. It runs from just above
     * the stop label's row to 7 dp plus half the text size below the start label's row, covering
     * every label.
     */
    private void drawBand(Canvas canvas, int start, int stop, int offset, int step) {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // Float division keeps the fractional row height, as the labels do: a height of 310 gives
        // 20.67.
        float base_y = getHeight() / 15.0f;
        float base_y2 = (15 - (stop - offset) / step) * base_y;
        float base_y3 = (15 - (start - offset) / step) * base_y + textSize * displayMetrics.density / 2 + 7.0f * displayMetrics.density;
        float base_x = getWidth() - 6.0f * displayMetrics.density;
        float base_x2 = getWidth() - 2.0f * displayMetrics.density;

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.growth_weight_bg));
        canvas.drawRect(base_x, base_y2 + textSize * displayMetrics.density / 2 - 10.0f * displayMetrics.density, base_x2, base_y3, paint);


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int offset = (int)GrowthCurveView.weightOffsetFor(scale);
        int step = (int)GrowthCurveView.weightStepFor(scale);
        int start = 2;
        int stop = 10;
        int i;
        // The default start of 2 and stop of 10 remain if the weight unit is neither KG nor LBS.
        switch ( Localizer.getInstance().weightUnit) {
            case KG:
                // KG covers 5 to 50 for twelve years, 1 to 10 for one year, and 2 to 20 for any
                // other scale.
                if (scale == GrowthScale.TWELVE_YEARS) {
                    stop = 50;
                    start = 5;
                } else if (scale != GrowthScale.ONE_YEAR) {
                    stop = 20;
                    start = 2;
                } else {
                    stop = 10;
                    start = 1;
                }
                break;
            case LBS:
                // LBS covers 6 to 24 for one year, 4 to 40 for two or four years, and 10 to 100
                // for any other scale.
                if (scale == GrowthScale.ONE_YEAR) {
                    stop = 24;
                    start = 6;
                } else if (scale == GrowthScale.TWO_YEARS || scale == GrowthScale.FOUR_YEARS) {
                    stop = 40;
                    start = 4;
                } else {
                    stop = 100;
                    start = 10;
                }
                break;
        }
        drawBand(canvas, start, stop, offset, step);

        // 目盛りの数値
        for (i=start; i<=stop; i+=step) {
            // The loop ends only for a positive step; stop itself gets a label only when stop -
            // start is a multiple of step.
            drawLabel(canvas, i, offset, step);
        }

        // 単位
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        float width = getWidth();
        // The unit text sits on the stop label's row, raised 14 dp and set 2 points smaller than
        // the labels, so it appears above the top number.
        float base_y = getHeight() / 15.0f * (15 - (stop - offset) / step);
        float margin = 1.0f * displayMetrics.density;

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.growth_weight));
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(displayMetrics.density * (textSize - 2.0f));
        paint.setAntiAlias(true);
        paint.setTypeface(Localizer.getInstance().getFont(getContext()));
        canvas.drawText("("+ Localizer.getInstance().weightUnit.getShortName() + ")", width - margin, base_y + textSize * displayMetrics.density / 2 - 14.0f * displayMetrics.density, paint);
    }
}
