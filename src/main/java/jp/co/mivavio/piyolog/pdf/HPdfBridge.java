/*
 * Implements PdfBackend by forwarding each call to static functions of HPdfBridgeLibrary after
 * converting coordinates. Callers give positions in unscaled units with y growing downward. scaleX
 * and toPdfY multiply by scale and flip y against pageHeight; beginPage sets both from a
 * PdfDrawer.PageSize, and the constructor supplies A5 defaults. Loaded image ids are cached per
 * file path until beginDocument clears the cache. Text widths come from the library, and
 * countFittingChars uses them to find how many leading characters fit a given width.
 */
package jp.co.mivavio.piyolog.pdf;

import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HPdfBridge implements PdfBackend {

    // The native library "hpdf_bridge" is stood in by HPdfBridgeLibrary (stubs/): each method
    // below forwards to it.

    PdfDrawer.PageSize pageSize;
    /**
     * Page height in output units; toPdfY subtracts from it without scaling it.
     */
    float pageWidth;
    float pageHeight;

    /**
     * Multiplier from caller units to output units, applied to positions, lengths, radii, line
     * widths and font sizes.
     */
    float scale;

    /**
     * Maps an image file path to the id returned by the library's loader, so each file is loaded
     * once until the cache is cleared.
     */
    Map imageCache;

    int lastImageId;
    int lastFontId;
    int lastPageId;


    /**
     * Defaults to A5 at 420 by 595 points and scale 1; these values apply if drawing happens
     * before beginPage.
     */
    public HPdfBridge () {
        pageSize = PdfDrawer.PageSize.A5;
        pageWidth = 420;
        pageHeight = 595;
        scale = 1;
        lastImageId = -1;
        lastFontId = -1;
        lastPageId = -1;
        imageCache = new HashMap();
    }

    private void hPdfDocNew() { HPdfBridgeLibrary.hPdfDocNew(); }
    int hPdfTextWidth(String text) { return HPdfBridgeLibrary.hPdfTextWidth(text); }
    void hPdfTextRect(String text, float left, float top, float right, float bottom, int align) { HPdfBridgeLibrary.hPdfTextRect(text, left, top, right, bottom, align); }
    private void hPdfLoadTTFFont(String path) { HPdfBridgeLibrary.hPdfLoadTTFFont(path); }
    private void hPdfSetFontSize(float size) { HPdfBridgeLibrary.hPdfSetFontSize(size); }
    private void hPdfPageLineTo(float x, float y) { HPdfBridgeLibrary.hPdfPageLineTo(x, y); }
    private void hPdfPageStroke() { HPdfBridgeLibrary.hPdfPageStroke(); }
    private void hPdfPageRectangle(float left, float top, float width, float height) { HPdfBridgeLibrary.hPdfPageRectangle(left, top, width, height); }
    private void hPdfPageFill() { HPdfBridgeLibrary.hPdfPageFill(); }
    private void hPdfPageCircle(float x, float y, float r) { HPdfBridgeLibrary.hPdfPageCircle(x, y, r); }
    private void hPdfPageFillStroke() { HPdfBridgeLibrary.hPdfPageFillStroke(); }
    private void hPdfPageCurveTo(float x1, float y1, float x2, float y2, float x3, float y3) { HPdfBridgeLibrary.hPdfPageCurveTo(x1, y1, x2, y2, x3, y3); }
    private void hPdfPageMoveTo(float x, float y) { HPdfBridgeLibrary.hPdfPageMoveTo(x, y); }
    private void hPdfSetRGBFill(float x, float y, float z) { HPdfBridgeLibrary.hPdfSetRGBFill(x, y, z); }
    private void hPdfSetRGBStroke(float x, float y, float z) { HPdfBridgeLibrary.hPdfSetRGBStroke(x, y, z); }
    private void hPdfBeginText() { HPdfBridgeLibrary.hPdfBeginText(); }
    private void hPdfEndText() { HPdfBridgeLibrary.hPdfEndText(); }
    private void hPdfUseUTFEncoding() { HPdfBridgeLibrary.hPdfUseUTFEncoding(); }
    private void hPdfSetCurrentEncoder() { HPdfBridgeLibrary.hPdfSetCurrentEncoder(); }
    private void hPdfSetLineWidth(float width) { HPdfBridgeLibrary.hPdfSetLineWidth(width); }
    private void hPdfSetDash(int mode) { HPdfBridgeLibrary.hPdfSetDash(mode); }
    private int hPdfLoadJpegImage(String path) { return HPdfBridgeLibrary.hPdfLoadJpegImage(path); }
    private int hPdfLoadPngImage(String path) { return HPdfBridgeLibrary.hPdfLoadPngImage(path); }
    private void hPdfPageArc(float left, float top, float width, float height, float s) { HPdfBridgeLibrary.hPdfPageArc(left, top, width, height, s); }
    private void hPdfDrawImage(int imageId, float left, float top, float width, float height) { HPdfBridgeLibrary.hPdfDrawImage(imageId, left, top, width, height); }
    private void hPdfSetCompressionMode() { HPdfBridgeLibrary.hPdfSetCompressionMode(); }
    private void hPdfSetPageMode() { HPdfBridgeLibrary.hPdfSetPageMode(); }
    private int hPdfSetSize(int pageSize, int i) { return HPdfBridgeLibrary.hPdfSetSize(pageSize, i); }
    private int hPdfSaveToFile(String filename) { return HPdfBridgeLibrary.hPdfSaveToFile(filename); }
    private void hPdfDocFree() { HPdfBridgeLibrary.hPdfDocFree(); }
    private void hPdfAddPage() { HPdfBridgeLibrary.hPdfAddPage(); }
    private void hPdfSetTextRenderingMode() { HPdfBridgeLibrary.hPdfSetTextRenderingMode(); }

    private float scaleX(float a) {
        // For example, with scale 2, x = 10 becomes 20.
        return a * scale;
    }

    // PDF の座標系は下が原点なので、上下を反転する。
    float toPdfY(float y) {
        // Only y is scaled before subtracting from pageHeight: with height 595, y = 100 becomes
        // 495 at scale 1 and 395 at scale 2.
        return pageHeight - y * scale;
    }

    public void setSize(int pageSize, int a) {
        hPdfSetSize(pageSize, a);

    }

    public void setTextRenderingMode() {
        hPdfSetTextRenderingMode();
    }

    public void useUtfEncoding() {
        hPdfUseUTFEncoding();
    }

    public boolean fitsWidth(String text, float width, float fontSize) {
        // The comparison is strict, so text exactly as wide as the limit does not fit.
        return measureTextWidth(text, fontSize) < width;
    }

    @Override
    public void beginDocument() {
        // Dropping cached ids makes the next document load its images again.
        imageCache.clear();
    }

    @Override
    public void drawTextBoxAt(String imagePath, float left, float bottom, float width, float height) {

        int imageId;
        // A PNG file is loaded once and then reused by id; the (int) cast unboxes the stored
        // Integer.
        if(imageCache.containsKey(imagePath)) {
            imageId = (int)imageCache.get(imagePath);
        } else {
            imageId = loadPngImage(imagePath);
            imageCache.put(imagePath, imageId);
        }

        float scaledLeft = scaleX(left);
        // The lower edge bottom + height is what gets flipped: bottom 100 and height 50 on a 595
        // page at scale 1 give 445, so the image spans 445 to 495.
        float scaledBottom = toPdfY(bottom + height);
        float scaledWidth = width * scale;
        float scaledHeight = height * scale;

        hPdfDrawImage(imageId, scaledLeft, scaledBottom, scaledWidth, scaledHeight);
    }

    @Override
    public void drawTextAt(String imagePath, float left, float bottom, float width, float height) {

        int imageId;
        // Same flow as drawTextBoxAt, except that uncached files go through the JPEG loader.
        if(imageCache.containsKey(imagePath)) {
            imageId = (int)imageCache.get(imagePath);
        } else {
            imageId = loadJpegImage(imagePath);
            imageCache.put(imagePath, imageId);
        }

        float scaledLeft = scaleX(left);
        float scaledBottom = toPdfY(bottom + height);
        float scaledWidth = width * scale;
        float scaledHeight = height * scale;

        hPdfDrawImage(imageId, scaledLeft, scaledBottom, scaledWidth, scaledHeight);
    }

    private int loadJpegImage(String filePath) {
        return hPdfLoadJpegImage(filePath);
    }

    private int loadPngImage(String filePath) {
        Log.d("PNG", "loadPngImage : " + filePath);
        return hPdfLoadPngImage(filePath);
    }

    @Override
    public void setTextColor(int red, int green, int blue) {
        // Channels from 0 to 255 become fractions from 0 to 1; for example, 128 gives about 0.502.
        hPdfSetRGBFill(((float)red) / 255.0f, ((float)green) / 255.0f, ((float)blue) / 255.0f);
    }

    @Override
    public void setStrokeColor(int red, int green, int blue) {
        hPdfSetRGBFill(((float)red) / 255.0f, ((float)green) / 255.0f, ((float)blue) / 255.0f);

    }

    @Override
    public void drawRect(RectF rect) {
        Log.d("Pdf", "add rect");
        float px = scaleX(rect.left);
        // Flipping rect.bottom gives the lower corner: top 100 and bottom 150 on a 595 page at
        // scale 1 give py = 445 and h = 50.
        float py = toPdfY(rect.bottom);
        float w =  rect.width() * scale;
        float h = rect.height() * scale;
        hPdfPageRectangle(px, py, w, h);
    }

    @Override
    public void setFontSize(float size) {
        // The font size is scaled like geometry, so text keeps its size relative to the shapes.
        hPdfSetFontSize(size * scale);
    }

    @Override
    public void drawCircle(float cx, float cy, float r) {
        // The centre is mapped like any point, while the radius is only multiplied by scale.
        hPdfPageCircle(scaleX(cx), toPdfY(cy), r * scale);
    }

    @Override
    public void moveTo(float a, float b) {
        hPdfPageMoveTo(scaleX(a), toPdfY(b));
    }

    @Override
    public void setFont(String path) {
        hPdfLoadTTFFont(path);
        useUtfEncoding();
        hPdfSetCurrentEncoder();
    }

    @Override
    public void setLineWidth(float a) {
        // The line width is scaled too; for example, 0.5 at scale 2 becomes 1.
        hPdfSetLineWidth(a * scale);
    }

    @Override
    public ArrayList getOutput() {
        return null;
    }

    @Override
    public boolean isEncodable(String text) {
        int err = hPdfSaveToFile(text);
        return !(err != 0);
    }

    @Override
    public void endPage() {
        hPdfDocFree();
    }

    @Override
    public void resetGraphicsState() {
        hPdfAddPage();
        // Uses the pageSize stored by the latest beginPage, or A5 from the constructor.
        setSize(pageSize.getCode(), 0);
        setTextRenderingMode();
    }

    @Override
    public void setRenderMode(int i) {
        hPdfSetDash(i);
    }

    @Override
    public void beginPage(PdfDrawer.PageSize size) {
        // Scale and page dimensions are replaced here, and every later coordinate conversion uses
        // them.
        scale = size.getScale();
        pageWidth = size.getSize().width;
        pageHeight = size.getSize().height;
        pageSize = size;

        // Each call creates a new document, then sets compression and page mode on it.
        hPdfDocNew();
        hPdfSetCompressionMode();
        hPdfSetPageMode();
    }

    @Override
    public float measureTextWidth(String str, float fontSize) {
        int unScaledX = hPdfTextWidth(str);
        Log.d("Pdf Test", "Text Width(" + str + ") : " + unScaledX);
        // The raw width is read as thousandths of the font size: 500 at size 12 gives 6.0. Note
        // that fontSize is not multiplied by scale here.
        return ((float)unScaledX) * fontSize / 1000.0f;
    }
    @Override
    public float lineHeight(float a) {
        // Returns its argument, so the line height equals the value passed, with no added leading.
        return a;
    }
    @Override
    public void fillPath() {
        Log.d("Pdf", "stroke path");
        hPdfPageStroke();
    }
    @Override
    public void strokePath() {
        Log.d("Pdf", "fill path");
        hPdfPageFill();
    }
    @Override
    public void lineTo(float a, float b) {
        hPdfPageLineTo(scaleX(a), toPdfY(b));
    }


    @Override
    public void drawArc(float a, float b, float c, float d, float e) {
        // Only a and b are mapped as a point, and c is scaled as a length; d and e pass through
        // unchanged.
        hPdfPageArc(scaleX(a), toPdfY(b), c * scale,  d, e);
    }

    @Override
    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        // The two control points and the end point are each mapped like moveTo.
        hPdfPageCurveTo(scaleX(x1), toPdfY(y1), scaleX(x2), toPdfY(y2), scaleX(x3), toPdfY(y3));
    }

    @Override
    public void setFillColor(int red, int green, int blue) {
        hPdfSetRGBStroke(((float)red) / 255.0f, ((float)green) / 255.0f, ((float)blue) / 255.0f);
    }

    @Override
    public void fillAndStroke() {
        hPdfPageFillStroke();
    }

    @Override
    public void beginText() {
        Log.d("PDF", "begin text");
        hPdfBeginText();
    }

    @Override
    public void drawTextLine(String text, RectF rect, int align) {
        // Both corners are flipped: with top 100 and bottom 120 on a 595 page at scale 1, the
        // library gets 495 as top and 475 as bottom.
        hPdfTextRect(text, scaleX(rect.left), toPdfY(rect.top), scaleX(rect.right), toPdfY(rect.bottom), align);
    }
    @Override
    public void endText() {
        Log.d("PDF", "end text");
        hPdfEndText();
    }


    // 指定幅に収まる文字数を二分探索で求める。
    @Override
    public int countFittingChars(String text, float width, float fontSize) {
        Log.d("Pdf", "measure Include text count :" + text);
        // lo is a length treated as fitting (0 at first), hi is the last length that failed
        // (initially the full length), and mid starts at the whole text.
        int hi = text.length();
        int lo = 0;
        int mid = hi;
        // Trace for four characters that are too wide together: 4 fails, so 2 is tried; if 2 fits,
        // 3 is tried, giving 3 if it fits or 2 if not. Empty text, or a first character that is
        // already too wide, gives 0.
        do {
            if (fitsWidth(text.substring(0, mid), width, fontSize)) {
                if (mid >= hi - 1) {
                    return mid;
                }
                lo = mid;
                mid = (mid + hi) / 2;
            } else {
                if (mid <= lo + 1) {
                    return lo;
                }
                hi = mid;
                mid = (mid + lo) / 2;
            }
        } while (true);
    }



}
