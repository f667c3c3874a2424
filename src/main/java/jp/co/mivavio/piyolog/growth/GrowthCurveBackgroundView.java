/*
 * Draws the static background of a growth chart. It fills two shaded bands between the 25th and
 * 75th percentile tables, one for height and one for weight, then draws a dashed 15-row by
 * 12-column grid with a solid bottom, left and right edge, then the text labels. The setters only
 * store the scale, source and sex, so a change appears on the next draw. Value offsets and
 * value-per-row steps come from GrowthCurveView's static helpers for the current scale. Both bands
 * use the same mapping: x is months times width divided by the scale's month count; y is measured
 * up from the bottom edge.
 */
package jp.co.mivavio.piyolog.growth;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.common.CurvePath;
import app.common.Localizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.mivavio.piyolog.AppController;
import jp.co.mivavio.piyolog.R;

import app.growth.GrowthScale;
import app.growth.GrowthSource;
import app.growth.LookupTables;

import app.model.Sex;

/**
 * 身長・体重曲線表示View
 */
public class GrowthCurveBackgroundView extends View {
    /** 方眼の行数 */
    private final int rowCount = 15;

    /** 方眼の列数 */
    private final int columnCount = 12;

    /** スケール */
    private GrowthScale growthCurveScale = GrowthScale.NONE;

    /** 参照する成長曲線 */
    private GrowthSource growthCurveSource = GrowthSource.JAPAN;

    /** 性別 */
    private Sex sex = Sex.MAN;

    /** 罫線用Paint */
    private Paint borderPaint = new Paint();

    //region 初期化

    /**
     * コンストラクタ
     */
    public GrowthCurveBackgroundView(final Context context, final AttributeSet attrs) {
        // Takes only the context and attribute set, so the view is meant to be inflated from XML.
        super(context, attrs);
    }

    //endregion

    //region ArrayGetter

    private float getHeightOffset() {
        // The value that maps to the bottom edge; table values have it subtracted before scaling.
        return (float) GrowthCurveView.heightOffsetFor(growthCurveScale);
    }

    private float getWeightOffset() {
        return (float) GrowthCurveView.weightOffsetFor(growthCurveScale);
    }

    private float getHeightScale() {
        // The height units covered by one grid row; yScale divides the view height by fifteen rows
        // of this step.
        return (float) GrowthCurveView.heightStepFor(growthCurveScale);
    }

    private float getWeightScale() {
        return (float) GrowthCurveView.weightStepFor(growthCurveScale);
    }

    //endregion

    //region 描画

    private void drawHorizontalLine(final Canvas canvas, final int row, final Paint paint) {
        // One density-independent pixel, so the grid stroke has the same physical width on every
        // screen.
        final float borderLineWidth = 1.0f * getResources().getDisplayMetrics().density;
        // row counts up from the bottom: row = 0 gives y = height and row = 15 gives y = 0.
        // Example: height 300 gives 20 px per row, so row = 3 gives y = 240.
        float y = ((float) getHeight() / rowCount) * (rowCount - row); //!< パラメータ

        // 線のY座標補正
        if (row == rowCount - rowCount) {
            // rowCount - rowCount is 0, the bottom edge at y = height. Moving it up half a stroke
            // keeps the whole line inside the view instead of half-clipped.
            y = y - borderLineWidth / 2;
        }
        // Only row 15 lands on y = 0. It is moved down half a stroke for the same clipping reason
        // as the bottom edge.
        if (y == 0) {
            y = borderLineWidth / 2;
        }

        // 線の描画
        final Path path = new Path();
        path.moveTo(0, y);
        path.lineTo(getWidth(), y);
        canvas.drawPath(path, paint);
    }

    /**
     * Static, so every instance shares one effect built on the first draw with the density at that
     * time.
     */
    private static DashPathEffect dashEffect;

    private void drawVerticalLine(final Canvas canvas, final int column, final Paint paint) {
        final float borderLineWidth = 1.0f * getResources().getDisplayMetrics().density;
        // Example: width 360 gives 30 px per column, so column = 4 gives x = 120. column = 0 and
        // column = columnCount are nudged inward by half a stroke below.
        float x = ((float) getWidth() / columnCount) * column;

        // 線のX座標補正
        if (column == columnCount) {
            // column == columnCount is the right edge at x = width; moving it left half a stroke
            // keeps it fully visible.
            x = x - borderLineWidth / 2;
        }
        // Only column 0, the left edge, lands on x = 0 and is moved right half a stroke.
        if (x == 0) {
            x = borderLineWidth / 2;
        }

        // 線の描画
        final Path path = new Path();
        path.moveTo(x, 0);
        path.lineTo(x, getHeight());
        canvas.drawPath(path, paint);
    }

    /**
     * Viewの描画
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        // The bands are drawn before the grid so the dashed lines stay visible on top of the
        // fills.
        super.onDraw(canvas);

        // 曲線の背景を先に描画する
        drawCurves(canvas);

        // Paint settings are reapplied on every draw because borderPaint is a field reused between
        // draws and is left solid at the end of each one.
        float density = getResources().getDisplayMetrics().density;
        final float borderLineWidth = 1.0f * density;
        borderPaint.setStrokeWidth(borderLineWidth);
        borderPaint.setColor(ContextCompat.getColor(getContext(), R.color.growth_inner_border));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);

        // 点線の表示
        if (dashEffect == null) {
            dashEffect = new DashPathEffect(new float[] { 1.0f * density, 2.0f * density }, 0);
        }
        borderPaint.setPathEffect(dashEffect);
        // Rows 1 through 15 are dashed, which includes the top edge but not the bottom one.
        // Columns 1 through 11 cover only the interior lines.
        for (int i = 1; i <= rowCount; i++) {
            drawHorizontalLine(canvas, i, borderPaint);
        }

        for (int i = 1; i < columnCount; i++) {
            drawVerticalLine(canvas, i, borderPaint);
        }

        // 実線の表示
        borderPaint.setColor(ContextCompat.getColor(getContext(), R.color.growth_border));
        borderPaint.setStrokeWidth(borderLineWidth);
        // Clearing the effect turns the reused paint solid for the frame; the next onDraw sets the
        // dash again.
        borderPaint.setPathEffect(null);

        // 下端と左右の線
        drawHorizontalLine(canvas, rowCount - rowCount, borderPaint);
        drawVerticalLine(canvas, 0, borderPaint);
        drawVerticalLine(canvas, columnCount, borderPaint);

        // 線を引き終わってから、ラベルも描画する
        drawLabels(canvas);
    }

    private void drawCurves(final Canvas canvas) {
        drawHeightCurves(canvas);
        drawWeightCurves(canvas);
    }

    /**
     * 身長曲線描画
     *
     * @param canvas キャンバス
     */
    private void drawHeightCurves(final Canvas canvas) {
        // xScale is pixels per month and yScale is pixels per height unit. Example: width 360 with
        // a 12-month scale gives 30 px per month; height 300 with a step of 5 per row gives 300 /
        // 75 = 4 px per unit.
        final float xScale = (float) getWidth() / growthCurveScale.getMonthCount();
        final float heightScale = getHeightScale();
        final float yScale = ((float) getHeight() / (rowCount * heightScale));

        // データ取得
        double[] curves25;
        double[] curves75;

        // 参照先を取得
        switch (growthCurveSource) {
            // The sex picks the male or female table of the chosen source. The default branch uses
            // the same tables as JAPAN.
            case WHO:
                curves25 = sex == Sex.MAN ? LookupTables.whoManHeight25 : LookupTables.whoWomanHeight25;
                curves75 = sex == Sex.MAN ? LookupTables.whoManHeight75 : LookupTables.whoWomanHeight75;
                break;
            case JAPAN:
                curves25 = sex == Sex.MAN ? LookupTables.japanManHeight25 : LookupTables.japanWomanHeight25;
                curves75 = sex == Sex.MAN ? LookupTables.japanManHeight75 : LookupTables.japanWomanHeight75;
                break;
            case JAPAN_TWINS:
                curves25 = sex == Sex.MAN ? LookupTables.twinsManHeight25 : LookupTables.twinsWomanHeight25;
                curves75 = sex == Sex.MAN ? LookupTables.twinsManHeight75 : LookupTables.twinsWomanHeight75;
                break;
            case JAPAN_TRIPLETS:
                curves25 = sex == Sex.MAN ? LookupTables.tripletsManHeight25 : LookupTables.tripletsWomanHeight25;
                curves75 = sex == Sex.MAN ? LookupTables.tripletsManHeight75 : LookupTables.tripletsWomanHeight75;
                break;
            default:
                curves25 = sex == Sex.MAN ? LookupTables.japanManHeight25 : LookupTables.japanWomanHeight25;
                curves75 = sex == Sex.MAN ? LookupTables.japanManHeight75 : LookupTables.japanWomanHeight75;
                break;
        }

        final Localizer localizer = Localizer.getInstance();
        final double rate;
        // The rate is applied to the table values before getHeightOffset is subtracted. The offset
        // and step are therefore compared in the unit being displayed.
        if (localizer.lengthUnit == Localizer.LengthUnit.CM) {
            rate = 1.0;
        } else {
            // cm → inch
            rate = 0.393701;
        }

        final List<PointF> actual25 = new ArrayList<>();
        // count keeps the loop inside the table, since the loop runs to i = count inclusive.
        // Example: a 12-month scale with a 30-entry table gives count 13 and 14 points.
        final int count = Math.min(growthCurveScale.getMonthCount() + 1, curves25.length - 1);
        for (int i = 0; i <= count; i++) {
            final double adjusted25 = curves25[i] * rate;

            final float xPoint;
            // Points 0 and 1 sit on month boundaries and later points sit mid-month. Example with
            // 30 px per month: i = 1 gives x = 30, i = 2 gives 45, and i = 13 gives 375, half a
            // month past the right edge, so the band reaches the edge.
            if (i < 2) {
                xPoint = i * xScale;
            } else {
                xPoint = (i - 0.5f) * xScale;
            }
            // Subtracting the offset puts that value on the bottom edge. The result is subtracted
            // from the view height because canvas y grows downward.
            final float yPoint = (float) (adjusted25 - getHeightOffset()) * yScale;
            actual25.add(new PointF(xPoint, getHeight() - yPoint));
        }

        final List<PointF> actual75 = new ArrayList<>();
        for (int i = 0; i <= count; i++) {

            final float xPoint;
            if (i < 2) {
                // Same x placement as the 25th percentile loop, but kept in months here and
                // multiplied by xScale when the point is built.
                xPoint = i;
            } else {
                xPoint = i - 0.5f;
            }
            final double adjusted75 = curves75[i] * rate;
            final float yPoint = (float) (adjusted75 - getHeightOffset()) * yScale;
            actual75.add(new PointF(xPoint * xScale, getHeight() - yPoint));
        }

        // 曲線のパスを作成する
        final CurvePath bezier = new CurvePath();
        // The band outline runs up from the first 75th point to the first 25th point, along the
        // 25th curve, across at the far end, back along the 75th curve in reverse, and closes.
        float thirtyAgoX = actual75.get(0).x;
        float thirtyAgoY = actual75.get(0).y;
        bezier.moveTo(thirtyAgoX, thirtyAgoY);
        bezier.lineTo(actual25.get(0).x, actual25.get(0).y);  //!< 最初の接続線

        // B曲線
        final PointF offsetPointF1 = actual25.get(0);
        // The first point is passed separately as the curve's starting anchor, so it is removed
        // from the list to keep it from being visited twice.
        actual25.remove(0);
        bezier.smoothCurveTo(offsetPointF1, actual25, xScale / 3);

        // もう一方の曲線を逆順にたどる
        Collections.reverse(actual75);
        // After the reverse, index 0 is the last 75th point, so this line joins the two curves at
        // the far end of the chart.
        bezier.lineTo(actual75.get(0).x, actual75.get(0).y);  //!< 間の接続線
        final PointF offsetPointF2 = actual75.get(0);
        actual75.remove(0);
        bezier.smoothCurveTo(offsetPointF2, actual75, xScale / 3);

        // パスを閉じる
        bezier.close();

        // 背景色
        final Paint heightBackGroundPaint = new Paint();
        heightBackGroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.growth_height_bg));
        heightBackGroundPaint.setAntiAlias(true);
        // Only the 12-year scale with a source other than JAPAN gets a horizontal fade. The band
        // keeps its color up to 80% of steps, fades to the end color by steps, and CLAMP holds the
        // end color beyond that.
        if (growthCurveScale == GrowthScale.TWELVE_YEARS && growthCurveSource != GrowthSource.JAPAN) {
            final int steps;
            if (growthCurveSource == GrowthSource.WHO) {
                // WHO fades over half the width. Other sources fade over five twelfths, with the
                // integer division done first. Example: width 360 gives 180 for WHO, fading from
                // 144 to 180, and 150 for twins or triplets, fading from 120 to 150.
                steps = canvas.getWidth() / 2;
            } else {
                steps = canvas.getWidth() / 12 * 5;
            }
            final int white = ContextCompat.getColor(getContext(), R.color.growth_height_bg);
            final int gray = ContextCompat.getColor(getContext(), R.color.growth_height_bg_end);
            final Shader mShader = new LinearGradient(0, 0, steps, 0, new int[] { white, white, gray }, new float[] { 0, 0.8f, 1.0f }, Shader.TileMode.CLAMP);
            heightBackGroundPaint.setShader(mShader);
        }
        canvas.drawPath(bezier, heightBackGroundPaint);
    }

    /**
     * 体重曲線描画
     *
     * @param canvas キャンバス
     */
    private void drawWeightCurves(final Canvas canvas) {
        final float xScale = (float) getWidth() / growthCurveScale.getMonthCount();
        final float weightScale = getWeightScale();
        final float yScale = ((float) getHeight() / (rowCount * weightScale));

        // データ取得
        double[] curves25;
        double[] curves75;

        // 参照先を取得
        switch (growthCurveSource) {
            case WHO:
                curves25 = sex == Sex.MAN ? LookupTables.whoManWeight25 : LookupTables.whoWomanWeight25;
                curves75 = sex == Sex.MAN ? LookupTables.whoManWeight75 : LookupTables.whoWomanWeight75;
                break;
            case JAPAN:
                curves25 = sex == Sex.MAN ? LookupTables.japanManWeight25 : LookupTables.japanWomanWeight25;
                curves75 = sex == Sex.MAN ? LookupTables.japanManWeight75 : LookupTables.japanWomanWeight75;
                break;
            case JAPAN_TWINS:
                curves25 = sex == Sex.MAN ? LookupTables.twinsManWeight25 : LookupTables.twinsWomanWeight25;
                curves75 = sex == Sex.MAN ? LookupTables.twinsManWeight75 : LookupTables.twinsWomanWeight75;
                break;
            case JAPAN_TRIPLETS:
                curves25 = sex == Sex.MAN ? LookupTables.tripletsManWeight25 : LookupTables.tripletsWomanWeight25;
                curves75 = sex == Sex.MAN ? LookupTables.tripletsManWeight75 : LookupTables.tripletsWomanWeight75;
                break;
            default:
                curves25 = sex == Sex.MAN ? LookupTables.japanManWeight25 : LookupTables.japanWomanWeight25;
                curves75 = sex == Sex.MAN ? LookupTables.japanManWeight75 : LookupTables.japanWomanWeight75;
                break;
        }

        final Localizer localizer = Localizer.getInstance();
        final double rate;
        if (localizer.weightUnit == Localizer.WeightUnit.KG) {
            rate = 1.0;
        } else {
            // kg → lb
            rate = 2.20462;
        }

        // Weight tables have six extra leading entries compared with whole months, hence + 6.
        // Example: a 12-month scale gives count 18 when the table has at least 19 entries.
        final int count = Math.min(growthCurveScale.getMonthCount() + 6, curves25.length - 1);
        final List<PointF> actualPoints25 = new ArrayList<>();
        for (int i = 0; i <= count; i++) {
            final double adjusted25 = curves25[i] * rate;
            final float xPoint;
            // Entries 0 to 5 are packed into the first column at i/30 of its width, entry 6 sits
            // on its right edge, and later entries sit mid-month. Example with 30 px per month: i
            // = 3 gives x = 3, i = 6 gives 30, i = 7 gives 45, and i = 18 gives 375.
            if (i < 6) {  // 最初の6点は1列目の範囲に配置
                xPoint = i / 30.0f * xScale;
            } else if (i == 6) {
                xPoint = xScale;
            } else {
                xPoint = (i - 5.5f) * xScale;
            }
            // Same bottom-up mapping as the height band, using the weight offset and step; the
            // offset is subtracted after the kg to lb conversion.
            final float yPoint = (float) (adjusted25 - getWeightOffset()) * yScale;

            final PointF point = new PointF(xPoint, getHeight() - yPoint);
            actualPoints25.add(point);
        }

        final List<PointF> actualPoints75 = new ArrayList<>();
        for (int i = 0; i <= count; i++) {
            final double adjusted75 = curves75[i] * rate;
            final float xPoint;
            if (i < 6) { // 最初の6点は1列目の範囲に配置
                xPoint = i / 30.0f * xScale;
            } else if (i == 6) {
                xPoint = xScale;
            } else {
                xPoint = (i - 5.5f) * xScale;
            }
            final float yPoint = (float) (adjusted75 - getWeightOffset()) * yScale;

            final PointF point = new PointF(xPoint, getHeight() - yPoint);
            actualPoints75.add(point);
        }

        // 曲線のパスを作成する
        final CurvePath bezier = new CurvePath();

        // The band is assembled in the same order as the height band: 75th start, 25th forward, a
        // join at the far end, then 75th in reverse.
        final float thirtyAgoY = actualPoints75.get(0).y;
        final float thirtyAgoX = actualPoints75.get(0).x;
        bezier.moveTo(thirtyAgoX, thirtyAgoY);
        bezier.lineTo(actualPoints25.get(0).x, actualPoints25.get(0).y);  //!< 最初の接続線

        // B曲線
        final PointF offsetPointF1 = actualPoints25.get(0);
        actualPoints25.remove(0);
        bezier.smoothCurveTo(offsetPointF1, actualPoints25, xScale / 3);

        // もう一方の曲線を逆順にたどる
        Collections.reverse(actualPoints75);
        bezier.lineTo(actualPoints75.get(0).x, actualPoints75.get(0).y);  //!< 間の接続線
        final PointF offsetPointF2 = actualPoints75.get(0);
        actualPoints75.remove(0);
        bezier.smoothCurveTo(offsetPointF2, actualPoints75, xScale / 3);

        // パスを閉じる
        bezier.close();

        // 背景色
        final Paint weightBackGroundPaint = new Paint();
        weightBackGroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.growth_weight_bg2));
        weightBackGroundPaint.setAntiAlias(true);
        if (growthCurveScale == GrowthScale.TWELVE_YEARS && growthCurveSource != GrowthSource.JAPAN) {
            final int steps;
            if (growthCurveSource == GrowthSource.WHO) {
                steps = canvas.getWidth() / 2;
            } else {
                steps = canvas.getWidth() / 12 * 5;
            }
            final int white = ContextCompat.getColor(getContext(), R.color.growth_weight_bg2);
            final int gray = ContextCompat.getColor(getContext(), R.color.growth_weight_bg_end);
            // Once a shader is set, Android paints the fill with the shader's colors and takes
            // only the alpha from this color. The gradient still starts from growth_weight_bg2.
            weightBackGroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.growth_weight_bg));
            final Shader mShader = new LinearGradient(0, 0, steps, 0, new int[] { white, white, gray }, new float[] { 0, 0.8f, 1.0f }, Shader.TileMode.CLAMP);
            weightBackGroundPaint.setShader(mShader);
        }

        canvas.drawPath(bezier, weightBackGroundPaint);
    }

    private void drawLabels(final Canvas canvas) {
        // 線を引き終わってから、ラベルも描画する
        drawHeightLabel(canvas);
        drawWeightLabel(canvas);
        drawSourceNote(canvas);
    }

    private void drawSourceNote(final Canvas canvas) {
        // 双子・三つ子のチャートのみ注記を描画
        if (growthCurveSource == GrowthSource.WHO || growthCurveSource == GrowthSource.JAPAN) {
            return;
        }

        // Strings come from the app's wrapped context, so the note follows the app language rather
        // than the device language.
        final Context context = AppController.getInstance().getWrappedContext();
        final String text;
        if (growthCurveSource == GrowthSource.JAPAN_TWINS) {
            text = context.getString(R.string.growth_chart_for_twins);
        } else {
            text = context.getString(R.string.growth_chart_for_triplets);
        }

        // テキストを右下に描画
        final float size = getWidth() / 30;

        // Both divisions are integer divisions, so fractional pixels are dropped. Example: width
        // 360 and height 300 give a right-aligned end at 345, half a column from the edge, and a
        // baseline at 295. The text size is 360 / 30 = 12.
        final float xPoint = (getWidth() / columnCount) * 11.5f;
        final float yPoint = (getHeight() / rowCount) * 14.75f;

        final Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.RIGHT);

        textPaint.setTextSize(size);
        textPaint.setTypeface(Typeface.DEFAULT);

        textPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.gray, null));

        final Localizer localizer = Localizer.getInstance();
        // This replaces the DEFAULT typeface set just above with the localizer's font.
        textPaint.setTypeface(localizer.getFont(getContext()));

        canvas.drawText(text, xPoint, yPoint, textPaint);
    }

    /**
     * 身長ラベルを左上に描画
     */
    private void drawHeightLabel(final Canvas canvas) {
        final Context context = AppController.getInstance().getWrappedContext();
        final String text = context.getString(R.string.height);

        // テキストを左上に描画
        final float size = getWidth() / 12;
        // The row multiplier is 4 for scales of 13 to 24 months and 2 otherwise. Example: height
        // 300 puts the baseline at 80 or 40 px from the top.
        final float heightScale = growthCurveScale.getMonthCount() > 12 && growthCurveScale.getMonthCount() <= 24 ? 4.0f : 2.0f;

        final int column = 1;

        // One sixth of the width, using integer division. Example: width 360 places the label's
        // left edge at x = 60 with a text size of 30.
        final float xPoint = (getWidth() / 6) * column;
        final float yPoint = (getHeight() / rowCount) * heightScale;

        final Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(size);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.growth_height, null));

        final Localizer localizer = Localizer.getInstance();
        textPaint.setTypeface(localizer.getFont(getContext()));

        canvas.drawText(text, xPoint, yPoint, textPaint);
    }

    /**
     * 体重ラベルを下部に描画
     */
    private void drawWeightLabel(final Canvas canvas) {
        final Context context = AppController.getInstance().getWrappedContext();
        final String text = context.getString(R.string.weight);

        // テキストを下部に描画
        final float size = getWidth() / 12;
        // The baseline is 13.5 rows down. Example: height 300 gives 270, one and a half rows above
        // the bottom edge.
        final float heightScale = 13.5f;

        final int column = 3;

        // Three sixths is about half the width, and the text is left-aligned by default, so the
        // label starts at the centre. Example: width 360 gives x = 180.
        final float xPoint = (getWidth() / 6) * column;
        final float yPoint = (getHeight() / rowCount) * heightScale;

        final Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(size);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.growth_weight, null));

        final Localizer localizer = Localizer.getInstance();
        textPaint.setTypeface(localizer.getFont(getContext()));

        canvas.drawText(text, xPoint, yPoint, textPaint);
    }

    //endregion

    //region Setter

    /**
     * 成長曲線の幅をセットする
     *
     * @param curveScale スケール
     */
    public void setGrowthCurveScale(final GrowthScale curveScale) {
        // Only stores the value; the grid, bands and labels use it on the next onDraw.
        growthCurveScale = curveScale;
    }

    /**
     * 成長曲線テーブルのソースをセットする
     */
    public void setGrowthCurveSource(final GrowthSource source) {
        // Also decides whether the fade and the source note are drawn.
        growthCurveSource = source;
    }

    /**
     * 性別をセットする
     */
    public void setSex(final Sex aSex) {
        // Any value other than Sex.MAN selects the female tables in both band methods.
        sex = aSex;
    }

    //endregion

}
