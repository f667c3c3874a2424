/*
 * Draws the fixed grid behind the temperature graph: a one-density-pixel frame and horizontal
 * lines whose count depends on the temperature unit. For Celsius the height is split into 30 rows,
 * with every fifth line solid, the rest dashed, and a thicker line at row 17.5. For Fahrenheit the
 * height is split into 24 rows, with even lines solid and odd lines dashed. Paint and dash effect
 * are static and shared by every instance, so each draw sets colour, width and effect again before
 * use.
 */
package jp.co.mivavio.piyolog.summary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.common.Localizer;

import jp.co.mivavio.piyolog.R;

public class TemperatureGraphBackgroundView extends View {

    /**
     * Shared by all instances; onDraw changes its colour, width, style and effect on every call.
     */
    static Paint paint = new Paint();
    static DashPathEffect dashEffect;

    public TemperatureGraphBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        float lineWidth = 1.f * metrics.density;
        // The half-width inset keeps each whole frame stroke inside the view instead of letting
        // half of it be clipped.
        float margin = lineWidth / 2;

        // ------------------------
        // outer frame
        // ========================

        paint.setColor(ContextCompat.getColor(getContext(), R.color.summary_border1));
        paint.setStrokeWidth(lineWidth);
        paint.setPathEffect(null);

        if(dashEffect == null) {
            // Built once, from the density seen on the first draw: 2 dp dashes with 2 dp gaps.
            dashEffect = new DashPathEffect(new float[]{2* metrics.density, 2* metrics.density}, 0);
        }

        // top line
            canvas.drawLine(margin, margin, width - margin, margin, paint);
        // right line
            canvas.drawLine(width - margin, margin, width - margin, height - margin, paint);
            // Left and bottom frame lines.
            canvas.drawLine(margin, margin, margin, height - margin, paint);
            canvas.drawLine(margin, height - margin, width - margin, height - margin, paint);


        // ------------------------
        // inner lines
        // ========================

        Path p = new Path();
        paint.setStyle(Paint.Style.STROKE);

        if(Localizer.getInstance().temperatureUnit == Localizer.TemperatureUnit.CELCIUS) {

            for (int i = 1; i < 30; i++) {
                float y = Math.round(height / 30.f * i);
                // On the 41 to 35 degree scale used by TemperatureGraphView each row is 0.2
                // degrees, so every fifth line marks a whole degree.
                if(i % 5 == 0) {
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.summary_border2));
                    paint.setPathEffect(null);
                }else{
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.summary_border3));
                    paint.setPathEffect(dashEffect);
                }
                p.reset();
                p.moveTo(lineWidth, y);
                p.lineTo(width - lineWidth, y);
                canvas.drawPath(p, paint);

                // for normal range
                paint.setPathEffect(null);
                paint.setColor(ContextCompat.getColor(getContext(), R.color.temperature_graph2));
                paint.setStrokeWidth(2.0f * metrics.density);
                // Row 17.5 of 30 on that scale is 41 - 17.5 × 0.2 = 37.5 degrees.
                float y2 = Math.round(height / 30.f * 17.5);
                canvas.drawLine(lineWidth, y2, width - lineWidth, y2, paint);
                // Restores the thin width so the next grid line is not drawn thick.
                paint.setStrokeWidth(lineWidth);
            }
        } else if(Localizer.getInstance().temperatureUnit == Localizer.TemperatureUnit.FAHRENHEIT) {
            for (int i = 1; i < 24; i++) {
                float y = Math.round(height / 24.f * i);
                // On the 107 to 95 degree scale each of the 24 rows is half a degree, so even
                // lines fall on whole degrees.
                if(i % 2 == 0) {
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.summary_border2));
                    paint.setPathEffect(null);
                }else{
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.summary_border3));
                    paint.setPathEffect(dashEffect);
                }
                p.reset();
                p.moveTo(lineWidth, y);
                p.lineTo(width - lineWidth, y);
                canvas.drawPath(p, paint);

            }
        }
    }
}
