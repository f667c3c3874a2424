/*
 * Draws right-aligned hour labels every three hours, from 0 to 24, down the view's height,
 * following the 24-hour or 12-hour setting.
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
public class TimeScaleView extends View {
    /**
     * Sizes in dp, multiplied by the screen density when drawing.
     */
    final private double textSize = 12;
    final private double padding = 6;
    final private double margin = 2;

    // Draw time label
    private void drawHourLabel(Canvas canvas, int hour) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double w = getWidth();
        // One hour of height after top and bottom padding. There are 24 steps, so hour 24 lands at
        // the bottom.
        double h = (getHeight() - padding * metrics.density * 2) / 24;
        Paint paint = new Paint();
        paint.setTextSize((float) (textSize * metrics.density));
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.summary_label1));
        paint.setAntiAlias(true);
        paint.setTypeface(Localizer.getInstance().getFont(getContext()));

        int x = (int) (w - margin * metrics.density);
        // The position uses the 0 to 24 value before any 12-hour conversion, so 0, 12 and 24 keep
        // their own rows.
        int y = (int) (padding * metrics.density + h * hour + (float) (textSize * metrics.density) / 2);
        if (!Localizer.getInstance().use24HourFormat) {
            // In 12-hour display, 15 becomes 3, and 0, 12 and 24 all become 0, which is shown as
            // 12 unless hourStartsAtZero is set.
            hour %= 12;
            if (!Localizer.getInstance().hourStartsAtZero && hour == 0) hour = 12;
        }
        canvas.drawText(String.valueOf(hour), x, y, paint);
    }

    public TimeScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawHourLabel(canvas, 0);
        drawHourLabel(canvas, 3);
        drawHourLabel(canvas, 6);
        drawHourLabel(canvas, 9);
        drawHourLabel(canvas, 12);
        drawHourLabel(canvas, 15);
        drawHourLabel(canvas, 18);
        drawHourLabel(canvas, 21);
        drawHourLabel(canvas, 24);
    }
}
