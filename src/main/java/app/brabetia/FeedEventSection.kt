/*
 * Supplies the rows of one event section of a list, one row per BabyEvent in a RealmResults, plus
 * a basic header and an empty-view footer. getRowView inflates a cell layout chosen by the
 * event_cell_size setting, wraps it in a ViewHolder and hands it to bindEvent, which fills in the
 * time, icon, summary, memo, photo, vaccine details and an elapsed-time label. Neighbouring rows
 * are compared by hourPart to shorten the time text and to hide the full divider. Thumbnail
 * loading goes to ImageLoader, and the elapsed-time check runs on an executor. Both report back
 * through callbacks that first check the holder still carries the same image URL or event id,
 * because a recycled holder may have been rebound in the meantime.
 */
package app.brabetia

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.common.AppSettings
import app.common.IconThemeManager
import app.common.Localizer
import app.common.relativeSizeDigits
import app.image.ImageFiles
import app.image.ImageLoader
import app.model.BabyEvent
import app.model.EventCheckTask
import app.model.EventType
import app.model.VaccineGroup
import io.realm.RealmResults
import java.util.Date
import java.util.concurrent.Executors
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.util.RoundImageView

/**
 * Row count and row contents are read straight from the RealmResults, so every call sees the
 * results as they stand at that moment.
 */
class FeedEventSection(
    private val events: RealmResults<BabyEvent>
) : Section() {
    override fun getSectionType() = SectionType.EVENT

    /**
     * Receives the BabyEvent behind a tapped row; onRowSelected is the only caller.
     */
    interface OnEventClickListener {
        fun onClick(event: BabyEvent)
    }

    private var listener: OnEventClickListener? = null
    fun setOnEventClickListener(listener: OnEventClickListener?) {
        this.listener = listener
    }

    /**
     * Each BabyEvent is one row, so an empty result gives zero rows and the list shows only the
     * header and the footer.
     */
    override fun getRowCount() = events.size

    /**
     * Memo events always get a freshly inflated memo cell that is never tagged. Other events reuse
     * convertView only if its tag is a ViewHolder. A memo cell passed back as convertView
     * therefore has no ViewHolder tag and falls into the last branch, which inflates a new event
     * cell.
     */
    override fun getRowView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val event = events[position]
        // Memo rows skip the reuse logic, so they are inflated again on every call.
        if (event?.eventType == EventType.MEMO) {
            return createMemoView(position, parent)
        }

        var view = convertView
        val holder: ViewHolder
        if (view == null) {
            Log.d(TAG, "no convert view")
            view = inflateEventCell(parent)
            holder = createHolder(view)
        } else if (view.tag is ViewHolder) {
            Log.d(TAG, "reuse convert view")
            holder = view.tag as ViewHolder
        } else {
            Log.d(TAG, "not reuse convert view")
            view = inflateEventCell(parent)
            holder = createHolder(view)
        }
        // The holder is rebound on every call, including reuse, so all fields set in bindEvent
        // must be reset there rather than assumed fresh.
        bindEvent(parent!!.context, position, holder)
        // Tagging the view is what lets a later call recognise it as reusable in the second branch
        // above.
        view.tag = holder

        return view
    }

    override fun createHeader(parent: ViewGroup?): View {
        return inflateBasicHeader(parent)
    }

    override fun createFooter(parent: ViewGroup?): View {
        return createEmptyView(parent)
    }

    /**
     * Does nothing when no listener is set or when the position no longer resolves to an event.
     */
    override fun onRowSelected(position: Int) {
        listener?.run {
            val event = events[position] ?: return
            onClick(event)
        }
    }

    /**
     * Picks the layout from the event_cell_size setting, which defaults to 0. A value of 1 selects
     * the small cell, 2 the large cell, and any other value, including the default, the normal
     * cell. All three layouts must contain every id that ViewHolder looks up.
     */
    private fun inflateEventCell(parent: ViewGroup?): View {
        if (parent == null) {
            return View(null)
        }
        val sizeValue = AppSettings.getInt(
            parent.context,
            "event_cell_size",
            0
        )

        val view: View
        view = when (sizeValue) {
            1 -> {
                LayoutInflater.from(parent.context).inflate(
                    R.layout.cell_feed_event_small, parent, false
                )
            }
            2 -> {
                LayoutInflater.from(parent.context).inflate(
                    R.layout.cell_feed_event_large, parent, false
                )
            }
            else -> {
                LayoutInflater.from(parent.context).inflate(
                    R.layout.cell_feed_event, parent, false
                )
            }
        }
        return view
    }

    /**
     * Uses the same setting and the same 1/2/other mapping as inflateEventCell, but selects the
     * memo layouts. These must hold the same ids, because they are bound through the same
     * ViewHolder.
     */
    private fun inflateMemoCell(parent: ViewGroup?): View {
        if (parent == null) {
            return View(null)
        }
        val sizeValue = AppSettings.getInt(
            parent.context,
            "event_cell_size",
            0
        )

        val view: View
        view = when (sizeValue) {
            1 -> {
                LayoutInflater.from(parent.context).inflate(
                    R.layout.cell_feed_event_memo_small, parent, false
                )
            }
            2 -> {
                LayoutInflater.from(parent.context).inflate(
                    R.layout.cell_feed_event_memo_large, parent, false
                )
            }
            else -> {
                LayoutInflater.from(parent.context).inflate(
                    R.layout.cell_feed_event_memo, parent, false
                )
            }
        }
        return view
    }

    /**
     * No convertView is used and no tag is set, so each memo row costs a new inflation.
     */
    private fun createMemoView(position: Int, parent: ViewGroup?): View {
        val view = inflateMemoCell(parent)
        val holder = createHolder(view)
        bindEvent(parent!!.context, position, holder)
        return view
    }

    private fun createHolder(view: View): ViewHolder {
        return ViewHolder(view)
    }

    /**
     * Looks up each child view once per inflated cell. The findViewById results are non-null
     * typed, so every layout bound here must contain all of these ids.
     */
    class ViewHolder(view: View) {
        val hourText: TextView =
            view.findViewById(R.id.hour_text_view)
        val minuteText: TextView =
            view.findViewById(R.id.minute_text_view)
        val beforeTimeText: TextView =
            view.findViewById(R.id.before_time_text_view)
        val titleText: TextView =
            view.findViewById(R.id.title_text_view)
        val summaryText: TextView =
            view.findViewById(R.id.summary_text_view)
        val memoText: TextView =
            view.findViewById(R.id.memo_text_view)
        val ampmText: TextView =
            view.findViewById(R.id.ampm_text_view)
        val detailImage: ImageView =
            view.findViewById(R.id.detail_image_view)
        val cellBottomLineFull: View =
            view.findViewById(R.id.cell_bottom_line_full)
        private val cellBottomLinePartial: View =
            view.findViewById(R.id.cell_bottom_line_partial)
        val photoView: RoundImageView =
            view.findViewById(R.id.photo_view)
        val appendixLayout: LinearLayout =
            view.findViewById(R.id.appendix_layout)
        val optionLayout: FrameLayout =
            view.findViewById(R.id.option_layout)
        val syncingView: View =
            view.findViewById(R.id.syncing_view)

        /**
         * Records the image URL last bound to this holder. ThumbnailLoadCallback compares against
         * it to drop results meant for an event the holder no longer shows.
         */
        var imageUrl: String? = null
    }

    /**
     * Returns early, leaving the holder as it was, if the position does not resolve to an event.
     * Otherwise every visible part is set in both branches, so a reused holder keeps nothing from
     * its previous event.
     */
    private fun bindEvent(context: Context, position: Int, holder: ViewHolder) {
        val event = events[position] ?: return

        val isSameDayAsPrevious = isSameDayAsPrevious(position, event)
        val isSameDayAsNext = isSameDayAsNext(position, event)

        holder.titleText.text = event.eventType.label
        holder.summaryText.text = event.buildSpannable(context)

        val iconTheme = IconThemeManager.instance
        val resId = iconTheme.getEventDrawableId(context, event.eventType)
        holder.detailImage.setImageResource(resId)

        // Example: two adjacent rows at 10:05 and 10:40 share hourPart 10. The 10:40 row shows
        // only ":40", and the 10:05 row hides its full bottom line.
        if (isSameDayAsPrevious) {
            bindCompactTime(context, event, holder)
        } else {
            bindTime(context, event, holder)
        }

        if (isSameDayAsNext) {
            hideFullBottomLine(holder)
        } else {
            showFullBottomLine(holder)
        }

        bindBeforeTime(context, event, holder)

        bindPhoto(context, event, holder)

        var isMemoAdded = false
        if (event.memoValue.isNotEmpty()) {
            holder.memoText.text = event.memoValue
            holder.memoText.visibility = View.VISIBLE
            isMemoAdded = true
        } else {
            holder.memoText.text = null
            holder.memoText.visibility = View.GONE
        }

        var isVaccineDetailAdded = false
        // The appendix area shows when either a memo or vaccine rows were added, and collapses
        // when both are absent.
        isVaccineDetailAdded = bindVaccineOptions(context, event, holder)

        if (isMemoAdded || isVaccineDetailAdded) {
            holder.appendixLayout.visibility = View.VISIBLE
        } else {
            holder.appendixLayout.visibility = View.GONE
        }

        // The syncing indicator appears only when minorVersionValue is 0. INVISIBLE rather than
        // GONE keeps the space it takes in the layout.
        if (event.minorVersionValue == 0) {
            holder.syncingView.visibility = View.VISIBLE
        } else {
            holder.syncingView.visibility = View.INVISIBLE
        }
    }

    /**
     * Child views are cleared first so a reused holder never keeps another event's vaccine rows.
     * Details are built only for VACCINE events when the Localizer reports Japanese. Success is
     * judged by whether bindVaccineDetails actually added any child view.
     */
    private fun bindVaccineOptions(context: Context, event: BabyEvent, holder: ViewHolder): Boolean {
        holder.optionLayout.removeAllViews()

        var isAdded = false
        if (event.eventType == EventType.VACCINE) {
            val localizer = Localizer.getInstance()
            if (localizer.isJapanese) {
                bindVaccineDetails(holder.optionLayout, event)
                isAdded = holder.optionLayout.childCount > 0
            }
        }
        // The VISIBLE case is set inside bindVaccineDetails, so only the GONE case is needed here.
        if (!isAdded) {
            holder.optionLayout.visibility = View.GONE
        }
        return isAdded
    }

    private fun showFullBottomLine(holder: ViewHolder) {
        holder.cellBottomLineFull.visibility = View.VISIBLE
    }

    /**
     * INVISIBLE keeps the line's space, so rows do not change height when grouping changes.
     */
    private fun hideFullBottomLine(holder: ViewHolder) {
        holder.cellBottomLineFull.visibility = View.INVISIBLE
    }

    /**
     * Shows the full hour and minute, for example hour 9, minute 5 gives the localized hour plus
     * ":05". The AM/PM label sits at the start for morning and at the end otherwise, and is hidden
     * entirely in 24-hour mode.
     */
    private fun bindTime(context: Context, event: BabyEvent, holder: ViewHolder) {
        val hour = event.hourPart
        val minute = event.minutePart

        holder.hourText.text = Localizer.getInstance().formatHour(hour)
        holder.minuteText.text = String.format(":%02d", minute)
        holder.hourText.setTextColor(ContextCompat.getColor(context, R.color.event_text))

        if (Localizer.getInstance().use24HourFormat) {
            holder.ampmText.visibility = View.INVISIBLE
        } else {
            holder.ampmText.visibility = View.VISIBLE
            if (Localizer.getInstance().isAm(event.hourPart)) {
                holder.ampmText.text = context.getString(R.string.am)
                holder.ampmText.gravity = Gravity.START
            } else {
                holder.ampmText.text = context.getString(R.string.pm)
                holder.ampmText.gravity = Gravity.END
            }
        }
    }

    /**
     * Used for rows sharing hourPart with the previous row. Only the minute is shown, and the hour
     * text and AM/PM label are blanked.
     */
    private fun bindCompactTime(context: Context, event: BabyEvent, holder: ViewHolder) {
        val hour = event.hourPart
        val minute = event.minutePart

        holder.minuteText.text = String.format(":%02d", minute)

        holder.hourText.text = ""
        holder.ampmText.visibility = View.INVISIBLE
    }

    /**
     * Logs and adds nothing when the event has no vaccine record or no vaccinations, so the caller
     * then sees zero children.
     */
    private fun bindVaccineDetails(layout: FrameLayout, event: BabyEvent) {
        val vaccineRecord = event.vaccine
        if (vaccineRecord == null) {
            Log.d("vaccine", "no vaccine meta")
            return
        }
        if (vaccineRecord.vaccinations.isEmpty()) {
            Log.d("vaccine", "no vaccination")
            return
        }

        val d = layout.resources.displayMetrics.density

        val wrapperLayout = LinearLayout(layout.context)
        // Width is 150 dp converted to pixels, for example 300 px at density 2.0.
        val wrapperWidth = (150 * d).toInt()
        val wrapperHeight = ViewGroup.LayoutParams.WRAP_CONTENT
        wrapperLayout.layoutParams = FrameLayout.LayoutParams(wrapperWidth, wrapperHeight)
        wrapperLayout.orientation = LinearLayout.HORIZONTAL
        layout.addView(wrapperLayout)

        val leftLayout = LinearLayout(layout.context)
        // Zero width with weight 1 on both columns splits the wrapper's width evenly between them.
        val leftParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
        leftParams.weight = 1f
        leftLayout.layoutParams = leftParams
        leftLayout.orientation = LinearLayout.VERTICAL

        val rightLayout = LinearLayout(layout.context)
        val rightParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
        rightParams.weight = 1f
        rightLayout.layoutParams = rightParams
        rightLayout.orientation = LinearLayout.VERTICAL

        val vaccineList = vaccineRecord.vaccinations
        val size = vaccineList.size
        for (i in 0 until size) {
            val vaccination = vaccineList[i]
            val vaccineGroup = vaccination.group
            val rowLayout = createVaccineRow(layout.context, vaccineGroup)
            // spread the vaccine rows over two columns
            if (i % 2 == 0) {
                leftLayout.addView(rowLayout)
            } else {
                rightLayout.addView(rowLayout)
            }
        }

        wrapperLayout.addView(leftLayout)
        wrapperLayout.addView(rightLayout)

        layout.visibility = View.VISIBLE
    }

    /**
     * Builds one horizontal row: a square icon 7 dp on a side (14 px at density 2.0), then the
     * group's typeName in 10 sp text, set 4 dp after the icon.
     */
    private fun createVaccineRow(context: Context, vaccineGroup: VaccineGroup): View {
        val d = context.resources.displayMetrics.density

        val largeIconWidth = (7 * d).toInt()
        val largeIconHeight = largeIconWidth
        val marginLeftDp = 4
        val marginLeft = (marginLeftDp * d).toInt()

        val rowLayout = LinearLayout(context)
        rowLayout.orientation = LinearLayout.HORIZONTAL
        rowLayout.gravity = Gravity.CENTER_VERTICAL

        val imageView = ImageView(context)
        imageView.layoutParams = LinearLayout.LayoutParams(largeIconWidth, largeIconHeight)
        imageView.setImageResource(vaccineGroup.largeIconResId)

        val textView = TextView(context)
        val textViewParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        textViewParams.marginStart = marginLeft
        textView.layoutParams = textViewParams
        textView.text = vaccineGroup.typeName
        textView.textSize = 10f
        textView.setTextColor(ContextCompat.getColor(context, R.color.brown_white))

        rowLayout.addView(imageView)
        rowLayout.addView(textView)

        return rowLayout
    }

    /**
     * Only the first part of the image URL list is shown. A cached thumbnail file is used directly
     * when present. Otherwise a placeholder is set and the URL is handed to ImageLoader, with a
     * callback that reads the thumbnail file again once loading finishes.
     */
    private fun bindPhoto(context: Context, event: BabyEvent, holder: ViewHolder) {
        if (event.hasImage()) {
            holder.photoView.visibility = View.VISIBLE
            val imageUrl = event.getImageUrlParts()[0]
            val fileName = ImageFiles.fileNameOf(imageUrl)
            val bitmap = ImageFiles.loadBitmap(context, ImageFiles.thumbnailName(fileName))
            // Stored before any load starts, so the callback's URL comparison always sees the
            // latest binding for this holder.
            holder.imageUrl = imageUrl
            if (bitmap != null) {
                holder.photoView.setImageBitmap(bitmap)
            } else {
                holder.photoView.setImageResource(R.drawable.image_placeholder)
                val loader = ImageLoader.getInstance()
                loader.load(imageUrl, ThumbnailLoadCallback(holder, context, fileName))
            }
        } else {
            holder.photoView.visibility = View.GONE
        }
    }

    /**
     * The label starts hidden and is shown only by BeforeTimeCallback. The event id stored in the
     * view's tag lets that callback ignore results arriving after the holder was rebound to
     * another event.
     */
    private fun bindBeforeTime(context: Context, event: BabyEvent, holder: ViewHolder) {
        holder.beforeTimeText.visibility = View.INVISIBLE
        val eventTypeList = ArrayList<EventType>()
        holder.beforeTimeText.tag = event.eventIdValue

        val currentTime = Date()
        val startTime = event.dateTime2Date
        val elapsedMillis = currentTime.time - startTime.time
        // Events in the future (negative elapsed time) and events 86,400,000 ms or more in the
        // past get no label.
        if (elapsedMillis < 0) {
            return
        } else if (elapsedMillis >= 86_400_000L) {
            return
        } else {
            var eventType = event.eventType
            when (eventType) {
                EventType.MOTHERS_MILK,
                EventType.MILK,
                EventType.MILKING,
                EventType.PEE,
                EventType.POO,
                EventType.SLEEP_BEGIN,
                EventType.SLEEP_END,
                EventType.PUMPING,
                EventType.MEAL, EventType.MEAL2,
                EventType.MEDICINE -> {
                    // Integer division by 3,600,000, so 2 h 30 min, which is 9,000,000 ms, gives
                    // 2.
                    val elapsedHours = elapsedMillis / ONE_HOUR_ELAPSE_MILLIS
                    if (elapsedHours > 24) {
                        return
                    }

                    when (eventType) {
                        EventType.MOTHERS_MILK,
                        EventType.MILK,
                        EventType.MILKING -> {
                            // do nothing
                        }
                        // Pee and poo are checked together as one list, and so are sleep begin and
                        // end. Every other listed type is checked alone, because only its own type
                        // is added below.
                        EventType.PEE, EventType.POO -> {
                            eventTypeList.add(EventType.PEE)
                            eventType = EventType.POO
                        }
                        EventType.SLEEP_BEGIN, EventType.SLEEP_END -> {
                            eventTypeList.add(EventType.SLEEP_BEGIN)
                            eventType = EventType.SLEEP_END
                        }
                        EventType.MEAL,
                        EventType.MEAL2,
                        EventType.PUMPING,
                        EventType.MEDICINE -> {
                            // do nothing
                        }
                        else -> {
                            // do nothing
                        }
                    }

                    eventTypeList.add(eventType)

                    val eventId = event.eventIdValue
                    val babyId = event.babyIdCopy
                    // A handler on the main looper is passed to the task with the callback, so
                    // that results can reach the views from the main thread.
                    val handler = Handler(Looper.getMainLooper())
                    val callback = BeforeTimeCallback(holder, eventId, elapsedMillis, elapsedHours, context)
                    val checkTask = EventCheckTask(babyId, eventId, eventTypeList, handler, callback)
                    // A new cached thread pool is created for each bind that reaches this line.
                    Executors.newCachedThreadPool().submit(checkTask)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Formats the elapsed-time label once EventCheckTask reports a result. Nothing is shown when
     * isExist is false, when the tag is not a String, or when the tag no longer matches this
     * event's id.
     */
    class BeforeTimeCallback(
        private val holder: ViewHolder,
        private val eventId: String,
        private val elapsedMillis: Long,
        private val elapsedHours: Long,
        private val context: Context
    ) : EventCheckTask.Listener {
        override fun onResult(isExist: Boolean) {
            if (!isExist) {
                return
            } else {
                val beforeTimeTextView = holder.beforeTimeText
                val viewTag = beforeTimeTextView.tag
                if (viewTag !is String) {
                    return
                }
                if (eventId != viewTag) {
                    Log.d("Future", "another event id")
                    return
                }

                // Takes the minutes left after the whole hours and rounds them down to a multiple
                // of 5. Example: 9,000,000 ms gives 2 hours, 1,800,000 ms remaining and 30
                // minutes, so the hour-and-minute format is used. With no hours, 7 min 30 s gives
                // 5 minutes, while 4 minutes gives 0 and the just-before text. The remainder is
                // under one hour, so toInt cannot overflow.
                val remainingMillis = elapsedMillis - elapsedHours * ONE_HOUR_ELAPSE_MILLIS
                val minutes = (remainingMillis.toInt() / 60000 / 5) * 5 // 5 minutes timing
                val timeText: String
                if (elapsedHours > 0) {
                    if (minutes == 0) {
                        timeText = context.getString(R.string.format_hour_before, elapsedHours)
                    } else {
                        timeText = context.getString(R.string.format_time_before, elapsedHours, minutes)
                    }
                } else {
                    if (minutes < 5) {
                        timeText = context.getString(R.string.just_before)
                    } else {
                        timeText = context.getString(R.string.format_minute_before, minutes)
                    }
                }

                // Digits in the text are drawn at 1.5 times the size of the rest.
                beforeTimeTextView.text = timeText.relativeSizeDigits(1.5f)
                beforeTimeTextView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Ignores failures, so the placeholder simply stays. On success the passed bitmap is not used;
     * the thumbnail file is read again by name, and nothing changes if that file is missing.
     */
    class ThumbnailLoadCallback(
        private val holder: ViewHolder,
        private val context: Context,
        private val fileName: String
    ) : ImageLoader.ImageLoadListener {
        override fun onImageLoadFailed(imageUrl: String) {
            // do nothing
        }

        override fun onImageLoaded(imageUrl: String, bitmap: Bitmap?) {
            // A holder with no recorded URL, or one now bound to a different URL, is left alone,
            // so a late load cannot overwrite a newer photo.
            val holderUrl = holder.imageUrl ?: return
            if (imageUrl != holderUrl) {
                Log.d("PiyoLogImageLoader", "different url")
                return
            }
            val bitmap = ImageFiles.loadBitmap(context, ImageFiles.thumbnailName(fileName))
            if (bitmap == null) {
                Log.d("PiyoLogImageLoader", "no thumb")
                return
            }
            holder.photoView.setImageBitmap(bitmap)
        }
    }

    /**
     * The last row has no next row and always shows its full bottom line. Only hourPart is
     * compared, so any two adjacent events with the same hour value are grouped.
     */
    private fun isSameDayAsNext(position: Int, event: BabyEvent): Boolean {
        if (position == events.size - 1) {
            // last item
            return false
        }

        val next = events[position + 1]?: return false

        if (event.hourPart == next.hourPart) {
            return true
        } else {
            return false
        }
    }

    /**
     * The first row always gets the full time. After that, the same hourPart comparison as
     * isSameDayAsNext is used, against the row before.
     */
    private fun isSameDayAsPrevious(position: Int, event: BabyEvent): Boolean {
        if (position == 0) {
            // first item
            return false
        }

        val previous = events[position - 1] ?: return false

        val result = event.hourPart == previous.hourPart
        return result
    }

    companion object {
        private const val TAG = "FeedEventSection"
        /**
         * This Int is promoted to Long when combined with the Long elapsed-time values above.
         */
        private const val ONE_HOUR_ELAPSE_MILLIS = 60 * 60 * 1000
    }
}
