package jp.co.mivavio.piyolog.calendar.edit.recurrence

import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.Date
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.BaseActivity
import unnamed.ButtonClickListener
import unnamed.EdgeSide
import unnamed.Frequency
import unnamed.HeaderItem
import unnamed.IntervalItem
import unnamed.ItemSection
import unnamed.ItemSelectListener2
import unnamed.MonthYearItem
import unnamed.RecurrenceRule
import unnamed.RuleAdapter
import unnamed.SectionItemDecoration
import unnamed.UnitChangeListener
import unnamed.UnitItem
import unnamed.WeekItem
import unnamed.Weekday
import unnamed.WeekdayItem
import unnamed.applyGuideLineInsets
import androidx.activity.enableEdgeToEdge

/**
 * 繰り返しのカスタム設定画面を表すActivity。
 * 日・週・月・年の繰り返し設定をユーザーが編集可能。
 */
class EditCustomRecurrenceActivity : BaseActivity() {

    // RecyclerViewおよびAdapter
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: RuleAdapter

    // 繰り返し設定を保持するオブジェクト
    var recurrenceRule = RecurrenceRule(Frequency.DAILY)

    // 開始日
    var startDate: Date? = null

    // 各セクション
    lateinit var frequencySection: ItemSection
    lateinit var unitItem: UnitItem
    lateinit var intervalItem: IntervalItem

    lateinit var weekSection: ItemSection
    lateinit var sundayItem: WeekItem
    lateinit var mondayItem: WeekItem
    lateinit var tuesdayItem: WeekItem
    lateinit var wednesdayItem: WeekItem
    lateinit var thursdayItem: WeekItem
    lateinit var fridayItem: WeekItem
    lateinit var saturdayItem: WeekItem

    lateinit var monthSection: ItemSection
    lateinit var monthDateItem: MonthYearItem
    lateinit var monthWeekItem: MonthYearItem

    lateinit var yearSection: ItemSection
    lateinit var yearMonthItem: MonthYearItem
    lateinit var yearWeekItem: MonthYearItem

    // 各種アイテムのリスナー
    val unitListener = UnitChangeListener(this, 0)
    /**
     * One listener class serves several items. The second argument gives each instance its own
     * index.
     */
    val intervalListener = UnitChangeListener(this, 1)
    /**
     * Sunday first. WeekItem indices 0 to 6 in buildSections are positions in this list.
     */
    val weekdays = listOf(Weekday.SUNDAY, Weekday.MONDAY, Weekday.TUESDAY, Weekday.WEDNESDAY, Weekday.THURSDAY, Weekday.FRIDAY, Weekday.SATURDAY)

    val weekdayListener = ItemSelectListener2(this, 0)
    val monthDateListener = ItemSelectListener2(this, 1)
    val monthWeekListener = ItemSelectListener2(this, 2)
    val yearMonthListener = ItemSelectListener2(this, 3)
    val yearWeekListener = ItemSelectListener2(this, 4)

    // ActivityResult ランチャー
    val monthDateLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { refreshMonthSection() }
    val monthWeekLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { refreshMonthSection() }
    val yearDateLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { refreshYearSection() }
    val yearWeekLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { refreshYearSection() }

    /**
     * Rebuilds every item and section on each call, even those hidden for the current frequency.
     * This keeps the lateinit fields read by refreshMonthSection and refreshYearSection
     * initialized whatever the frequency is.
     */
    fun buildSections(): List<ItemSection> {
        val rule = recurrenceRule

        // 頻度
        unitItem = UnitItem(rule, unitListener)
        intervalItem = IntervalItem(rule, intervalListener)

        frequencySection = ItemSection(HeaderItem("", 0)).apply {
            add(unitItem)
            add(intervalItem)
        }

        // 曜日
        sundayItem = WeekItem(0, weekdays[0].title(this), rule.hasWeekday(weekdays[0]), weekdayListener)
        mondayItem = WeekItem(1, weekdays[1].title(this), rule.hasWeekday(weekdays[1]), weekdayListener)
        tuesdayItem = WeekItem(2, weekdays[2].title(this), rule.hasWeekday(weekdays[2]), weekdayListener)
        wednesdayItem = WeekItem(3, weekdays[3].title(this), rule.hasWeekday(weekdays[3]), weekdayListener)
        thursdayItem = WeekItem(4, weekdays[4].title(this), rule.hasWeekday(weekdays[4]), weekdayListener)
        fridayItem = WeekItem(5, weekdays[5].title(this), rule.hasWeekday(weekdays[5]), weekdayListener)
        saturdayItem = WeekItem(6, weekdays[6].title(this), rule.hasWeekday(weekdays[6]), weekdayListener)

        weekSection = ItemSection(HeaderItem("", 0)).apply {
            add(sundayItem)
            add(mondayItem)
            add(tuesdayItem)
            add(wednesdayItem)
            add(thursdayItem)
            add(fridayItem)
            add(saturdayItem)
        }

        // 月
        val date = rule.monthDaysTitle(this@EditCustomRecurrenceActivity) ?: getString(R.string.edit_activity_value_none)
        monthDateItem = MonthYearItem(0, getString(R.string.edit_activity_title_month_date), date, monthDateListener)
        val week = rule.weekdaysTitle(this@EditCustomRecurrenceActivity) ?: getString(R.string.edit_activity_value_none)
        monthWeekItem = MonthYearItem(1, getString(R.string.edit_activity_title_month_week), week, monthWeekListener)

        monthSection = ItemSection(HeaderItem("", 0)).apply {
            add(monthDateItem)
            add(monthWeekItem)
        }

        // 年
        val month = rule.monthsTitle(this@EditCustomRecurrenceActivity) ?: getString(R.string.edit_activity_value_none)
        yearMonthItem = MonthYearItem(0, getString(R.string.edit_activity_title_year_month), month, yearMonthListener)
        val yearWeek = rule.weekdaysTitle(this@EditCustomRecurrenceActivity) ?: getString(R.string.edit_activity_value_none)
        yearWeekItem = MonthYearItem(1, getString(R.string.edit_activity_title_month_week), yearWeek, yearWeekListener)

        yearSection = ItemSection(HeaderItem("", 0)).apply {
            add(yearMonthItem)
            add(yearWeekItem)
        }

        // セクションを返す
        return when (rule.frequency) {
            Frequency.DAILY -> listOf(frequencySection)
            Frequency.WEEKLY -> listOf(frequencySection, weekSection)
            Frequency.MONTHLY -> listOf(frequencySection, monthSection)
            Frequency.YEARLY -> listOf(frequencySection, yearSection)
        }
    }

    /**
     * Replaces the previous rule entirely. When a start date is known, the new rule is seeded from
     * it: WEEKLY gets its weekday, MONTHLY gets its day of month (for example 15), and YEARLY gets
     * its month.
     */
    fun setFrequency(frequency: Frequency) {
        recurrenceRule = RecurrenceRule(frequency)
        if (startDate != null) {
            val cal = Calendar.getInstance()
            cal.time = startDate!!
            when (frequency) {
                Frequency.WEEKLY -> {
                    val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
                    val weekday = Weekday.fromCalendarDay(dayOfWeek)
                    val item = WeekdayItem(weekday, 0)
                    recurrenceRule.weekdays = listOf(item)
                }
                Frequency.MONTHLY -> {
                    val dayOfMonth = cal.get(Calendar.DAY_OF_MONTH)
                    recurrenceRule.monthDays = listOf(dayOfMonth)
                }
                Frequency.YEARLY -> {
                    // Calendar.MONTH is zero-based, so March is stored as 3.
                    val month = cal.get(Calendar.MONTH) + 1
                    recurrenceRule.months = listOf(month)
                }
                else -> {
                    // 何もしない
                }
            }
        }
        // Needs the adapter set up by onCreate, so this must not run before onCreate.
        adapter.update(buildSections())
    }

    fun refreshMonthSection() {
        monthDateItem.value = recurrenceRule.monthDaysTitle(this@EditCustomRecurrenceActivity) ?: getString(R.string.edit_activity_value_none)
        monthWeekItem.value = recurrenceRule.weekdaysTitle(this@EditCustomRecurrenceActivity) ?: getString(R.string.edit_activity_value_none)
        monthSection.notifyChanged()
    }

    fun refreshYearSection() {
        yearMonthItem.value = recurrenceRule.monthsTitle(this@EditCustomRecurrenceActivity) ?: getString(R.string.edit_activity_value_none)
        yearWeekItem.value = recurrenceRule.weekdaysTitle(this@EditCustomRecurrenceActivity) ?: getString(R.string.edit_activity_value_none)
        yearSection.notifyChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_recurrence_custom_list)

        // エッジ・トゥ・エッジのセットアップ
        findViewById<Guideline>(R.id.month_guide_top).apply {
            applyGuideLineInsets(EdgeSide.Top)
        }
        findViewById<Guideline>(R.id.month_guide_bottom).apply {
            applyGuideLineInsets(EdgeSide.Bottom)
        }

        // Intentから必要な情報を取得
        val extra = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra("recurrence_rule", RecurrenceRule::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<RecurrenceRule>("recurrence_rule")
        }
        // A missing start date defaults to the current time, so startDate is non-null from here
        // on.
        startDate = Date(intent.getLongExtra("start_date", Date().time))
        // Without a rule in the intent, the default DAILY rule is kept.
        recurrenceRule = extra ?: recurrenceRule

        // キャンセルボタンの設定
        findViewById<AppCompatButton>(R.id.recurrence_setting_cancel_button).setOnClickListener(ButtonClickListener(this, 0))
        // 完了ボタンの設定
        val doneButton = findViewById<AppCompatButton>(R.id.recurrence_setting_done_button)
        doneButton.setOnClickListener(ButtonClickListener(this, 1))

        // RecyclerView の設定
        recyclerView = findViewById(R.id.recurrence_setting_list)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Runs after recurrenceRule is read from the intent, so the items reflect it. This call
        // also initializes the lateinit items that later refreshes depend on.
        val source = buildSections()
        adapter = RuleAdapter()
        adapter.update(source)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(SectionItemDecoration(this))
    }
}
