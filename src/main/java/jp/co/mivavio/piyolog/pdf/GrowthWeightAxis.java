/*
 * Draws the vertical weight axis to the left of the graph: a green bar over the labelled range,
 * right-aligned labels at rows 1 to 10 taken from BodyChart's weight minimum and step, and a unit
 * label above the top label. Everything is measured from the element's right edge, so it hugs the
 * graph's left border whatever the axis width.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import app.chart.BodyChart;
import app.chart.ChartElement;
import app.common.Localizer.WeightUnit;
import app.growth.GrowthSource;
import app.model.Sex;

import jp.co.mivavio.piyolog.R;

public class GrowthWeightAxis extends ChartElement {

	private final float labelFontSize = 7.0f;
	/**
	 * Must equal GrowthCurveGrid's heightSteps so the labels sit on the grid lines.
	 */
	private final int rowCount = 15;
	private Sex gender;
	private int yearRange;
	private GrowthSource curveType;
	private WeightUnit weightUnit;

	public GrowthWeightAxis(Context context, RectF bounds, Sex gender, int yearRange, GrowthSource curveType,
			WeightUnit weightUnit) {
		super(context, bounds);
		this.gender = gender;
		this.yearRange = yearRange;
		this.curveType = curveType;
		this.weightUnit = weightUnit;
	}

	@Override
	protected void onDraw() {
		super.onDraw();

		drawWeightBackground();
		drawWeightScale();
		drawWeightUnitLabel();
	}

	private void drawWeightBackground() {
		final float eachStepHeight = getBounds().height() / rowCount;
		// The bar runs from row 1 to row 10, padded 6 at each end, and is 3 wide with a 2 gap
		// before the right edge.
		final float py = getBounds().height() - eachStepHeight + 6;
		final float ly = getBounds().height() - eachStepHeight * 10 - 6;
		final float x = getBounds().width() - 3 - 2;
		final int bgColor = ContextCompat.getColor(getContext(), R.color.pdf_growth_curve_green_bg);

		PdfDrawer.strokeRect(offsetRect(new RectF(x, ly, 3 + x, py)), bgColor);
	}

	private void drawWeightScale() {
		int min = (int) BodyChart.weightMin(weightUnit, yearRange);
		int step = (int) BodyChart.weightStep(weightUnit, yearRange);
		float eachStepHeight = getBounds().height() / rowCount;
		// Only rows 1 to 10 are labelled; at row i the value is min + step * i, with min and step
		// truncated to int, and each box ends 3.5 short of the right edge.
		for (int i = 1; i <= 10; i++) {
			String text = String.format("%d", min + (step * i));
			float ty = getBounds().height() - (eachStepHeight * i) - 6.0f;
			float tx = getBounds().width() - 20 - 3.5f;
			PdfDrawer.drawWrappedText(text,
					offsetRect(new RectF(tx, ty, tx + 20, ty + labelFontSize + 5.0f)),
					labelFontSize, Color.BLACK, PdfDrawer.TextAlign.RIGHT);
		}
	}

	private void drawWeightUnitLabel() {
		final float eachStepHeight = getBounds().height() / rowCount;
		// The unit label is 30 wide, ends 2 short of the right edge, and sits 12 above the row-10
		// label.
		final float ly = getBounds().height() - eachStepHeight * 10 - 6.0f - 12.0f;
		final float lx = getBounds().width() - 30 - 2;
		final String text = weightUnit == WeightUnit.KG ? "(kg)" : "(lbs.)";

		PdfDrawer.drawWrappedText(text,
				offsetRect(new RectF(lx, ly, lx + 30, ly + labelFontSize + 5.0f)),
				labelFontSize, Color.BLACK, PdfDrawer.TextAlign.RIGHT);
	}

}
