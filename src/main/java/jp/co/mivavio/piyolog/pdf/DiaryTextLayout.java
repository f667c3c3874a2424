/*
 * Static sizing helpers for diary and event blocks in the PDF. They fit photos and thumbnails into
 * fixed boxes while keeping the aspect ratio, estimate block heights with an 80 pt minimum for
 * diaries and a body-height cap for entries, and split diary text that is too tall. A missing or
 * unloadable image yields a 0x0 size, which the diary methods treat as "no photo" when choosing
 * the text width. splitDiaryText uses estimateDiarySize and estimateDiaryHeight to cut text into a
 * part that fits maxHeight and a remainder.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import app.common.Localizer;

import app.image.ImageFiles;

import app.model.BabyEvent;
import app.model.DiaryEntry;
import app.model.EventType;
import app.model.VaccinationRecord;

import java.util.ArrayList;
import java.util.List;


public abstract class DiaryTextLayout {

    /**
     * Counts only newline-separated lines without wrapping: height = max(photo + 12, lineHeight *
     * lines + (lines - 1) + 12 + 17), at least 80; for 3 lines this is 3 * lineHeight + 31.
     */
    public static float estimateDiaryHeight(Context context, String text, PdfDrawer.TextSize photoSize) {
        Log.d("PDF", "estimate diary height");
        float linespacing = 1;
        float lineHeight = PdfDrawer.getLineHeight(7f);
        float padding = 8 * 1.5f;
        int lines = text.split("\n").length;
        float h = Math.max(photoSize.height + padding, lineHeight * lines + (lines - 1) * linespacing + padding + 17 );
        return Math.max(h, 80);
    }

    /**
     * Scales the first image into a 117 pt box: 1600x1200 gives 117 by 87.75, 900x1200 gives 87.75
     * by 117, and a square takes the else branch, giving 117x117.
     */
    public static PdfDrawer.TextSize estimatePhotoSize(Context context, DiaryEntry entry) {
        PdfDrawer.TextSize size = new PdfDrawer.TextSize(0, 0);

        if(!entry.hasImage()) {
            return size;
        }

        // 日記の時は最初の1枚だけ
        Bitmap bitmap = ImageFiles.loadBitmap(context, entry.splitImageUrls()[0]);
        if (bitmap == null) {
            return size;
        }
        float sWide = 117f;
        float sHigh = 117f;
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();

        float ratio = width / height;

        // 横長だったら
        if(width > height) {
            size.width = sWide;
            size.height = sWide / ratio;
        }
        else {
            size.height = sHigh;
            size.width = sHigh * ratio;
        }
        return size;
    }

    /**
     * Text width is the body width, less a 6 pt gap and the photo width when there is a photo;
     * wrapped text is measured 12 pt narrower, and the height uses the same formula and 80 pt
     * floor as estimateDiaryHeight.
     */
    public static PdfDrawer.TextSize estimateDiarySize(Context context, String text, PdfDrawer.TextSize photoSize) {
        Log.d("PDF", "estimate diary size");
        float padding = 8 * 1.5f;
        PdfDrawer.TextSize resultSize = new PdfDrawer.TextSize(0, 0);
        float w = photoSize.width == 0 ? PdfPageRenderer.LayoutSizes.bodySize.width : PdfPageRenderer.LayoutSizes.bodySize.width - 6 - photoSize.width;
        PdfDrawer.TextSize textSize = PdfDrawer.measureTextSize(text, w - 8 * 1.5f, 7f, 1);

        float h = Math.max(photoSize.height + padding, textSize.height + padding + 17);
        resultSize.width = w;
        resultSize.height = Math.max(h, 80);

        return resultSize;
    }

    /**
     * Fits the image into a box (body width / 2 - 6) wide and 64 high: an image wider in ratio
     * than the box fills the width, otherwise it fills the 64 pt height.
     */
    public static PdfDrawer.TextSize estimateThumbnailSize(Context context, BabyEvent entry) {
        float w = (PdfPageRenderer.LayoutSizes.bodySize.width / 2) - 6;
        float h = 64;


        float sWide = w;
        float sHigh = h;
        float ratio = sWide / sHigh;

        PdfDrawer.TextSize size = new PdfDrawer.TextSize(0, 0);

        // サイズを計算
        if(!entry.hasImage()) {
            return size;
        }
        Bitmap bitmap = ImageFiles.loadBitmap(context, entry.getImageUrlValue());
        if (bitmap == null) {
            return size;
        }
        float imageRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();

        if(imageRatio > ratio) {
            size.width = sWide;
            size.height = sWide / imageRatio;
        }
        else {
            size.height = sHigh;
            size.width = sHigh * imageRatio;
        }
        return size;
    }

    /**
     * Half the body width wide; height starts at 22 and adds vaccine rows (Japanese only), memo
     * text and thumbnail plus 3, then is capped at the body height.
     */
    public static PdfDrawer.TextSize estimateEntrySize(Context context, BabyEvent entry) {
        PdfDrawer.TextSize size = new PdfDrawer.TextSize(0, 0);
        float w = PdfPageRenderer.LayoutSizes.bodySize.width / 2;
        float h = 22f;

        if (entry.getEventType() == EventType.VACCINE && Localizer.getInstance().isJapanese) {
            h += estimateImageRowsHeight(context, entry);
        }

        // メモの分追加
        if(entry.getMemoValue().length() > 0) {
            PdfDrawer.TextSize textSize = PdfDrawer.measureText(entry.getMemoValue(), 78, 5);
            h += (textSize.height - 1 * 4) + 1 + 3;
        }

        if(entry.hasImage()) {
            PdfDrawer.TextSize imageSize = estimateThumbnailSize(context, entry);
            h += imageSize.height + 3;
        }

        if (h > PdfPageRenderer.LayoutSizes.bodySize.height) {
            h = PdfPageRenderer.LayoutSizes.bodySize.height;
        }
        size.width = w;
        size.height = h;
        return size;
    }

    public static float estimateImageRowsHeight(Context context, BabyEvent entry) {
        VaccinationRecord record = entry.getVaccine();
        float height = 0;
        if (record != null) {
            int size = record.getVaccinations().size();
            // 2つずつ1行に並べる
            height += 8f * (size / 2 + size % 2);
        }
        return height;

    }

    // 日記を分割した結果のリストを返す
    // OLDEST -> LATEST
    public static List splitDiaryText(Context context, String text, PdfDrawer.TextSize photoSize, float maxHeight) {
        Log.d("PDF", "split diary 2");
        // Same text width as estimateDiarySize uses when measuring.
        float w = photoSize.width == 0 ? PdfPageRenderer.LayoutSizes.bodySize.width - 8 * 1.5f : PdfPageRenderer.LayoutSizes.bodySize.width - 6 - photoSize.width - 8 * 1.5f;
        // まず一発目の推定を行う
        Log.d("PDF", "first estimate");
        PdfDrawer.TextSize size = estimateDiarySize(context, text, photoSize);
        List result = new ArrayList();
        // 一発で収まるか判定
        if(size.height < maxHeight) {
            Log.d("PDF", "not need split");
            result.add(text);
        }
        else {
            Log.d("PDF", "need split");
            // 分割アルゴリズム experimental
            // 1. 改行で分割
            String[] lines = text.split("\n", -1);
            List leftLines = new ArrayList();
            boolean split = false;
            String str = null;
            Log.d("PDF", "lines = " + lines.length);
            // 1.荒めに出来るだけ詰める
            for (String line: lines) {
                if(split) {
                    // Once the cut is made, every remaining line goes to the remainder whole.
                    leftLines.add(line);
                }
                else {
                    Log.d("PDF", "the line = " + line);
                    // Each line is wrapped at width w, and sublines are appended one at a time
                    // joined by newlines; estimateDiaryHeight counts each subline as one line.
                    List subLines = PdfDrawer.wrapLines(line, w, 7f);
                    List leftSubLines = new ArrayList();
                    Log.d("PDF", "sub lines = " + subLines.size());
                    for(Object subObj: subLines) {
                        String subline = (String)subObj;
                        if(split) {
                            Log.d("PDF", "add left subline2:" + subline);
                            leftSubLines.add(subline);
                        }
                        else {
                            // 今のトータルにこの行をつける
                            // 足すに改行を付与
                            String nstr = str == null ? subline : str + "\n" + subline;
                            float nh = estimateDiaryHeight(context, nstr, photoSize);
                            // The first subline that brings the estimate to maxHeight, and every
                            // later subline of that line, go to the remainder.
                            if(nh >= maxHeight) {
                            // TODO 一行も収まらない場合はどうする
                                Log.d("PDF", "split finish");
                                leftSubLines.add(subline);
                                Log.d("PDF", "add left subline:" + subline);
                                split = true;
                            }
                            else {
                                // 収まってたら連結しておく
                                str = nstr;
                            }
                        }
                    }
                    if(split) {
                        // The leftover sublines of the cut line are joined with no separator into
                        // a single remainder line.
                        leftLines.add(String.join("", leftSubLines));
                    }
                }
            }
            // If even the first subline overflows, str stays null and the first part is empty,
            // with all the text in the remainder.
            result.add(str == null ? "" : str);
            String left = String.join("\n", leftLines);
            // The remainder is added only when non-empty, so the list holds one or two strings.
            if(left.length() > 0) {
                result.add(left);
            }
        }

        return result;
    }
}
