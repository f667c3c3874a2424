/*
 * Draws the plotting area of a growth chart: shaded reference bands for height and weight first,
 * then a 15-row by 12-column grid on top, then the two series titles. Each band is built from two
 * lookup tables chosen by growth source and sex. The tables are scaled into this element's bounds
 * with the same minimum and step values that BodyChart supplies to the axis classes, so bands,
 * labels and plotted data share one scale. Each band is traced as one closed path through
 * PdfDrawer's static path calls and is then either stroked or filled, depending on the source.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import app.chart.BodyChart;
import app.chart.ChartElement;
import app.common.Localizer;
import app.common.Localizer.LengthUnit;
import app.common.Localizer.WeightUnit;
import app.growth.GrowthSource;
import app.growth.LookupTables;
import app.model.Sex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import jp.co.mivavio.piyolog.R;

public class GrowthCurveGrid extends ChartElement {

	private Sex gender;
	private int yearRange;
	private GrowthSource curveType;
	private WeightUnit weightUnit;
	private LengthUnit heightUnit;
	/**
	 * Row count for both the height and the weight scale; GrowthHeightAxis and GrowthWeightAxis
	 * use their own rowCount of 15, and the two values must stay equal or labels drift off the
	 * grid lines.
	 */
	private final int heightSteps = 15;
	/**
	 * Always 12 columns whatever the year range; GrowthMonthAxis labels each column as 1, 2 or 4
	 * months, so a column's meaning changes with yearRange while the geometry does not.
	 */
	private final int monthSteps = 12;
	private final float curveLineWidth = 0.5f;
	private final float curveFillWidth = 0.25f;

	public GrowthCurveGrid(Context context, RectF bounds, Sex gender, int yearRange, GrowthSource curveType,
			WeightUnit weightUnit, LengthUnit heightUnit) {
		super(context, bounds);
		this.gender = gender;
		this.yearRange = yearRange;
		this.curveType = curveType;
		this.weightUnit = weightUnit;
		this.heightUnit = heightUnit;
	}

	@Override
	protected void onDraw() {
		super.onDraw();

		// Bands go down before any grid line so the lines stay visible over the shading.
		drawCurves();

		// Only the inner lines are drawn inside this render-mode block; the four border lines
		// below are drawn after the reset.
		PdfDrawer.setRenderMode(2);
		for (int y = 1; y < heightSteps; y++) {
			drawHorizontalGridLine(y, Color.BLACK);
		}
		for (int x = 1; x < monthSteps; x++) {
			drawVerticalGridLine(x, Color.BLACK);
		}
		PdfDrawer.resetRenderMode();

		// Index 0 and the last index are the outer edges, which the line helpers draw thicker and
		// pull inside the bounds.
		drawHorizontalGridLine(0, Color.BLACK);
		drawHorizontalGridLine(heightSteps, Color.BLACK);
		drawVerticalGridLine(0, Color.BLACK);
		drawVerticalGridLine(monthSteps, Color.BLACK);

		drawTitles();
	}

	private void drawCurves() {
		drawHeightCurves(getBounds());
		drawWeightCurves(getBounds());
	}

	private void drawHeightCurves(RectF bounds) {
		// Months shown across the full width: 12 for yearRange 0 or below, 24 for 1, 48 for 2 or
		// more; for example a width of 256 with yearRange 1 gives about 10.67 per month.
		int monthRange = 12;
		float widthEachMonth = bounds.width();
		if (yearRange == 1) {
			monthRange = 24;
		}
		if (yearRange >= 2) {
			monthRange = 48;
		}
		widthEachMonth = widthEachMonth / monthRange;

		// 目盛幅（1目盛の実際の値）
		double step = BodyChart.lengthStep(heightUnit, yearRange);
		double min = BodyChart.lengthMin(heightUnit, yearRange);
		float eachStepHeight = bounds.height();
		// Converts measurement units into drawing units: the 15 rows cover step * 15 units, so
		// with a height of 344 and a step of 5 each unit is 344 / 75, about 4.59.
		eachStepHeight = (float) (eachStepHeight / (step * (double) heightSteps));

		double[] table;
		double[] table2;

		// The table pair is the lower and upper edge of the band; unknown sources fall back to the
		// JAPAN tables.
		switch (curveType) {
			case WHO:
				table = gender == Sex.MAN ? LookupTables.whoManHeight25 : LookupTables.whoWomanHeight25;
				table2 = gender == Sex.MAN ? LookupTables.whoManHeight75 : LookupTables.whoWomanHeight75;
				break;
			case JAPAN:
				table = gender == Sex.MAN ? LookupTables.japanManHeight25 : LookupTables.japanWomanHeight25;
				table2 = gender == Sex.MAN ? LookupTables.japanManHeight75 : LookupTables.japanWomanHeight75;
				break;
			case JAPAN_TWINS:
				table = gender == Sex.MAN ? LookupTables.twinsManHeight25 : LookupTables.twinsWomanHeight25;
				table2 = gender == Sex.MAN ? LookupTables.twinsManHeight75 : LookupTables.twinsWomanHeight75;
				break;
			case JAPAN_TRIPLETS:
				table = gender == Sex.MAN ? LookupTables.tripletsManHeight25 : LookupTables.tripletsWomanHeight25;
				table2 = gender == Sex.MAN ? LookupTables.tripletsManHeight75 : LookupTables.tripletsWomanHeight75;
				break;
			default:
				table = gender == Sex.MAN ? LookupTables.japanManHeight25 : LookupTables.japanWomanHeight25;
				table2 = gender == Sex.MAN ? LookupTables.japanManHeight75 : LookupTables.japanWomanHeight75;
				break;
		}

		final double convertLength;
		if (heightUnit == LengthUnit.CM) {
			// Table values are read as centimetres; any other unit is converted to inches with the
			// factor below.
			convertLength = 1.0;
		} else {
			Objects.requireNonNull(Localizer.getInstance());
			convertLength = 0.393701;
		}

		final List<PointF> list = new ArrayList<>();
		final List<PointF> list2 = new ArrayList<>();

		// Reads indices 0 to monthRange + 1, so each table needs at least monthRange + 2 entries,
		// for example 14 for yearRange 0.
		for (int i = 0; i <= monthRange + 1; i++) {
			float ci = i;
			if (i >= 2) {
				// 2つ目以降の値は0.5ヶ月ずらした位置に置く
				ci = i - 0.5f;
			}

			float x = ci * widthEachMonth;
			// Screen y grows downward, so the value is measured up from the bottom: a value equal
			// to min lands on the bottom edge, and min + step * 15 lands on the top edge.
			float y = (bounds.height() - (float) (table[i] * convertLength - min) * eachStepHeight);
			list.add(offsetPoint(new PointF(x, y)));

			float y2 = (bounds.height() - (float) (table2[i] * convertLength - min) * eachStepHeight);
			list2.add(offsetPoint(new PointF(x, y2)));
		}

		// 成長曲線
		PdfDrawer.setStrokeColor(ContextCompat.getColor(getContext(), R.color.pdf_growth_curve_blue_bg));
		PdfDrawer.setFillColor(ContextCompat.getColor(getContext(), R.color.pdf_growth_curve_blue_bg));
		// The path starts at month 0 on the upper table, drops to the lower table, and runs right
		// along it; drawSmoothCurve takes the removed first point as its start and the rest of the
		// list as the points to pass through.
		PdfDrawer.moveTo(list2.get(0));
		PdfDrawer.lineTo(list.get(0));
		PdfDrawer.drawSmoothCurve(list.remove(0), list, widthEachMonth / 3.0f);
		// Reversing the upper list makes the return edge run from the right end back to month 0,
		// which closes the band into one shape.
		Collections.reverse(list2);
		PdfDrawer.lineTo(list2.get(0));
		PdfDrawer.drawSmoothCurve(list2.remove(0), list2, widthEachMonth / 3.0f);
		// WHO and JAPAN bands are stroked; every other source, including the default, is filled.
		if (curveType == GrowthSource.WHO || curveType == GrowthSource.JAPAN) {
			PdfDrawer.strokePath();
		} else {
			PdfDrawer.fillPath();
		}
	}

	/**
	 * y counts rows up from the bottom, so ly = eachStepHeight * (15 - y); the top edge (y = 15)
	 * moves down to 0.25 and the bottom edge moves up by 0.25, so a 0.5-wide stroke centred there
	 * spans 0 to 0.5 and stays inside the bounds, while inner lines are 0.25 wide.
	 */
	private void drawHorizontalGridLine(int y, int color) {
		final float eachStepHeight = getBounds().height() / heightSteps;
		float ly = eachStepHeight * (heightSteps - y);
		float width;
		if (ly == 0) {
			width = curveLineWidth;
			ly = curveFillWidth;
		} else if (ly == getBounds().height()) {
			width = curveLineWidth;
			ly = getBounds().height() - curveFillWidth;
		} else {
			width = curveFillWidth;
		}
		PointF p1 = new PointF(0, ly);
		PointF p2 = new PointF(getBounds().width(), ly);
		PdfDrawer.drawLine(offsetPoint(p1), offsetPoint(p2), color, width);
	}

	/**
	 * x counts columns from the left; the right edge moves left by 0.25 and is drawn 0.5 wide, the
	 * left edge stays at 0 with width 0.5, and inner lines are 0.25 wide.
	 */
	private void drawVerticalGridLine(int x, int color) {
		final float eachStepWidth = getBounds().width() / monthSteps;
		float lx = eachStepWidth * x;
		float width = curveLineWidth;
		final float innerWidth = lx == 0.0f ? curveLineWidth : curveFillWidth;
		if (lx == getBounds().width()) {
			lx -= curveFillWidth;
		} else {
			width = innerWidth;
		}
		PointF p1 = new PointF(lx, 0);
		PointF p2 = new PointF(lx, getBounds().height());
		PdfDrawer.drawLine(offsetPoint(p1), offsetPoint(p2), color, width);
	}

	/**
	 * Places the height title in the second of six horizontal slices, titleY rows below the top:
	 * row 3 for yearRange 1, row 1 for yearRange 0 or below when the unit is not CM, otherwise row
	 * 2, with 1 unit of padding. The box is sized to the measured 10pt text.
	 */
	private void drawHeightTitle() {
		String text = getContext().getString(R.string.height);
		float titleY = 2.0f;
		if (yearRange == 1) {
			titleY = 3.0f;
		} else if (yearRange <= 0) {
			switch (heightUnit) {
				case CM:
					titleY = 2.0f;
					break;
				default:
					titleY = 1.0f;
					break;
			}
		}
		PointF pos = new PointF(getBounds().width() / 6.0f * 2.0f + 1.0f,
				getBounds().height() / heightSteps * titleY + 1.0f);
		PdfDrawer.TextSize size = PdfDrawer.measureText(text, 0.0f, 10.0f);
		PdfDrawer.drawWrappedText(text, offsetRect(new RectF(pos.x, pos.y, pos.x + size.width, pos.y + size.height)),
				10.0f, ContextCompat.getColor(getContext(), R.color.pdf_growth_curve_blue), PdfDrawer.TextAlign.LEFT);
	}

	/**
	 * Same band construction as the height curves, but on the weight min and step, still spread
	 * over heightSteps rows.
	 */
	private void drawWeightCurves(RectF bounds) {
		int monthRange = 12;
		float widthEachMonth = bounds.width();
		if (yearRange == 1) {
			monthRange = 24;
		}
		if (yearRange >= 2) {
			monthRange = 48;
		}
		widthEachMonth = widthEachMonth / monthRange;

		// 目盛幅（1目盛の実際の値）
		double step = BodyChart.weightStep(weightUnit, yearRange);
		double min = BodyChart.weightMin(weightUnit, yearRange);
		float eachStepHeight = bounds.height();
		eachStepHeight = (float) (eachStepHeight / (step * (double) heightSteps));

		double[] table;
		double[] table2;

		switch (curveType) {
			case WHO:
				table = gender == Sex.MAN ? LookupTables.whoManWeight25 : LookupTables.whoWomanWeight25;
				table2 = gender == Sex.MAN ? LookupTables.whoManWeight75 : LookupTables.whoWomanWeight75;
				break;
			case JAPAN:
				table = gender == Sex.MAN ? LookupTables.japanManWeight25 : LookupTables.japanWomanWeight25;
				table2 = gender == Sex.MAN ? LookupTables.japanManWeight75 : LookupTables.japanWomanWeight75;
				break;
			case JAPAN_TWINS:
				table = gender == Sex.MAN ? LookupTables.twinsManWeight25 : LookupTables.twinsWomanWeight25;
				table2 = gender == Sex.MAN ? LookupTables.twinsManWeight75 : LookupTables.twinsWomanWeight75;
				break;
			case JAPAN_TRIPLETS:
				table = gender == Sex.MAN ? LookupTables.tripletsManWeight25 : LookupTables.tripletsWomanWeight25;
				table2 = gender == Sex.MAN ? LookupTables.tripletsManWeight75 : LookupTables.tripletsWomanWeight75;
				break;
			default:
				table = gender == Sex.MAN ? LookupTables.japanManWeight25 : LookupTables.japanWomanWeight25;
				table2 = gender == Sex.MAN ? LookupTables.japanManWeight75 : LookupTables.japanWomanWeight75;
				break;
		}

		final double convertRate;
		// Table values are read as kilograms; any other unit is converted to pounds with the
		// factor below.
		if (weightUnit == WeightUnit.KG) {
			convertRate = 1.0;
		} else {
			Objects.requireNonNull(Localizer.getInstance());
			convertRate = 2.20462;
		}

		final List<PointF> list = new ArrayList<>();
		final List<PointF> list2 = new ArrayList<>();

		// Reads indices 0 to monthRange + 6, so weight tables need monthRange + 7 entries. Indices
		// 0 to 5 sit at i/30 of a month, index 6 at month 1, and later ones at i - 5.5 months; for
		// example 7 maps to 1.5 and 8 to 2.5.
		for (int i = 0; i <= monthRange + 6; i++) {
			float x;
			if (i < 6) {
				final float ci = (float) i / 30.0f;
				x = ci * widthEachMonth;
			} else if (i == 6) {
				x = widthEachMonth;
			} else {
				final float ci = i - 5.5f;
				x = ci * widthEachMonth;
			}

			float y = (bounds.height() - (float) (table[i] * convertRate - min) * eachStepHeight);
			list.add(offsetPoint(new PointF(x, y)));

			float y2 = (bounds.height() - (float) (table2[i] * convertRate - min) * eachStepHeight);
			list2.add(offsetPoint(new PointF(x, y2)));
		}

		// 成長曲線
		PdfDrawer.setStrokeColor(ContextCompat.getColor(getContext(), R.color.pdf_growth_curve_green_bg));
		PdfDrawer.setFillColor(ContextCompat.getColor(getContext(), R.color.pdf_growth_curve_green_bg));
		PdfDrawer.moveTo(list2.get(0));
		PdfDrawer.lineTo(list.get(0));
		PdfDrawer.drawSmoothCurve(list.remove(0), list, widthEachMonth / 3.0f);
		Collections.reverse(list2);
		PdfDrawer.lineTo(list2.get(0));
		PdfDrawer.drawSmoothCurve(list2.remove(0), list2, widthEachMonth / 3.0f);
		if (curveType == GrowthSource.WHO || curveType == GrowthSource.JAPAN) {
			PdfDrawer.strokePath();
		} else {
			PdfDrawer.fillPath();
		}
	}

	/**
	 * The weight title sits at half the width, 12 rows below the top, in the weight band's colour.
	 */
	private void drawWeightTitle() {
		String text = getContext().getString(R.string.weight);
		PointF pos = new PointF(getBounds().width() / 6.0f * 3.0f + 1.0f,
				getBounds().height() / heightSteps * 12.0f + 1.0f);
		PdfDrawer.TextSize size = PdfDrawer.measureText(text, 0.0f, 10.0f);
		PdfDrawer.drawWrappedText(text, offsetRect(new RectF(pos.x, pos.y, pos.x + size.width, pos.y + size.height)),
				10.0f, ContextCompat.getColor(getContext(), R.color.pdf_growth_curve_green), PdfDrawer.TextAlign.LEFT);
	}

	private void drawTitles() {
		drawWeightTitle();
		drawHeightTitle();
	}

}
