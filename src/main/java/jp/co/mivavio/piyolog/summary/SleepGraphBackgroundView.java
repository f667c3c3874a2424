/*
 * Paints the 24-hour grid behind the sleep graph: solid lines every three hours, dashed lines on
 * the other hours, and a solid frame around the view. The paint and the dash effect are static and
 * shared by all instances, so the order in which properties are set matters from one draw to the
 * next.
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

import jp.co.mivavio.piyolog.R;

public class SleepGraphBackgroundView extends View {

    static Paint paint = new Paint();
    static DashPathEffect dashEffect;

    public SleepGraphBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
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

        // 3時間ごとに一本
        paint.setColor(ContextCompat.getColor(getContext(), R.color.summary_border2));
        // Solid lines at each eighth of the height, one every three of 24 hours. They are drawn
        // before any path effect is set, so they rely on the effect being cleared at the end of
        // the previous draw.
        canvas.drawLine(0, height/8, width, height/8, paint);
        canvas.drawLine(0, height*3/8, width, height*3/8, paint);
        canvas.drawLine(0, height*5/8, width, height*5/8, paint);
        canvas.drawLine(0, height*7/8, width, height*7/8, paint);

        canvas.drawLine(0, height*2/8, width, height*2/8, paint);
        canvas.drawLine(0, height*4/8, width, height*4/8, paint);
        canvas.drawLine(0, height*6/8, width, height*6/8, paint);

        paint.setColor(ContextCompat.getColor(getContext(), R.color.summary_border3));
        if (dashEffect == null) {
            // Built once, from the first draw's density: 2dp dashes with 2dp gaps.
            dashEffect = new DashPathEffect(new float[]{dm.density * 2.0f, dm.density * 2.0f}, 0f);
        }
        paint.setStyle(Paint.Style.STROKE);

        paint.setPathEffect(dashEffect);

        {
            // 1時間ごと
            Path path = new Path();
            // Skips multiples of 3, which already have solid lines. The division is integer, so
            // with height 240 the lines fall at 10, 20, 40, 50 and onward.
            for (int i = 0; i < 24; i++) {
                if (i % 3 == 0) continue;
                int y = height * i / 24;
                path.reset();
                path.moveTo(0, y);
                path.lineTo(width, y);
                canvas.drawPath(path, paint);
            }
        }

        // 罫線
        paint.setColor(ContextCompat.getColor(getContext(), R.color.summary_border1));
        // Cleared here so the frame is solid and the next draw's three-hour lines start without
        // dashes.
        paint.setPathEffect(null);
        // The frame is inset by half a stroke so the full line width stays inside the view.
        canvas.drawLine(0 + padding, 0 + padding, width - padding, 0 + padding, paint);
        canvas.drawLine(width - padding, 0 + padding, width - padding, height - padding, paint);
        canvas.drawLine(0 + padding, 0 + padding, 0 + padding, height - padding, paint);
        canvas.drawLine(0 + padding, height - padding, width - padding, height - padding, paint);

    }

}
