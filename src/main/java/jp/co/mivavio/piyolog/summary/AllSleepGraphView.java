package jp.co.mivavio.piyolog.summary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.List;

import jp.co.mivavio.piyolog.R;

/**
 * Sleep spans of one day drawn as bands across the full width behind the "all" summary graph. The
 * view height is 24 hours; begin and end times are seconds from the start of the day, paired by
 * index.
 */
public class AllSleepGraphView extends View {
    private final Paint paint = new Paint();
    private List<Double> sleepBeginTimes;
    private List<Double> sleepEndTimes;

    public AllSleepGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSleepBeginTimes(List<Double> sleepBeginTimes) {
        this.sleepBeginTimes = sleepBeginTimes;
    }

    public void setSleepEndTimes(List<Double> sleepEndTimes) {
        this.sleepEndTimes = sleepEndTimes;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sleepBeginTimes == null || sleepEndTimes == null) return;
        paint.setColor(ContextCompat.getColor(getContext(), R.color.sleep_graph));
        paint.setAntiAlias(true);
        double pixPerSec = (getHeight() / 24.0) / 3600.0;
        int count = Math.min(sleepBeginTimes.size(), sleepEndTimes.size());
        for (int i = 0; i < count; i++) {
            float top = Math.round(sleepBeginTimes.get(i) * pixPerSec);
            float bottom = Math.round(sleepEndTimes.get(i) * pixPerSec);
            canvas.drawRect(new RectF(0, top, getWidth(), bottom), paint);
        }
    }
}
