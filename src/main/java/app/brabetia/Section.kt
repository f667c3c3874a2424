/*
 * Base type for the blocks that a SectionAdapter stacks into one list. Each subclass reports its
 * type and row count and builds its header, rows and footer, while the adapter maps list positions
 * onto them. By default rows are selectable and ignore taps unless a subclass overrides that. The
 * shared helpers inflate the common header and footer layouts, and fall back to a bare View when
 * there is no parent to take a context from.
 */
package app.brabetia

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.co.mivavio.piyolog.R

abstract class Section internal constructor() {
    enum class SectionType {
        DAILY_SUMMARY, EVENT, NEXT_NURSING, AD, REMOVE_AD, DIARY, REGISTER_BIRTHDAY, INFO, UBIE, BLANK
    }

    abstract fun getSectionType(): SectionType
    abstract fun getRowCount(): Int
    abstract fun createHeader(parent: ViewGroup?): View
    abstract fun getRowView(position: Int, cellView: View?, parent: ViewGroup?): View
    abstract fun createFooter(parent: ViewGroup?): View
    open fun onRowSelected(position: Int) {}
    open fun isRowEnabled(position: Int): Boolean {
        return true
    }

    fun createEmptyView(parent: ViewGroup?): View {
        return View(parent?.context)
    }

    fun inflateBasicHeader(parent: ViewGroup?): View {
        if (parent == null) return View(null)
        val inflater = LayoutInflater.from(parent.context)
        return inflater.inflate(R.layout.view_feed_basic_header, parent, false)
    }

    fun inflateNoSeparatorHeader(parent: ViewGroup?): View {
        if (parent == null) return View(null)
        val inflater = LayoutInflater.from(parent.context)
        return inflater.inflate(R.layout.view_feed_no_separator_header, parent, false)
    }

    fun inflateBasicFooter(parent: ViewGroup?): View {
        if (parent == null) return View(null)
        val inflater = LayoutInflater.from(parent.context)
        return inflater.inflate(R.layout.view_feed_basic_footer, parent, false)
    }
}
