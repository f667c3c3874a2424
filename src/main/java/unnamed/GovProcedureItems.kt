package unnamed

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.article.BlockType
import com.squareup.picasso.Picasso

/** A run of a procedure's text, table or image, in the order it is written. */
data class ContentBlock(val type: BlockType, val body: String)

/** Which part of a procedure a section belongs to. */
enum class SectionKind { OVERVIEW, TARGET, BENEFIT, PROCEDURE, CONTACT, LINK }

/** A section's title row; [style] 1 is a main section, 0 a sub-section. */
data class SectionHeaderItem(val title: String, val kind: SectionKind, val style: Int)

/** A block of a section: [type] 1 text, 2 an image URL, 3 a Markdown table. */
data class HeaderItem(val body: String, val type: Int, val selectable: Boolean = true)

/** A link row that opens [url]. */
data class LinkItem(val title: String, val url: String)

object MarkdownNormalizer {
    /** Line breaks as \n, and no trailing spaces on a line. */
    fun normalize(content: String): String =
        content.replace("\r\n", "\n").replace('\r', '\n').lines().joinToString("\n") { it.trimEnd() }
}

object ErrorHelper {
    fun unreachable(): Nothing = throw IllegalStateException("unreachable")
}

/** The rows of a procedure's detail: section titles, text, tables, images and links. */
class RuleAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<Any>()

    fun add(item: Any) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return if (item is HeaderItem && item.type == 2) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = if (viewType == 1) ImageView(parent.context) else TextView(parent.context)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val pad = (12 * parent.resources.displayMetrics.density).toInt()
        view.setPadding(pad, pad / 2, pad, pad / 2)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        if (view is ImageView) {
            Picasso.get().load((item as HeaderItem).body).into(view)
            return
        }
        val text = view as TextView
        text.setOnClickListener(null)
        text.typeface = Typeface.DEFAULT
        text.textSize = 15f
        when (item) {
            is SectionHeaderItem -> {
                text.text = item.title
                text.typeface = Typeface.DEFAULT_BOLD
                text.textSize = if (item.style == 1) 20f else 17f
            }
            is HeaderItem -> {
                text.text = item.body.trimEnd()
                if (item.type == 3) text.typeface = Typeface.MONOSPACE
                text.setTextIsSelectable(item.selectable)
            }
            is LinkItem -> {
                text.text = item.title.ifEmpty { item.url }
                text.setTextColor(0xFF1E88E5.toInt())
                text.setOnClickListener { it.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.url))) }
            }
        }
    }
}
