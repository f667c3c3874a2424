/*
 * Draws one day's liquid intake as a single vertical bar, stacked from the bottom, with one
 * coloured segment per entry and heights scaled against maxAmount. Callers pass entries with
 * setAmounts and adjust the scale and the past flag with the other setters. onDraw filters the
 * entries by the per-type graph settings and stacks them in array order. Unless past is set, it
 * writes each segment's amount inside the segment and the total above the bar. Both paints are
 * static and shared by every instance, so onDraw sets each property it needs before drawing.
 */
package jp.co.mivavio.piyolog.summary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.common.AppSettings;
import app.common.CurvePath;
import app.common.Localizer;
import app.model.BabyEvent;

import java.util.ArrayList;

import jp.co.mivavio.piyolog.R;

public class MilkGraphView extends View {

    /**
     * Shared by all instances. Its colour is overwritten for each segment, so its state means
     * nothing between draws.
     */
    static Paint barPaint = new Paint();
    /**
     * Reset at the top of each onDraw because drawing the total label leaves it bold, 10dp and in
     * a different colour.
     */
    static Paint textPaint = new Paint();

    /**
     * Amount that fills the bar's whole drawable height; each segment is scaled as amount /
     * maxAmount.
     */
    private int maxAmount = 200;
    private int amount = 0;
    private BabyEvent.IntakeEntry[] amounts;
    /**
     * When true the bar is drawn without any text, and only if the last-week setting is on.
     */
    private boolean past;

    public void setAmounts(BabyEvent.IntakeEntry[] amounts) {
        this.amounts = amounts;
    }


    public MilkGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        past = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d("SummaryFragment", "onDraw MilkGraph");

        if (amounts == null) return;

        // Past bars stay hidden unless the user has enabled the last-week summary; the setting
        // defaults to off.
        if (past && !AppSettings.getBoolean(getContext(), "enable_summary_last_week", false)) {
            return;
        }

        barPaint.setColor(ContextCompat.getColor(getContext(), R.color.milk2));
        barPaint.setAntiAlias(true);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        final float cornerSize = 5 * dm.density;

        // The top 20dp is kept free so the total label above a full bar still fits.
        final float h = getHeight() - 20 * dm.density;
        final float w = getWidth();
        float startY = 0;
        float textSize = 9 * dm.density;

        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);

        // Holds entries with a non-zero amount whose type graph setting is on (each setting
        // defaults to on); types other than the four listed are dropped here.
        ArrayList<BabyEvent.IntakeEntry> _amounts = new ArrayList<>();
        boolean enable_mothers_milk = AppSettings.getBoolean(getContext(), "meal_summary_graph_enable_mothers_milk", true);
        boolean enable_milk = AppSettings.getBoolean(getContext(), "meal_summary_graph_enable_milk", true);
        boolean enable_milking = AppSettings.getBoolean(getContext(), "meal_summary_graph_enable_milking", true);
        boolean enable_drink = AppSettings.getBoolean(getContext(), "meal_summary_graph_enable_drink", true);
        for (BabyEvent.IntakeEntry entry : amounts) {
            if (entry.amount == 0) continue;
            switch (entry.type) {
                case MOTHERS_MILK:
                    if (enable_mothers_milk) _amounts.add(entry);
                    break;
                case MILK:
                    if (enable_milk) _amounts.add(entry);
                    break;
                case MILKING:
                    if (enable_milking) _amounts.add(entry);
                    break;
                case DRINK:
                    if (enable_drink) _amounts.add(entry);
                    break;
                default:
                    break;
            }
        }

        double total_amount_oz = 0;
        int total_amount = 0;
        for (BabyEvent.IntakeEntry entry : _amounts) {
            if (entry.amount == 0) continue;
            final Paint paint;
            switch (entry.type) {
                case MOTHERS_MILK:
                    paint = barPaint;
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.mothers_milk2));
                    break;
                case MILK:
                    paint = barPaint;
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.milk2));
                    break;
                case MILKING:
                    paint = barPaint;
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.milking2));
                    break;
                case DRINK:
                    paint = barPaint;
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.drink_graph));
                    break;
                default:
                    paint = barPaint;
                    paint.setColor(Color.GRAY);
                    break;
            }

            // The first segment sits on the bottom edge and passes 0 as the last two radii to
            // roundedPath; every later segment passes cornerSize.
            final float radius = (startY == 0) ? 0f : cornerSize;
            // startY holds the summed amounts below this segment and is a float, so the division
            // keeps fractions. Example with maxAmount 200, height 220px and density 1 (h 200): a
            // first entry of 100 spans 220 to 120, and a second of 50 spans 120 to 70.
            float top = Math.round(getHeight() - (startY + entry.amount) / maxAmount * h);
            float bottom = Math.round(getHeight() - startY / maxAmount * h);

            // 5dp inset on both sides of the bar.
            float _w = 5 * dm.density;
            RectF rect = new RectF(_w, top, w - _w, bottom);
            Path path = CurvePath.roundedPath(rect, cornerSize, cornerSize, radius, radius);
            canvas.drawPath(path, barPaint);

            if (!past) {
                final String s = Localizer.getInstance().formatCapacity(entry.amount);
                // Baseline placed so the text sits roughly centred in its segment.
                float y = (top + bottom) / 2f + textSize / 2f - 1 * dm.density;
                canvas.drawText(s, w / 2f, y, textPaint);
            }

            total_amount += entry.amount;
            // Per-entry oz conversions are summed only in oz mode; the ml sum is always kept.
            if (Localizer.getInstance().capacityUnit == Localizer.CapacityUnit.OZ) {
                total_amount_oz += Localizer.getInstance().mlToOz(entry.amount);
            }
            startY += entry.amount;
        }

        if ((total_amount > 0) && !past) {

            int value;
            if (Localizer.getInstance().capacityUnit == Localizer.CapacityUnit.ML) {
                value = total_amount;
            } else {
                // In non-ml mode the total is rebuilt from the summed per-entry oz values,
                // converted back to ml, rather than taken from the raw ml sum.
                value = Localizer.getInstance().ozToMl(total_amount_oz);
            }
            // Uses the same scaling as the segments, so the label baseline lands 5dp above the top
            // of the stack.
            final float top = Math.round((getHeight() - (total_amount / (float) maxAmount * h)));

            textPaint.setTextSize(10 * dm.density);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.black_white));
            textPaint.setAntiAlias(true);
            canvas.drawText(Localizer.getInstance().formatCapacity(value), w / 2f, top - 5 * dm.density, textPaint);
        }

    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setMaxAmount(int maxAmount) {
        this.maxAmount = maxAmount;
    }

    public void setPast(boolean past){
        this.past = past;
    }
}
