/*
 * Draws newline-separated text inside a rectangle, centering the whole block vertically and
 * aligning each line left, right or centered horizontally.
 */
package app.common

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * 複数行テキスト描画
 */
abstract class TextDrawer {

    enum class TextAlignment {
        LEFT, RIGHT, CENTER
    }

    companion object {
        @JvmStatic
        fun drawMultilineText(
            canvas: Canvas,
            text: String,
            rectF: RectF,
            paint: Paint,
            alignment: TextAlignment,
            spacing: Float
        ) {
            val lines = text.split("\n")
            val height = paint.textSize

            // Line height is paint.textSize and y is a baseline: with rect top 0, height 100, size
            // 20, spacing 5 and three lines the block is 70 tall, so baselines land at 35, 60 and
            // 85.
            var y = (rectF.height() - (height * lines.size + spacing * (lines.size - 1))) / 2f +
                rectF.top + height

            for (line in lines) {
                val textWidth = paint.measureText(line)
                val x = when (alignment) {
                    TextAlignment.LEFT -> rectF.left
                    TextAlignment.RIGHT -> rectF.right - textWidth
                    TextAlignment.CENTER -> (rectF.width() - textWidth) / 2 + rectF.left
                }
                canvas.drawText(line, x, y, paint)
                y += height + spacing
            }
        }
    }
}
