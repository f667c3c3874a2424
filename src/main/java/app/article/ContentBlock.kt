/*
 * Defines the display unit of an article, where each block builds its own views. The companion
 * factories map headings, subheadings and paragraphs to TextBlock styles and images to ImageBlock.
 */
package app.article

import android.content.Context
import android.view.View

abstract class ContentBlock {
    abstract fun buildViews(context: Context):ArrayList<View>

    companion object {
        fun heading(text: String?):ContentBlock { return TextBlock(BlockType.H1, text) }
        fun subheading(text: String?):ContentBlock { return TextBlock(BlockType.H2, text) }
        fun paragraph(text: String?):ContentBlock { return TextBlock(BlockType.P, text) }
        fun image(src: String):ContentBlock { return ImageBlock(src) }
    }
}
