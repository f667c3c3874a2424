/*
 * Draws text lines that may contain emoji. Text is split into grapheme clusters. A cluster with no
 * code point in the listed ranges goes through the parent's text calls and is measured as
 * hPdfTextWidth × size / 1000. Any other cluster becomes an EmojiCacheEntry image queued in
 * emojiImages. The queue is emptied in beginText and painted in endText after the parent closes
 * text, so drawTextLine calls belong between those two. textSize follows setFontSize and starts at
 * 10, and beginDocument clears the emoji cache for this context.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.icu.text.BreakIterator;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.pdf.EmojiCacheEntry;
import app.pdf.EmojiTextHelper;

/**
 * 絵文字対応版
 */
public class EmojiTextRenderer extends HPdfBridge {
    /**
     * Used to create emoji entries and to clear their cache; it is set only by the constructor.
     */
    private Context context = null;
    private float textSize = 10f;
    /**
     * Emoji images gathered during one beginText/endText span, painted together afterwards.
     */
    private ArrayList<EmojiCacheEntry> emojiImages = new ArrayList<>();

    /**
     * 文字列を文字単位に分割
     * @param input 対象の文字列
     * @return 文字列のリスト
     */
    private List<String> splitCharacters(String input) {
        // 文字単位で分割するための BreakIterator を取得
        BreakIterator iterator = BreakIterator.getCharacterInstance();
        iterator.setText(input);

        // 分割した結果を保存するリスト
        List<String> characters = new ArrayList<>();

        // Character boundaries from BreakIterator are grapheme clusters, so a letter with a
        // combining mark, or an emoji with its variation selector, stays one string; empty input
        // yields an empty list.
        int start = iterator.first();
        for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
            String character = input.substring(start, end);
            characters.add(character);
        }

        return characters;
    }


    /**
     * 絵文字をpngに変換してスタックしたものを表示
     */
    private void drawEmojiImages() {
        for (EmojiCacheEntry eci : emojiImages) {
            Log.d("Pdf Emoji Test", "draw image:" + eci.getFilePath());
            Log.d("Pdf Emoji Test", "x:" + eci.getX() +" y:" + eci.getY());
            Log.d("Pdf Emoji Test", "w:" + eci.getWidth() +" h:" + eci.getHeight());
            drawTextBoxAt(eci.getFilePath(), eci.getX(), eci.getY(), eci.getWidth(), eci.getHeight());
        }
        // Cleared so that the next endText does not paint these images again.
        emojiImages.clear();
    }

    /**
     * 書式化されたテキストを描画(オーバライドしたメソッド)
     * @param text 対象文字列
     * @param rect 描画範囲
     * @param align 0: 左寄せ / 1: 右寄せ / 2: 中央寄せ
     */
    @Override
    public void drawTextLine(String text, RectF rect, int align) {
        float left;
        float top = toPdfY(rect.top);
        float bottom = toPdfY(rect.bottom);

        // Measured with the emoji-aware widths, so alignment accounts for emoji images as well as
        // glyphs.
        float textWidth = measureTextWidth(text, textSize);
        final Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        float textY = (top + bottom) / 2 - textSize / 2;

        // With rect.left 20, rect.right 200 and textWidth 50, align 1 starts at 150, align 2 at
        // 110−25=85, and 0 or any other value at 20.
        switch (align) {
            case 1:
                left = rect.right - textWidth;
                break;

            case 2:
                left = rect.centerX() - textWidth / 2;
                break;

            case 0:
            default:
                left = rect.left;
                break;
        }

        for (String iStr : splitCharacters(text)) {
            if (isPlainText(iStr)) {
                // Advance in page units: a glyph width of 500 at size 10 gives 500×10/1000 = 5.
                float right = left + hPdfTextWidth(iStr) * textSize / 1000.0f;
                hPdfTextRect(iStr, left, top, right + 1, bottom, 0);
                left = right;
                Log.d("Pdf Emoji Test", "Draw Text:" + iStr);
            } else {
                // Emoji are not drawn here; the entry records the position and size where the
                // image is painted later, in drawEmojiImages.
                EmojiCacheEntry eci =
                        EmojiCacheEntry.Companion.createEntry(this.context, iStr, textSize, Color.BLACK, left, toPdfY(textY));
                // When no entry is created, nothing is queued and the cursor does not move.
                if (eci != null) {
                    emojiImages.add(eci);
                    left += eci.getWidth();
                }
                Log.d("Pdf Emoji Test", "Store Text Image:" + iStr);
            }
        }
    }

    /**
     * 書式化された文字幅を取得
     * @param text 対象文字列
     * @param fontSize 文字サイズ
     * @return 0<=width の実数
     */
    private float measureText(String text, float fontSize, Paint paint) {
        float width = 0f;
        for (String iStr : splitCharacters(text)) {
            // This uses the same per-cluster split as drawTextLine; emoji widths come from
            // EmojiTextHelper using the given paint.
            if (isPlainText(iStr)) { //絵文字を含まない文字
                width += (hPdfTextWidth(iStr) * fontSize / 1000.0f);
                Log.d("Pdf Emoji Test", "has glyph:" + iStr);
            } else { //絵文字
                width += EmojiTextHelper.measureEmojiWidth(iStr, paint);
                Log.d("Pdf Emoji Test", "not have glyph:" + iStr);
            }
        }
        Log.d("Pdf Emoji Test", "Text Width(" + text + ") : " + width);
        return width;
    }

    /**
     * 標準の書式化文字列かどうかを検査
     * @param text 対象文字列
     * @return true: 標準の書式化文字列 / false: 絵文字含めてそれ以外
     */
    private boolean isPlainText(String text) {
        int[][] targetRanges = {
                {0x1F600, 0x1F64F}, // 絵文字の範囲
                {0x1F300, 0x1F5FF},
                {0x1F680, 0x1F6FF},
                {0x2600, 0x26FF},
                {0x2700, 0x27BF},
                {0xFE00, 0xFE0F},
                {0x1F900, 0x1F9FF},
        };

        // One code point in any range makes the whole cluster non-plain; because FE00–FE0F is
        // included, a symbol followed by a variation selector is treated as emoji.
        for (int i = 0; i < text.length(); i++) {
            int codePoint = text.codePointAt(i);
            for (int[] range : targetRanges) {
                if (codePoint >= range[0] && codePoint <= range[1]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 指定幅に収まる文字数を取得
     * @param text 対象文字列
     * @param maxWidth 最大幅
     * @param fontSize 文字サイズ
     * @return 収まる部分の文字列長
     */
    @Override
    public  int countFittingChars(String text, float maxWidth, float fontSize) {
        final Paint paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        float width = 0f;
        String ret = "";

        for (String iStr : splitCharacters(text)) {
            if (isPlainText(iStr)) { //絵文字を含まない文字
                width += (hPdfTextWidth(iStr) * fontSize / 1000.0f);
                Log.d("Pdf Emoji Test", "has glyph:" + iStr);
            } else { //絵文字
                width += EmojiTextHelper.measureEmojiWidth(iStr, paint);
                Log.d("Pdf Emoji Test", "not have glyph:" + iStr);
            }
            // The comparison is strict: with maxWidth 12 and clusters 5 wide, the running widths 5
            // and 10 are kept and 15 stops the loop, so two clusters fit.
            if (width < maxWidth) {
                ret += iStr;
            } else {
                break;
            }
        }
        // The length is in UTF-16 units, so a cluster stored as a surrogate pair counts as 2.
        return ret.length();
    }

    @Override
    public  void setFont(String font) {
        super.setFont(font);
    }

    /**
     * 文字の開始
     */
    @Override
    public void beginText() {
        super.beginText();
        // Drops images left over from an earlier span, so endText paints only this span's emoji.
        emojiImages.clear();
    }

    /**
     * 文字の終了
     */
    @Override
    public void endText() {
        super.endText();
        drawEmojiImages();
    }

    @Override
    public void setFontSize(float size) {
        super.setFontSize(size);
        // Kept so that drawTextLine measures and places emoji at the current size.
        textSize = size;
    }

    /** 文字幅の取得 */
    @Override
    public float measureTextWidth(String text, float fontSize) {
        final Paint paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        return measureText(text, fontSize, paint);
    }

    @Override
    public void beginDocument() {
        super.beginDocument();

        //　絵文字キャッシュを掃除する
        EmojiCacheEntry.Companion.clearCache(context);
    }

    public EmojiTextRenderer(Context context) {
        super();
        this.context = context;
    }
}
