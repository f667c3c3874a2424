/*
 * Draws the vertical height axis to the right of the graph. It first covers the whole element in
 * white, then draws a blue bar over the labelled range, then the numeric labels at grid lines
 * taken from BodyChart's length minimum and step, then the unit label above the top label.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import app.chart.BodyChart;
import app.chart.ChartElement;
import app.common.Localizer.LengthUnit;
import app.growth.GrowthSource;
import app.model.Sex;

import jp.co.mivavio.piyolog.R;

public class GrowthHeightAxis extends ChartElement {

	private Sex gender;
	private int yearRange;
	private GrowthSource curveType;
	private LengthUnit heightUnit;
	private final float labelFontSize = 7.0f;
	/**
	 * Must equal GrowthCurveGrid's heightSteps so that row i here lines up with grid line i.
	 */
	private final int rowCount = 15;

	public GrowthHeightAxis(Context context, RectF bounds, Sex gender, int yearRange, GrowthSource curveType,
			LengthUnit heightUnit) {
		super(context, bounds);
		this.gender = gender;
		this.yearRange = yearRange;
		this.curveType = curveType;
		this.heightUnit = heightUnit;
	}

	@Override
	protected void onDraw() {
		super.onDraw();

		drawBackgroundFill();
		drawHeightBackground();
		drawHeightScale();
		drawUnitLabel();
	}

	private void drawBackgroundFill() {
		PdfDrawer.strokeRect(offsetRect(getSize()), Color.WHITE);
	}

	private void drawHeightBackground() {
		final float eachStepHeight = getBounds().height() / rowCount;
		// The bar starts at the lowest labelled row (6 for yearRange below 1, else 3) and ends at
		// row 14, extended 6 past each end to cover half a label.
		float py = getBounds().height() - eachStepHeight * (yearRange < 1 ? 6 : 3) + 6; // 6 is half the label height
		float ly = getBounds().height() - eachStepHeight * 14 - 6;
		final int bgColor = ContextCompat.getColor(getContext(), R.color.pdf_growth_curve_blue_bg);

		PdfDrawer.strokeRect(offsetRect(new RectF(2, ly, 5, py)), bgColor);
	}

	private void drawHeightScale() {
		int min = (int) BodyChart.lengthMin(heightUnit, yearRange);
		int step = (int) BodyChart.lengthStep(heightUnit, yearRange);
		float eachStepHeight = getBounds().height() / rowCount;
		// Labels rows from the same start row up to 14; the value at row i is min + step * i, and
		// because min and step are cast to int first, the labels are whole numbers.
		for (int i = yearRange < 1 ? 6 : 3; i <= 14; i++) {
			String text = String.format("%d", min + (step * i));
			// Row i's grid line is at height - eachStepHeight * i; starting the 12-tall box 6
			// above it centres the text on the line.
			float ty = getBounds().height() - (eachStepHeight * i) - 6.0f; // 6 is half the label height
			PdfDrawer.drawWrappedText(text, offsetRect(new RectF(3.5f, ty, 20 + 3.5f, ty + labelFontSize + 5.0f)), labelFontSize,
					Color.BLACK, PdfDrawer.TextAlign.LEFT);
		}
	}

	private void drawUnitLabel() {
		final float eachStepHeight = getBounds().height() / rowCount;
		// Puts the unit label one more label height (12) above the row-14 label.
		final float ly = getBounds().height() - eachStepHeight * 14 - 6.0f - 12.0f;
		final String text = heightUnit == LengthUnit.CM ? "(cm)" : "(in.)";

		PdfDrawer.drawWrappedText(text, offsetRect(new RectF(2, ly, 32, ly + labelFontSize + 5.0f)), labelFontSize,
				Color.BLACK, PdfDrawer.TextAlign.LEFT);
	}

}
