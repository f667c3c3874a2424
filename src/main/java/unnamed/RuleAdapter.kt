package unnamed

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso

/** A row of a RuleAdapter list: it makes its own view and shows its values on it. */
abstract class RuleItem {
    abstract fun createView(parent: ViewGroup): View
    abstract fun bind(view: View)
}

/**
 * A section's header, an empty title being a gap between sections ([kind] 0), or a block of a
 * procedure's section: [kind] 1 text, 2 an image URL, 3 a Markdown table.
 */
class HeaderItem(val title: String, val kind: Int, val selectable: Boolean = true) : RuleItem() {
    override fun createView(parent: ViewGroup): View = (if (kind == 2) ImageView(parent.context) else TextView(parent.context)).apply {
        val pad = (8 * resources.displayMetrics.density).toInt()
        if (kind == 0) setPadding(pad * 2, pad, pad * 2, if (title.isEmpty()) 0 else pad / 2)
        else setPadding(pad * 3 / 2, pad * 3 / 4, pad * 3 / 2, pad * 3 / 4)
    }

    override fun bind(view: View) {
        if (view is ImageView) {
            Picasso.get().load(title).into(view)
            return
        }
        (view as TextView).text = if (kind == 0) title else title.trimEnd()
        if (kind == 3) view.typeface = Typeface.MONOSPACE
        if (kind != 0) view.setTextIsSelectable(selectable)
    }
}

/** A header and its rows; refresh() shows changed rows. */
class ItemSection(val header: HeaderItem? = null) {
    val items = mutableListOf<RuleItem>()
    var adapter: RuleAdapter? = null

    fun add(item: RuleItem) {
        items.add(item)
    }

    fun clear() = items.clear()

    fun update(newItems: List<RuleItem>) {
        items.clear()
        items.addAll(newItems)
        refresh()
    }

    fun refresh() {
        adapter?.rebuild()
    }

    fun notifyChanged() = refresh()

    fun rows(): List<RuleItem> = listOfNotNull(header) + items
}

/** Shows sections of rows in one list. */
class RuleAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var sections: List<ItemSection> = listOf()
    private var rows: List<RuleItem> = listOf()
    private val types = HashMap<Int, RuleItem>()

    private val added = ItemSection()

    fun addSections(list: List<ItemSection>) = update(sections + list)

    /** Appends a row at the end of the list. */
    fun add(item: RuleItem) {
        if (added !in sections) update(sections + added)
        added.add(item)
        rebuild()
    }

    fun update(list: List<ItemSection>) {
        sections = list
        list.forEach { it.adapter = this }
        rebuild()
    }

    fun rebuild() {
        rows = sections.flatMap { it.rows() }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int {
        val item = rows[position]
        val type = System.identityHashCode(item)
        types[type] = item
        return type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(types.getValue(viewType).createView(parent)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = rows[position].bind(holder.itemView)
}

/** A thin gap under each row. */
open class ItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val gap = context.resources.displayMetrics.density.toInt().coerceAtLeast(1)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, gap)
    }
}

class EditItemDecoration(context: Context) : ItemDecoration(context)

class SectionItemDecoration(context: Context) : ItemDecoration(context)
