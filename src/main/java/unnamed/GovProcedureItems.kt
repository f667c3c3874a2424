package unnamed

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.article.BlockType

/** A run of a procedure's text, table or image, in the order it is written. */
data class ContentBlock(val type: BlockType, val body: String)

/** Which part of a procedure a section belongs to. */
enum class SectionKind { OVERVIEW, TARGET, BENEFIT, PROCEDURE, CONTACT, LINK }

/** A section's title row; [style] 1 is a main section, 0 a sub-section. */
class SectionHeaderItem(val title: String, val kind: SectionKind, val style: Int) : RuleItem() {
    override fun createView(parent: ViewGroup): View = rowText(parent)

    override fun bind(view: View) {
        (view as TextView).text = title
        view.typeface = Typeface.DEFAULT_BOLD
        view.textSize = if (style == 1) 20f else 17f
    }
}

/** A link row that opens [url]. */
class LinkItem(val title: String, val url: String) : RuleItem() {
    override fun createView(parent: ViewGroup): View = rowText(parent)

    override fun bind(view: View) {
        (view as TextView).text = title.ifEmpty { url }
        view.setTextColor(0xFF1E88E5.toInt())
        view.setOnClickListener { it.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }
}

private fun rowText(parent: ViewGroup): TextView = TextView(parent.context).apply {
    val pad = (12 * resources.displayMetrics.density).toInt()
    setPadding(pad, pad / 2, pad, pad / 2)
    textSize = 15f
}

object MarkdownNormalizer {
    /** Line breaks as \n, and no trailing spaces on a line. */
    fun normalize(content: String): String =
        content.replace("\r\n", "\n").replace('\r', '\n').lines().joinToString("\n") { it.trimEnd() }
}

object ErrorHelper {
    fun unreachable(): Nothing = throw IllegalStateException("unreachable")
}
