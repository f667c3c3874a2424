/*
 * Shows search results as an expandable list with one group per year-month section and one child
 * row per matching event. The rows draw from a single RealmResults. Each section's child positions
 * are offset by its startIndex to find an event, and eventAt, getChild, getChildId and
 * getChildView all use that same arithmetic. View holders are cached in view tags and rebound on
 * every call. Binding a row reads its thumbnail at once, or starts an async load that the holder's
 * photoKey guards. For vaccine events in Japanese it also builds a two-column block of
 * vaccinations. Taps on a row's date block go to the registered OnChildClickListener.
 */
package app.search

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.common.DateUtils
import app.common.IconThemeManager
import app.common.Localizer
import app.image.ImageFiles
import app.image.ImageLoader
import app.model.BabyEvent
import app.model.EventType
import app.model.VaccineGroup
import io.realm.RealmResults
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.search.SearchActivity
import jp.co.mivavio.piyolog.util.RoundImageView

// 検索結果のイベントを年月ごとのグループで表示する ExpandableListAdapter
class SearchEventExpandableAdapter(
    private val events: RealmResults<BabyEvent>,
    private val sections: List<SearchSection>,
    private val query: String
) : BaseExpandableListAdapter() {

    /**
     * Fired when the date block of a child row is tapped; it gets list positions, which eventAt
     * turns back into an event.
     */
    interface OnChildClickListener { fun onChildClick(groupPosition: Int, childPosition: Int) }
    private var listener: OnChildClickListener? = null

    fun setOnChildClickListener(cb: OnChildClickListener?) { listener = cb }

    /**
     * Adds the section's startIndex to childPosition, so each section must cover a contiguous run
     * of events in result order; e.g. startIndex 12 and childPosition 3 read events[15].
     */
    fun eventAt(groupPosition: Int, childPosition: Int): BabyEvent = events[sections[groupPosition].startIndex + childPosition]

    // region GroupViewHolder

    inner class GroupViewHolder {
        var dateTextView: android.widget.TextView? = null

        /**
         * The header shows only the section's year and month, formatted through Localizer.
         */
        fun bind(section: SearchSection) {
            dateTextView?.text = Localizer.getInstance().formatYearMonth(section.year, section.month)
        }
    }

    // endregion

    // region ChildViewHolder

    inner class ChildViewHolder {
        var dateView: View? = null // 日付ブロック（クリック判定用）
        var dayLabel: android.widget.TextView? = null // 月ごとの "1", "2" 等
        var weekdayLabel: android.widget.TextView? = null // "(月)" 等
        var timeView: android.widget.TextView? = null
        var summaryView: android.widget.TextView? = null
        var memoView: android.widget.TextView? = null
        var detailImageView: android.widget.ImageView? = null
        var photoView: RoundImageView? = null
        /**
         * Holds the name of the image file last requested for this holder; the async load callback
         * compares against it and drops results for a file this row no longer shows.
         */
        var photoKey : String? = null
        /**
         * Holds the vaccine rows; bind empties it and rebuilds them every time.
         */
        var optionLayout: android.widget.FrameLayout? = null

        /**
         * Builds one row: a 7dp icon from the group's largeIconResId, and the type name at 10sp
         * placed 4dp to its right. Sizes in dp become pixels by multiplying by density, e.g. 7dp
         * at density 3 gives 21px.
         */
        private fun createVaccineView(context: Context, vaccineGroup: VaccineGroup): View {
            val density = context.resources.displayMetrics.density
            val vaccineLayout = LinearLayout(context)
            @Suppress("UNUSED_VARIABLE")
            val containerLayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (14 * density).toInt()
            )
            vaccineLayout.orientation = LinearLayout.HORIZONTAL
            vaccineLayout.gravity = android.view.Gravity.CENTER_VERTICAL
            val iconImageView = ImageView(context)
            val iconLayoutParams = LinearLayout.LayoutParams((7 * density).toInt(), (7 * density).toInt())
            iconImageView.layoutParams = iconLayoutParams
            iconImageView.setImageResource(vaccineGroup.largeIconResId)
            val typeNameTextView = TextView(context)
            val typeNameLayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            typeNameLayoutParams.marginStart = (4 * density).toInt()
            typeNameTextView.layoutParams = typeNameLayoutParams
            typeNameTextView.text = vaccineGroup.typeName
            typeNameTextView.textSize = 10f
            typeNameTextView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.brown_white
                )
            )
            vaccineLayout.addView(iconImageView)
            vaccineLayout.addView(typeNameTextView)
            return vaccineLayout
        }

        /**
         * Returns without adding anything when the vaccine metadata is null or has no
         * vaccinations; otherwise it adds a fixed-width block with two equal columns to layout.
         */
        private fun showVaccines(layout: android.widget.FrameLayout, event: BabyEvent) {
            val vaccineMeta = event.vaccine
            if (vaccineMeta == null) {
                android.util.Log.d("vaccine", "no vaccine meta")
                return
            }
            if (vaccineMeta.vaccinations.isEmpty()) {
                android.util.Log.d("vaccine", "no vaccination")
                return
            }
            val density = layout.resources.displayMetrics.density
            // This value is in dp; at density 2 the block is 300px wide, and each column, with
            // width 0 and weight 1, takes half of it.
            val vaccineContainerMaxWidth = 150
            val innerContainer = LinearLayout(layout.context)
            val innerContainerLayoutParams = android.widget.FrameLayout.LayoutParams(
                (vaccineContainerMaxWidth * density).toInt(),
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
            )
            innerContainer.layoutParams = innerContainerLayoutParams
            innerContainer.orientation = LinearLayout.HORIZONTAL
            layout.addView(innerContainer)
            val leftLayout = LinearLayout(layout.context)
            val leftLayoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            leftLayoutParams.weight = 1f
            leftLayout.layoutParams = leftLayoutParams
            leftLayout.orientation = LinearLayout.VERTICAL
            val rightLayout = LinearLayout(layout.context)
            val rightLayoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            rightLayoutParams.weight = 1f
            rightLayout.layoutParams = rightLayoutParams
            rightLayout.orientation = LinearLayout.VERTICAL
            val vaccineGroups = vaccineMeta.vaccinations
            // Index 0, 2, 4 go left and 1, 3 go right, so with an odd count the left column holds
            // one more row.
            for (i in vaccineGroups.indices) {
                val vaccinationInfo = vaccineGroups[i].group
                val vaccineView = createVaccineView(layout.context, vaccinationInfo)
                // 左右の列に交互に並べる
                if (i % 2 == 0) {
                    leftLayout.addView(vaccineView)
                } else {
                    rightLayout.addView(vaccineView)
                }
            }
            innerContainer.addView(leftLayout)
            innerContainer.addView(rightLayout)
            // Visibility is set here because an earlier bind of this recycled view may have set it
            // GONE.
            layout.visibility = View.VISIBLE
        }

        /**
         * Fills every view from the event. Holders are reused across events, so each branch sets
         * visibility both ways to leave nothing from the previous event.
         */
        fun bind(context: Context, event: BabyEvent, query: String) {
            // 日付表示
            val cal = java.util.Calendar.getInstance()
            cal.time = event.dateTime2Date
            val day = cal.get(java.util.Calendar.DAY_OF_MONTH)
            val weekdayInt = cal.get(java.util.Calendar.DAY_OF_WEEK)
            val weekdayString = context.getString(DateUtils.Weekday.fromCalendarDay(weekdayInt).labelRes)
            dayLabel?.text = String.format("%d", day)
            // A label shorter than two characters is wrapped: a one-character label "月" becomes
            // "(月)", while "Mon" stays as it is.
            weekdayLabel?.text = if (weekdayString.length < 2) "($weekdayString)" else weekdayString
            // 時刻
            timeView?.text = Localizer.getInstance().formatTime(event.hourPart, event.minutePart)
            // タイトル
            summaryView?.text = event.displayText
            // メモ
            val matchColor = ContextCompat.getColor(context, R.color.search_match_color)
            // Matches of query in the memo get search_match_color through
            // SearchActivity.highlightQuery.
            memoView?.text = SearchActivity.highlightQuery(event.memo, query, matchColor)
            if (event.memo.isNotEmpty()) memoView?.visibility = View.VISIBLE else memoView?.visibility = View.GONE
            // アイコン
            detailImageView?.setImageResource(IconThemeManager.instance.getEventDrawableId(context, event.eventType))
            // 写真
            if (event.hasImage()) {
                photoView?.visibility = View.VISIBLE
                // Only the first of imageUrlParts is shown, and its name is stored in photoKey
                // before any async work starts.
                val imageFileName = event.imageUrlParts[0]
                photoKey = imageFileName
                val thumbFileName = ImageFiles.thumbnailName(imageFileName)
                // The thumbnail is read synchronously; only when it is missing is the placeholder
                // shown and the full image requested.
                val thumb = ImageFiles.loadBitmap(context, thumbFileName)
                if (thumb != null) {
                    photoView?.setImageBitmap(thumb)
                } else {
                    photoView?.setImageResource(R.drawable.image_placeholder)
                    ImageLoader.getInstance().load(imageFileName, object : ImageLoader.ImageLoadListener {
                        override fun onImageLoaded(url: String, bitmap: Bitmap?) {
                            // By the time the load finishes, the holder may have been rebound to
                            // another event, so results for other files are ignored.
                            if (url != photoKey) {
                                android.util.Log.d("PiyoLogImageLoader","different url")
                                return
                            }
                            if (bitmap == null) {
                                android.util.Log.d("PiyoLogImageLoader","no bitmap")
                                return
                            }
                            // The loaded bitmap is not displayed; the thumbnail file is read
                            // again, so the row updates only if that file now exists.
                            val maybeThumb = ImageFiles.loadBitmap(context, thumbFileName)
                            if (maybeThumb != null) {
                                photoView?.setImageBitmap(maybeThumb)
                            } else {
                                android.util.Log.d("PiyoLogImageLoader","no thumb")
                            }
                        }
                        // On failure the placeholder stays in place.
                        override fun onImageLoadFailed(url: String) {}
                    })
                }
            } else {
                photoView?.visibility = View.GONE
            }
            // ワクチン
            optionLayout?.removeAllViews()
            // Vaccine rows appear only for VACCINE events when Localizer reports Japanese.
            // optionLayout is cleared just before this, so rows from a reused view never pile up.
            if (event.eventType == EventType.VACCINE && Localizer.getInstance().isJapanese) {
                optionLayout?.let { showVaccines(it, event) }
            } else {
                optionLayout?.visibility = View.GONE
            }
        }
    }

    // endregion

    override fun getChild(groupPosition: Int, childPosition: Int): Any = sections[groupPosition].startIndex + childPosition

    /**
     * getChild returns this same absolute index into events, not the event. The id shifts whenever
     * sections shift, which agrees with hasStableIds returning false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = (sections[groupPosition].startIndex + childPosition).toLong()

    /**
     * On first use it inflates cell_search_event and stores the holder in the view tag; a convert
     * view reuses its cached holder.
     */
    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        val holder: ChildViewHolder
        if (view == null) {
            val layoutInflater = LayoutInflater.from(parent?.context)
            view = layoutInflater.inflate(R.layout.cell_search_event, parent, false)
            holder = ChildViewHolder()
            holder.dateView = view.findViewById(R.id.date_view)
            holder.dayLabel = view.findViewById(R.id.date_label)
            holder.weekdayLabel = view.findViewById(R.id.weekday_label)
            holder.timeView = view.findViewById(R.id.time_text_view)
            holder.summaryView = view.findViewById(R.id.summary_text_view)
            holder.memoView = view.findViewById(R.id.memo_text_view)
            holder.detailImageView = view.findViewById(R.id.detail_image_view)
            holder.photoView = view.findViewById(R.id.photo_view)
            holder.optionLayout = view.findViewById(R.id.option_layout)

            view.tag = holder
        } else {
            holder = view.tag as ChildViewHolder
        }
        // 日付ブロックのクリックを子項目のクリックとして通知する
        holder.dateView?.setOnClickListener { listener?.onChildClick(groupPosition, childPosition) }
        // The date block's click listener, set just above, is replaced on each call, so a reused
        // view reports this row's positions. The index arithmetic matches eventAt.
        val adapterStartIndex = sections[groupPosition].startIndex
        val adapterPos = adapterStartIndex + childPosition
        val event: BabyEvent? = events[adapterPos]
        // Binding is skipped when parent or event is null, and the view is returned with whatever
        // it showed before.
        if (parent != null && event != null) {
            holder.bind(parent.context, event, query)
        }
        return view!!
    }

    /**
     * The section's count sets how many rows follow its startIndex.
     */
    override fun getChildrenCount(groupPosition: Int): Int = sections[groupPosition].count

    override fun getGroup(groupPosition: Int): Any = sections[groupPosition]

    override fun getGroupCount(): Int = sections.size

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    /**
     * Uses the same holder caching as getChildView, with cell_search_header.
     */
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        val holder: GroupViewHolder
        if (view == null) {
            val layoutInflater = LayoutInflater.from(parent?.context)
            view = layoutInflater.inflate(R.layout.cell_search_header, parent, false)
            holder = GroupViewHolder()
            holder.dateTextView = view.findViewById(R.id.date_text_view)
            view.tag = holder
        } else {
            holder = view.tag as GroupViewHolder
        }
        holder.bind(sections[groupPosition])
        return view!!
    }

    /**
     * Group and child ids are both derived from positions, so they are reported as unstable.
     */
    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true
}
