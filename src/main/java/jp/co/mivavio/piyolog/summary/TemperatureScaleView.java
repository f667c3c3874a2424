/*
 * Draws a column of right-aligned temperature labels, one per whole degree, with the highest value
 * at the top. onDraw takes the range from the unit setting, 95 to 107 for Fahrenheit and 35 to 41
 * otherwise. drawLabel places each value on the view's padded height divided into equal steps.
 */
package jp.co.mivavio.piyolog.summary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.common.Localizer;

import jp.co.mivavio.piyolog.R;

/**
 * Drawing scale.
 */
public class TemperatureScaleView extends View {
    /**
     * Sizes in dp, multiplied by the screen density when drawing.
     */
    final private double textSize = 10;
    final private double padding = 5;
    final private double margin = 2;

    // draw temperature label
    private void drawLabel(Canvas canvas, float value, float max, int n, int color) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double w = getWidth();
        // Height of one degree: the view height minus top and bottom padding, split into n steps.
        double h = (getHeight() - padding * metrics.density * 2) / n;
        Paint paint = new Paint();
        paint.setTextSize((float) (textSize * metrics.density));
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(ContextCompat.getColor(getContext(), color));
        paint.setAntiAlias(true);
        paint.setTypeface(Localizer.getInstance().getFont(getContext()));
        // The baseline is the top padding, plus one step per degree below max, plus half the text
        // size. Example in Celsius: 41 sits at the top of the padded area and 35 six steps lower,
        // at its bottom.
        canvas.drawText(
                String.format("%.1f", value),
                (int) (w - margin * metrics.density),
                (int) (padding * metrics.density + h * ((value - max) * -1) + (float) (textSize * metrics.density) / 2),
                paint
        );
    }

    public TemperatureScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float x0, x1;
        int n;
        if (Localizer.getInstance().temperatureUnit == Localizer.TemperatureUnit.FAHRENHEIT) {
            x0 = (float) 107;
            x1 = (float) 95;
            n = 12;
        } else {
            x0 = (float) 41.0;
            x1 = (float) 35.0;
            n = 6;
        }

        // scale labels
        for(float x = x1; x <= x0; x++) {
            drawLabel(canvas, x, x0, n, R.color.summary_label1);
        }

        // highlighted 37.5 label
        if (Localizer.getInstance().temperatureUnit == Localizer.TemperatureUnit.CELCIUS) {
            drawLabel(canvas, (float) 37.5, x0, n, R.color.temperature_graph);
        }
    }
}
