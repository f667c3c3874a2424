/*
 * Draws the horizontal month axis below the graph: 13 numbers centred under the grid's 12 column
 * lines, and a month caption on the next line centred on the right end of the scale.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;

import app.chart.ChartElement;

import jp.co.mivavio.piyolog.R;

public class GrowthMonthAxis extends ChartElement {

	private int yearRange;
	/**
	 * Must match GrowthCurvePage's graph width; the scale is centred in this element's bounds, so
	 * it lines up only when those bounds are centred on the graph.
	 */
	private final float graphWidth = 256.0f;
	private final float labelFontSize = 7.0f;

	public GrowthMonthAxis(Context context, RectF bounds, int yearRange) {
		super(context, bounds);
		this.yearRange = yearRange;
	}

	@Override
	protected void onDraw() {
		super.onDraw();

		drawMonthScale();
		drawMonthLabel();
	}

	private void drawMonthScale() {
		float startX = (getBounds().width() - graphWidth) / 2.0f;
		float eachStepWidth = graphWidth / 12;
		int monthStep = 1;
		// Months per column: 1 for yearRange 0, 2 for yearRange 1, and 4 for any other value; for
		// example yearRange 1 labels 0, 2, ... 24.
		if (yearRange != 0) {
			monthStep = yearRange == 1 ? 2 : 4;
		}
		for (int i = 0; i <= 12; i++) {
			float oneMonthWidth = eachStepWidth;
			// Each label box is one column wide and centred on its grid line, so the first and
			// last boxes extend half a column past the graph edges.
			float sx = startX + (eachStepWidth * i) - (oneMonthWidth / 2.0f);
			String text = String.format("%d", i * monthStep);

			PdfDrawer.drawWrappedText(text, offsetRect(new RectF(sx, 0, sx + oneMonthWidth, labelFontSize + 5.0f)),
					labelFontSize, Color.BLACK, PdfDrawer.TextAlign.CENTER);
		}

	}

	private void drawMonthLabel() {
		float startX = (getBounds().width() - graphWidth) / 2.0f;
		float eachStepWidth = graphWidth / 12;
		// The caption box is two columns wide, centred on the graph's right edge, in the row just
		// below the numbers.
		float oneMonthWidth = eachStepWidth * 2.0f;
		float sx = startX + graphWidth - (oneMonthWidth / 2.0f);
		float sx2 = sx + oneMonthWidth;
		float sy = labelFontSize + 5.0f;
		float sy2 = sy + labelFontSize + 5.0f;

		String text = getContext().getString(R.string.view_growth_curve_month);
		PdfDrawer.drawWrappedText(text, offsetRect(new RectF(sx, sy, sx2, sy2)), labelFontSize, Color.BLACK,
				PdfDrawer.TextAlign.CENTER);
	}

}
