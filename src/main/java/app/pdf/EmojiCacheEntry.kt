/*
 * Renders emoji text into PNG bitmaps in the app cache directory and returns an entry giving the
 * image file path and the box it should fill. createEntry measures the text at the requested size,
 * reuses an existing file whose name is built from the text and size, or otherwise draws the text
 * at three times that size and writes it. clearCache deletes every cache file starting with
 * "emoji-", the prefix createEntry uses. The entry's y is the top of the box, derived from the
 * baseline y passed in.
 */
package app.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.roundToInt

/**
 * width and height are at the requested text size, not the bitmap's pixel size; x and y are the
 * top-left corner.
 */
class EmojiCacheEntry(
    val filePath: String,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float
) {

    companion object {


        /**
         * Returns quietly when the cache directory is missing or cannot be listed.
         */
        fun clearCache(context: Context) {

            val cacheDir = context.cacheDir
            if (!cacheDir.exists()) {
                return
            }

            val files = cacheDir.listFiles()
            if (files == null) {
                return
            }

            for (file in files) {
                if (file.name.startsWith("emoji-")) {
                    file.delete()
                }
            }

        }

        /**
         * 絵文字の画像データを作成して返す
         */
        fun createEntry(
            context: Context,
            text: String,
            textSize: Float,
            color: Int,
            x: Float,
            y: Float
        ): EmojiCacheEntry? {

            // An empty string throws IllegalStateException.
            if (text.length <= 0) {
                error("Check failed.")
            }

            val textPaint = TextPaint()
            textPaint.isAntiAlias = true
            textPaint.style = Paint.Style.FILL
            textPaint.textSize = textSize
            textPaint.color = color

            // サイズはfontMetricsから求める
            val fontMetrics = textPaint.fontMetrics
            val descent = fontMetrics.descent
            val ascent = fontMetrics.ascent

            val width = EmojiTextHelper.measureEmojiWidth(text, textPaint)
            // ascent is negative, so with ascent -30 and descent 8 the height is 38.
            val height = descent - ascent
            // The size is part of the key, so the same text at 12.0 and 14.0 gives two separate
            // files.
            val fileName = "emoji-$text-$textSize.png"
            val path = File(context.cacheDir, fileName).path

            // キャッシュの場合
            if (hasCachedFile(context, fileName)) {
                // ベースラインのyを上端の位置に直す
                return EmojiCacheEntry(path, x, y + descent - height, width, height)
            }

            // 3倍の大きさで描画する。その横幅
            textPaint.textSize = textSize * 3
            // 大きめの場合の画像データを作る
            val bitmapWidth = EmojiTextHelper.measureEmojiWidth(text, textPaint).roundToInt()
            // The bitmap uses metrics at triple size, so it has about three times the pixels of
            // the entry box and is drawn scaled down.
            val extFontMetrics = textPaint.fontMetrics
            val bitmapHeight = (extFontMetrics.descent - extFontMetrics.ascent).roundToInt()
            // Returns null when either dimension rounds to 0.
            if (bitmapWidth <= 0 || bitmapHeight <= 0) {
                return null
            }
            val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            EmojiTextHelper.drawEmojiText(text, canvas, textPaint)
            // 保存する
            try {
                // Write errors are only printed, and the entry is still returned with this path.
                val stream = FileOutputStream(File(path))
                bitmap.compress(Bitmap.CompressFormat.PNG,100, stream)
                stream.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // y + descent - height equals y + ascent; with y 100, descent 8 and height 38 the top
            // is 70.
            return EmojiCacheEntry(path, x, y + descent - height, width, height)
        }


        /**
         * Matches the exact file name; if the listing returns null, this reports no cached file.
         */
        private fun hasCachedFile(context: Context, name: String): Boolean {
            val files = context.cacheDir.listFiles { file -> file.name == name }
            return files?.let { !it.isEmpty() } ?: false
        }
    }

}
