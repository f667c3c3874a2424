// Stand-in for the native library libhpdf_bridge.so (the app's JNI wrapper over libharu), which
// cannot load on the JVM: the same calls, written as a small pure-Java PDF writer. One document is
// open at a time, as in the native library. Text uses the standard Helvetica font with
// WinAnsiEncoding (characters outside it are written as '?'; CJK characters are measured full
// width); JPEG images are embedded as they are, PNG images are decoded and embedded with their
// alpha channel.
package jp.co.mivavio.piyolog.pdf;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

public final class HPdfBridgeLibrary {

    /** Helvetica widths (1/1000 em) for characters 32..126. */
    private static final int[] HELVETICA = {
            278, 278, 355, 556, 556, 889, 667, 191, 333, 333, 389, 584, 278, 333, 278, 278,
            556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 278, 278, 584, 584, 584, 556,
            1015, 667, 667, 722, 722, 667, 611, 778, 722, 278, 500, 667, 556, 833, 722, 778,
            667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 278, 278, 278, 469, 556,
            333, 556, 556, 500, 556, 556, 278, 556, 556, 222, 222, 500, 222, 833, 556, 556,
            556, 556, 333, 500, 278, 556, 500, 722, 500, 500, 500, 334, 260, 334, 584};
    private static final float ASCENT = 718f;

    private static final class Image {
        final int width;
        final int height;
        final byte[] data;
        final String filter;
        final String colorSpace;
        final byte[] alpha;

        Image(int width, int height, byte[] data, String filter, String colorSpace, byte[] alpha) {
            this.width = width;
            this.height = height;
            this.data = data;
            this.filter = filter;
            this.colorSpace = colorSpace;
            this.alpha = alpha;
        }
    }

    private static final class Page {
        float width = 595.276f;
        float height = 841.89f;
        final StringBuilder content = new StringBuilder();
    }

    private static boolean open;
    private static boolean compress;
    private static final List<Page> pages = new ArrayList<>();
    private static final List<Image> images = new ArrayList<>();
    private static Page page;
    private static float fontSize = 10f;
    private static String fontPath;
    private static boolean inText;
    private static boolean pathOpen;

    private HPdfBridgeLibrary() {
    }

    private static Page page() {
        if (page == null) {
            hPdfAddPage();
        }
        return page;
    }

    private static String n(float v) {
        if (Float.isNaN(v) || Float.isInfinite(v)) {
            v = 0f;
        }
        String s = String.format(Locale.US, "%.3f", v);
        s = s.replaceAll("0+$", "");
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    private static void op(String s) {
        page().content.append(s).append('\n');
    }

    // ---- document ----

    public static void hPdfDocNew() {
        pages.clear();
        images.clear();
        page = null;
        open = true;
        compress = false;
        fontSize = 10f;
        inText = false;
        pathOpen = false;
    }

    public static void hPdfDocFree() {
        pages.clear();
        images.clear();
        page = null;
        open = false;
    }

    public static void hPdfSetCompressionMode() {
        compress = true;
    }

    public static void hPdfSetPageMode() {
    }

    public static void hPdfAddPage() {
        if (!open) {
            hPdfDocNew();
        }
        page = new Page();
        pages.add(page);
        inText = false;
        pathOpen = false;
    }

    /** Page size by the code of PdfDrawer.PageSize: 1 is A5, anything else A4. */
    public static int hPdfSetSize(int pageSize, int direction) {
        Page p = page();
        if (pageSize == 1) {
            p.width = 419.528f;
            p.height = 595.276f;
        } else {
            p.width = 595.276f;
            p.height = 841.89f;
        }
        return 0;
    }

    public static void hPdfSetTextRenderingMode() {
        op("0 Tr");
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
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(build());
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
    }

    // ---- text ----

    public static void hPdfLoadTTFFont(String path) {
        fontPath = path;
    }

    public static void hPdfSetFontSize(float size) {
        fontSize = size;
    }

    private static int charWidth(char c) {
        if (c >= 32 && c <= 126) {
            return HELVETICA[c - 32];
        }
        if (c < 0x2E80) {
            return 556;
        }
        return 1000;
    }

    /** Width of text in 1/1000 em of the current font. */
    public static int hPdfTextWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    public static void hPdfBeginText() {
        op("BT");
        inText = true;
    }

    public static void hPdfEndText() {
        op("ET");
        inText = false;
    }

    private static String encode(String text) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(' || c == ')' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c >= 32 && c <= 126) {
                sb.append(c);
            } else if (c >= 160 && c <= 255) {
                sb.append(String.format("\\%03o", (int) c));
            } else if (c == '\t') {
                sb.append(' ');
            } else if (Character.isLowSurrogate(c)) {
                // the high surrogate already wrote the character
            } else {
                sb.append('?');
            }
        }
        return sb.append(')').toString();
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
        float width = hPdfTextWidth(text) * fontSize / 1000f;
        float x;
        if (align == 1) {
            x = right - width;
        } else if (align == 2) {
            x = (left + right - width) / 2f;
        } else {
            x = left;
        }
        float y = top - ASCENT * fontSize / 1000f;
        op("/F1 " + n(fontSize) + " Tf 1 0 0 1 " + n(x) + " " + n(y) + " Tm " + encode(text) + " Tj");
        if (wrap) {
            hPdfEndText();
        }
    }

    // ---- graphics ----

    public static void hPdfSetRGBFill(float r, float g, float b) {
        op(n(r) + " " + n(g) + " " + n(b) + " rg");
    }

    public static void hPdfSetRGBStroke(float r, float g, float b) {
        op(n(r) + " " + n(g) + " " + n(b) + " RG");
    }

    public static void hPdfSetLineWidth(float width) {
        op(n(width) + " w");
    }

    /** Dash patterns 1..6 (on/off lengths, phase); any other mode is a solid line. */
    public static void hPdfSetDash(int mode) {
        String[] patterns = {"[] 0", "[2] 0", "[1 1] 1", "[1 2] 0", "[2 2] 0", "[3 2] 1", "[1 3] 1"};
        op((mode >= 1 && mode <= 6 ? patterns[mode] : patterns[0]) + " d");
    }

    public static void hPdfPageMoveTo(float x, float y) {
        op(n(x) + " " + n(y) + " m");
        pathOpen = true;
    }

    public static void hPdfPageLineTo(float x, float y) {
        if (!pathOpen) {
            hPdfPageMoveTo(x, y);
            return;
        }
        op(n(x) + " " + n(y) + " l");
    }

    public static void hPdfPageCurveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        if (!pathOpen) {
            hPdfPageMoveTo(x1, y1);
        }
        op(n(x1) + " " + n(y1) + " " + n(x2) + " " + n(y2) + " " + n(x3) + " " + n(y3) + " c");
    }

    public static void hPdfPageRectangle(float left, float bottom, float width, float height) {
        op(n(left) + " " + n(bottom) + " " + n(width) + " " + n(height) + " re");
        pathOpen = true;
    }

    public static void hPdfPageCircle(float x, float y, float r) {
        float k = 0.5523f * r;
        op(n(x - r) + " " + n(y) + " m");
        op(n(x - r) + " " + n(y + k) + " " + n(x - k) + " " + n(y + r) + " " + n(x) + " " + n(y + r) + " c");
        op(n(x + k) + " " + n(y + r) + " " + n(x + r) + " " + n(y + k) + " " + n(x + r) + " " + n(y) + " c");
        op(n(x + r) + " " + n(y - k) + " " + n(x + k) + " " + n(y - r) + " " + n(x) + " " + n(y - r) + " c");
        op(n(x - k) + " " + n(y - r) + " " + n(x - r) + " " + n(y - k) + " " + n(x - r) + " " + n(y) + " c");
        pathOpen = true;
    }

    /**
     * Arc around (x, y) from ang1 to ang2, in degrees clockwise from 12 o'clock as in
     * HPDF_Page_Arc; it joins the current path with a line, or starts it.
     */
    public static void hPdfPageArc(float x, float y, float r, float ang1, float ang2) {
        double a1 = Math.toRadians(90 - ang1);
        double a2 = Math.toRadians(90 - ang2);
        float sx = (float) (x + r * Math.cos(a1));
        float sy = (float) (y + r * Math.sin(a1));
        hPdfPageLineTo(sx, sy);
        int segments = (int) Math.ceil(Math.abs(a2 - a1) / (Math.PI / 2));
        if (segments == 0) {
            return;
        }
        double step = (a2 - a1) / segments;
        double t = 4.0 / 3.0 * Math.tan(step / 4);
        double a = a1;
        for (int i = 0; i < segments; i++) {
            double b = a + step;
            double c1x = x + r * (Math.cos(a) - t * Math.sin(a));
            double c1y = y + r * (Math.sin(a) + t * Math.cos(a));
            double c2x = x + r * (Math.cos(b) + t * Math.sin(b));
            double c2y = y + r * (Math.sin(b) - t * Math.cos(b));
            op(n((float) c1x) + " " + n((float) c1y) + " " + n((float) c2x) + " " + n((float) c2y) + " "
                    + n((float) (x + r * Math.cos(b))) + " " + n((float) (y + r * Math.sin(b))) + " c");
            a = b;
        }
    }

    public static void hPdfPageStroke() {
        op(pathOpen ? "S" : "n");
        pathOpen = false;
    }

    public static void hPdfPageFill() {
        op(pathOpen ? "f" : "n");
        pathOpen = false;
    }

    public static void hPdfPageFillStroke() {
        op(pathOpen ? "B" : "n");
        pathOpen = false;
    }

    // ---- images ----

    /** Embeds a JPEG file; its id, or -1 when the file is missing or not a JPEG. */
    public static int hPdfLoadJpegImage(String path) {
        try {
            byte[] data = Files.readAllBytes(new File(path).toPath());
            int[] info = jpegInfo(data);
            if (info == null) {
                return hPdfLoadPngImage(path);
            }
            String cs = info[2] == 1 ? "/DeviceGray" : info[2] == 4 ? "/DeviceCMYK" : "/DeviceRGB";
            images.add(new Image(info[0], info[1], data, "/DCTDecode", cs, null));
            return images.size() - 1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** width, height, components from the first SOF marker, or null. */
    private static int[] jpegInfo(byte[] d) throws IOException {
        if (d.length < 4 || (d[0] & 0xff) != 0xff || (d[1] & 0xff) != 0xd8) {
            return null;
        }
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(d, 2, d.length - 2));
        while (in.available() > 4) {
            int m = in.readUnsignedByte();
            if (m != 0xff) {
                continue;
            }
            int marker = in.readUnsignedByte();
            while (marker == 0xff) {
                marker = in.readUnsignedByte();
            }
            int len = in.readUnsignedShort();
            if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                in.readUnsignedByte();
                int h = in.readUnsignedShort();
                int w = in.readUnsignedShort();
                int comps = in.readUnsignedByte();
                return new int[]{w, h, comps};
            }
            in.skipBytes(len - 2);
        }
        return null;
    }

    /** Decodes and embeds a PNG (or any image ImageIO reads); its id, or -1. */
    public static int hPdfLoadPngImage(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                return -1;
            }
            java.awt.image.BufferedImage img;
            try (FileInputStream in = new FileInputStream(file)) {
                img = ImageIO.read(in);
            }
            if (img == null) {
                return -1;
            }
            int w = img.getWidth();
            int h = img.getHeight();
            byte[] rgb = new byte[w * h * 3];
            byte[] alpha = img.getColorModel().hasAlpha() ? new byte[w * h] : null;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int p = img.getRGB(x, y);
                    int i = y * w + x;
                    rgb[i * 3] = (byte) (p >> 16);
                    rgb[i * 3 + 1] = (byte) (p >> 8);
                    rgb[i * 3 + 2] = (byte) p;
                    if (alpha != null) {
                        alpha[i] = (byte) (p >>> 24);
                    }
                }
            }
            images.add(new Image(w, h, deflate(rgb), "/FlateDecode", "/DeviceRGB",
                    alpha == null ? null : deflate(alpha)));
            return images.size() - 1;
        } catch (IOException | RuntimeException | LinkageError e) {
            return -1;
        }
    }

    public static void hPdfDrawImage(int imageId, float left, float bottom, float width, float height) {
        if (imageId < 0 || imageId >= images.size()) {
            return;
        }
        op("q " + n(width) + " 0 0 " + n(height) + " " + n(left) + " " + n(bottom) + " cm /Im" + imageId + " Do Q");
    }

    // ---- file ----

    private static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION))) {
            z.write(data);
        }
        return out.toByteArray();
    }

    private static byte[] build() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        // object numbers: 1 catalog, 2 pages, 3 font, then images (with masks), then page/content pairs
        int next = 4;
        int[] imageObj = new int[images.size()];
        int[] maskObj = new int[images.size()];
        for (int i = 0; i < images.size(); i++) {
            imageObj[i] = next++;
            maskObj[i] = images.get(i).alpha != null ? next++ : 0;
        }
        int[] pageObj = new int[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            pageObj[i] = next;
            next += 2;
        }
        int count = next - 1;
        for (int i = 0; i <= count; i++) {
            offsets.add(0);
        }
        write(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");

        offsets.set(1, out.size());
        write(out, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.set(2, out.size());
        StringBuilder kids = new StringBuilder();
        for (int p : pageObj) {
            kids.append(p).append(" 0 R ");
        }
        write(out, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>\nendobj\n");
        offsets.set(3, out.size());
        write(out, "3 0 obj\n<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>\nendobj\n");

        StringBuilder xobjects = new StringBuilder();
        for (int i = 0; i < images.size(); i++) {
            Image img = images.get(i);
            xobjects.append("/Im").append(i).append(' ').append(imageObj[i]).append(" 0 R ");
            offsets.set(imageObj[i], out.size());
            write(out, imageObj[i] + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + img.width
                    + " /Height " + img.height + " /ColorSpace " + img.colorSpace + " /BitsPerComponent 8 /Filter "
                    + img.filter + (img.alpha != null ? " /SMask " + maskObj[i] + " 0 R" : "")
                    + " /Length " + img.data.length + " >>\nstream\n");
            out.write(img.data);
            write(out, "\nendstream\nendobj\n");
            if (img.alpha != null) {
                offsets.set(maskObj[i], out.size());
                write(out, maskObj[i] + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + img.width
                        + " /Height " + img.height + " /ColorSpace /DeviceGray /BitsPerComponent 8 /Filter /FlateDecode"
                        + " /Length " + img.alpha.length + " >>\nstream\n");
                out.write(img.alpha);
                write(out, "\nendstream\nendobj\n");
            }
        }
        for (int i = 0; i < pages.size(); i++) {
            Page p = pages.get(i);
            int po = pageObj[i];
            offsets.set(po, out.size());
            write(out, po + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + n(p.width) + " " + n(p.height)
                    + "] /Resources << /Font << /F1 3 0 R >> /XObject << " + xobjects + ">> >> /Contents "
                    + (po + 1) + " 0 R >>\nendobj\n");
            byte[] content = p.content.toString().getBytes(StandardCharsets.ISO_8859_1);
            String filter = "";
            if (compress) {
                content = deflate(content);
                filter = " /Filter /FlateDecode";
            }
            offsets.set(po + 1, out.size());
            write(out, (po + 1) + " 0 obj\n<< /Length " + content.length + filter + " >>\nstream\n");
            out.write(content);
            write(out, "\nendstream\nendobj\n");
        }
        int xref = out.size();
        StringBuilder sb = new StringBuilder();
        sb.append("xref\n0 ").append(count + 1).append("\n0000000000 65535 f \n");
        for (int i = 1; i <= count; i++) {
            sb.append(String.format(Locale.US, "%010d 00000 n \n", offsets.get(i)));
        }
        sb.append("trailer\n<< /Size ").append(count + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(out, sb.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
