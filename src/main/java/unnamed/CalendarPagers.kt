/*
 * Builds the calendar's month and day pagers, both counted from FIRST_DAY over YEARS years, so a
 * page position turns into a month or a day by adding months or days to FIRST_DAY. Pages are plain
 * view trees built in onBindViewHolder and rebuilt whenever the activity's view model reports
 * changes. A tap on a month cell opens the day pager at that day inside a half modal, and a tap on
 * one of the day's items offers edit, copy or delete. The remaining classes shift pages, round top
 * corners and size the banner.
 */
package unnamed

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Outline
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.common.AppSettings
import app.common.DateUtils
import app.common.Localizer
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.calendar.CalendarActivity
import jp.co.mivavio.piyolog.calendar.CalendarOccurrence
import jp.co.mivavio.piyolog.calendar.CalendarSelection
import jp.co.mivavio.piyolog.calendar.edit.EditCalendarItemActivity

/**
 * Position 0 of both pagers maps to this day.
 */
private val FIRST_DAY: LocalDate = LocalDate.of(2011, 1, 1)
/**
 * Month pages number YEARS × 12 = 240; day pages number the days in the same span.
 */
private const val YEARS = 20

private fun page(parent: ViewGroup): LinearLayout = LinearLayout(parent.context).apply {
    orientation = LinearLayout.VERTICAL
    // -1 is MATCH_PARENT, so a page fills the pager.
    layoutParams = ViewGroup.LayoutParams(-1, -1)
}

/**
 * An item with an empty title shows a placeholder instead.
 */
private fun title(event: app.model.CalendarEvent, activity: CalendarActivity) =
    event.title.ifEmpty { activity.getString(R.string.calendar_no_title) }

/** Month pages from January 2011 to December 2030: a grid of weeks whose days show their items. */
class MonthPagerAdapter(private val activity: CalendarActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    init {
        // Any model change rebinds all pages, since each page's views are built from the model on
        // bind.
        activity.getViewModel().changes.observe(activity) { notifyDataSetChanged() }
    }

    override fun getItemCount(): Int = YEARS * 12

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(page(parent)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val root = holder.itemView as LinearLayout
        // Holders are reused for other positions, so the old rows go before the new month is
        // built.
        root.removeAllViews()
        val month = FIRST_DAY.plusMonths(position.toLong())
        val weekStart = AppSettings.getInt(activity, "week_start_at", 1)
        // ISO dayOfWeek runs Monday 1 to Sunday 7; % 7 + 1 turns it into Sunday 1 to Saturday 7,
        // the scale of weekStart, and the result is how many days to step back to the week's first
        // day. A month starting Wednesday gives 4: with weekStart 1, (4 − 1 + 7) % 7 = 3 days back
        // to Sunday; with weekStart 2, 2 days back to Monday.
        var day = month.minusDays(((month.dayOfWeek.value % 7 + 1 - weekStart + 7) % 7).toLong())
        root.addView(LinearLayout(activity).apply {
            for (i in 0 until 7) {
                // Labels start at weekStart and wrap: with weekStart 2, i = 6 gives (1 + 6) % 7 +
                // 1 = 1.
                val weekday = DateUtils.Weekday.fromCalendarDay((weekStart - 1 + i) % 7 + 1)
                addView(TextView(activity).apply {
                    setText(weekday.labelRes)
                    gravity = Gravity.CENTER
                    setTextColor(weekday.getColor(activity))
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }
        })
        // Always six weeks of seven cells; 42 days cover any month wherever it starts.
        repeat(6) {
            val week = LinearLayout(activity)
            repeat(7) {
                // Days of the neighbouring months are drawn too, faded by the cell's alpha.
                week.addView(cell(day, day.monthValue == month.monthValue), LinearLayout.LayoutParams(0, -1, 1f))
                day = day.plusDays(1)
            }
            root.addView(week, LinearLayout.LayoutParams(-1, 0, 1f))
        }
    }

    private fun cell(day: LocalDate, inMonth: Boolean): View {
        val model = activity.getViewModel()
        // Local midnight of day, used for the weekday colour.
        val date = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant())
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            alpha = if (inMonth) 1f else 0.4f
            // Today is compared with the device's current date.
            if (day == LocalDate.now()) setBackgroundColor(Color.rgb(255, 243, 224))
            addView(TextView(activity).apply {
                text = day.dayOfMonth.toString()
                gravity = Gravity.CENTER
                // A holiday takes the Sunday colour; other days take their own weekday's colour.
                val holiday = model.holiday(day)?.isHoliday == true
                setTextColor(if (holiday) activity.getColor(R.color.weekday_sunday) else DateUtils.Weekday.fromDate(date).getColor(activity))
            })
            // At most three items are shown per cell, with no sign of any more.
            model.occurrences(day).take(3).forEach {
                addView(TextView(activity).apply {
                    text = title(it.event, activity)
                    textSize = 10f
                    maxLines = 1
                    setBackgroundColor(Color.rgb(255, 224, 178))
                })
            }
            // Any cell, faded ones included, opens its own day.
            setOnClickListener { DayPagerAdapter.open(activity, day) }
        }
    }
}

/** Day pages over the same years: each lists the day's items; a tap offers edit, copy and delete. */
class DayPagerAdapter(private val activity: CalendarActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    init {
        activity.getViewModel().changes.observe(activity) { notifyDataSetChanged() }
        // Tapping outside the half modal hides it and its background and clears the selection.
        activity.halfModalBackground.setOnClickListener {
            activity.halfModal.isVisible = false
            activity.halfModalBackground.isVisible = false
            activity.selection = null
        }
    }

    /**
     * Counts real days, leap days included, so the last position is the day before FIRST_DAY plus
     * YEARS years.
     */
    override fun getItemCount(): Int = ChronoUnit.DAYS.between(FIRST_DAY, FIRST_DAY.plusYears(YEARS.toLong())).toInt()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(page(parent)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val root = holder.itemView as LinearLayout
        root.removeAllViews()
        val day = dayAt(position)
        val date = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant())
        // 16 dp in pixels.
        val pad = (16 * activity.resources.displayMetrics.density).toInt()
        root.addView(TextView(activity).apply {
            text = Localizer.getInstance().formatDate(date, true)
            textSize = 18f
            setPadding(pad, pad, pad, pad / 2)
        })
        val occurrences = activity.getViewModel().occurrences(day)
        // An empty day shows a placeholder row.
        if (occurrences.isEmpty()) {
            root.addView(TextView(activity).apply { setText(R.string.calendar_no_items); setPadding(pad, pad, pad, pad) })
        }
        occurrences.forEach { occurrence ->
            root.addView(TextView(activity).apply {
                // All-day items show a label where others show their start time.
                val time = if (occurrence.event.allDay) activity.getString(R.string.calendar_all_day)
                else Localizer.getInstance().formatClockTime(DateUtils.getHour(occurrence.start), DateUtils.getMinute(occurrence.start))
                text = time + "  " + title(occurrence.event, activity)
                setPadding(pad, pad / 2, pad, pad / 2)
                setOnClickListener { actions(occurrence) }
            })
        }
    }

    private fun actions(occurrence: CalendarOccurrence) {
        // The dialog's indexes follow this array: 0 edit, 1 copy, 2 delete.
        val labels = arrayOf(R.string.edit_event, R.string.calendar_copy, R.string.delete).map { activity.getString(it) }
        AlertDialog.Builder(activity).setItems(labels.toTypedArray()) { _, which ->
            if (which == 2) {
                // Delete is handed to the view model and returns before any intent is built.
                activity.getViewModel().delete(activity, occurrence.event)
                return@setItems
            }
            val intent = Intent(activity, EditCalendarItemActivity::class.java)
                .putExtra("calendar_event_id", occurrence.event.eventId)
                .putExtra("is_copy", which == 1)
            // Only for type 0 is this occurrence's start, in milliseconds, passed as the date
            // extra.
            if (occurrence.event.type == 0) intent.putExtra("date", occurrence.start.time)
            activity.startActivity(intent)
        }.show()
    }

    companion object {
        /**
         * The inverse of the index computed in open: both count days from FIRST_DAY.
         */
        fun dayAt(position: Int): LocalDate = FIRST_DAY.plusDays(position.toLong())

        /** Shows the half modal at day. */
        fun open(activity: CalendarActivity, day: LocalDate) {
            activity.selection = CalendarSelection(day)
            // The day's pager position, so the pager jumps to it without animation before the
            // modal shows.
            activity.selectionIndex = ChronoUnit.DAYS.between(FIRST_DAY, day).toInt()
            activity.dayViewPager.setCurrentItem(activity.selectionIndex, false)
            activity.halfModal.isVisible = true
            activity.halfModalBackground.isVisible = true
        }
    }
}

/** Moves each page by margin per page of distance, so that pages have a gap between them. */
class OffsetPageTransformer(private val margin: Int) : ViewPager2.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        // position is the page's offset in pages: at 1 a page moves margin pixels right, at −1
        // left.
        page.translationX = margin * position
    }
}

/** Rounds the top corners of a view: the outline reaches below its bottom edge. */
class RoundedOutlineProvider(private val density: Float, private val radius: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // The outline is taller than the view by radius plus density, so its rounded bottom
        // corners fall outside the view and, when clipped, only the top corners look rounded.
        outline.setRoundRect(0, 0, view.width, view.height + radius.toInt() + density.toInt(), radius)
    }
}

/** Sizes the banner container to the adaptive banner size after a delay, while the screen lives. */
object AdSizeManager {
    fun applyAdaptiveSize(container: FrameLayout, adView: AdView?, size: AdSize, delay: Long, alive: () -> Boolean) {
        // alive is checked when the delayed task runs, so no view is touched once the screen has
        // ended; the AdSize height is in dp and is turned into pixels by density.
        container.postDelayed({
            if (alive()) {
                adView?.setAdSize(size)
                container.layoutParams.height = (size.height * container.resources.displayMetrics.density).toInt()
                container.requestLayout()
            }
        }, delay)
    }
}
