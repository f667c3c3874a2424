/*
 * Flattens an ordered list of sections into one list for a ListView-style adapter. Every section
 * takes its rows plus two positions: a header before them and a footer after them. getIndexPath
 * turns a flat position back into a section index and row, which getView, isEnabled and
 * onItemClick then use to call into that section. Sections keep the order they were added in, and
 * none of the mutators here calls notifyDataSetChanged.
 */
package app.brabetia

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import app.brabetia.Section.SectionType

class SectionAdapter : BaseAdapter() {
    fun addSection(section: Section) {
        sections.add(section)
    }

    fun clearSections() {
        sections.clear()
    }

    /**
     * Returns the first section of that type in list order, or null when none matches.
     */
    fun findSection(sectionType: SectionType): Section? {
        for (section in sections) {
            if (section.getSectionType() == sectionType) {
                return section
            }
        }
        return null
    }

    /**
     * Header and footer positions carry row -1 and are ignored, so only real rows reach
     * onRowSelected.
     */
    fun onItemClick(position: Int) {
        val indexPath = getIndexPath(position)
        if (indexPath.getRow() < 0) {
            return
        }
        val section = sections[indexPath.getSection()]
        section.onRowSelected(indexPath.getRow())
    }

    /**
     * Returns the flat position of the first matching section's header. With sections of 1 and 3
     * rows, the second one starts at 1 + 2 = 3. An absent type also yields 0, the same value as
     * the first section.
     */
    fun getSectionOffset(sectionType: SectionType): Int {
        var offset = 0
        for (section in sections) {
            if (section.getSectionType() == sectionType) {
                return offset
            }
            offset += section.getRowCount() + 2
        }
        return 0
    }

    /**
     * Example: sections of 1 and 3 rows give 4 rows plus 2 × 2 header and footer positions, 8 in
     * all.
     */
    override fun getCount(): Int {
        var count = 0
        for (section in sections) {
            count += section.getRowCount()
        }
        count += sections.size * 2
        return count
    }

    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, cellView: View?, parent: ViewGroup?): View {
        val indexPath = getIndexPath(position)
        val section = sections[indexPath.getSection()]
        if (indexPath.isHeader()) {
            return section.createHeader(parent)
        }

        if (indexPath.isFooter()) {
            return section.createFooter(parent)
        }

        return section.getRowView(indexPath.getRow(), cellView, parent)
    }

    /**
     * Removes every section of that type, not only the first.
     */
    fun removeSections(sectionType: SectionType) {
        sections.removeIf { section: Section -> matchesSection(sectionType, section) }
    }

    override fun isEnabled(position: Int): Boolean {
        val indexPath = getIndexPath(position)
        if (indexPath.isHeader() || indexPath.isFooter()) {
            return false
        }

        if (indexPath.getRow() < 0) {
            return false
        }

        val section = sections[indexPath.getSection()]
        return section.isRowEnabled(indexPath.getRow())
    }

    private val sections: MutableList<Section> = ArrayList()
    private fun matchesSection(sectionType: SectionType, section: Section): Boolean {
        return section.getSectionType() == sectionType
    }

    // Each section occupies a header position, its rows and a footer position;
    // header and footer get row -1.
    private fun getIndexPath(position: Int): IndexPath {
        val path = IndexPath()
        var remaining = position
        // Example with sections of 1 and 3 rows: position 4 skips the first section's 3 positions
        // and leaves 1 in the second, which maps to section 1, row 0. Position 7 leaves 4, which
        // equals 3 + 1, so it is that section's footer.
        for (i in sections.indices) {
            val section = sections[i]
            val sectionTotal = section.getRowCount() + 2
            if (remaining >= sectionTotal) {
                remaining -= sectionTotal
                continue
            }
            path.setSection(i)
            if (remaining == 0) {
                path.setHeader(true)
                path.setRow(-1)
                break
            }
            if (remaining == section.getRowCount() + 1) {
                path.setFooter(true)
                path.setRow(-1)
                break
            }
            path.setRow(remaining - 1)
            break
        }
        return path
    }

    private class IndexPath {
        private var section = 0
        private var row = 0
        private var footer = false
        private var header = false
        fun getSection(): Int {
            return section
        }

        fun setSection(section: Int) {
            this.section = section
        }

        fun getRow(): Int {
            return row
        }

        fun setRow(row: Int) {
            this.row = row
        }

        fun isFooter(): Boolean {
            return footer
        }

        fun setFooter(footer: Boolean) {
            this.footer = footer
        }

        fun isHeader(): Boolean {
            return header
        }

        fun setHeader(header: Boolean) {
            this.header = header
        }
    }
}
