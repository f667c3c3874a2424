package jp.co.mivavio.piyolog.calendar.edit.recurrence

import android.os.Bundle
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.BaseActivity
import unnamed.EdgeInsetsSpec
import unnamed.EdgeSide
import unnamed.HeaderItem
import unnamed.ItemDecoration
import unnamed.ItemSection
import unnamed.ItemSelectListener
import unnamed.RuleAdapter
import unnamed.WeekClickListener
import unnamed.WeekItem
import unnamed.WeekdayLabels
import unnamed.WeekdayOption
import androidx.activity.enableEdgeToEdge
import unnamed.applyGuideLineInsets
import androidx.core.view.ViewCompat

/**
 * Lets the user pick a week position in the month and a weekday option. Both come from extras and
 * default to 1.
 */
class SelectRecurrenceWeekActivity: BaseActivity() {
    // 第1第2第3などの選択肢
    private val weekNumbers: List<Int> = listOf(1, 2, 3, 4, 5, -2, -1)
    private lateinit var positionSection: ItemSection
    private lateinit var positionItems: ArrayList<WeekItem>
    /**
     * Each weekday row's index is its place in this list, so SUNDAY is 0 and WEEKEND is 9.
     */
    private val weekOptions = listOf(
        WeekdayOption.SUNDAY,
        WeekdayOption.MONDAY,
        WeekdayOption.TUESDAY,
        WeekdayOption.WEDNESDAY,
        WeekdayOption.THURSDAY,
        WeekdayOption.FRIDAY,
        WeekdayOption.SATURDAY,
        WeekdayOption.ALL,
        WeekdayOption.WEEKDAY,
        WeekdayOption.WEEKEND
    )
    private var selectedWeek: WeekdayOption = WeekdayOption.SUNDAY
    /**
     * The default 1 matches the first entry of weekNumbers, so a position row is selected even
     * without the "position" extra.
     */
    private var selectedPosition = 1
    /**
     * Each section shares one listener: position rows get the one built with 0, weekday rows the
     * one built with 1.
     */
    private val positionListener = ItemSelectListener(this, 0)
    private val weekdayListener = ItemSelectListener(this, 1)

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RuleAdapter
    private lateinit var weekdaySection: ItemSection
    private var weekdayItems: ArrayList<WeekItem>? = null

    companion object {
        const val ZERO_INDEX = 0
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        setContentView(R.layout.activity_select_recurrence_week)

        // EdgeToEdge に対応したインセットを適用
        val topGuideline = findViewById<Guideline>(R.id.top)
        topGuideline.applyGuideLineInsets(EdgeSide.Top)
        findViewById<Guideline>(R.id.bottom).applyGuideLineInsets(EdgeSide.Bottom)


        // インテントから選択された曜日と週の位置を取得（なければ 1）
        val intWeek = intent.getIntExtra("week", 1)
        val intPosition = intent.getIntExtra("position", 1)

        selectedWeek = WeekdayOption.fromValue(intWeek)
        selectedPosition = intPosition

        // 戻る・保存ボタンのクリック処理
        findViewById<AppCompatButton>(R.id.BackButton).setOnClickListener(
            WeekClickListener(this, 0)
        )
        findViewById<AppCompatButton>(R.id.SaveButton).setOnClickListener(
            WeekClickListener(this, 1)
        )

        // 週のリスト
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            ViewCompat.setOnApplyWindowInsetsListener(this, EdgeInsetsSpec(EdgeSide.Bottom, 0))
        }
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // 週の位置リストを WeekItem に変換
        positionItems = weekNumbers.mapIndexedTo(ArrayList()) { index, num ->
            val position = when(num) {
                -2 -> this.getString(R.string.week_middle_number)
                -1 -> this.getString(R.string.week_last_number)
                else -> this.getString(R.string.week_format, WeekdayLabels.ordinalString(num, this))
            }
            // index is the row's place in the list, not the week number, so -2 gets index 5 and -1
            // gets index 6.
            WeekItem(
                index = index,
                label = position,
                isSelected = num == selectedPosition,
                listener = positionListener
            )
        }
        positionSection = ItemSection(HeaderItem("", 0)).apply {
            update(positionItems)
        }

        // 曜日リストを WeekItem に変換
        val items = weekOptions.mapIndexedTo(ArrayList()) { index, option -> WeekItem(
            index = index,
            label = option.title(this),
            isSelected = option== selectedWeek,
            listener = weekdayListener
        ) }
        weekdayItems = items
        weekdaySection = ItemSection(HeaderItem("", 0)).apply {
            update(items)
        }

        // склеить всё в один список для RuleAdapter
        val emptySection = ItemSection(HeaderItem("", 0))

        // Sections appear in this order: positions, then weekdays, then a section holding only a
        // header.
        val allItems = listOf(positionSection, weekdaySection, emptySection)
        // RecyclerView にアダプタを設定
        adapter = RuleAdapter().apply {
            update(allItems)
        }
        recyclerView.adapter = adapter

        recyclerView.addItemDecoration(
            ItemDecoration(context = this)
        )
    }
}
