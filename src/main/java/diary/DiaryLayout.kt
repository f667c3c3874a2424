/*
 * Draws one PDF page by stacking DiaryEntryPage elements top to bottom at the page width inside
 * the left margins. Each element gets bounds from its own measureHeight and is then drawn, and the
 * header step draws nothing.
 */
package diary

import android.content.Context
import android.graphics.RectF
import android.util.SizeF
import app.model.Baby
import app.pdf.BasePageRenderer

class DiaryLayout(
    context: Context,
    private val baby: Baby,
    private val diaryViews: ArrayList<DiaryEntryPage>,
    private val showHeader: Boolean
) : BasePageRenderer(context) {

    companion object {
        val defaultSize: SizeF = SizeF(128f, 22f)
    }

    /**
     * 日記エントリを描画する
     */
    private fun layoutDiaries() {
        // 日記エントリは縦に順番に並べる
        val marginX: Float = leftMargin
        val width: Float = pageBounds.width() - leftMargin * 2
        // Entries start 16 below topMargin and are separated by 15.
        val marginY: Float = topMargin + 16
        var y: Float = marginY

        for (view in diaryViews) {
            val h = view.measureHeight()
            view.bounds = RectF(marginX, y, marginX + width, y + h)
            view.draw()
            y += h + 15f
        }
    }

    /**
     * ヘッダー用. 現在は何も描画しない
     */
    private fun drawDate() {
    }

    override fun draw() {
        if (showHeader) {
            drawDate()
        }
        layoutDiaries()
    }

}
