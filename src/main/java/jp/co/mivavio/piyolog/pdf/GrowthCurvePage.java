/*
 * Lays out one growth-curve PDF page. It draws a centred title with an underline and a caption
 * chosen by growth source, then builds a 256 by 344 graph area centred horizontally 125 below the
 * top. The grid and the baby's measurements (BodyChart) are drawn into that area first. White
 * rectangles then cover the strip above the graph, the strip to its right and the strip below it,
 * and the weight, height and month axes are drawn last on top of those. Every sub-element gets the
 * same yearRange, source and units, so the axis labels match the curve scaling.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import app.chart.BodyChart;
import app.common.Localizer.LengthUnit;
import app.common.Localizer.WeightUnit;
import app.growth.GrowthSource;
import app.model.Baby;

import io.realm.RealmResults;

import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.pdf.PdfDrawer.TextSize;

public class GrowthCurvePage extends PdfElement {

	/**
	 * The graph area size; GrowthMonthAxis hardcodes the same 256 width to line its labels up with
	 * the grid columns.
	 */
	private final TextSize graphSize = new TextSize(256, 344);
	final float topMargin = 125.0f;
	private Baby baby;
	/**
	 * Passed through only to BodyChart, which plots the recorded measurements.
	 */
	private RealmResults realm;
	private int yearRange;
	private GrowthSource curveType;
	private WeightUnit weightUnit;
	private LengthUnit heightUnit;

	public GrowthCurvePage(Context context, TextSize pageSize, Baby baby, RealmResults realm, int yearRange,
			GrowthSource curveType, WeightUnit weightUnit, LengthUnit heightUnit) {
		super(context, pageSize);

		this.baby = baby;
		this.realm = realm;
		this.yearRange = yearRange;
		this.curveType = curveType;
		this.weightUnit = weightUnit;
		this.heightUnit = heightUnit;
	}

	@Override
	protected void onBuild() {
		super.onBuild();
		drawTitle();
		drawCaption();
		drawGrowthGrid();
		drawCurveGraph();
		drawGridBackground();
		drawWeightAxis();
		drawHeightAxis();
		drawMonthAxis();
	}

	private void drawTitle() {
		final String yearText;
		// yearRange 0 gives the one-year label, 1 the two-year label, and any other value,
		// negative included, the four-year label.
		if (yearRange == 0) {
			yearText = "(" + getContext().getString(R.string.activity_pdf_menu_growth_one_year) + ")";
		} else if (yearRange == 1) {
			yearText = "(" + getContext().getString(R.string.activity_pdf_menu_growth_two_year) + ")";
		} else {
			yearText = "(" + getContext().getString(R.string.activity_pdf_menu_growth_four_year) + ")";
		}

		final String mainText = getContext().getString(R.string.pdf_growth_title);
		final String text = mainText + yearText;
		final TextSize size = PdfDrawer.measureText(text, 0.0f, 18);
		// Title box is centred at y = 52 and sized to the 18pt text; the underline sits 5 below it
		// and reaches 5 past each end.
		final RectF titleRect = new RectF((getSize().width - size.width) / 2.0f, 52.0f,
				getSize().width / 2.0f + size.width / 2.0f, 52.0f + size.height);
		PdfDrawer.drawWrappedText(text, titleRect, 18, Color.BLACK, PdfDrawer.TextAlign.CENTER);
		PdfDrawer.drawLine(new PointF(titleRect.left - 5.0f, titleRect.bottom + 5.0f),
				new PointF(titleRect.right + 5.0f, titleRect.bottom + 5.0f), getMainColor(), 1.0f);
	}

	private void drawCaption() {
		final String text;
		switch (curveType) {
			case WHO:
				text = getContext().getString(R.string.fragment_growth_curve_graph_caption_who);
				break;
			case JAPAN:
				text = getContext().getString(R.string.fragment_growth_curve_graph_caption);
				break;
			case JAPAN_TWINS:
				text = getContext().getString(R.string.fragment_growth_curve_graph_caption_japan_twins);
				break;
			case JAPAN_TRIPLETS:
				text = getContext().getString(R.string.fragment_growth_curve_graph_caption_japan_triplets);
				break;
			default:
				text = "";
				break;
		}
		// A 40-tall box at the bottom inside the page margins, inset by 10, with text
		// right-aligned; the default source gets an empty caption.
		final RectF captionRect = new RectF(margin.left + 10.0f, getSize().height - margin.bottom - 10.0f - 40.0f,
				getSize().width - margin.right - 10.0f, getSize().height - margin.bottom - 10.0f);
		PdfDrawer.drawWrappedTextWithSpacing(text, captionRect, 7, Color.BLACK, PdfDrawer.TextAlign.RIGHT, 1.0f);
	}

	private void drawGrowthGrid() {
		final float startX = (getSize().width - graphSize.width) / 2.0f;
		final RectF rect = new RectF(startX, topMargin, startX + graphSize.width, topMargin + graphSize.height);
		// The grid goes in first, and drawCurveGraph then plots the baby's data over the same
		// rectangle.
		final GrowthCurveGrid grid = new GrowthCurveGrid(getContext(), rect, baby.getSexEnum(), yearRange, curveType,
				weightUnit, heightUnit);
		grid.draw();
	}

	private void drawCurveGraph() {
		final float startX = (getSize().width - graphSize.width) / 2.0f;
		final RectF rect = new RectF(startX, topMargin, startX + graphSize.width, topMargin + graphSize.height);
		final BodyChart chart = new BodyChart(getContext(), rect, baby, realm, yearRange, curveType, weightUnit,
				heightUnit);
		chart.draw();
	}

	private void drawWeightAxis() {
		// The left axis spans from x = 60 to the graph's left edge; on a 595-wide page, for
		// example, startX is 169.5, so the axis is 109.5 wide.
		final float width = (getSize().width - graphSize.width) / 2.0f - 60.0f;
		final RectF rect = new RectF(60.0f, topMargin, 60.0f + width, topMargin + graphSize.height);
		final GrowthWeightAxis axis = new GrowthWeightAxis(getContext(), rect, baby.getSexEnum(), yearRange, curveType,
				weightUnit);
		axis.draw();
	}

	private void drawHeightAxis() {
		final float startX = (getSize().width - graphSize.width) / 2.0f;
		final float width = 60.0f;
		// The right axis spans from the graph's right edge to 60 short of the page edge.
		final RectF rect = new RectF(startX + graphSize.width, topMargin, getSize().width - width,
				topMargin + graphSize.height);
		final GrowthHeightAxis curveType = new GrowthHeightAxis(getContext(), rect, baby.getSexEnum(), yearRange,
				this.curveType, heightUnit);
		curveType.draw();
	}

	private void drawMonthAxis() {
		final float width = 60.0f;
		final float summaryHeight = 24.0f;
		// Spans x = 60 to width - 60 and is 30 tall below the graph; GrowthMonthAxis centres its
		// 256-wide scale inside that span, which lands at (width - 256) / 2, exactly the graph's
		// startX.
		final RectF rect = new RectF(60.0f, topMargin + graphSize.height, 60.0f + getSize().width - width * 2.0f,
				topMargin + graphSize.height + summaryHeight + 6.0f);
		final GrowthMonthAxis axis = new GrowthMonthAxis(getContext(), rect, yearRange);
		axis.draw();
	}

	/**
	 * Runs after the grid and the chart but before the axes: the strip 30 above the graph, the
	 * strip from the graph's right edge to the page edge, and the strip 30 below are all covered
	 * in white.
	 */
	private void drawGridBackground() {
		PdfDrawer.strokeRect(new RectF(0, topMargin - 30.0f, getSize().width, topMargin), Color.WHITE);
		final float axisWidth = (getSize().width - graphSize.width) / 2.0f;
		final RectF rect = new RectF(getSize().width - axisWidth, topMargin, getSize().width,
				topMargin + graphSize.height);
		PdfDrawer.strokeRect(rect, Color.WHITE);
		PdfDrawer.strokeRect(new RectF(0, topMargin + graphSize.height, getSize().width,
				topMargin + graphSize.height + 30.0f), Color.WHITE);
	}

}
