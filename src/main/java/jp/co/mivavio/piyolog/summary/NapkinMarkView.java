/*
 * Draws a fixed legend of two square marks, pee above poo, each in its event type's fill and
 * stroke colours. Sizes scale with screen density, and the drawing depends on no other state.
 */
package jp.co.mivavio.piyolog.summary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.model.EventType;

public class NapkinMarkView extends View {

    public NapkinMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawMark(Canvas canvas, RectF rect, EventType eventType) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float radius = 1f * dm.density;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(dm.density * 1.0f);
        paint.setColor(ContextCompat.getColor(getContext(), eventType.getFillColorRes()));
        paint.setStyle(Paint.Style.FILL);
        // Fills, then outlines the same rect so the stroke stays on top.
        canvas.drawRoundRect(rect, radius, radius, paint);

        paint.setColor(ContextCompat.getColor(getContext(), eventType.getStrokeColorRes()));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // At density 2, the pee mark gets left 1px and top 2px, and the poo mark starts at 3 + 18
        // + 6 = 27px. That leaves a gap of 3.5dp between the two marks.
        float row_padding = 3f * dm.density;
        float markSize = 9f * dm.density;
        float left = 0.5f * dm.density;
        float top = 1 * 2* left;

        RectF rect = new RectF(left, top, left + markSize, top + markSize);
        drawMark(canvas, rect, EventType.PEE);

        top = 3 * left + markSize + row_padding;

        rect = new RectF(left, top, left + markSize, top + markSize);
        drawMark(canvas, rect, EventType.POO);
    }

}
