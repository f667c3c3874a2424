/*
 * Backs a two-level search result list: groups are SearchSection month headers and children are
 * diary entries taken from one flat RealmResults at section.startIndex + childPosition.
 * getChildView inflates or reuses a row, caches its subviews in a ChildViewHolder stored in the
 * view tag, wires the three listener properties and binds day, weekday, highlighted diary text and
 * the first photo. A photo is read from a local file when present; otherwise a placeholder is
 * shown and ImageLoader fetches it, with the callback checking photoUrl so a recycled row is not
 * given another entry's image. The listener properties are read only at click time, so they can be
 * assigned after the adapter is attached.
 */
package app.search

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.common.DateUtils
import app.common.Localizer
import app.image.ImageFiles
import app.image.ImageLoader
import app.model.DiaryEntry
import io.realm.RealmResults
import java.util.Calendar
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.search.SearchActivity
import jp.co.mivavio.piyolog.util.RoundImageView

class SearchDiaryExpandableAdapter(
    private val dayLogs: RealmResults<DiaryEntry>,
    private val sections: List<SearchSection>,
    private val query: String
) : BaseExpandableListAdapter() {

    var childClickListener: OnChildClickListener? = null
    var childActionListener: OnChildActionListener? = null
    var rowClickListener: OnRowClickListener? = null

    /**
     * Returns the absolute index into dayLogs, not the entry; a section with startIndex 10 and
     * childPosition 2 gives 12.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        val section = getGroup(groupPosition) as SearchSection
        return section.startIndex + childPosition
    }

    /**
     * Uses the same absolute index as the id; hasStableIds still reports false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return (getGroup(groupPosition) as SearchSection).startIndex.toLong() + childPosition
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val view: View
        val holder: ChildViewHolder
        // A new row looks its subviews up once and keeps them in the tag; a recycled row reuses
        // that holder.
        if (convertView == null) {
            val inflater = LayoutInflater.from(parent?.context)
            view = inflater.inflate(R.layout.cell_search_diary, parent, false)
            holder = ChildViewHolder().apply {
                cellView = view.findViewById(R.id.date_view)
                dateLabel = view.findViewById(R.id.date_label)
                weekdayLabel = view.findViewById(R.id.weekday_label)
                diaryText = view.findViewById(R.id.diary_text_view)
                photoView = view.findViewById(R.id.photo_view)
                cameraButton = view.findViewById(R.id.camera_button)
            }
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ChildViewHolder
        }

        // Click handlers are reassigned on every call so a recycled row reports its current group
        // and child positions.
        holder.cellView?.setOnClickListener {
            childClickListener?.onChildClick(groupPosition, childPosition)
        }
        holder.cameraButton?.setOnClickListener { v ->
            childActionListener?.onChildActionWithView(groupPosition, childPosition, v)
        }
        holder.photoView?.setOnClickListener {
            childActionListener?.onChildAction(groupPosition, childPosition)
        }
        // Taps on the row outside the cell, photo and camera views go to rowClickListener.
        view.setOnClickListener {
            rowClickListener?.onRowClick(groupPosition, childPosition)
        }

        // When parent is null or the lookup returns null, bind is skipped and a recycled row keeps
        // its previous contents.
        val dayLog = dayLogs[(getGroup(groupPosition) as SearchSection).startIndex + childPosition]
        if (parent != null && dayLog != null) {
            holder.bind(parent.context, dayLog, query)
        }

        return view
    }

    /**
     * startIndex + count must stay within dayLogs, since getChildView indexes dayLogs with every
     * child position up to count - 1.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        return (getGroup(groupPosition) as SearchSection).count
    }

    override fun getGroup(groupPosition: Int): Any {
        return sections[groupPosition]
    }

    override fun getGroupCount(): Int {
        return sections.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val view: View
        val holder: GroupViewHolder
        if (convertView == null) {
            val inflater = LayoutInflater.from(parent?.context)
            view = inflater.inflate(R.layout.cell_search_header, parent, false)
            holder = GroupViewHolder()
            holder.dateText = view.findViewById(R.id.date_text_view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as GroupViewHolder
        }
        holder.bind(sections[groupPosition])
        return view
    }

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    /**
     * Same index mapping as getChild, but returns the entry itself.
     */
    fun getDayLog(groupPosition: Int, childPosition: Int): DiaryEntry? {
        val offset = (getGroup(groupPosition) as SearchSection).startIndex
        return dayLogs[offset + childPosition]
    }

    inner class ChildViewHolder {
        var cellView: View? = null
        var dateLabel: TextView? = null
        var weekdayLabel: TextView? = null
        var diaryText: TextView? = null
        var photoView: RoundImageView? = null
        var cameraButton: ImageButton? = null
        /**
         * The URL this row last requested, compared in the loader callback to detect that the row
         * was rebound meanwhile.
         */
        var photoUrl: String? = null

        fun bind(context: Context, dayLog: DiaryEntry, query: String) {
            val calendar = Calendar.getInstance().apply { time = DateUtils.dateFromInt(dayLog.date) }
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val weekdayValue = calendar.get(Calendar.DAY_OF_WEEK)
            val weekdayStringId = DateUtils.Weekday.fromCalendarDay(weekdayValue).labelRes
            val weekdayString = context.getString(weekdayStringId)

            dateLabel?.text = String.format("%d", day)
            // A weekday label shorter than two characters is wrapped, so a one-character label "X"
            // shows as "(X)".
            weekdayLabel?.text = if (weekdayString.length < 2) "($weekdayString)" else weekdayString

            val color = ContextCompat.getColor(context, R.color.search_match_color)
            // The diary text is shown with matches of the query coloured in search_match_color.
            diaryText?.text = SearchActivity.highlightQuery(dayLog.diary, query, color)

            if (dayLog.hasImage()) {
                photoView?.visibility = View.VISIBLE
                cameraButton?.visibility = View.INVISIBLE
                // Only the first of the entry's image URLs is shown.
                val url = dayLog.splitImageUrls()[0]
                photoUrl = url
                val fileName = ImageFiles.fileNameOf(url)
                // A bitmap already in local files is used directly and no loader request is made.
                val existing = ImageFiles.loadBitmap(context, fileName)
                if (existing != null) {
                    photoView?.setImageBitmap(existing)
                } else {
                    photoView?.setImageResource(R.drawable.image_placeholder)
                    ImageLoader.getInstance().load(url, object : ImageLoader.ImageLoadListener {
                        // Failures are ignored, leaving the placeholder in place.
                        override fun onImageLoadFailed(url: String) {}

                        override fun onImageLoaded(url: String, bitmap: Bitmap?) {
                            val logTag = "PiyoLogImageLoader"
                            // The holder may have been recycled for another row meanwhile
                            val logMessage = when {
                                // A mismatch means the holder now shows another entry, so the
                                // result is dropped and only logged.
                                url != photoUrl -> "different url"
                                bitmap == null -> "no bitmap"
                                else -> {
                                    // On success the image is read again from local files rather
                                    // than using the passed bitmap; if that read fails, "no thumb"
                                    // is logged and the placeholder stays.
                                    val diskBitmap = ImageFiles.loadBitmap(context, fileName)
                                    if (diskBitmap != null) {
                                        photoView?.setImageBitmap(diskBitmap)
                                        // Returning here skips the log line for the success case.
                                        return
                                    }
                                    "no thumb"
                                }
                            }
                            Log.d(logTag, logMessage)
                        }
                    })
                }
            } else {
                // INVISIBLE keeps the photo's layout space while the camera button takes its
                // place.
                photoView?.visibility = View.INVISIBLE
                cameraButton?.visibility = View.VISIBLE
            }
        }
    }

    inner class GroupViewHolder {
        var dateText: TextView? = null

        fun bind(section: SearchSection) {
            // The header shows the section's year and month formatted by Localizer.
            dateText?.text = Localizer.getInstance().formatYearMonth(section.year, section.month)
        }
    }

    interface OnChildClickListener {
        fun onChildClick(groupPosition: Int, childPosition: Int)
    }

    interface OnRowClickListener {
        fun onRowClick(groupPosition: Int, childPosition: Int)
    }

    /**
     * onChildAction fires on a photo tap and onChildActionWithView on a camera button tap, passing
     * the tapped button.
     */
    interface OnChildActionListener {
        fun onChildAction(groupPosition: Int, childPosition: Int)
        fun onChildActionWithView(groupPosition: Int, childPosition: Int, view: View)
    }
}
