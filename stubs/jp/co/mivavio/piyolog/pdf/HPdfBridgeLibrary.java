// Stand-in for the native library libhpdf_bridge.so (the app's JNI wrapper over libharu), which
// cannot load on the JVM: the same calls, handed on to Apache PDFBox. One document is open at a
// time, as in the native library. Text is drawn and measured in the TrueType font that
// hPdfLoadTTFFont names, embedded in the file (Helvetica until a font is loaded); a character
// that the font lacks is drawn as '?'. JPEG and PNG images are embedded, PNG with its alpha.
package jp.co.mivavio.piyolog.pdf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.util.Matrix;

public final class HPdfBridgeLibrary {

    private static PDDocument doc;
    private static PDPage page;
    private static PDPageContentStream stream;
    private static boolean compress;
    private static final List<PDImageXObject> images = new ArrayList<>();
    /** Fonts loaded into the open document, by file path. */
    private static final Map<String, PDFont> fonts = new HashMap<>();
    private static float fontSize = 10f;
    private static String fontPath;
    private static boolean inText;
    private static boolean pathOpen;

    private HPdfBridgeLibrary() {
    }

    private static PDPageContentStream cs() throws IOException {
        if (page == null) {
            hPdfAddPage();
        }
        if (stream == null) {
            stream = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, compress);
        }
        return stream;
    }

    private static void closeStream() throws IOException {
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }

    /** PDFBox's IOExceptions come from its in-memory streams only. */
    private interface Op {
        void run(PDPageContentStream cs) throws IOException;
    }

    private static void op(Op op) {
        try {
            op.run(cs());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- document ----

    public static void hPdfDocNew() {
        hPdfDocFree();
        doc = new PDDocument();
        compress = false;
        fontSize = 10f;
        inText = false;
        pathOpen = false;
    }

    public static void hPdfDocFree() {
        try {
            closeStream();
            if (doc != null) {
                doc.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        stream = null;
        doc = null;
        page = null;
        images.clear();
        fonts.clear();
    }

    public static void hPdfSetCompressionMode() {
        compress = true;
    }

    public static void hPdfSetPageMode() {
    }

    public static void hPdfAddPage() {
        if (doc == null) {
            hPdfDocNew();
        }
        try {
            closeStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        page = new PDPage(PDRectangle.A4);
        doc.addPage(page);
        inText = false;
        pathOpen = false;
    }

    /** Page size by the code of PdfDrawer.PageSize: 1 is A5, anything else A4. */
    public static int hPdfSetSize(int pageSize, int direction) {
        if (page == null) {
            hPdfAddPage();
        }
        page.setMediaBox(pageSize == 1 ? PDRectangle.A5 : PDRectangle.A4);
        return 0;
    }

    public static void hPdfSetTextRenderingMode() {
        op(cs -> cs.setRenderingMode(RenderingMode.FILL));
    }

    public static void hPdfUseUTFEncoding() {
    }

    public static void hPdfSetCurrentEncoder() {
    }

    /** Writes the document; 0 on success, like HPDF_SaveToFile. */
    public static int hPdfSaveToFile(String filename) {
        try {
            File file = new File(filename);
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            if (doc == null) {
                hPdfAddPage();
            }
            closeStream();
            doc.save(file);
            return 0;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return 1;
        }
    }

    // ---- text ----

    public static void hPdfLoadTTFFont(String path) {
        fontPath = path;
    }

    /** The loaded TrueType font in the open document, or Helvetica when none loads. */
    private static PDFont font() {
        if (doc == null) {
            hPdfDocNew();
        }
        PDFont font = fonts.get(fontPath);
        if (font == null) {
            try {
                font = PDType0Font.load(doc, new File(fontPath));
            } catch (IOException | RuntimeException e) {
                font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            }
            fonts.put(fontPath, font);
        }
        return font;
    }

    /** The text with each character that the font can't draw replaced by '?' (a tab by a space). */
    private static String drawable(PDFont font, String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            int cp = text.codePointAt(i);
            String c = cp == '\t' ? " " : new String(Character.toChars(cp));
            try {
                font.encode(c);
                sb.append(c);
            } catch (IOException | IllegalArgumentException e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    public static void hPdfSetFontSize(float size) {
        fontSize = size;
    }

    /** Width of text in 1/1000 em of the current font. */
    public static int hPdfTextWidth(String text) {
        PDFont font = font();
        try {
            return Math.round(font.getStringWidth(drawable(font, text)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void hPdfBeginText() {
        op(PDPageContentStream::beginText);
        inText = true;
    }

    public static void hPdfEndText() {
        op(PDPageContentStream::endText);
        inText = false;
    }

    /**
     * Text in the rectangle (PDF coordinates, top above bottom), first line at the top, aligned
     * 0 left, 1 right, 2 centre (3 justify is drawn left).
     */
    public static void hPdfTextRect(String text, float left, float top, float right, float bottom, int align) {
        boolean wrap = !inText;
        if (wrap) {
            hPdfBeginText();
        }
        PDFont font = font();
        float width = hPdfTextWidth(text) * fontSize / 1000f;
        float x;
        if (align == 1) {
            x = right - width;
        } else if (align == 2) {
            x = (left + right - width) / 2f;
        } else {
            x = left;
        }
        float y = top - font.getFontDescriptor().getAscent() * fontSize / 1000f;
        op(cs -> {
            cs.setFont(font, fontSize);
            cs.setTextMatrix(Matrix.getTranslateInstance(x, y));
            cs.showText(drawable(font, text));
        });
        if (wrap) {
            hPdfEndText();
        }
    }

    // ---- graphics ----

    public static void hPdfSetRGBFill(float r, float g, float b) {
        op(cs -> cs.setNonStrokingColor(r, g, b));
    }

    public static void hPdfSetRGBStroke(float r, float g, float b) {
        op(cs -> cs.setStrokingColor(r, g, b));
    }

    public static void hPdfSetLineWidth(float width) {
        op(cs -> cs.setLineWidth(width));
    }

    /** Dash patterns 1..6 (on/off lengths, phase); any other mode is a solid line. */
    public static void hPdfSetDash(int mode) {
        float[][] patterns = {{}, {2}, {1, 1}, {1, 2}, {2, 2}, {3, 2}, {1, 3}};
        float[] phases = {0, 0, 1, 0, 0, 1, 1};
        int m = mode >= 1 && mode <= 6 ? mode : 0;
        op(cs -> cs.setLineDashPattern(patterns[m], phases[m]));
    }

    public static void hPdfPageMoveTo(float x, float y) {
        op(cs -> cs.moveTo(x, y));
        pathOpen = true;
    }

    public static void hPdfPageLineTo(float x, float y) {
        if (!pathOpen) {
            hPdfPageMoveTo(x, y);
            return;
        }
        op(cs -> cs.lineTo(x, y));
    }

    public static void hPdfPageCurveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        if (!pathOpen) {
            hPdfPageMoveTo(x1, y1);
        }
        op(cs -> cs.curveTo(x1, y1, x2, y2, x3, y3));
    }

    public static void hPdfPageRectangle(float left, float bottom, float width, float height) {
        op(cs -> cs.addRect(left, bottom, width, height));
        pathOpen = true;
    }

    public static void hPdfPageCircle(float x, float y, float r) {
        float k = 0.5523f * r;
        op(cs -> {
            cs.moveTo(x - r, y);
            cs.curveTo(x - r, y + k, x - k, y + r, x, y + r);
            cs.curveTo(x + k, y + r, x + r, y + k, x + r, y);
            cs.curveTo(x + r, y - k, x + k, y - r, x, y - r);
            cs.curveTo(x - k, y - r, x - r, y - k, x - r, y);
        });
        pathOpen = true;
    }

    /**
     * Arc around (x, y) from ang1 to ang2, in degrees clockwise from 12 o'clock as in
     * HPDF_Page_Arc; it joins the current path with a line, or starts it.
     */
    public static void hPdfPageArc(float x, float y, float r, float ang1, float ang2) {
        double a1 = Math.toRadians(90 - ang1);
        double a2 = Math.toRadians(90 - ang2);
        hPdfPageLineTo((float) (x + r * Math.cos(a1)), (float) (y + r * Math.sin(a1)));
        int segments = (int) Math.ceil(Math.abs(a2 - a1) / (Math.PI / 2));
        if (segments == 0) {
            return;
        }
        double step = (a2 - a1) / segments;
        double t = 4.0 / 3.0 * Math.tan(step / 4);
        double a = a1;
        for (int i = 0; i < segments; i++) {
            double b = a + step;
            hPdfPageCurveTo((float) (x + r * (Math.cos(a) - t * Math.sin(a))),
                    (float) (y + r * (Math.sin(a) + t * Math.cos(a))),
                    (float) (x + r * (Math.cos(b) + t * Math.sin(b))),
                    (float) (y + r * (Math.sin(b) - t * Math.cos(b))),
                    (float) (x + r * Math.cos(b)), (float) (y + r * Math.sin(b)));
            a = b;
        }
    }

    public static void hPdfPageStroke() {
        if (pathOpen) {
            op(PDPageContentStream::stroke);
        }
        pathOpen = false;
    }

    public static void hPdfPageFill() {
        if (pathOpen) {
            op(PDPageContentStream::fill);
        }
        pathOpen = false;
    }

    public static void hPdfPageFillStroke() {
        if (pathOpen) {
            op(PDPageContentStream::fillAndStroke);
        }
        pathOpen = false;
    }

    // ---- images ----

    /** Embeds a JPEG (or any image that the PNG call takes); its id, or -1. */
    public static int hPdfLoadJpegImage(String path) {
        return hPdfLoadPngImage(path);
    }

    /** Embeds a PNG, with its alpha, or a JPEG; its id, or -1 when the file is missing or no image. */
    public static int hPdfLoadPngImage(String path) {
        if (doc == null) {
            hPdfDocNew();
        }
        try {
            images.add(PDImageXObject.createFromFileByContent(new File(path), doc));
            return images.size() - 1;
        } catch (IOException | RuntimeException | LinkageError e) {
            return -1;
        }
    }

    public static void hPdfDrawImage(int imageId, float left, float bottom, float width, float height) {
        if (imageId < 0 || imageId >= images.size()) {
            return;
        }
        op(cs -> cs.drawImage(images.get(imageId), left, bottom, width, height));
    }
}
