/*
 * Measures and draws a single line of text through EmojiCompat, so that emoji appear as EmojiSpan
 * glyphs on a Canvas. When processing yields no spans, both methods fall back to plain Paint text.
 * They share the same load-then-collect-spans path, and drawing places the text so that its ascent
 * touches y = 0.
 */
package app.pdf

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Spanned
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.EmojiSpan
import kotlin.math.roundToInt

object EmojiTextHelper {
    /**
     * Returns null unless EmojiCompat reports loadState 1 and process() yields a Spanned, which
     * sends callers to the plain-text fallback.
     */
    private fun loadEmojiText(text: String): Spanned? {
        val emojiCompat = EmojiCompat.get()
        val emojiText = if (emojiCompat.loadState == 1) {
            emojiCompat.process(text)
        } else {
            null
        }
        return emojiText as? Spanned
    }

    private fun getEmojiSpans(emojiText: Spanned): Array<EmojiSpan> {
        return emojiText.getSpans(0, emojiText.length, EmojiSpan::class.java)
    }

    /**
     * With spans present, the result is only the sum of each EmojiSpan's getSize; otherwise it is
     * measureText of the whole string.
     */
    @JvmStatic
    fun measureEmojiWidth(text: String, paint: Paint): Float {
        val emojiText = loadEmojiText(text)
        val spans = emojiText?.let { getEmojiSpans(it) }

        if (emojiText != null && spans != null && spans.isNotEmpty()) {
            var firstLineTop = 0
            for (i in spans) {
                firstLineTop += i.getSize(
                    paint,
                    emojiText,
                    emojiText.getSpanStart(i),
                    emojiText.getSpanEnd(i),
                    paint.fontMetricsInt
                )
            }
            return firstLineTop.toFloat()
        }
        return paint.measureText(text)
    }

    fun drawEmojiText(text: String, canvas: Canvas, paint: Paint) {
        val emojiText = loadEmojiText(text)
        val spans = emojiText?.let { getEmojiSpans(it) }

        if (emojiText != null && spans != null && spans.isNotEmpty()) {
            // The baseline sits at the rounded negative ascent: for ascent -12.4 and top -14.2,
            // the baseline is 12 and the top is 12 - 14 = -2.
            val firstLineBottom = -paint.fontMetrics.ascent.roundToInt()
            var x = 0.0f

            for (i in spans.indices) {
                spans[i].draw(
                    canvas,
                    emojiText,
                    emojiText.getSpanStart(spans[i]),
                    emojiText.getSpanEnd(spans[i]),
                    x,
                    firstLineBottom + paint.fontMetrics.top.roundToInt(),
                    firstLineBottom,
                    firstLineBottom + paint.fontMetrics.bottom.roundToInt(),
                    paint
                )
                // Each span advances x by its own measured width, matching measureEmojiWidth's
                // total.
                x += spans[i].getSize(paint, emojiText, emojiText.getSpanStart(spans[i]), emojiText.getSpanEnd(spans[i]), paint.fontMetricsInt).toFloat()
            }
        } else {
            canvas.drawText(text, 0.0f, -paint.fontMetrics.ascent, paint)
        }
    }
}
