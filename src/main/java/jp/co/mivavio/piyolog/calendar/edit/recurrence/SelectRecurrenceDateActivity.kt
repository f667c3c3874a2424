package jp.co.mivavio.piyolog.calendar.edit.recurrence

import android.os.Bundle
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.BaseActivity
import unnamed.EdgeSide
import unnamed.ItemDecoration
import unnamed.ItemSection
import unnamed.RuleAdapter
import unnamed.SelectableItem
import unnamed.SelectionClickListener
import androidx.activity.enableEdgeToEdge
import unnamed.applyGuideLineInsets

/**
 * Lets the user pick days of the month for a recurrence, starting from the "days" extra and
 * showing 1 to 31 as a grid.
 */
class SelectRecurrenceDateActivity: BaseActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RuleAdapter
    private var selectedDays: List<Int> = listOf()
    /**
     * Day values are 1-based and compared directly with the extra, so 1 means the 1st. All 31 are
     * listed whatever the month.
     */
    private val dayNumbers: List<Int> = (1..31).toList()
    private lateinit var dateSection: ItemSection
    private var dayItems: ArrayList<SelectableItem>? = null

    companion object {
        const val ZERO_INDEX = 0
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        setContentView(R.layout.activity_select_recurrence_date)

        // EdgeToEdge に対応したインセットを適用
        val topGuideline = findViewById<Guideline>(R.id.top)
        topGuideline.applyGuideLineInsets(EdgeSide.Top)
        findViewById<Guideline>(R.id.bottom).applyGuideLineInsets(EdgeSide.Bottom)

        // インテントから選択された日付を取得（なければ空）
        selectedDays = intent.getIntArrayExtra("days")?.toList() ?: selectedDays

        // 戻る・保存ボタンのクリック処理
        findViewById<AppCompatButton>(R.id.BackButton).setOnClickListener(
            SelectionClickListener(this, 0)
        )
        findViewById<AppCompatButton>(R.id.SaveButton).setOnClickListener(
            SelectionClickListener(this, 1)
        )

        // RecyclerView の初期化
        recyclerView = findViewById(R.id.recycler_view)
        // 31 days in 7 columns give four full rows and 3 cells on a fifth row.
        recyclerView.layoutManager = GridLayoutManager(this, 7) // 1週間で7列

        // 日付リストを SelectableItem に変換
        val items = dayNumbers.mapTo(ArrayList()) {
            // Values in the extra outside 1..31 match no cell and are ignored. A repeated value
            // still selects its cell only once.
            SelectableItem(label = it.toString(), isSelected = selectedDays.contains(it))
        }
        dayItems = items

        // RecyclerView にマッピング
        dateSection = ItemSection().apply {
            update(items)
        }

        adapter = RuleAdapter().apply {
            update(listOf(dateSection))
        }


        recyclerView.adapter = adapter

        recyclerView.addItemDecoration(
            ItemDecoration(context = this)
        )
    }
}
