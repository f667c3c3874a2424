/*
 * Shows the twelve month names of the default locale as a four-column grid, and pre-selects the
 * months whose 1-based numbers arrive in the "months" int-array extra. onCreate applies
 * edge-to-edge insets to the top and bottom guidelines and reads the extra. It then wires the back
 * and save buttons to MonthClickListener with codes 0 and 1. Finally it builds one SelectableItem
 * per month, puts them in a single ItemSection and hands that section to a RuleAdapter.
 */
package jp.co.mivavio.piyolog.calendar.edit.recurrence

import android.os.Bundle
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormatSymbols
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.BaseActivity
import unnamed.EdgeSide
import unnamed.ItemDecoration
import unnamed.ItemSection
import unnamed.MonthClickListener
import unnamed.RuleAdapter
import unnamed.SelectableItem
import androidx.activity.enableEdgeToEdge
import unnamed.applyGuideLineInsets

class SelectRecurrenceMonthActivity: BaseActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RuleAdapter
    /**
     * Stays empty unless the extra is present, so a missing extra leaves every month unselected.
     */
    private var selectedMonths: List<Int> = listOf()
    /**
     * Names come from the default locale. Only the twelve Gregorian months are kept;
     * the trailing Calendar.UNDECIMBER entry is dropped.
     */
    private val monthNames: Array<String> = DateFormatSymbols.getInstance().months.take(12).toTypedArray()
    private lateinit var monthSection: ItemSection
    /**
     * Stays null until onCreate runs, and each item's index is the month number minus one.
     */
    var monthItems: ArrayList<SelectableItem>? = null

    companion object {
        const val ZERO_INDEX = 0
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        setContentView(R.layout.activity_select_recurrence_month)

        // EdgeToEdge に対応したインセットを適用
        val topGuideline = findViewById<Guideline>(R.id.top)
        topGuideline.applyGuideLineInsets(EdgeSide.Top)
        findViewById<Guideline>(R.id.bottom).applyGuideLineInsets(EdgeSide.Bottom)

        // インテントから選択された月を取得（なければ空）
        selectedMonths = intent.getIntArrayExtra("months")?.toList() ?: selectedMonths

        // 戻る・保存ボタンのクリック処理
        findViewById<AppCompatButton>(R.id.BackButton).setOnClickListener(
            MonthClickListener(this, 0)
        )
        findViewById<AppCompatButton>(R.id.SaveButton).setOnClickListener(
            MonthClickListener(this, 1)
        )

        // RecyclerView の初期化
        recyclerView = findViewById(R.id.recycler_view)
        // With 4 columns, twelve months fill three rows.
        recyclerView.layoutManager = GridLayoutManager(this, 4)

        // 月リストを SelectableItem に変換
        val items = monthNames.mapIndexedTo(ArrayList()) { index, month -> SelectableItem(
            label = month,
            isSelected = selectedMonths.contains(index + 1)
        ) }
        // The extra holds 1-based numbers while the mapping index is 0-based, hence index + 1:
        // months [1, 12] select January at index 0 and December at index 11.
        monthItems = items

        monthSection = ItemSection().apply {
            update(items)
        }

        adapter = RuleAdapter().apply {
            update(listOf(monthSection))
        }


        recyclerView.adapter = adapter

        recyclerView.addItemDecoration(
            ItemDecoration(context = this)
        )
    }
}
