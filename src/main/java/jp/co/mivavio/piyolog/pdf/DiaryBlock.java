/*
 * Lays out and draws one dated diary panel of a PDF page. The panel has a header strip with the
 * date and the baby's age, and below it a rounded box holding diary text with an optional image on
 * the right. createBlocks sizes the first image with loadImageSize and cuts the text with
 * splitText so each piece fits under a height limit, wrapping each piece in a block. Only the
 * first block keeps the image. getHeight and drawDiary both derive the box from estimateSize, the
 * same measurement splitText uses, so the height reported for layout matches what is drawn. onDraw
 * draws the frames first, then the contents, with every rectangle shifted by offsetRect relative
 * to the block's bounds.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import app.chart.ChartElement;
import app.common.DateUtils;
import app.common.Language;
import app.image.ImageFiles;
import app.model.Baby;
import app.model.DiaryEntry;
import jp.co.mivavio.piyolog.pdf.PdfDrawer.TextSize;

public class DiaryBlock extends ChartElement {
    private Baby diary;
    private Date date;
    private String text;
    private String imagePath;
    private Boolean hasImage;

    /**
     * Zero means "not computed yet"; getHeight fills it on the first call and returns it
     * afterwards.
     */
    private float cachedHeight = 0.0f;

    public DiaryBlock(Context context, RectF bounds, Baby diary, int date, String text, String imagePath, Boolean hasImage) {
        super(context, bounds);

        this.diary = diary;
        // The int date uses the same encoding as DiaryEntry.getDate(), which createBlocks passes
        // in.
        this.date = DateUtils.dateFromInt(date);
        this.text = text;
        this.imagePath = imagePath;
        this.hasImage = hasImage;
    }

    /**
     * Draws the age label right-aligned in the header, to the right of the date cell; when the
     * birthday value is 0 the label is an empty string.
     */
    private void drawText() {
        String text = "";
        if (diary.getBirthdayValue() != 0) {
            text = DateUtils.formatAge(diary.getBirthdayDate(), date);
        }
        RectF frame = new RectF(
                ContentPage.itemSize.width, 0,
                getBounds().width(),
                ContentPage.itemSize.height
        );
        frame = offsetRect(frame);
        PdfDrawer.drawWrappedText(text, frame, 10f, Color.BLACK, PdfDrawer.TextAlign.RIGHT);
    }

    private void drawContents()
    {
        drawDate();
        drawText();
        drawDiary();
    }

    /**
     * Formats the date with the locale's best pattern for year, abbreviated month, day and
     * weekday, in white, so it is only readable on the filled cell that drawLines paints first.
     */
    private void drawDate() {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        String dow = DateFormat.format(
                DateFormat.getBestDateTimePattern(Language.DEFAULT.getLocale(), "yyyyMMMdEEE"),
                calendar
        ).toString();
        RectF frame = new RectF(
                0, 0,
                ContentPage.itemSize.width,
                ContentPage.itemSize.height
        );
        frame = offsetRect(frame);

        PdfDrawer.drawWrappedText(
                dow, frame, 10f,
                Color.WHITE, PdfDrawer.TextAlign.CENTER
        );
    }

    /**
     * Repeats the estimateSize call that getHeight made, so the text box sits in the bottom
     * size.height of the bounds. The text starts innerMargin (6) inside the box's top-left corner.
     */
    private void drawDiary() {
        Log.d("PDF", "draw diary");

        float innerMargin = 6f;
        float padding = 6f;
        float textFontSize = 7f;
        float lineSpacing = 1f;

        TextSize imageSize = loadImageSize(getContext(), imagePath);

        TextSize size = estimateSize(
                text,
                getBounds().width(),
                imageSize
        );

        // size.width already excludes the image column, so subtracting padding on both sides keeps
        // wrapped text left of the image.
        TextSize textSize = PdfDrawer.measureTextSize(
                text, size.width - padding * 2, textFontSize, 1f
        );

        // Example: bounds height 100 and box height 60 put the text top at 100 - 60 + 6 = 46.
        RectF frame = new RectF(
                innerMargin,
                getBounds().height() - size.height + innerMargin,
                innerMargin + textSize.width,
                getBounds().height() - size.height + innerMargin + textSize.height
        );

        PdfDrawer.drawWrappedTextWithSpacing(
                text,
                offsetRect(frame), textFontSize, Color.BLACK, PdfDrawer.TextAlign.LEFT, lineSpacing
        );

        // drawImage also returns without drawing when the loaded image size is zero.
        if (hasImage) {
            drawImage(imageSize, size);
        }
    }

    /**
     * Fills a rounded cell of itemSize at the top-left for the date, then outlines the box from
     * the header's bottom to the block's bottom in the same main color.
     */
    private void drawLines() {
        int baseColor = getPdfMainColor();

        PdfDrawer.fillAndStrokeRoundRect(
                offsetRect(new RectF(
                        0,
                        0,
                        ContentPage.itemSize.width,
                        ContentPage.itemSize.height
                )),
                3f, 3f,
                0f, 0f,
                baseColor,
                1f
        );

        PdfDrawer.drawRoundRect(
                offsetRect(new RectF(
                        0, ContentPage.itemSize.height,
                        getBounds().width(), getBounds().height()
                )),
                0f, 3f, 3f, 3f,
                baseColor, 1f
        );
    }

    /**
     * Right-aligns the image and centers it vertically in the box. Example: bounds 300x150, box
     * height 102, image 120x90 gives top = 48 + 6 = 54 and left = 300 - 6 - 120 = 174.
     */
    private void drawImage(TextSize imageSize, TextSize boxSize) {
        float imageRightMargin = 6f;
        if (imageSize.height == 0 || imageSize.width == 0) {
            return;
        }

        Context context = getContext();

        // vertically centered in the box, aligned to the right edge
        float top = getBounds().height() - boxSize.height;
        top += (boxSize.height - imageSize.height) / 2f;

        float left = getBounds().width() - imageRightMargin - imageSize.width;

        String filePath = ImageFiles.fileNameOf(imagePath);
        String path = ImageFiles.getImageFile(context, filePath).getPath();
        PdfDrawer.drawText(
                path,
                offsetRect(new RectF(left, top, left + imageSize.width, top + imageSize.height))
        );
    }

    /**
     * Scales the longer side to 120 and keeps the aspect ratio. Example: a 400x300 bitmap has
     * ratio 1.333 and becomes 120x90. A square falls to the else branch and becomes 120x120. The
     * result is 0x0 when the path is empty or the bitmap does not load.
     */
    private static TextSize loadImageSize(Context context, String imagePath) {
        float maxImageSize = 120f;

        TextSize size = new TextSize(0f, 0f);
        if (imagePath.length() == 0) {
            return size;
        }

        String filePath = ImageFiles.fileNameOf(imagePath);
        Bitmap bitmap = ImageFiles.loadBitmap(context, filePath);
        if (bitmap == null) {
            return size;
        }

        float ratio = bitmap.getWidth() / (float)bitmap.getHeight();
        if (bitmap.getWidth() > bitmap.getHeight()) {
            size.width = maxImageSize;
            size.height = (float)maxImageSize / ratio;
        }
        else {
            size.height = maxImageSize;
            size.width = (float)maxImageSize * ratio;
        }

        return size;
    }

    /**
     * Returns the text-column width, which is the full width minus 6 plus the image width when
     * there is an image. The height is the larger of text height and image height, each with 6
     * padding above and below, and at least 20. Example: width 300 with a 120x90 image gives
     * column 174, text measured at 162 wide, and an image height of 102.
     */
    private static TextSize estimateSize(String text, float width, TextSize imageSize) {
        Log.d("PDF", "estimate diary size");
        float minHeight = 20f;
        float padding = 6f;
        float imageSizePadding = 6f;
        float textFontSize = 7f;
        float lineSpacing = 1f;

        TextSize size = new TextSize(0f, 0f);
        if (imageSize.width != 0) {
            width = width - imageSizePadding - imageSize.width;
        }
        TextSize textSize = PdfDrawer.measureTextSize(text, width - padding * 2, textFontSize, lineSpacing);
        float imageHeight = padding * 2 + imageSize.height;
        float textHeight = padding * 2 + textSize.height;

        float height = Math.max(Math.max(imageHeight, textHeight), minHeight);
        size.width = width;
        size.height = height;

        return size;
    }

    /**
     * Returns a one-element list when the whole text fits, otherwise two parts. The first part
     * grows one wrapped sub-line at a time until the estimate reaches maxHeight, and the second
     * part holds the rest for the caller to split again.
     */
    public static List splitText(Context context, String text, float maxWidth, TextSize imageSize, float maxHeight) {
        Log.d("PDF", "split diary 2");

        float textFontSize = 7f;
        float padding = 6f;
        float imageSizePadding = 6f;

        // Matches the width estimateSize measures at, so wrapLines breaks lines where the height
        // estimate assumes they break.
        float width;
        if (imageSize.width == 0) {
            width = maxWidth - padding * 2;
        }
        else {
            width = maxWidth - imageSizePadding - imageSize.width - padding * 2;
        }

        Log.d("PDF", "first estimate");
        TextSize size = estimateSize(
                text,
                maxWidth,
                imageSize
        );
        List result = new ArrayList();
        // The comparison is strict, so text whose estimate equals maxHeight exactly is still
        // split.
        if (size.height < maxHeight) {
            Log.d("PDF", "not need split");
            result.add(text);
            return result;
        }

        Log.d("PDF", "need split");
        // A limit of -1 keeps trailing empty strings, so blank lines at the end are not dropped.
        String[] lines = text.split("\n", -1);

        // lines are added to the first part until it would exceed maxHeight; the rest goes to the second part
        String firstText = "";
        List<String> secondLines = new ArrayList<>();
        boolean isSecond = false;
        boolean hasFirstLine = false;
        Log.d("PDF", "lines = " + lines.length);
        for (String line : lines) {
            if (isSecond) {
                secondLines.add(line);
            }
            else {
                String secondLine = "";
                List subLines = PdfDrawer.wrapLines(line, width, textFontSize);
                List<String> subSecondLines = new ArrayList<>();

                Log.d("PDF", "sub lines = " + subLines.size());

                for (String subLine: (List<String>)subLines) {
                    if (isSecond) {
                        subSecondLines.add(subLine);
                    }
                    else {
                        // hasFirstLine, not firstText's length, records whether anything was
                        // placed, because a leading empty line leaves firstText as "" yet still
                        // counts.
                        String newText = hasFirstLine ? firstText + "\n" + subLine : subLine;
                        TextSize newSize = estimateSize(
                                newText,
                                maxWidth,
                                imageSize
                        );
                        // The first sub-line that reaches maxHeight, after at least one sub-line is
                        // in the first part, starts the second part. Later
                        // pieces of the same line are joined with "" back into one line, and all
                        // later lines are copied unchanged.
                        if (newSize.height >= maxHeight && hasFirstLine) {
                            Log.d("PDF", "split finish");
                            isSecond = true;
                            subSecondLines.add(subLine);
                        }
                        else {
                            firstText = newText;
                            hasFirstLine = true;
                        }
                    }
                }
                if (isSecond) {
                    secondLine = String.join("", subSecondLines);
                    secondLines.add(secondLine);
                }
            }
        }
        result.add(firstText);
        String secondText = String.join("\n", secondLines);
        // Only a non-empty remainder is added, so the list has one or two entries.
        if (secondText.length() > 0) {
            result.add(secondText);
        }

        return result;
    }

    /**
     * The image size comes from the first URL of splitImageUrls and is passed to every later
     * splitText call. Continuation text is therefore wrapped to the same narrowed width, while
     * those blocks get an empty path and hasImage false.
     */
    public static List createBlocks(Context context, Baby diary, DiaryEntry diaryEntry, float width, float maxHeight) {
        TextSize imageSize = DiaryBlock.loadImageSize(
                context,
                diaryEntry.splitImageUrls()[0]
        );
        List textList = DiaryBlock.splitText(
                context,
                diaryEntry.getDiary(),
                width,
                imageSize,
                maxHeight
        );

        List blocks = new ArrayList();

        String text = (String)textList.get(0);
        // The bounds have zero height; only their width is read by getHeight and estimateSize.
        DiaryBlock block = new DiaryBlock(
                context,
                new RectF(0, 0, width, 0),
                diary,
                diaryEntry.getDate(),
                text,
                diaryEntry.splitImageUrls()[0],
                diaryEntry.hasImage()
        );
        blocks.add(block);

        if (textList.size() > 1) {
            String nextText = (String) textList.get(1);
            // Keeps re-splitting the remainder, one block per piece, until splitText returns a
            // single entry.
            while (nextText.length() > 0) {
                Log.d("PDF", "next split = " + nextText);
                textList = DiaryBlock.splitText(
                        context,
                        nextText,
                        width,
                        imageSize,
                        maxHeight
                );

                text = (String) textList.get(0);
                block =  new DiaryBlock(
                        context,
                        new RectF(0, 0, width, 0),
                        diary,
                        diaryEntry.getDate(),
                        text,
                        "",
                        false
                );
                blocks.add(block);

                if (textList.size() > 1) {
                    nextText = (String) textList.get(1);
                } else {
                    nextText = "";
                }
            }
        }

        return blocks;
    }

    /**
     * Frames are drawn before the contents so the white date text lands on the filled header cell.
     */
    @Override
    protected void onDraw() {
        super.onDraw();

        drawLines();
        drawContents();
    }

    /**
     * The block height is the header height plus the estimated box height. Example: a header of 20
     * and a box of 102 give 122.
     */
    public float getHeight() {
        if (cachedHeight > 0f) {
            return cachedHeight;
        }

        float height = 0f;
        height += ContentPage.itemSize.height;

        TextSize imageSize = loadImageSize(getContext(), imagePath);

        TextSize size = estimateSize(
                text,
                getBounds().width(),
                imageSize
        );

        height += size.height;

        cachedHeight = height;

        return cachedHeight;
    }
}
