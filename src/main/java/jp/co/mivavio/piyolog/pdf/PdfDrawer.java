/*
 * Static helpers that forward vector and text drawing to one shared PdfBackend, which is
 * HPdfBridge until setEngine replaces it. Shape helpers set colour and width, build a path through
 * the backend, then fill or stroke it. drawRoundedRect and drawSmoothCurve only build paths. Text
 * layout happens here: wrapLines cuts each paragraph by the backend's character-fit count,
 * measureTextSize turns the line count into a height, and drawWrappedTextWithSpacing centres that
 * block vertically in a rectangle.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class PdfDrawer {
  public enum PdfEngine {
    LIB_HARU,
    CANVAS_IMAGE,
    LIB_HARU_EMOJI,
  }

  /**
   * Each size carries a code for fromCode and a scale factor; A4 and A4_ACTUAL_SCALE share the 595
   * by 840 size and differ only in getScale.
   */
  public enum PageSize {
    A4(0) {
      public TextSize getSize() {return new TextSize(595, 840);}
      public float getScale() {return 1.414f;}
    },
    A5(1) {
      public TextSize getSize() {return new TextSize(420, 595);}



      public float getScale() {return 1.0f;}
    },
    A4_ACTUAL_SCALE(2) {
      public TextSize getSize() {return new TextSize(595, 840);}
      public float getScale() {return 1.0f;}
    },
    ;

    private final int code;

    PageSize(int code) {
      this.code = code;
    }

    /**
     * Linear search over the constants; an unmatched code such as 5 yields A4 rather than null or
     * an exception.
     */
    public static PageSize fromCode(int code) {
      for (PageSize size : PageSize.values()) {
        if (size.code==code) {return size;}
      }
      return A4; // fallback
    }

    public int getCode() { return code; }

    public abstract TextSize getSize();

    public abstract float getScale();
  }
  /**
   * Mutable width and height pair used both for page dimensions and for measured text blocks.
   */
  public static class TextSize {
    public float width, height;
    TextSize(float w, float h) {
      width = w;
      height = h;

    }

  }



  /**
   * Read by every static method below, so the engine chosen last applies to all later drawing.
   */
  static PdfBackend backend = new HPdfBridge();




  /**
   * Each call builds a fresh backend; a null engine matches no branch and keeps the current one.
   */
  public static void setEngine(Context context, PdfEngine engine) {
    if (engine==PdfEngine.LIB_HARU) {
      backend = new HPdfBridge();
    }
    if (engine==PdfEngine.CANVAS_IMAGE) {
      backend = new PdfCanvasImpl(context);
    }
    if (engine==PdfEngine.LIB_HARU_EMOJI) {
      backend = new EmojiTextRenderer(context);
    }
  }

  public static void endPage() {
    backend.endPage();
  }

  public static void beginPage(PageSize pageSize) {
    // beginDocument is sent on every page start, so the backend receives it before each page
    // rather than once.
    backend.beginDocument();

    backend.beginPage(pageSize);
  }

  /**
   * Only the red, green and blue channels reach the backend; the alpha channel is dropped.
   */
  public static void setStrokeColor(int color) {
    int r = Color.red(color);
    int g = Color.green(color);
    int b = Color.blue(color);
    Log.d("PDF", "r = "+r);
    Log.d("PDF", "g = "+g);
    Log.d("PDF", "b = "+b);

    backend.setStrokeColor(r, g, b);
  }

  public static void setRenderMode(int mode) {
    backend.setRenderMode(mode);
  }

  public static void resetRenderMode() {
    backend.setRenderMode(0);
  }


  public static void setLineWidth(float width) {
    backend.setLineWidth(width);
  }

  public static void setFillColor(int color) {
    int r = Color.red(color);
    int g = Color.green(color);
    int b = Color.blue(color);

    backend.setFillColor(r, g, b);

  }

  public static void arcTo(PointF center, float radius, float startAngle, float endAngle) {
    backend.drawArc(center.x, center.y, radius, startAngle, endAngle);
  }

  /**
   * The end point p comes first here but last in backend.curveTo, so the arguments are reordered.
   */
  public static void curveTo(PointF p, PointF c1, PointF c2) {
    backend.curveTo(c1.x, c1.y, c2.x, c2.y, p.x, p.y);
  }

  public static void fillPath() {
    backend.fillPath();
  }

  public static void strokePath() {
    backend.strokePath();
  }

  public static void moveTo(PointF p) {
    backend.moveTo(p.x, p.y);
  }

  public static void lineTo(PointF p) {
    backend.lineTo(p.x,p.y);

  }

  public static void drawCircle(PointF p, float radius, int color, float width) {
    setLineWidth(width);
    setFillColor(color);
    backend.drawCircle(p.x,p.y,radius);
    fillPath();
  }

  public static void strokeCircle(PointF p, float radius, int color) {
    setStrokeColor(color);
    backend.drawCircle(p.x,p.y,radius);
    strokePath();
  }


  public static void drawLine(PointF start, PointF end, int color, float width) {

    setLineWidth(width);
    setFillColor(color);
    moveTo(start);
    lineTo(end);

    fillPath();
  }

  public static void drawRect(RectF rect, int fillColor, float width) {

    setFillColor(fillColor);
    setLineWidth(width);

    backend.drawRect(rect);

    fillPath();
  }

  public static void strokeRect(RectF rect, int color) {
    setStrokeColor(color);
    backend.drawRect(rect);
    strokePath();
  }

  /**
   * Builds the outline clockwise from the end of the top-left corner without filling or stroking;
   * callers set colours first and fill or stroke afterwards.
   */
  public static void drawRoundedRect(RectF rect, float topLeft, float topRight, float bottomLeft, float bottomRight) {
    // Radii are clamped to half the shorter side so arcs cannot overlap; for a 40 by 20 rect a
    // requested radius of 15 becomes 10.
    float maxRadius = Math.min(rect.width() / 2, rect.height() / 2);

    // 各角の丸め半径を安全な範囲に補正

    float arcLeft = Math.min(topLeft, maxRadius);
    float arcRight = Math.min(topRight, maxRadius);
    float arcBottomLeft = Math.min(bottomLeft, maxRadius);
    float arcBottomRight = Math.min(bottomRight, maxRadius);

    moveTo(new PointF(rect.left + arcLeft, rect.top));

    lineTo(new PointF(rect.right - arcRight, rect.top));
    // A zero radius skips the arc, so the preceding lineTo already ends at the square corner.
    if (arcRight>0) {

      arcTo(new PointF(rect.right - arcRight, rect.top + arcRight), arcRight, 0, 90);
    }

    lineTo(new PointF(rect.right, rect.bottom - arcBottomRight));
    if (arcBottomRight>0) {
      arcTo(new PointF(rect.right - arcBottomRight, rect.bottom - arcBottomRight), arcBottomRight, 90, 180);
    }

    lineTo(new PointF(rect.left + arcBottomLeft, rect.bottom));
    if (arcBottomLeft>0) {

      arcTo(new PointF(rect.left + arcBottomLeft, rect.bottom - arcBottomLeft), arcBottomLeft, 180, 270);
    }

    lineTo(new PointF(rect.left, rect.top + arcLeft));
    if (arcLeft>0) {

      arcTo(new PointF(rect.left + arcLeft, rect.top + arcLeft), arcLeft, 270, 360);
    }

  }

  public static void drawRoundRect(RectF rect, float tl, float tr, float br, float bl, int color, float lineWidth) {
    setFillColor(color);
    setLineWidth(lineWidth);

    // This method takes bottom-right before bottom-left, while drawRoundedRect takes bottom-left
    // first, hence the swapped arguments.
    drawRoundedRect(rect, tl, tr, bl, br);
    fillPath();
  }

  public static void strokeRoundRect(RectF rect, float tl, float tr, float br, float bl, int strokeColor) {
    setStrokeColor(strokeColor);

    drawRoundedRect(rect, tl, tr, bl, br);
    strokePath();
  }



  public static void fillAndStroke() {
    backend.fillAndStroke();
  }

  public static void fillAndStrokeRoundRect(RectF rect, float tl, float tr, float br, float bl, int color, float lineWidth) {
    setFillColor(color);
    setStrokeColor(color);
    setLineWidth(lineWidth);

    drawRoundedRect(rect, tl, tr, bl, br);
    fillAndStroke();
  }

  public static void resetGraphicsState() {
    backend.resetGraphicsState();
  }



  /**
   * テキストを指定枠内に折り返して描画する。
   *
   * 指定された RectF の幅と高さに基づいてテキストを折り返し、
   * 指定された色とアラインメントで描画する。
   *
   * @param text 描画するテキスト文字列
   * @param rect 描画範囲を指定する RectF。x, y が左上、幅・高さでボックスサイズを示す
   * @param fontSize フォントサイズ
   * @param strokeColor テキストの色（Color.RED など）
   * @param align テキストのアラインメント（LEFT, CENTER, RIGHT, JUSTIFY）
   */
  public static void drawWrappedText(String text, RectF rect, float fontSize, int strokeColor, TextAlign align  ) {
    drawWrappedTextWithSpacing(text, rect, fontSize, strokeColor, align, 0f);
  }
  public static void drawWrappedTextWithSpacing(String text, RectF rect, float fontSize, int strokeColor, TextAlign align, float lineSpacing  ) {

    int r = Color.red(strokeColor);
    int g = Color.green(strokeColor);
    int b = Color.blue(strokeColor);


    // With a rect width of 0 the measured width is the widest paragraph plus one, so text wraps to
    // its own natural width; otherwise it wraps to the rect width.
    TextSize size = measureTextSize(text, rect.width(), fontSize, lineSpacing);
    Log.d("Pdf", "String size = "+size.width+":"+size.height);


    List<String> lines = wrapLines(text, size.width, fontSize);
    float lineHeight = backend.lineHeight(fontSize);

    backend.setTextColor(r, g, b);
    backend.setFontSize(fontSize);
    backend.beginText();
    
    // Centres the block vertically and lifts it by a fifth of the font size; for top 100, height
    // 50, two 12-unit lines and font size 10, the first line starts at 100 + 13 - 2 = 111.
    float y = rect.top + (rect.height()-size.height)/2 - fontSize/5;
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i);
      RectF lineRect = new RectF(rect.left, y, rect.right, y + lineHeight);
      backend.drawTextLine(line, lineRect, align.getValue());

      // measureTextSize counts spacing only between lines, so the spacing added after the last
      // line does not affect the centring.
      y += lineHeight + lineSpacing;
    }


    backend.endText();
  }

  public static TextSize measureText(String text, float width, float fontSize) {
    return measureTextSize(text, width, fontSize, 0);
  }
  /**
   * Height is line count times line height plus lineSpacing between lines; three lines at height
   * 12 with spacing 4 give 36 + 8 = 44.
   */
  public static TextSize measureTextSize(String text, float width, float fontSize, float lineSpacing) {
    float textWidth = 0f;
    float height = backend.lineHeight(fontSize);


    Log.d("PDF", "Line Height = "+height);

    if (width==0) {
      // A limit of -1 keeps trailing empty strings, so "a\n" counts as two lines and an empty text
      // as one.
      String[] tmpLines = text.split("\n", -1);

      for (String s:tmpLines) {
        float w = backend.measureTextWidth(s, fontSize);
        textWidth = Math.max(textWidth, w);
      }
      textWidth+=1;

      height = (height*(tmpLines.length)) + (lineSpacing*(tmpLines.length-1));
      return new TextSize(textWidth, height);
    }




    List<String> lines = wrapLines(text, width, fontSize);

    height = (height*(lines.size())) + (lineSpacing*(lines.size()-1));
    return new TextSize(width, height);
  }



  /**
   * Breaks by characters, not words: each newline-separated paragraph is cut into the longest
   * prefixes the backend reports as fitting within maxWidth.
   */
  public static List wrapLines(String text, float maxWidth, float fontSize) {
    Log.d("Pdf", "restructure");

    String[] tempLines = text.split("\n", -1);

    List<String> lines = new ArrayList<>();

    for (String line: tempLines) {
      Log.d("Pdf", "line = "+line);
      // Blank paragraphs stay as empty lines so vertical gaps survive wrapping.
      if (line.length()==0) {
        lines.add(line);
        continue;
      }
      while (line.length()>0) {
        int count = backend.countFittingChars(line, maxWidth, fontSize);
        Log.d("PDF", "measured count:"+count);
        // When not even one character fits, the rest of this paragraph is not emitted and the loop
        // moves to the next paragraph.
        if (count==0) {
          break;
        }
        String test = line.substring(0, count);

        // Checks the backend's count against a direct width measurement and drops one character
        // when the prefix overflows; only one character is removed per check.
        if (backend.measureTextWidth(test, fontSize)>maxWidth) {
          count--;
          if (count==0) {
            break;
          }
          test = line.substring(0, count);
        }

        line = line.substring(count, line.length());
        lines.add(test);


      }
    }

    return lines;
  }



  public static void drawText(String text, RectF rect) {

    backend.drawTextAt(text, rect.left, rect.top, rect.width(), rect.height());

  }


  public static void drawTextBox(String text, RectF rect) {

    backend.drawTextBoxAt(text, rect.left, rect.top, rect.width(), rect.height());

  }
  public static void setFont(String key) {
    backend.setFont(key);
  }


  public static boolean canEncode(String text) {
    return backend.isEncodable(text);
  }

  public static float getLineHeight(float fontSize) {
    return backend.lineHeight(fontSize);
  }

  public static ArrayList getOutput() {
    return backend.getOutput();
  }

  public enum TextAlign {
    LEFT(0),
    RIGHT(1),
    CENTER(2),
    JUSTIFY(3);


    private final int value;

    TextAlign(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }



  }

  /**
   * start から points の各点を通る滑らかな曲線のパスを作成する（描画はしない）。
   *
   * 中間の各点の前後に制御点を置き、ベジェ曲線でつなぐ。
   *
   * @param start  始点
   * @param points 通過する点
   * @param gap    制御点までの最大距離
   */
  public static void drawSmoothCurve(PointF start, List<PointF> points, float gap) {

    // Only curveTo segments are emitted, so the caller must already have moved the current point
    // to start.
    List<PointF> controlPoints = new ArrayList<>();
    // The control list is start, then two points per interior point, then the last point; for
    // start S and points A, B it is S, A1, A2, B.
    controlPoints.add(start);

    List<PointF> tmpPoints = new ArrayList<>();
    tmpPoints.add(start);
    tmpPoints.addAll(points);

    for (int i = 1; i<tmpPoints.size()-1; i++) {
      PointF p = tmpPoints.get(i);
      PointF before = tmpPoints.get(i-1);
      PointF next = tmpPoints.get(i+1);

      // The tangent at p runs in the direction from its previous point to its next point.
      double rad = Math.atan2(next.y-before.y,next.x-before.x);
      // The offset depends only on horizontal distance: with before.x 0 and next.x 40, gap 10
      // gives 10 since 20 > 10, and gap 30 gives 40 / 4 = 10.
      float g = (Math.abs(next.x-before.x)/2 > gap) ? gap : Math.abs(next.x-before.x)/4;


      // 進行方向に沿って前後に制御点を置く
      PointF g1 = new PointF(
          (float) (p.x - Math.cos(rad) * g),
          (float) (p.y - Math.sin(rad) * g)
      );
      PointF g2 = new PointF(
          (float) (p.x + Math.cos(rad) * g),
          (float) (p.y + Math.sin(rad) * g)
      );
      controlPoints.add(g1);
      controlPoints.add(g2);
    }
    controlPoints.add(tmpPoints.get(tmpPoints.size()-1));

    // Segment i uses control points 2(i-1) and 2(i-1)+1, so the first segment's first control is
    // start and the last segment's second control is the end point; an empty points list draws
    // nothing.
    for (int i = 1; i<tmpPoints.size(); i++) {
      int p = (i-1)*2;
      PointF c1 = controlPoints.get(p);
      PointF c2 = controlPoints.get(p+1);
      PointF next = tmpPoints.get(i);
      PdfDrawer.curveTo(next,c1,c2);
    }



  }
}
