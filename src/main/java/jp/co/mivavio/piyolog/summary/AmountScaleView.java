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
 * Scale beside a summary graph in amount mode: labels from 0 at the bottom to maxValue at the top,
 * one every step. The defaults suit the sleep totals (0 to 24 hours every 3 hours); the napkin
 * page sets 30 marks every 5.
 */
public class AmountScaleView extends View {
    final private double textSize = 12;
    final private double padding = 6;
    final private double margin = 2;

    public int maxValue = 24;
    public int step = 3;

    public AmountScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawLabel(Canvas canvas, int index, int count) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double w = getWidth();
        // The usable height is split into count slots; index 0 (value 0) sits on the bottom padding.
        double h = (getHeight() - padding * metrics.density * 2) / count;
        Paint paint = new Paint();
        paint.setTextSize((float) (textSize * metrics.density));
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.summary_label1));
        paint.setAntiAlias(true);
        paint.setTypeface(Localizer.getInstance().getFont(getContext()));

        int x = (int) (w - margin * metrics.density);
        int y = (int) (getHeight() - padding * metrics.density - h * index + (float) (textSize * metrics.density) / 2);
        canvas.drawText(String.valueOf(index * step), x, y, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (step <= 0 || maxValue <= 0) return;
        int count = maxValue / step;
        for (int i = 0; i <= count; i++) {
            drawLabel(canvas, i, count);
        }
    }
}
