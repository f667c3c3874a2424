/*
 * Draws one vaccination header row within its bounds: a square icon as tall as the row at the
 * left, then the vaccination type's short name beside it, then the base element's own drawing.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;

import app.chart.ChartElement;
import app.model.Vaccination;

public class PdfHeaderRow extends ChartElement {
  static float padding = 5f;
  static float rowHeight = 39f;
  private Vaccination item;


  PdfHeaderRow(Context context, RectF bounds, Vaccination item) {
    super(context, bounds);

    this.item = item;
  }

  private void drawIcon() {
    RectF iconRect = new RectF(0, 0, getBounds().height(), getBounds().height());
    iconRect = offsetRect(iconRect);

    PdfDrawer.drawTextBox(item.getGroup().getPdfPath(getContext()), iconRect);

  }

  private void drawLabel() {
    float gap = 2f;
    // The label starts 2 units right of the square icon and fills the remaining width.
    RectF labelRect = new RectF(getBounds().height()+gap, 0, getBounds().width(), getBounds().height());
    labelRect = offsetRect(labelRect);

    // Font size 5, black, left aligned; drawWrappedText centres the wrapped name vertically in the
    // row.
    PdfDrawer.drawWrappedText(item.getType().getShortName(), labelRect, 5f, Color.BLACK, PdfDrawer.TextAlign.LEFT);
  }

  @Override
  protected void onDraw() {
    drawIcon();
    drawLabel();

    super.onDraw();
  }
}
