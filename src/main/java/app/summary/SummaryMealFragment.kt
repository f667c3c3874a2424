/*
 * Shows the week's feeding summary as one of two overlaid graphs, a time-of-day view and an amount
 * view, and switches between them. onCreateView returns a loading layout at once and inflates the
 * real layout in the background. The callback binds every view, restores the saved mode, sets the
 * icons and sets isInitialized. Only then does it run the first mode, date and legend update. Mode
 * changes from the segment control or toggleMode go through setSummaryMode, which saves the
 * choice, swaps which graph is visible and reloads the data. Date changes fill in the seven day
 * views of each row and then reload as well.
 */
package app.summary

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.constraintlayout.widget.Group
import app.common.AppSettings
import app.common.DateUtils
import app.common.IconThemeManager
import app.input.DisplayType
import app.model.EventType
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.summary.MealGraphBackgroundView
import jp.co.mivavio.piyolog.summary.SummaryMealDayView
import jp.co.mivavio.piyolog.summary.SummaryMilkDayView
import jp.co.mivavio.piyolog.summary.SummaryModeSegmentView
import java.util.Date

/**
 * 哺乳・食事タブのサマリーページ Fragment。
 */
class SummaryMealFragment : BaseSummaryFragment() {

    // UI
    private lateinit var mealDayView0: SummaryMealDayView
    private lateinit var mealDayView1: SummaryMealDayView
    private lateinit var mealDayView2: SummaryMealDayView
    private lateinit var mealDayView3: SummaryMealDayView
    private lateinit var mealDayView4: SummaryMealDayView
    private lateinit var mealDayView5: SummaryMealDayView
    private lateinit var mealDayView6: SummaryMealDayView
    /**
     * Holds the same seven time-graph views in week order, for looping over them. It stays null
     * until the background inflation binds the views, so updateDates and reloadData use it to
     * check that the views are ready.
     */
    private var mealDayViews: Array<SummaryMealDayView>? = null
    private lateinit var timeLeftBar: View
    private lateinit var amountDayView0: SummaryMilkDayView
    private lateinit var amountDayView1: SummaryMilkDayView
    private lateinit var amountDayView2: SummaryMilkDayView
    private lateinit var amountDayView3: SummaryMilkDayView
    private lateinit var amountDayView4: SummaryMilkDayView
    private lateinit var amountDayView5: SummaryMilkDayView
    private lateinit var amountDayView6: SummaryMilkDayView
    /**
     * Holds the seven amount-graph day views in week order. Like mealDayViews, it is null until
     * the views are bound, and reloadData and updateMilkScale return early while it is null.
     */
    private var amountDayViews: Array<SummaryMilkDayView>? = null
    private lateinit var amountLeftBar: Group
    private lateinit var mothersMilkAmountMarkView: Group
    private lateinit var amountMarkView0: ImageView
    private lateinit var amountMarkView1: ImageView
    private lateinit var amountMarkView2: ImageView
    private lateinit var amountMarkView3: ImageView
    /**
     * Holds four icon slots on the amount axis. updateLeftBar fills them in order with the enabled
     * amount types other than mother's milk.
     */
    private var amountMarkViews: Array<ImageView>? = null
    private lateinit var amountGuideView: LinearLayout
    private lateinit var guideMothersMilkView: View
    private lateinit var guideMothersMilkTextView: TextView
    private lateinit var guideMilkView: View
    private lateinit var guideMilkTextView: TextView
    private lateinit var guideMilkingView: View
    private lateinit var guideMilkingTextView: TextView
    private lateinit var guideDrinkView: View
    private lateinit var guideDrinkTextView: View
    private lateinit var graphMothersMilkIcon: ImageView
    private lateinit var graphMilkIcon: ImageView
    private lateinit var graphMilkingIcon: ImageView
    private lateinit var graphDrinkIcon: ImageView
    private lateinit var backgroundView: MealGraphBackgroundView
    private lateinit var summaryModeSegmentView: SummaryModeSegmentView

    // 状態
    // TIME_MODE: 時間, AMOUNT_MODE: 量 (BaseSummaryFragmentの定数を使用)
    private var summaryMode = AMOUNT_MODE
    /**
     * Set only at the end of the inflation callback, after every lateinit view has been assigned.
     * toggleMode, updateModeViews and reloadData check it so that they never touch an unassigned
     * lateinit view, which would throw.
     */
    private var isInitialized = false

    // 初期化
    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    // グラフ用Viewの可視性設定（モード切替時に使用）
    private fun setMealViewsVisibility(visibility: Int) {
        mealDayViews?.forEach { it.visibility = visibility }
    }

    private fun setMilkViewsVisibility(visibility: Int) {
        amountDayViews?.forEach { it.visibility = visibility }
    }

    // レイアウト
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val startTime = Date().time
        Log.d("SummaryFragment", "meal onCreateView")
        // The loading layout is returned straight away and acts as the parent that the real layout
        // is added to once it has been inflated off the main thread.
        val view = inflater.inflate(R.layout.view_loading_summary, container, false) as? ViewGroup
        // With no context, the safe call skips inflation entirely, so the fragment just keeps
        // showing the loading layout.
        context?.let { AsyncLayoutInflater(it) }
            ?.inflate(R.layout.fragment_summary_meal, view) { inflatedView: View, _: Int, _: ViewGroup? ->
                view?.addView(inflatedView)
                // If the fragment lost its context while inflating, the views are still added but
                // never bound. isInitialized then stays false, and the guarded methods do nothing.
                if (context == null) return@inflate
                val layoutStartTime = Date().time
                // Bind views
                mealDayView0 = inflatedView.findViewById(R.id.meal_day_view0)
                mealDayView1 = inflatedView.findViewById(R.id.meal_day_view1)
                mealDayView2 = inflatedView.findViewById(R.id.meal_day_view2)
                mealDayView3 = inflatedView.findViewById(R.id.meal_day_view3)
                mealDayView4 = inflatedView.findViewById(R.id.meal_day_view4)
                mealDayView5 = inflatedView.findViewById(R.id.meal_day_view5)
                mealDayView6 = inflatedView.findViewById(R.id.meal_day_view6)
                mealDayViews = arrayOf<SummaryMealDayView>(mealDayView0,
                    mealDayView1,
                    mealDayView2,
                    mealDayView3,
                    mealDayView4,
                    mealDayView5,
                    mealDayView6)
                amountDayView0 = inflatedView.findViewById(R.id.milk_day_view0)
                amountDayView1 = inflatedView.findViewById(R.id.milk_day_view1)
                amountDayView2 = inflatedView.findViewById(R.id.milk_day_view2)
                amountDayView3 = inflatedView.findViewById(R.id.milk_day_view3)
                amountDayView4 = inflatedView.findViewById(R.id.milk_day_view4)
                amountDayView5 = inflatedView.findViewById(R.id.milk_day_view5)
                amountDayView6 = inflatedView.findViewById(R.id.milk_day_view6)
                amountDayViews = arrayOf<SummaryMilkDayView>(amountDayView0,
                    amountDayView1,
                    amountDayView2,
                    amountDayView3,
                    amountDayView4,
                    amountDayView5,
                    amountDayView6)
                timeLeftBar = inflatedView.findViewById(R.id.time_scale_view)
                amountLeftBar = inflatedView.findViewById(R.id.amount_left_bar_group)
                mothersMilkAmountMarkView = inflatedView.findViewById(R.id.mothers_milk_amount_mark_group)
                amountMarkView0 = inflatedView.findViewById(R.id.amount_mark_view0)
                amountMarkView1 = inflatedView.findViewById(R.id.amount_mark_view1)
                amountMarkView2 = inflatedView.findViewById(R.id.amount_mark_view2)
                amountMarkView3 = inflatedView.findViewById(R.id.amount_mark_view3)
                amountMarkViews = arrayOf(amountMarkView0, amountMarkView1, amountMarkView2, amountMarkView3)
                amountGuideView = inflatedView.findViewById(R.id.amount_guide_view)
                guideMothersMilkView = inflatedView.findViewById(R.id.guide_mothers_milk_view)
                guideMothersMilkTextView = inflatedView.findViewById(R.id.guide_mothers_milk_text_view)
                guideMilkView = inflatedView.findViewById(R.id.guide_milk_view)
                guideMilkTextView = inflatedView.findViewById(R.id.guide_milk_text_view)
                guideMilkingView = inflatedView.findViewById(R.id.guide_milking_view)
                guideMilkingTextView = inflatedView.findViewById(R.id.guide_milking_text_view)
                guideDrinkView = inflatedView.findViewById(R.id.guide_drink_view)
                guideDrinkTextView = inflatedView.findViewById(R.id.guide_drink_text_view)
                summaryModeSegmentView = inflatedView.findViewById(R.id.summary_mode_segment)
                backgroundView = inflatedView.findViewById(R.id.background_view)

                // Mode Selection
                val prefs = context?.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
                // A missing preference, or missing preferences, falls back to the amount graph.
                // The segment control is then set to match, so the UI and the field agree before
                // any listener can fire.
                summaryMode =
                    prefs?.getInt("meal_summary_mode", AMOUNT_MODE) ?: AMOUNT_MODE // Default to amount
                summaryModeSegmentView.mode = summaryMode
                // A tap on the segment goes through setSummaryMode, so the new mode is saved and
                // the graphs reload just as with toggleMode.
                summaryModeSegmentView.listener = object : SummaryModeSegmentView.ModeChangeListener {
                    override fun onModeChanged(mode: Int) {
                        setSummaryMode(mode) }
                }

                // Icons
                inflatedView.findViewById<ImageView>(R.id.mothers_milk_amount_icon).setImageResource(
                    IconThemeManager.instance.getMiniDetailDrawableId(inflatedView.context,
                        EventType.MOTHERS_MILK))
                graphMothersMilkIcon = inflatedView.findViewById<ImageView>(R.id.graph_mothers_milk_icon)
                graphMilkIcon = inflatedView.findViewById<ImageView>(R.id.graph_milk_icon)
                graphMilkingIcon = inflatedView.findViewById<ImageView>(R.id.graph_milking_icon)
                graphDrinkIcon = inflatedView.findViewById<ImageView>(R.id.graph_drink_icon)
                graphMothersMilkIcon.setImageResource(IconThemeManager.instance.getMiniDetailDrawableId(inflatedView.context,
                    EventType.MOTHERS_MILK))
                graphMilkIcon.setImageResource(IconThemeManager.instance.getMiniDetailDrawableId(inflatedView.context,
                    EventType.MILK))
                graphMilkingIcon.setImageResource(IconThemeManager.instance.getMiniDetailDrawableId(inflatedView.context,
                    EventType.MILKING))
                graphDrinkIcon.setImageResource(IconThemeManager.instance.getMiniDetailDrawableId(inflatedView.context,
                    EventType.DRINK))
                // Set before the three update calls below, because updateModeViews returns early
                // while it is false. updateDates runs once mealDayViews is set, and its reloadData
                // also depends on this flag.
                isInitialized = true
                Log.d("SummaryFragment", "meal layout finish: " + (Date().time - layoutStartTime))
                updateModeViews()
                Log.d("SummaryFragment", "meal did layout mode")
                updateDates()
                Log.d("SummaryFragment", "meal did layout days")
                updateGuideVisibility()
                Log.d("SummaryFragment", "meal onCreateView finish:" + (Date().time - layoutStartTime))
            }
        // This logs only the synchronous part of the method, because the background inflation
        // usually finishes later and logs its own timing.
        Log.d("SummaryFragment", "meal onCreateView finish:" + (Date().time - startTime))
        return view
    }

    override fun onPause() {
        super.onPause()
    }

    // 表示更新
    override fun onDateChanged(date: Date) {
        super.onDateChanged(date)
        // The base class records the new date first, so updateDates works from the new
        // selectedDate.
        updateDates()
    }

    override fun toggleMode() {
        super.toggleMode()
        // Taps that arrive before the views are bound are ignored, so the mode is not flipped or
        // saved then.
        if (!isInitialized) return
        // 時間モードと量モードを切り替える
        summaryMode = if (summaryMode == TIME_MODE) AMOUNT_MODE else TIME_MODE
        setSummaryMode(summaryMode)
        // The segment is updated last so it shows the mode that setSummaryMode has just applied.
        summaryModeSegmentView.mode = summaryMode
    }

    /**
     * モードを設定する。TIME_MODE / AMOUNT_MODE のいずれかを指定すること。
     * @param mode 表示モード (BaseSummaryFragment の定数)
     */
    private fun setSummaryMode(mode: Int) {
        summaryMode = mode
        // apply() writes the choice in the background. It is read back at the next inflation to
        // restore the same graph.
        context?.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            ?.edit()
            ?.putInt("meal_summary_mode", summaryMode)
            ?.apply()
        updateModeViews()
        reloadData()
    }

    private fun updateGuideVisibility() {
        val context = context ?: return
        // Each graph type has its own setting, on by default. Its legend swatch, legend text and
        // graph icon are shown or removed together. GONE lets the legend close up the space of
        // hidden entries.
        if (AppSettings.getBoolean(context, "meal_summary_graph_enable_mothers_milk", true)) {
            guideMothersMilkView.visibility = View.VISIBLE
            guideMothersMilkTextView.visibility = View.VISIBLE
            graphMothersMilkIcon.visibility = View.VISIBLE
        } else {
            guideMothersMilkView.visibility = View.GONE
            guideMothersMilkTextView.visibility = View.GONE
            graphMothersMilkIcon.visibility = View.GONE
        }
        if (AppSettings.getBoolean(context, "meal_summary_graph_enable_milk", true)) {
            guideMilkView.visibility = View.VISIBLE
            guideMilkTextView.visibility = View.VISIBLE
            graphMilkIcon.visibility = View.VISIBLE
        } else {
            guideMilkView.visibility = View.GONE
            guideMilkTextView.visibility = View.GONE
            graphMilkIcon.visibility = View.GONE
        }
        if (AppSettings.getBoolean(context, "meal_summary_graph_enable_milking", true)) {
            guideMilkingView.visibility = View.VISIBLE
            guideMilkingTextView.visibility = View.VISIBLE
            graphMilkingIcon.visibility = View.VISIBLE
        } else {
            guideMilkingView.visibility = View.GONE
            guideMilkingTextView.visibility = View.GONE
            graphMilkingIcon.visibility = View.GONE
        }
        if (AppSettings.getBoolean(context, "meal_summary_graph_enable_drink", true)) {
            guideDrinkView.visibility = View.VISIBLE
            guideDrinkTextView.visibility = View.VISIBLE
            graphDrinkIcon.visibility = View.VISIBLE
        } else {
            guideDrinkView.visibility = View.GONE
            guideDrinkTextView.visibility = View.GONE
            graphDrinkIcon.visibility = View.GONE
        }
    }

    private fun updateModeViews() {
        if (!isInitialized) return
        // The graph mode (2, from the meal settings) shows the amount views.
        if (summaryMode == TIME_MODE) {
            // INVISIBLE, not GONE, keeps the hidden graph's views in the layout, so both day rows
            // keep their size and position while the other one is shown.
            setMealViewsVisibility(View.VISIBLE)
            setMilkViewsVisibility(View.INVISIBLE)
            timeLeftBar.visibility = View.VISIBLE
            amountLeftBar.visibility = View.INVISIBLE
            amountGuideView.visibility = View.INVISIBLE
        } else {
            // Only the amount graph has the type icons on its left axis, so those are laid out
            // each time that mode is shown.
            setMealViewsVisibility(View.INVISIBLE)
            setMilkViewsVisibility(View.VISIBLE)
            timeLeftBar.visibility = View.INVISIBLE
            amountLeftBar.visibility = View.VISIBLE
            amountGuideView.visibility = View.VISIBLE
            updateLeftBar()
        }
        // The shared background is told the mode and redrawn, because its drawing depends on the
        // mode.
        backgroundView.mode = summaryMode
        backgroundView.invalidate()
    }

    private fun updateLeftBar() {
        Log.d("Layout Left Bar", "layout")
        // With no context, nothing changes and the axis keeps its last icons.
        val context = context?.applicationContext ?: return
        val displayTypes = DisplayType.getEnabledAmountTypes(context)
        // Show/Hide Mothers Milk
        if (displayTypes.contains(DisplayType.MOTHERS_MILK)) {
            // Mother's milk has its own axis group. It is removed from the list so that it does
            // not also take one of the four icon slots below.
            Log.d("Layout Left Bar", "show mothers milk")
            mothersMilkAmountMarkView.visibility = View.VISIBLE
            displayTypes.remove(DisplayType.MOTHERS_MILK)
        } else {
            Log.d("Layout Left Bar", "hide mothers milk")
            mothersMilkAmountMarkView.visibility = View.GONE
        }
        // Update Grid
        for (i in 0..3) {
            // Example: enabled types [MOTHERS_MILK, MILK, DRINK] become [MILK, DRINK] after the
            // removal, so slot 0 shows MILK, slot 1 shows DRINK, and slots 2 and 3 are hidden. Any
            // types past the fourth get no slot.
            val markView = amountMarkViews?.get(i) ?: break
            if (i < displayTypes.size) {
                val type = displayTypes[i]
                markView.setImageResource(IconThemeManager.instance
                    .getMiniDetailDrawableId(requireContext(), type.eventType))
                markView.visibility = View.VISIBLE
            } else {
                markView.visibility = View.GONE
            }
        }
    }

    override fun reloadData() {
        super.reloadData()
        // This runs after the base reload, and only for the graph that is visible, so the hidden
        // graph is not reloaded until its mode is chosen again.
        if (!isInitialized) return
        if (summaryMode == TIME_MODE) {
            if (mealDayViews == null) return
            for (view in mealDayViews!!) {
                view.refresh()
            }
        } else {
            if (amountDayViews == null) return
            for (view in amountDayViews!!) {
                view.loadMilkData()
            }
            // The scale can only be worked out after every day has loaded its total, so it must
            // come after the loop above.
            updateMilkScale()
        }
    }

    private fun updateMilkScale() {
        if (summaryMode == TIME_MODE) return
        if (amountDayViews == null) return

        // All seven days share one scale: the largest daily total, but never below 200. For
        // example, totals of 150, 320 and 90 give 320 for every bar, while a week of days all at
        // 100 still uses 200.
        var max = 200
        for (view in amountDayViews!!) {
            max = max.coerceAtLeast(view.milkTotalAmount)
        }
        // Apply max to all
        for (view in amountDayViews!!) {
            view.setWeeklyMaxMilk(max)
            view.updateGraph()
        }
    }

    private fun updateDates() {
        // Before the views are bound there is nothing to date. Once they are bound, this is first
        // called from the inflation callback.
        if (mealDayViews == null) return

        // Ensure date is set
        if (selectedDate == null) {
            // With no date chosen yet, the week that contains today is shown.
            selectedDate = Date()
        }
        val activity = activity ?: return
        // Each row starts on the first day of the selected week and moves one day per view, so
        // view 0 to view 6 cover that week in order.
        var date = DateUtils.startOfWeek(activity, selectedDate)

        // Meal Views
        for (view in mealDayViews!!) {
            view.date = date
            date = DateUtils.addDays(date, 1)
        }
        // Milk Views
        date = DateUtils.startOfWeek(activity, selectedDate)
        // The amount row starts again from the same start of week, so a given index is the same
        // day in both graphs.
        if (amountDayViews == null) return
        for (view in amountDayViews!!) {
            // All dates are set before the single reload below, so data loads once for the whole
            // week and not once per view.
            view.setDate(date)
            date = DateUtils.addDays(date, 1)
        }

        // Reload Data
        reloadData()
    }

    companion object {
        @JvmStatic
        fun newInstance(): SummaryMealFragment {
            // Takes no arguments, so the fragment gets no arguments bundle, and its state comes
            // from the base class and preferences.
            return SummaryMealFragment()
        }
    }


}
