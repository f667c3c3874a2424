/*
 * The drawing operations that PdfDrawer forwards to the selected engine: RGB colours as separate
 * components, path building followed by fill or stroke, page and document start and end, and text
 * measuring and drawing. Text drawing is bracketed by beginText and endText, and PdfDrawer wraps
 * text using countFittingChars together with measureTextWidth.
 */
package jp.co.mivavio.piyolog.pdf;

import android.graphics.RectF;

import java.util.ArrayList;

public interface PdfBackend {
  void setStrokeColor(int r, int g, int b);
  void setRenderMode(int mode);
  void setLineWidth(float width);
  void setFillColor(int r, int g, int b);
  void drawArc(float x, float y, float radius, float startAngle, float endAngle);
  void fillPath();
  void strokePath();
  void moveTo(float x, float y);
  void lineTo(float x, float y);
  void curveTo(float cx1, float cy1, float cx2, float cy2, float x, float y);
  void drawCircle(float x, float y, float radius);
  void drawRect(RectF rect);
  void resetGraphicsState();
  void beginPage(PdfDrawer.PageSize pageSize);
  void endPage();
  void beginDocument();
  void drawTextAt(String text, float x, float y, float width, float height);
  float lineHeight(float fontSize);
  void setFont(String key);
  boolean isEncodable(String text);
  void setTextColor(int r, int g, int b);
  void setFontSize(float fontSize);
  void beginText();
  /**
   * The int argument receives TextAlign.getValue(), so 0 is left, 1 right, 2 center and 3 justify.
   */
  void drawTextLine(String text, RectF rect, int i);

  void endText();
  public float measureTextWidth(String text, float fontSize);

  ArrayList getOutput();
  public int countFittingChars(String sub, float width, float fontSize);
  public void drawTextBoxAt(String text, float v, float v1, float width, float height);

  void fillAndStroke();
}
