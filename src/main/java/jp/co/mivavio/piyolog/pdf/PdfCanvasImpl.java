/*
 * Renders drawing commands into Android bitmaps, one ARGB_8888 bitmap per page, collected in pages
 * and returned by getOutput. Shape calls (moveTo, lineTo, curveTo, drawArc, drawRect, drawCircle)
 * add to one shared Path. fillPath, strokePath or fillAndStroke then paints that Path and discards
 * it. A single Paint carries the font, text size, line width, dash effect, style and colour from
 * call to call, and colours wait in fields until text begins or a path is painted.
 * resetGraphicsState must run before drawing, because it creates the bitmap and Canvas that every
 * draw call uses.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import java.util.ArrayList;

public class PdfCanvasImpl implements PdfBackend {


    private Context context;
    /**
     * Shared by text, image and path drawing, so style, colour, text size and dash effect set by
     * one call stay in force for the next; createPage replaces it with a fresh Paint.
     */
    private Paint paint;
    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * Null between paint operations; each shape call creates it lazily and appends a subpath, so
     * several shapes made before one fillPath or strokePath are painted together.
     */
    private Path path;

    private PdfDrawer.PageSize pageSize;

    private int fillColor;
    private int strokeColor;
    private int textColor;

    /**
     * Holds one Bitmap per page, added by createPage.
     */
    private ArrayList pages;



    /**
     * Sets the typeface only on the current paint; the next resetGraphicsState builds a new Paint,
     * so the font has to be set again after each page starts.
     */
    @Override
    public void setFont(String path){

        Typeface typeface =
                Typeface.createFromFile(path);

        paint.setTypeface(typeface);

    }


    /**
     * No bitmap or canvas exists yet; drawing needs resetGraphicsState first. The default page is
     * A4 and all three colours default to black.
     */
    public PdfCanvasImpl( Context c ) {
        paint = new Paint();
        bitmap = null;
        canvas = null;
        path = null;
        this.context = c;

        pageSize = PdfDrawer.PageSize.A4;

        fillColor = Color.BLACK;
        strokeColor = Color.BLACK;
        textColor = Color.BLACK;

        pages = new ArrayList();
    }

    /**
     * setTextColor only stores the colour, and this is the step that copies it into the paint
     * before glyphs are drawn.
     */
    @Override
    public void beginText() {
        paint.setColor(this.textColor);
    }

    @Override
    public void endText() {
    }

    /**
     * Delegates to beginDocument, so it also clears the collected pages and drops the canvas;
     * further drawing needs resetGraphicsState.
     */
    @Override
    public void endPage() {
        this.beginDocument();
    }

    /**
     * Clears every collected page and the current canvas, so any drawing before the next
     * resetGraphicsState has no canvas.
     */
    @Override
    public void beginDocument() {
        pages.clear();
        bitmap = null;
        canvas = null;
    }

    /**
     * Stores the size that the next createPage uses for the bitmap, and clears the collected
     * pages.
     */
    @Override
    public void beginPage(PdfDrawer.PageSize p) {
        this.pageSize = p;
        pages.clear();
    }

    /**
     * Decodes the file at the given path as an image and scales the whole image into the w by h
     * box at (x, y). A path that does not decode draws nothing.
     */
    @Override
    public void drawTextBoxAt(
            String text, float x, float y, float w, float h) {
        Bitmap image = BitmapFactory.decodeFile(text);
        if (image == null) return;

        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();

        canvas.drawBitmap(image, new Rect(0, 0, imgWidth, imgHeight),
                new RectF( x, y, x + w, y + h ), paint);
    }

    /**
     * Behaves the same as drawTextBoxAt: the whole decoded image is stretched into the box, and
     * nothing is drawn if decoding fails.
     */
    @Override
    public void drawTextAt(
            String file, float x, float y, float w, float h) {
        Bitmap image = BitmapFactory.decodeFile(file);
        if (image == null) return;

        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();

        canvas.drawBitmap(image, new Rect(0, 0, imgWidth, imgHeight),
                new RectF( x, y, x + w, y + h ), paint);
    }

    @Override
    public void drawTextLine(String text, RectF rect, int align) {
        // Centres the text height vertically by treating half the text size as the drop below
        // centre; for top 10, bottom 30 and size 8, the baseline is 20 + 4 = 24.
        float baseline = (rect.top + rect.bottom) / 2f + paint.getTextSize()/2f;

        float x = rect.left;
        Paint.Align alignment;

        // 1: right, 2: center, otherwise left
        switch (align) {
            case 1:
                alignment = Paint.Align.RIGHT;
                x = rect.right;
                break;
            case 2:
                alignment = Paint.Align.CENTER;
                x = rect.centerX();
                break;
            default:
                alignment = Paint.Align.LEFT;
                break;
        }


        // A previous fillPath or fillAndStroke leaves the shared paint in STROKE style, which
        // would draw outlined glyphs.
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(alignment);

        canvas.drawText(text, x, baseline, paint);
    }

    /**
     * Adds a clockwise circle to the pending path; nothing appears until the path is painted.
     */
    @Override
    public void drawCircle(float cx, float cy, float r) {

        if( null == path ){
            path = new Path();
        }

        path.addCircle( cx, cy, r, Path.Direction.CW );
    }

    /**
     * Adds a clockwise rectangle to the pending path, to be painted with the rest of the path.
     */
    @Override
    public void drawRect(RectF rc) {
        if( null == path ){
            path = new Path();
        }

        path.addRect( rc, Path.Direction.CW );
    }

    /**
     * Colours are stored as fully opaque and are applied only when a path is painted or beginText
     * runs. As in HPdfBridge, which every page is drawn for, setFillColor gives the colour of the
     * line that fillPath draws, and setStrokeColor the colour of the area that strokePath fills.
     */
    @Override
    public void setFillColor( int r, int g, int b) {
        strokeColor = Color.argb( 255, r, g, b );
    }

    @Override
    public void setStrokeColor( int r, int g, int b) {
        fillColor = Color.argb( 255, r, g, b );

    }

    @Override
    public void setTextColor(int r, int g, int b) {
        textColor = Color.argb( 255, r, g, b );

    }

    /**
     * Always returns false, whatever the text.
     */
    @Override
    public boolean isEncodable(String text) {
        return false;
    }

    @Override
    public ArrayList getOutput() {
        return pages;
    }

    /**
     * Leaves fontSize set on the shared paint; breakText counts how many leading characters fit
     * within maxWidth.
     */
    @Override
    public int countFittingChars(String text, float maxWidth, float fontSize) {
        paint.setTextSize(fontSize);
        return paint.breakText( text, true, maxWidth, null );
    }

    @Override
    public float measureTextWidth(String text, float fontSize) {
        paint.setTextSize(fontSize);
        return paint.measureText(text);
    }

    /**
     * Line height is taken as exactly the font size, with no extra leading.
     */
    @Override
    public float lineHeight(float fontSize) {
        return fontSize;
    }

    /**
     * Creates a bitmap the size of the page, truncating the float size to whole pixels, paints it
     * white and appends it to pages.
     */
    private void createPage(){

        bitmap = Bitmap.createBitmap((int)pageSize.getSize().width,
                (int)pageSize.getSize().height, Bitmap.Config.ARGB_8888);

        canvas = new Canvas(bitmap);

        // A new Paint drops the typeface, text size, line width and dash effect set earlier, and
        // the white fill colour stays until the next colour is applied.
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()),
                paint);

        pages.add(bitmap);
    }

    @Override
    public void setRenderMode(int mode) {
        // Each dash array gives the on length, the off length and the phase, so mode 2 draws
        // 1-unit dashes with 1-unit gaps shifted by 1. Modes 1 and 4 use the same pattern, and any
        // other value gives solid lines.
        switch( mode ){
            case 1:
                paint.setPathEffect( new DashPathEffect(new float[] { 2, 2 }, 0) );
                break;

            case 2:
                paint.setPathEffect( new DashPathEffect(new float[] { 1, 1 }, 1) );
                break;

            case 3:
                paint.setPathEffect( new DashPathEffect(new float[] { 1, 2 }, 0) );
                break;

            case 4:
                paint.setPathEffect( new DashPathEffect(new float[] { 2, 2 }, 0) );
                break;

            case 5:
                paint.setPathEffect( new DashPathEffect(new float[] { 3, 2 }, 1) );
                break;

            case 6:
                paint.setPathEffect( new DashPathEffect(new float[] { 1, 3 }, 1) );
                break;

            default:
                paint.setPathEffect( null );
                break;
        }
    }

    @Override
    public void setLineWidth(float lineWidth) {
        paint.setStrokeWidth(lineWidth);
    }

    @Override
    public void moveTo(float fromLeft, float fromTop) {
        Log.d( "PDF", "move to" );
        if( path == null ){
            path = new Path();
        }
        path.moveTo( fromLeft, fromTop );
    }

    @Override
    public void lineTo(float toLeft, float toTop) {
        Log.d( "PDF", "add line :" + toLeft + "," + toTop );
        if( path == null ){
            path = new Path();
        }
        path.lineTo( toLeft, toTop );
    }

    @Override
    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        if( null == path ){
            path = new Path();
        }

        path.cubicTo( x1, y1, x2, y2, x3, y3 );
    }

    /**
     * Fills first and then outlines, so the outline in strokeColor stays visible on top of the
     * fill.
     */
    @Override
    public void fillAndStroke() {
        paint.setColor( fillColor );
        paint.setStyle( Paint.Style.FILL );
        canvas.drawPath( this.path, paint );

        paint.setColor( strokeColor );
        paint.setStyle( Paint.Style.STROKE );
        canvas.drawPath(path, paint);

        // Clearing the path means the next shape call starts a new path instead of repainting this
        // one.
        path = null;
    }

    /**
     * Outlines the pending path in strokeColor, which setFillColor sets, then discards the path.
     */
    @Override
    public void fillPath() {
        paint.setColor( strokeColor );
        paint.setStyle( Paint.Style.STROKE );
        canvas.drawPath( this.path, paint );

        path = null;
    }

    /**
     * Closes the pending path and fills it in fillColor, which setStrokeColor sets, then discards
     * it.
     */
    @Override
    public void strokePath() {
        Log.d( "PDF", "fill path" );
        paint.setColor( fillColor );
        paint.setStyle( Paint.Style.FILL );

        // Joins the last point back to the start of the subpath, so an open run of lines is filled
        // as a closed area.
        this.path.close();
        canvas.drawPath( this.path, paint );

        path = null;

    }

    /**
     * Starts a new page: a new white bitmap, its canvas and a fresh default paint.
     */
    @Override
    public void resetGraphicsState() {
        this.createPage();
    }

    @Override
    public void setFontSize(float fontSize) {
        paint.setTextSize(fontSize);
    }

    /**
     * Angles are in degrees, measured clockwise from 12 o'clock, and angle is the end angle, not
     * the sweep.
     */
    @Override
    public void drawArc(float cx, float cy, float r, float startDegree, float angle) {
        Log.d( "PDF", "add arc" );
        if( path == null ){
            path = new Path();
        }

        float left = cx - r;
        float top = cy - r;
        float right = cx + r;
        float bottom = cy + r;
        // For startDegree 0 and angle 90, startAngle is -90, which is 12 o'clock in Android's
        // 3-o'clock-based angles. The sweep is 90, so the arc runs clockwise from 12 to 3 o'clock,
        // and arcTo with false joins it to the current point with a line.
        float startAngle = startDegree - 90f; // 0時方向が0度なのを補正
        float sweepAngle = angle - startDegree; // (開始角) から (終了角) の差分を指定

        // 指定角度の円弧を追記
        path.arcTo(
                left,
                top,
                right,
                bottom,
                startAngle,
                sweepAngle,
                false
        );

    }

}
