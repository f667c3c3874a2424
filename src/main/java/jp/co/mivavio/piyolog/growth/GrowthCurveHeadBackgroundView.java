/*
 * Paints the backdrop of the head and chest growth chart: two filled reference bands, a dashed
 * grid of 15 rows by 12 columns, a solid frame and two text labels. onDraw fills the bands first,
 * then strokes the grid and frame over them with the shared paint field, and draws the labels
 * last. Each band is the closed area between a lower and an upper LookupTables array, chosen by
 * sex and, for head, by data source; the chest band is skipped for WHO. Head values are mapped
 * with GrowthCurveHeadView.headStart and headStep, chest values with chestStart and chestStep, and
 * x positions come from scale.getMonthCount.
 */
package jp.co.mivavio.piyolog.growth;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.common.CurvePath;
import app.common.Localizer;

import app.growth.GrowthScale;
import app.growth.GrowthSource;
import app.growth.LookupTables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model.Sex;

import jp.co.mivavio.piyolog.AppController;
import jp.co.mivavio.piyolog.R;

/**
 * 成長曲線の背景のViewクラス
 */
public class GrowthCurveHeadBackgroundView extends View {

    //--------------------------------------------------------------------------------------------------
    // private static field
    //--------------------------------------------------------------------------------------------------
    /** 目盛り用の線エフェクト */
    private static DashPathEffect dashEffect = null;

    //--------------------------------------------------------------------------------------------------
    // private field
    //--------------------------------------------------------------------------------------------------
    /** 行数 */
    private final int rowCount = 15;
    /** 列数 */
    private final int columnCount = 12;
    /** 成長曲線の月齢目盛りの種類 */
    private GrowthScale scale = GrowthScale.HEAD;
    /** 成長曲線のデータの種類 */
    private GrowthSource source = GrowthSource.JAPAN;
    /** 性別 */
    private Sex sex = Sex.MAN;
    /** 描画用のペイント */
    private Paint paint;

    //--------------------------------------------------------------------------------------------------
    // private method
    //--------------------------------------------------------------------------------------------------
    /** 基準値を取得する */
    private double getBaseValue() {
        return GrowthCurveHeadView.chestStart();
    }

    /** 目盛りの幅を取得する */
    private double getScaleFactor() {
        return GrowthCurveHeadView.chestStep();
    }

    /** 胸囲のラベルを描画する */
    private void drawChestLabel(Canvas canvas) {
        String label = AppController.getInstance().getWrappedContext().getString(R.string.chest_short);

        // 描画位置
        float fontSize = getWidth() / 12;
        // Integer division runs before each multiply, so positions are whole pixels; e.g. width
        // 360 and height 300 give a 30px font at x 60 with its baseline at y 40.
        float leftPos = getWidth() / 6 * 1;
        float topPos = getHeight() / 15 * 2;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(fontSize);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setColor(ResourcesCompat.getColor(getResources(), R.color.growth_chest, null));
        paint.setTypeface(Localizer.getInstance().getFont(getContext()));

        canvas.drawText(label, leftPos, topPos, paint);
    }

    /** 胸囲の曲線を描写する */
    private void drawChestCurve(Canvas canvas) {
        // WHOのデータでは胸囲を描かない
        if (source == GrowthSource.WHO) {
            return;
        }

        // 性別によって分岐
        final Sex boy = Sex.MAN;
        // Any sex other than MAN gets the girl tables.
        double[] lowerValues = (sex == boy) ? LookupTables.chestBoyLower : LookupTables.chestGirlLower;
        double[] upperValues = (sex == boy) ? LookupTables.chestBoyUpper : LookupTables.chestGirlUpper;

        // This is the width of one month; e.g. width 360 over a month count of 12 gives 30.
        float divX = (float) getWidth() / (float) scale.getMonthCount();  //何等分するか

        float val_max = (float) (getScaleFactor() * 15);
        // divY is pixels per unit of value, so fifteen steps fill the height; e.g. step 2 and
        // height 300 give 10px per unit.
        float divY = getHeight() / val_max;

        double convertFactor = 1.0d;

        // 単位に合わせた換算係数の設定
        if (Localizer.getInstance().lengthUnit != Localizer.LengthUnit.CM) {
            // Table values are scaled by cmToInches for any unit other than CM, so chestStart and
            // chestStep must be in that same unit for the subtraction below to line up.
            convertFactor = Localizer.getInstance().cmToInches;
        }

        // 点列を表す配列
        List<PointF> points = new ArrayList<>();

        // The loop includes max_value, so capping it at lowerValues.length - 1 keeps the index in
        // range. upperValues is read with the same index and must have at least as many entries.
        int max_value = Math.min((scale.getMonthCount() + 1), lowerValues.length - 1);

        for (int i = 0; i <= max_value; i++) {

            double values = lowerValues[i];

            values = values * convertFactor;

            float x = 0.0f;

            if (i < 2) {
                // The first two points sit on column lines and later ones sit mid-column; with
                // divX 30: i 0 → 0, 1 → 30, 2 → 45, 3 → 75. When the table is long enough, the
                // last point at month count + 1 lies half a column past the right edge.
                x = i * divX;
            } else {
                x = (float) (i - 0.5) * divX;
            }

            // y counts up from the bottom edge, where a value equal to the base lands; e.g. base
            // 30, 10px per unit, height 300 and value 40 give 300 - 100 = 200.
            float y = getHeight() - (float) (values - getBaseValue()) * divY;
            points.add(new PointF(x, y));
        }
        List<PointF> points2 = new ArrayList<>();

        for (int i = 0; i <= max_value; i++) {
            double values = upperValues[i];
            values = values * convertFactor;
            float x;

            if (i < 2) {
                x = i * divX;
            } else {
                x = (float) (i - 0.5) * divX;
            }

            float y = getHeight() - (float) (values - getBaseValue()) * divY;
            points2.add(new PointF(x, y));
        }

        CurvePath path = new CurvePath();

        // The outline goes from upper[0] down to lower[0], then along the lower curve left to
        // right and across to the last upper point. It comes back along the upper curve right to
        // left, and close() joins it to upper[0], so one band is filled.
        path.moveTo(points2.get(0).x, points2.get(0).y);
        path.lineTo(points.get(0).x, points.get(0).y);

        PointF start = points.get(0);
        // The start point is passed to smoothCurveTo on its own, so it is removed from the list
        // first; get(0) needs each list to hold at least one point.
        points.remove(0);
        // controlMargin is a third of a column; e.g. divX 30 gives 10.
        float controlMargin = divX / 3;
        path.smoothCurveTo(start, points, controlMargin);

        // Reversing the upper points lets the second curve run from the right end back toward the
        // start.
        Collections.reverse(points2);

        path.lineTo(points2.get(0).x, points2.get(0).y);
        start = points2.get(0);
        points2.remove(0);
        path.smoothCurveTo(start, points2, controlMargin);
        path.close();

        int COLOR = ContextCompat.getColor(getContext(), R.color.growth_chest_bg);

        // 曲線
        Paint paint = new Paint();
        paint.setColor(COLOR);
        paint.setAntiAlias(true);

        canvas.drawPath(path, paint);
    }

    /** 曲線エリアを描写する */
    private void drawFilledCurves(Canvas canvas) {

        // Head is filled first, so the chest band is painted over it where the two overlap.
        drawHeadCurve(canvas);
        drawChestCurve(canvas);
    }

    /** 横線を描く */
    private void drawHorizontalLine(Canvas canvas, int row, Paint paint) {

        DisplayMetrics dm = getResources().getDisplayMetrics();

        float lineWidth = 1.0f * dm.density;
        float divY = getHeight() / (float) rowCount;

        // Row 0 is the bottom edge (y = height) and row rowCount is the top edge (y = 0); e.g.
        // height 300 and row 13 give 20 * 2 = 40.
        float y = divY * (rowCount - row);

        if (row == 0) {
            // Edge lines move half a stroke inward so the whole 1dp stroke falls inside the view.
            y -= lineWidth / 2;
        }

        // Row rowCount yields exactly 0, which is moved down by half a stroke.
        if (y == 0) {
            y = lineWidth / 2;
        }

        Path path = new Path();
        path.moveTo(0, y);
        path.lineTo(getWidth(), y);
        canvas.drawPath(path, paint);
    }

    /** 曲線を描写する */
    private void drawHeadCurve(Canvas canvas) {
        // データ源によって分岐する
        double[] upperValues = null;
        double[] lowerValues = null;

        // WHO has its own head tables; both Japanese multiple-birth sources, JAPAN and any other
        // source share one set.
        switch (source) {
            case WHO:
                lowerValues = (sex == Sex.MAN) ? LookupTables.whoHeadBoyLower : LookupTables.whoHeadGirlLower;
                upperValues = (sex == Sex.MAN) ? LookupTables.whoHeadBoyUpper : LookupTables.whoHeadGirlUpper;
                break;
            case JAPAN_TWINS:
            case JAPAN_TRIPLETS:
            case JAPAN:
            default:
                lowerValues = (sex == Sex.MAN) ? LookupTables.headBoyLower : LookupTables.headGirlLower;
                upperValues = (sex == Sex.MAN) ? LookupTables.headBoyUpper : LookupTables.headGirlUpper;
                break;
        }

        float divX = (float) getWidth() / (float) scale.getMonthCount();  //何等分するか

        // Same mapping as drawChestCurve, but with headStep here and headStart as the base below.
        float val_max = (float) (getScaleSpan() * 15);
        float divY = getHeight() / val_max;

        double convertFactor = 1.0d;

        // 単位に合わせた換算係数の設定
        if (Localizer.getInstance().lengthUnit != Localizer.LengthUnit.CM) {
            convertFactor = Localizer.getInstance().cmToInches;
        }

        // 点列を表す配列
        List<PointF> points = new ArrayList<>();

        int max_value = Math.min((scale.getMonthCount() + 1), lowerValues.length - 1);

        for (int i = 0; i <= max_value; i++) {

            double values = lowerValues[i];

            values = values * convertFactor;

            float x = 0.0f;

            if (i < 2) {
                x = i * divX;
            } else {
                x = (float) (i - 0.5) * divX;
            }

            float y = getHeight() - (float) (values - getBaseOffset()) * divY;
            points.add(new PointF(x, y));
        }
        List<PointF> points2 = new ArrayList<>();

        for (int i = 0; i <= max_value; i++) {
            double values = upperValues[i];
            values = values * convertFactor;
            float x;

            if (i < 2) {
                x = i * divX;
            } else {
                x = (float) (i - 0.5) * divX;
            }

            float y = getHeight() - (float) (values - getBaseOffset()) * divY;
            points2.add(new PointF(x, y));
        }

        CurvePath path = new CurvePath();

        path.moveTo(points2.get(0).x, points2.get(0).y);
        path.lineTo(points.get(0).x, points.get(0).y);

        PointF start = points.get(0);
        points.remove(0);
        float controlMargin = divX / 3;
        path.smoothCurveTo(start, points, controlMargin);

        Collections.reverse(points2);

        path.lineTo(points2.get(0).x, points2.get(0).y);
        start = points2.get(0);
        points2.remove(0);
        path.smoothCurveTo(start, points2, controlMargin);
        path.close();

        int COLOR = ContextCompat.getColor(getContext(), R.color.growth_head_bg);

        // 曲線
        Paint paint = new Paint();
        paint.setColor(COLOR);
        paint.setAntiAlias(true);

        canvas.drawPath(path, paint);
    }

    /** 頭囲のラベルを描写する */
    private void drawHeadLabel(Canvas canvas) {
        String label = AppController.getInstance().getWrappedContext().getString(R.string.head_short);

        // 描画位置
        float fontSize = getWidth() / 12;
        // Same whole-pixel layout as drawChestLabel; width 360 and height 300 give x 180 and a
        // baseline at y 260, near the bottom.
        float leftPos = getWidth() / 6 * 3;
        float topPos = getHeight() / 15 * 13;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(fontSize);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setColor(ResourcesCompat.getColor(getResources(), R.color.growth_head, null));
        paint.setTypeface(Localizer.getInstance().getFont(getContext()));
        canvas.drawText(label, leftPos, topPos, paint);
    }

    /** ラベルを描写する */
    private void drawLabels(Canvas canvas) {

        drawHeadLabel(canvas);
        drawChestLabel(canvas);
    }

    /**
     * 縦線を描く
     */
    private void drawVerticalLine(Canvas canvas, int column, Paint paint) {

        DisplayMetrics dm = getResources().getDisplayMetrics();

        float lineWidth = 1.0f * dm.density;
        float divX = getWidth() / (float) columnCount;

        float x = divX * column;

        // The literal 12 equals columnCount, so the right edge moves half a stroke inward, like
        // row 0.
        if (column == 12) {
            x -= lineWidth / 2;
        }

        // Column 0 yields x 0, which is moved right by half a stroke.
        if (x == 0) {
            x = lineWidth / 2;
        }

        Path path = new Path();
        path.moveTo(x, 0);
        path.lineTo(x, getHeight());
        canvas.drawPath(path, paint);
    }

    /** 縦軸の0軸 */
    private double getBaseOffset() {
        return GrowthCurveHeadView.headStart();
    }

    /** 縦軸の間隔 */
    private double getScaleSpan() {
        return GrowthCurveHeadView.headStep();
    }

    //--------------------------------------------------------------------------------------------------
    // setter/getter
    //--------------------------------------------------------------------------------------------------

    /**
     * 成長曲線のデータの種類を設定
     *
     * @param source GrowthSource
     */
    public void setGrowthCurveSource(GrowthSource source) {
        this.source = source;
    }

    /**
     * 性別を設定
     * @param sex Sex 性別
     */
    public void setSex(Sex sex) {
        this.sex = sex;
    }

    //--------------------------------------------------------------------------------------------------
    // public constructor/method
    //--------------------------------------------------------------------------------------------------
    public GrowthCurveHeadBackgroundView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // This single Paint is reused by every onDraw for the grid and frame, and its stroke
        // settings are set again on each draw.
        paint = new Paint();
    }

    //--------------------------------------------------------------------------------------------------
    // overwrite method 
    //--------------------------------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 描画処理

        // 曲線エリア
        drawFilledCurves(canvas);

        // 補助線
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float lineWidth = dm.density * 1.0f;
        paint.setStrokeWidth(lineWidth);
        int color = ContextCompat.getColor(getContext(), R.color.growth_inner_border);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        // The 1dp-on, 2dp-off dash is built only once and shared by all instances through the
        // static field, so it keeps the density from the first draw.
        if (dashEffect == null) {
            dashEffect = new DashPathEffect(new float[]{
                    dm.density * 1.0f,
                    dm.density * 2.0f
            }, 0);
        }
        paint.setPathEffect(dashEffect);
        // Rows 1 through rowCount include the top edge, so the top border is dashed like the inner
        // rows.
        for (int i = 1; i <= rowCount; i++) {
            drawHorizontalLine(canvas, i, paint);
        }
        // Only the inner columns 1 to 11 are dashed; the left and right edges are drawn solid
        // below.
        for (int i = 1; i < columnCount; i++) {
            drawVerticalLine(canvas, i, paint);
        }

        // 外枠
        color = ContextCompat.getColor(getContext(), R.color.growth_border);
        paint.setColor(color);
        paint.setStrokeWidth(lineWidth);
        // Clearing the dash makes the frame solid; the frame covers the bottom, left and right
        // edges.
        paint.setPathEffect(null);
        drawHorizontalLine(canvas, 0, paint);
        drawVerticalLine(canvas, 0, paint);
        drawVerticalLine(canvas, columnCount, paint);
        // Labels come last so they are drawn over the bands and lines.
        drawLabels(canvas);
    }
}
