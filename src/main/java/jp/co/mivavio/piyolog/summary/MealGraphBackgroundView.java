/*
 * Draws a fixed grid sized from the view's current height, chosen by mode: hour lines for
 * TIME_MODE, quarter lines otherwise, then a border in both. The Paint and dash effect are static,
 * so every instance shares them. Each draw therefore sets stroke, style, effect and colour before
 * using them.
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

import app.summary.BaseSummaryFragment;

import jp.co.mivavio.piyolog.R;

/**
 * Grid behind the meal summary: hour rows in TIME_MODE (dashed every hour, solid every three hours),
 * four dashed bands for the stacked amount bars in AMOUNT_MODE, and a solid border in both.
 */
public class MealGraphBackgroundView extends View {
    /**
     * Shared by all instances. Settings left by one draw carry into the next, so onDraw sets each
     * one it relies on.
     */
    static Paint paint = new Paint();
    static DashPathEffect dashEffect;
    private int mode = BaseSummaryFragment.AMOUNT_MODE;

    public MealGraphBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int height = getHeight();
        final int width = getWidth();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float strokeWidth = dm.density * 1.0f;
        float padding = strokeWidth / 2;
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        if (dashEffect == null) {
            // Built once from the density seen first: 2dp dashes with 2dp gaps.
            dashEffect = new DashPathEffect(new float[]{dm.density * 2.0f, dm.density * 2.0f}, 0f);
        }

        Path path = new Path();
        if (mode == BaseSummaryFragment.TIME_MODE) {
            paint.setPathEffect(dashEffect);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.summary_border3));
            for (int i = 0; i < 24; i++) {
                // Every third hour is skipped here because the solid loop below draws it. With a
                // height of 480, the dashed lines fall at 20, 40, 80, 100 and so on.
                if (i % 3 == 0) continue;
                int y = height * i / 24;
                path.reset();
                path.moveTo(0, y);
                path.lineTo(width, y);
                canvas.drawPath(path, paint);
            }
            paint.setPathEffect(null);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.summary_border2));
            for (int i = 1; i < 8; i++) {
                // Eighths of 24 hours are three-hour steps. The division is done in ints before
                // widening, so with a height of 480 the lines fall at 60, 120, ... 420.
                float y = height * i / 8;
                canvas.drawLine(0, y, width, y, paint);
            }
        } else {
            paint.setPathEffect(dashEffect);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.summary_border2));
            for (int i = 1; i < 4; i++) {
                int y = height * i / 4;
                path.reset();
                path.moveTo(0, y);
                path.lineTo(width, y);
                canvas.drawPath(path, paint);
            }
            // The effect is cleared so the border below is solid.
            paint.setPathEffect(null);
        }

        paint.setColor(ContextCompat.getColor(getContext(), R.color.summary_border1));
        // Lines are inset by half the stroke width so the whole stroke of each edge lands inside
        // the view.
        canvas.drawLine(padding, padding, width - padding, padding, paint);
        canvas.drawLine(width - padding, padding, width - padding, height - padding, paint);
        canvas.drawLine(padding, padding, padding, height - padding, paint);
        canvas.drawLine(padding, height - padding, width - padding, height - padding, paint);
    }
}
