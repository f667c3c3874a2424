/*
 * Renders one day's totals as a single non-selectable row. buildSummaryItems turns a DailySummary
 * into an ordered list of icon-and-text SummaryItems, and getRowView shows them in a wrapping
 * flexbox RecyclerView through SummaryAdapter. The same row shows the day's diary text and first
 * image when the DiaryEntry has either; if no thumbnail is on disk, it loads one asynchronously
 * through ThumbnailLoadCallback. getRowView keeps the layout manager and adapter it creates, so
 * updateSummary can refresh the list only after a row has been built. Taps on the diary background
 * go to whatever listener setListener installed.
 */
package app.brabetia

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import app.common.AppSettings
import app.common.IconThemeManager
import app.common.Localizer
import app.common.relativeSizeDigits
import app.image.ImageFiles
import app.image.ImageLoader
import app.model.DiaryEntry
import app.model.EventType
import app.model.EventType.*
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import jp.co.mivavio.piyolog.R

/**
 * summary is a var so updateSummary can replace it, while dayLog is fixed for the cell's lifetime,
 * so a changed diary entry needs a new cell.
 */
class DailySummaryCell(
    private var summary: DailySummary,
    private val dayLog: DiaryEntry?
) : Section() {

    override fun getSectionType() = SectionType.DAILY_SUMMARY

    /**
     * Both stay null until getRowView runs, and each later getRowView call replaces them with the
     * newest row's instances.
     */
    private var layoutManager: FlexboxLayoutManager? = null
    private var adapter: SummaryAdapter? = null

    /**
     * While null, taps on the diary background are ignored.
     */
    private var listener: DiaryClickListener? = null

    interface DiaryClickListener {
        fun onClick()
    }

    /**
     * The icon is not stored; it is resolved from the event type each time an item is bound, so
     * theme changes show up on the next bind.
     */
    open class SummaryItem(
        val type: EventType,
        var text: String
    ) {
        private var textSize: Float = 20f

        @DrawableRes
        open fun getIconResId(context: Context): Int {
            return IconThemeManager.instance.getMiniDetailDrawableId(context, type)
        }
    }

    /**
     * Ignores the type for its icon and always asks the theme manager for the nap drawable.
     */
    class SleepEndItem(type: EventType, text: String) : SummaryItem(type, text) {
        override fun getIconResId(context: Context): Int {
            val iconThemeManager = IconThemeManager.instance
            return iconThemeManager.getNapDrawableId(context)
        }
    }

    class SummaryViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val context: Context = view.context

        val iconView: ImageView = view.findViewById(R.id.icon_image_view)
        val textView: TextView = view.findViewById(R.id.summary_text_view)

        private var minWidth: Int = 0

        fun setMinWidth(minWidth: Int) {
            this.minWidth = minWidth
        }

        /**
         * Two-line texts such as a count over an amount, or hours over minutes, are centred, and
         * single-line ones are start-aligned. It reads the current text, so it must run after the
         * text is set and after setMinWidth.
         */
        fun applyGravityAndWidth() {
            if (textView.text.contains("\n")) {
                textView.gravity = Gravity.CENTER
            } else {
                textView.gravity = Gravity.START
            }
            textView.minWidth = minWidth
        }
    }

    class SummaryAdapter : RecyclerView.Adapter<SummaryViewHolder>() {

        private val items = ArrayList<SummaryItem>()

        /**
         * Copies into the adapter's own list, so later changes to the caller's list have no
         * effect. It does not notify the RecyclerView, so callers must call notifyDataSetChanged
         * or attach the adapter afterwards.
         */
        fun setItems(items: List<SummaryItem>) {
            this.items.clear()
            this.items.addAll(items)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SummaryViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.cell_daily_summary_item, parent, false)
            return SummaryViewHolder(view)
        }

        override fun onBindViewHolder(holder: SummaryViewHolder, position: Int) {
            val displayMetrics = holder.context.resources.displayMetrics
            val density = displayMetrics.density

            val item = items[position]

            holder.iconView.setImageResource(item.getIconResId(holder.context))
            holder.textView.text = item.text.relativeSizeDigits(1.25f)

            // Converts a dp minimum width to pixels. At density 2.0, a sleep-begin item gets 60 px
            // and every other item gets 32 px.
            val minWidth = density * when (item.type) {
                SLEEP_BEGIN -> {
                    30
                }
                else -> {
                    16
                }
            }
            holder.setMinWidth(minWidth.toInt())
            holder.applyGravityAndWidth()
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    /**
     * Inflates without attaching, because the caller returns the view to its own container, which
     * attaches it.
     */
    private fun inflateView(parent: ViewGroup?): View {
        if (parent != null) {
            val context = parent.context
            val inflater = LayoutInflater.from(context)
            return inflater.inflate(R.layout.cell_daily_summary, parent, false)
        }
        return View(null)
    }

    /**
     * Returns null when the type has no entry in counts or its value converts to 0, so zero-count
     * types take no space. For example, a count of 3 becomes format_times applied to 3.
     */
    private fun buildCountItem(context: Context, summary: DailySummary, type: EventType): SummaryItem? {
        val count = summary.counts[type] ?: return null
        val countValue = count.toInt()
        if (countValue == 0) return null
        val text = context.getString(R.string.format_times, countValue)
        return SummaryItem(type, text)
    }

    /**
     * The order of the blocks below is the display order: breast milk, milk, milking, drink,
     * meals, snack, pumping, sleep, urine and stool, measurements, and then the remaining types.
     * Each block adds nothing when its count is zero or its value is null.
     */
    private fun buildSummaryItems(context: Context, summary: DailySummary): List<SummaryItem> {
        val items = ArrayList<SummaryItem>()

        val mothersMilk = summary.mothersMilk
        if (mothersMilk.count > 0) {
            // The left and right values are divided by 60 and rounded with Math.rint, which rounds
            // halves to even: 90 gives 2, and 150 also gives 2.
            val left = Math.rint(mothersMilk.left / 60.0).toInt()
            val right = Math.rint(mothersMilk.right / 60.0).toInt()

            // The amount is shown in parentheses only when it is positive; otherwise the first
            // line is just the count.
            val amount = if (mothersMilk.amount > 0) {
                val capacity = Localizer.getInstance().formatCapacity(mothersMilk.amount)
                "(" + capacity + ")"
            } else {
                ""
            }
            // Builds "count(amount)", a newline, then "left/right" minutes, giving two lines so
            // the holder centres the text.
            val text = context.getString(R.string.format_times, mothersMilk.count) +
                    amount + "\n" +
                    context.getString(R.string.format_minute, left) + "/" +
                    context.getString(R.string.format_minute, right)

            val item = SummaryItem(MOTHERS_MILK, text)
            items.add(item)
        }

        val milk = summary.milk
        if (milk.count > 0) {
            val amount = Localizer.getInstance().formatCapacity(milk.amount)
            val text = context.getString(R.string.format_times, milk.count) + "\n" + amount
            val item = SummaryItem(MILK, text)
            items.add(item)
        }

        val milking = summary.milking
        if (milking.count > 0) {
            val amount = Localizer.getInstance().formatCapacity(milking.amount)
            val text = context.getString(R.string.format_times, milking.count) + "\n" + amount
            val item = SummaryItem(MILKING, text)
            items.add(item)
        }

        val drink = summary.drink
        if (drink.count > 0) {
            val amount = Localizer.getInstance().formatCapacity(drink.amount)
            val text = context.getString(R.string.format_times, drink.count) + "\n" + amount
            val item = SummaryItem(DRINK, text)
            items.add(item)
        }

        buildCountItem(context, summary, MEAL)?.let { items.add(it) }
        buildCountItem(context, summary, MEAL2)?.let { items.add(it) }
        buildCountItem(context, summary, SNACK)?.let { items.add(it) }

        val pumping = summary.pumping
        if (pumping.count > 0) {
            val amount = Localizer.getInstance().formatCapacity(pumping.amount)
            val text = context.getString(R.string.format_times, pumping.count) + "\n" + amount
            val item = SummaryItem(PUMPING, text)
            items.add(item)
        }

        // Sleep items appear only while isSleeping is true. A sleep-begin item is added even
        // without a start time, with blank text, so its icon still shows.
        if (summary.isSleeping) {
            val sleepBegin = summary.sleepStart
            if (sleepBegin != null) {
                val text = context.getString(R.string.format_time_duration_hour, sleepBegin.hour) +
                        "\n" +
                        context.getString(R.string.format_time_duration_minute, sleepBegin.minute)
                val item = SummaryItem(SLEEP_BEGIN, text)
                items.add(item)
            } else {
                val item = SummaryItem(SLEEP_BEGIN, "")
                items.add(item)
            }

            // 昼寝は表示する
            if (AppSettings.isNapEnabled(context)) {
                val sleepEnd = summary.sleepStop
                if (sleepEnd != null) {
                    val text = context.getString(R.string.format_time_duration_hour, sleepEnd.hour) +
                            "\n" +
                            context.getString(R.string.format_time_duration_minute, sleepEnd.minute)
                    val item = SleepEndItem(SLEEP_END, text)
                    items.add(item)
                } else {
                    val item = SleepEndItem(SLEEP_END, "")
                    items.add(item)
                }
            }
        }

        // Urine and stool are inserted after the sleep items and before the body measurements.
        items.addAll(buildUrineAndStoolItems(context, summary))

        // Each measurement is shown whenever it is non-null, so a recorded 0 still appears.
        summary.temperature?.toDouble()?.let { temp ->
            val text = Localizer.getInstance().formatTemperature(temp)
            val item = SummaryItem(BODY_TEMPERATURE, text)
            items.add(item)
        }

        summary.height?.toDouble()?.let { height ->
            val text = Localizer.getInstance().formatLength(height)
            val item = SummaryItem(BODY_HEIGHT, text)
            items.add(item)
        }

        summary.weight?.toDouble()?.let { weight ->
            val text = Localizer.getInstance().formatWeight(weight)
            val item = SummaryItem(BODY_WEIGHT, text)
            items.add(item)
        }

        summary.head?.toDouble()?.let { head ->
            val text = Localizer.getInstance().formatLength(head)
            val item = SummaryItem(HEAD, text)
            items.add(item)
        }

        val otherTypes = arrayOf(
            COUGH,
            VOMITING,
            RASH,
            INJURY,
            MEDICINE,
            HOSPITAL,
            VACCINE,
            WALKING,
            BATH,
            OTHER,
            CUSTOM1,
            CUSTOM2,
            CUSTOM3,
            CUSTOM4,
            CUSTOM5,
            CUSTOM6,
            CUSTOM7,
            CUSTOM8,
            CUSTOM9,
            CUSTOM10
        )
        // Each type in otherTypes gets an item only when its count is nonzero, in the order of the
        // array.
        for (type in otherTypes) {
            buildCountItem(context, summary, type)?.let { items.add(it) }
        }

        return items
    }

    /**
     * Pee appears only when its count is positive, but poo appears whenever either count is
     * nonzero. So 2 pees and no poos shows "2" and "0", while poos alone show only the poo item. A
     * missing map entry counts as 0.
     */
    private fun buildUrineAndStoolItems(context: Context, summary: DailySummary): ArrayList<SummaryItem> {
        val items = ArrayList<SummaryItem>()

        val peeCount = summary.counts[PEE]?.toInt() ?: 0
        val pooCount = summary.counts[POO]?.toInt() ?: 0

        if (peeCount != 0 || pooCount != 0) {
            if (peeCount > 0) {
                items.add(SummaryItem(PEE, context.getString(R.string.format_times, peeCount)))
            }
            items.add(SummaryItem(POO, context.getString(R.string.format_times, pooCount)))
        }
        return items
    }

    /**
     * Both header and footer are empty, so the row has no section separators.
     */
    override fun createHeader(parent: ViewGroup?): View {
        return createEmptyView(parent)
    }

    override fun createFooter(parent: ViewGroup?): View {
        return createEmptyView(parent)
    }

    /**
     * The whole summary, including the diary, lives in this one row.
     */
    override fun getRowCount(): Int {
        return 1
    }

    /**
     * Ignores cachedView and builds a fresh view, adapter and layout manager on every call. parent
     * must be non-null because it is dereferenced with !!.
     */
    override fun getRowView(
        position: Int,
        cachedView: View?,
        parent: ViewGroup?
    ): View {
        val rowView = inflateView(parent)

        // RecyclerView
        val recyclerView = rowView.findViewById<RecyclerView>(R.id.recycler_view)
        // WRAP lets items flow onto new lines, and STRETCH gives items in the same line equal
        // height.
        val layoutManager = FlexboxLayoutManager(parent!!.context).apply {
            flexWrap = FlexWrap.WRAP
            justifyContent = JustifyContent.FLEX_START
            alignItems = AlignItems.STRETCH
        }
        recyclerView.layoutManager = layoutManager
        val adapter = SummaryAdapter()
        val items = buildSummaryItems(parent.context, summary)
        adapter.setItems(items)
        recyclerView.adapter = adapter

        // Kept so updateSummary can push new items into the row now on screen.
        this.layoutManager = layoutManager
        this.adapter = adapter

        // 育児日記
        if (dayLog != null && (dayLog.diary.isNotEmpty() || dayLog.hasImage())) {
            val diaryTextView = rowView.findViewById<TextView>(R.id.diary_text_view)
            val diaryText = if (dayLog.diary.isNotEmpty()) {
                dayLog.diary
            } else {
                "---"
            }
            diaryTextView.text = diaryText

            val imageView = rowView.findViewById<ImageView>(R.id.diary_image_view)
            if (dayLog.hasImage()) {
                loadDiaryImage(parent.context, imageView, dayLog)
            } else {
                imageView.visibility = View.GONE
            }
        } else {
            // 育児日記の表示枠非表示
            val group = rowView.findViewById<Group>(R.id.diary_group)
            group.visibility = View.GONE
        }

        // The click listener is attached in both branches, whether or not the diary group is
        // hidden.
        val diaryBackgroundView = rowView.findViewById<View>(R.id.diary_background_view)
        diaryBackgroundView.setOnClickListener {
            onDiaryBackgroundClick(it)
        }
        return rowView
    }

    private fun loadDiaryImage(
        context: Context,
        imageView: ImageView,
        dayLog: DiaryEntry
    ) {
        val imageUrls = dayLog.splitImageUrls()
        // Only the first image URL is used, and a null first entry leaves the image view
        // untouched.
        val imageUrl = imageUrls[0] ?: return
        // A cached thumbnail is shown synchronously. Otherwise a placeholder is shown until the
        // asynchronous load completes.
        val thumbName = ImageFiles.thumbnailName(imageUrl)
        // サムネイルが無ければプレースホルダーを表示し、読み込み後に差し替える
        val bitmap = ImageFiles.loadBitmap(context, thumbName)
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap)
        } else {
            val placeholderResId = R.drawable.image_placeholder
            imageView.setImageResource(placeholderResId)

            val imageLoader = ImageLoader.getInstance()
            val imageLoadListener = ThumbnailLoadCallback(
                dayLog,
                imageUrl,
                context,
                thumbName,
                imageView
            )
            imageLoader.load(imageUrl, imageLoadListener)
        }
    }

    /**
     * Holds the target image view and the entry, so a load that finishes late can still update the
     * view it was started for.
     */
    private class ThumbnailLoadCallback(
        private val dayLog: DiaryEntry,
        private val imageUrl: String,
        private val context: Context,
        private val thumbName: String,
        private val imageView: ImageView
    ) : ImageLoader.ImageLoadListener {

        override fun onImageLoaded(url: String, bitmap: Bitmap?) {
            // Stops if the entry no longer has an image by the time loading finishes.
            if (!dayLog.hasImage()) return

            // Uses a prefix match, so a delivered URL that extends the requested one is still
            // accepted.
            if (!url.startsWith(imageUrl)) {
                Log.d("PiyoLogImageLoader", "different url")
                return
            }

            if (bitmap == null) {
                Log.d("PiyoLogImageLoader", "no bitmap")
                return
            }

            // The delivered bitmap only signals success. What gets displayed is the thumbnail file
            // re-read from disk, and nothing changes if that file is still missing.
            val thumb = ImageFiles.loadBitmap(context, thumbName)
            if (thumb == null) {
                Log.d("PiyoLogImageLoader", "no thumb")
                return
            }
            imageView.setImageBitmap(thumb)
        }

        /**
         * On failure, the placeholder set earlier stays in place.
         */
        override fun onImageLoadFailed(url: String?) {
        }
    }

    /**
     * The row itself cannot be selected; only the diary background reacts to taps.
     */
    override fun isRowEnabled(position: Int): Boolean {
        return false
    }

    private fun onDiaryBackgroundClick(view: View) {
        listener?.onClick()
    }

    fun setListener(listener: DiaryClickListener?) {
        this.listener = listener
    }

    /**
     * Always replaces the stored summary, but rebuilds and refreshes the list only when getRowView
     * has already created an adapter.
     */
    fun updateSummary(context: Context, summary: DailySummary) {
        this.summary = summary
        val adapter = this.adapter
        adapter?.setItems(buildSummaryItems(context, summary))
        this.adapter?.notifyDataSetChanged()
    }
}
