/*
 * Draws the month axis labels under a growth chart: thirteen evenly spaced numbers, 0 to 12, each
 * multiplied by a step that depends on the scale, plus a right-aligned unit caption. The scale set
 * through setGrowthCurveScale chooses both the step and whether the caption says years or months.
 * It is read only in onDraw, so a new scale shows on the next redraw.
 */
package jp.co.mivavio.piyolog.growth;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.growth.GrowthScale;

import jp.co.mivavio.piyolog.R;

public class GrowthCurveMonthView extends View {
    private final float maxMonths = 12.0f;
    private final float margin = 8.0f; // dp
    private GrowthScale growthCurveScale = GrowthScale.NONE;

    public GrowthCurveMonthView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Runs for 0 through 12 inclusive, giving thirteen labels that mark the ends of twelve
        // equal intervals.
        for (int i = 0; i <= maxMonths; i++) {
            drawMonthLabel(canvas, i);
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.black_white));
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(8.0f * metrics.density);
        paint.setAntiAlias(true);

        // Only TWELVE_YEARS switches the caption to years, which matches its step of 1 per label.
        String str =
                getContext().getString(growthCurveScale == GrowthScale.TWELVE_YEARS ? R.string.view_growth_curve_years : R.string.view_growth_curve_month);
        canvas.drawText(str, getWidth(), 24.0f * metrics.density, paint);
    }

    private void drawMonthLabel(Canvas canvas, int month) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Spreads the labels evenly between an 8dp inset on each side; e.g. a width of 400px at
        // density 2 gives (400 - 32) / 12 × 6 + 16 = 200 for month 6, the centre.
        float x = (getWidth() - margin * metrics.density * 2.0f) / maxMonths * month + margin * metrics.density;
        float y = 12.0f * metrics.density;

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.black_white));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12.0f * metrics.density);
        paint.setAntiAlias(true);

        // TWO_YEARS labels 0..24 in steps of 2, and FOUR_YEARS and HEAD label 0..48 in steps of 4;
        // any other scale, TWELVE_YEARS included, labels 0..12.
        int step = 1;
        if (this.growthCurveScale == GrowthScale.TWO_YEARS) {
            step = 2;
        } else if (this.growthCurveScale == GrowthScale.FOUR_YEARS || this.growthCurveScale == GrowthScale.HEAD) {
            step = 4;
        }

        canvas.drawText(String.format("%d", month * step), x, y, paint);
    }

    public void setGrowthCurveScale(GrowthScale scale) {
        this.growthCurveScale = scale;
    }
}
