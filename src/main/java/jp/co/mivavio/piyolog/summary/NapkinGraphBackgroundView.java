/*
 * Paints the grid behind the napkin graph: hour and three-hour lines in time mode, or six equal
 * bands in count mode, then a solid frame. The mode field picks the layout and is read on every
 * draw, so callers change it with setMode and then invalidate. The paint and the dash effect are
 * static and shared by all instances.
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

public class NapkinGraphBackgroundView extends View {

    static Paint paint = new Paint();
    /**
     * Built once, from the density seen on the first draw: 2dp dashes with 2dp gaps.
     */
    static DashPathEffect dashEffect;
    private int mode;

    public NapkinGraphBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mode = BaseSummaryFragment.TIME_MODE;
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
        if (dashEffect == null) {
            dashEffect = new DashPathEffect(new float[]{dm.density * 2.0f, dm.density * 2.0f}, 0f);
        }
        paint.setStyle(Paint.Style.STROKE);

        if (mode == BaseSummaryFragment.TIME_MODE) {
            // 時間表示モード

            paint.setPathEffect(dashEffect);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.summary_border3));
            Path path = new Path();
            // Draws a dashed line at each hour boundary except every third hour, which gets a
            // solid line below; i of 0 is the top edge. With height 240 the lines fall at 10, 20,
            // 40, 50 and so on, because the division is integer.
            for (int i = 0; i < 24; i++) {
                if (i % 3 == 0) continue;
                int y = height * i / 24;
                path.reset();
                path.moveTo(0, y);
                path.lineTo(width, y);
                canvas.drawPath(path, paint);
            }

            paint.setPathEffect(null);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.summary_border2));
            // Seven solid lines at each eighth of the height, one every three of 24 hours. The
            // integer division happens before the result becomes a float.
            for (int i = 1; i < 8; i++) {
                float y = height * i / 8;
                canvas.drawLine(0, y, width, y, paint);
            }

        } else {
            // 回数表示モード
            paint.setPathEffect(dashEffect);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.summary_border2));
            Path path = new Path();
            // Five dashed lines split the height into six equal bands.
            for (int i = 1; i < 6; i++) {
                int y = height * i / 6;
                path.reset();
                path.moveTo(0, y);
                path.lineTo(width, y);
                canvas.drawPath(path, paint);
            }

            paint.setPathEffect(null);
        }

        // Both branches cleared the path effect, so the frame is solid.
        paint.setColor(ContextCompat.getColor(getContext(), R.color.summary_border1));

        // The frame is inset by half a stroke so the whole line width stays inside the view.
        canvas.drawLine(0 + padding, 0 + padding, width - padding, 0 + padding, paint);
        canvas.drawLine(width - padding, 0 + padding, width - padding, height - padding, paint);
        canvas.drawLine(0 + padding, 0 + padding, 0 + padding, height - padding, paint);
        canvas.drawLine(0 + padding, height - padding, width - padding, height - padding, paint);

    }

    public void setMode(int value) {
        mode = value;
    }


}
