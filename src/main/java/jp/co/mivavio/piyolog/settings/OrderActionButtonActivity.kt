/*
 * Lets the user reorder and switch on or off the optional action buttons, plus a separate
 * nursing-timer switch, and writes them to AppSettings only when the done menu item is pressed.
 * onCreate reads each visible type's stored order and enabled flag, sorts by order, and hands a
 * mutable list and map to the adapter. Dragging a row reorders that list in place through
 * moveItem, and each row switch writes into the map. On done, a row's list index becomes its saved
 * order and its map value its enabled flag; the home button leaves without saving anything.
 */
package jp.co.mivavio.piyolog.settings

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import babyscale.BabyScaleDevices
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R
import app.common.AppSettings
import app.common.Localizer
import unnamed.EdgeSide
import unnamed.applyGuideLineInsets

class OrderActionButtonActivity : BaseActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var nursingTimerVisibilitySwitch: SwitchCompat
    private lateinit var recyclerView: RecyclerView
    /**
     * Holds the only in-memory edit state (current order and switch values), which
     * onOptionsItemSelected reads back on done; assigned in onCreate, so it must not be read
     * before that.
     */
    private lateinit var recyclerAdapter: ActionButtonAdapter

    // 表示するアクションボタン
    private enum class ActionButtonType {
        /**
         * Never listed in the RecyclerView because getVisibleTypes leaves it out; it is driven
         * only by nursingTimerVisibilitySwitch.
         */
        NURSING_TIMER {
            override fun getIconResource() = R.drawable.ic_alarm_24_filled

            override fun getLabel(context: Context) = context.getString(R.string.config_nursing_timer)

            override fun isVisible(context: Context) = true

            // Not a stored value: saveSettings for this type ignores the order argument and writes
            // only the enabled flag.
            override fun getOrder(context: Context) = -1

            override fun isEnabled(context: Context) =
                AppSettings.getBoolean(context, "enable_nursing_timer", true)

            override fun saveSettings(context: Context, order: Int, visible: Boolean) {
                AppSettings.putBoolean(context, "enable_nursing_timer", visible)
            }
        },

        SEARCH {
            override fun getIconResource() = R.drawable.ic_baseline_search_24

            override fun getLabel(context: Context) = context.getString(R.string.search)

            override fun isVisible(context: Context) = true

            // The defaults 0, 1, 50 and 100 give search, food list, diary, baby scale as the
            // first-run order; after one save they are replaced by list indices 0..n-1.
            override fun getOrder(context: Context) =
                AppSettings.getInt(context, "search_button_order", 0)

            override fun isEnabled(context: Context) =
                AppSettings.getBoolean(context, "enable_search", true)

            override fun saveSettings(context: Context, order: Int, visible: Boolean) {
                AppSettings.putInt(context, "search_button_order", order)
                AppSettings.putBoolean(context, "enable_search", visible)
            }
            },

        FOOD_LIST {
            override fun getIconResource() = R.drawable.ic_list_24

            override fun getLabel(context: Context) = context.getString(R.string.food_list)

            // When this is false the row is not shown and done does not touch its stored order or
            // flag, so they keep their old values.
            override fun isVisible(context: Context) =
                Localizer.getInstance().isJapanese

            override fun getOrder(context: Context) =
                AppSettings.getInt(context, "food_list_button_order", 1)

            override fun isEnabled(context: Context) =
                AppSettings.getBoolean(context, "enable_food_list", false)

            override fun saveSettings(context: Context, order: Int, visible: Boolean) {
                AppSettings.putInt(context, "food_list_button_order", order)
                AppSettings.putBoolean(context, "enable_food_list", visible)
            }
        },

        DIARY {
            override fun getIconResource() = R.drawable.ic_menu_book_24

            override fun getLabel(context: Context) = context.getString(R.string.config_app_title_diary)

            override fun isVisible(context: Context) = true

            override fun getOrder(context: Context) =
                AppSettings.getInt(context, "edit_diary_button_order", 50)

            override fun isEnabled(context: Context) =
                AppSettings.getBoolean(context, "enable_edit_diary_button", false)

            override fun saveSettings(context: Context, order: Int, visible: Boolean) {
                AppSettings.putInt(context, "edit_diary_button_order", order)
                AppSettings.putBoolean(context, "enable_edit_diary_button", visible)
            }
        },

        BABY_SCALE {
            override fun getIconResource() = R.drawable.ic_scale_24

            override fun getLabel(context: Context) = context.getString(R.string.baby_scale)

            // Hidden on devices where BabyScaleDevices reports no support; like FOOD_LIST, its
            // settings are then left as they were.
            override fun isVisible(context: Context) =
                BabyScaleDevices.isSupported(context)

            override fun getOrder(context: Context) =
                AppSettings.getInt(context, "baby_scale_button_order", 100)

            override fun isEnabled(context: Context) =
                AppSettings.getBoolean(context, "baby_scale_enable_record_button", false)

            override fun saveSettings(context: Context, order: Int, visible: Boolean) {
                AppSettings.putInt(context, "baby_scale_button_order", order)
                AppSettings.putBoolean(context, "baby_scale_enable_record_button", visible)
            }
        };

        // アイコンリソースを取得する
        @DrawableRes
        abstract fun getIconResource(): Int

        // ボタンラベルを取得する
        abstract fun getLabel(context: Context): String

        // ボタンを表示するかどうか
        abstract fun isVisible(context: Context): Boolean

        // 設定上の順番(ソートはこれを元にする)
        abstract fun getOrder(context: Context): Int

        // ボタンの表示ON/OFF設定
        abstract fun isEnabled(context: Context): Boolean

        // ボタンの表示ON/OFF設定を保存する
        abstract fun saveSettings(context: Context, order: Int, visible: Boolean)

        companion object {
            fun getVisibleTypes(context: Context): List<ActionButtonType> {
                // The declaration order here also breaks ties, because the later sortedBy is
                // stable: two types with equal stored order stay in this order.
                val types = listOf(SEARCH, FOOD_LIST, DIARY, BABY_SCALE)
                return types.filter { it.isVisible(context) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        setContentView(R.layout.activity_order_action_button)
        val topGuideline = findViewById<Guideline>(R.id.top_guideline)
        val bottomGuideline = findViewById<Guideline>(R.id.bottom_guideline)
        topGuideline.applyGuideLineInsets(EdgeSide.Top)
        bottomGuideline.applyGuideLineInsets(EdgeSide.Bottom)

        toolbar = findViewById(R.id.toolbar)
        nursingTimerVisibilitySwitch = findViewById(R.id.nursing_timer_visibility_switch)
        recyclerView = findViewById(R.id.action_button_recycler_view)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // 授乳タイマーの表示設定を取得する
        nursingTimerVisibilitySwitch.isChecked =
            AppSettings.getBoolean(this, "enable_nursing_timer", true)

        // Example with defaults: SEARCH 0, FOOD_LIST 1, DIARY 50, BABY_SCALE 100 sorts to that
        // same sequence; if DIARY was saved as 0 and SEARCH as 1, DIARY comes first.
        val sortedTypes = ActionButtonType.getVisibleTypes(this)
            .sortedBy { it.getOrder(this) }

        // Only visible types get an entry, so hidden types are never saved by the done handler.
        val actionButtonVisibilities = HashMap<ActionButtonType, Boolean>()
        sortedTypes.forEach { type ->
            actionButtonVisibilities[type] = type.isEnabled(this)
        }

        // Copied into an ArrayList because the adapter's moveItem mutates the list with removeAt
        // and add.
        val actionButtonTypes = ArrayList(sortedTypes)

        recyclerAdapter = ActionButtonAdapter(actionButtonTypes, actionButtonVisibilities)
        recyclerView.adapter = recyclerAdapter
        recyclerView.layoutManager = LinearLayoutManager(this)

        // The drag callback shares the same adapter, so drags change the list that done later
        // saves.
        val callback = ActionButtonDragCallback(recyclerAdapter)
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    // メニューアイテムクリック
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // 戻るボタン
            android.R.id.home -> {
                // 結果を保存しない
                setResult(Activity.RESULT_CANCELED)
                finish()
                return true
            }

            R.id.menu_done -> {
                // 設定を保存する
                val actionButtonTypes = recyclerAdapter.getActionButtonTypes()
                // The index is the row's position after any drags; for example, moving DIARY to
                // the top of [SEARCH, FOOD_LIST, DIARY] saves DIARY=0, SEARCH=1, FOOD_LIST=2.
                actionButtonTypes.forEachIndexed { index, actionButtonType ->
                    val isVisible = recyclerAdapter.getActionButtonVisibilities()[actionButtonType] ?: false
                    actionButtonType.saveSettings(this, index, isVisible)
                }

                // 授乳タイマーの表示設定は固定順番でサポートしない
                ActionButtonType.NURSING_TIMER.saveSettings(
                    this,
                    -1,
                    nursingTimerVisibilitySwitch.isChecked
                )

                // Lets the calling screen tell a save apart from the RESULT_CANCELED set by the
                // home button.
                setResult(Activity.RESULT_OK)
                finish()
                return true
            }
        }
        // Any other menu item falls through to the base class handling.
        return super.onOptionsItemSelected(item)
    }

    // RecyclerViewアダプタ
    private class ActionButtonAdapter(
        private var actionButtonTypes: ArrayList<ActionButtonType>,
        // 非表示も含むすべてのボタン表示状態
        private var actionButtonVisibilities: HashMap<ActionButtonType, Boolean>
    ) : RecyclerView.Adapter<ActionButtonAdapter.ActionButtonViewHolder>() {

        // RecyclerViewの表示項目を保持するViewHolder
        class ActionButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var icon: ImageView = itemView.findViewById(R.id.icon)
            var label: TextView = itemView.findViewById(R.id.label)
            var toggle: SwitchCompat = itemView.findViewById(R.id.toggle)
        }

        /**
         * Returns the adapter's own list, not a copy, so it reflects every drag made so far.
         */
        fun getActionButtonTypes(): ArrayList<ActionButtonType> {
            return actionButtonTypes
        }

        /**
         * Also the live map, updated by the row switch listeners set in onBindViewHolder.
         */
        fun getActionButtonVisibilities(): HashMap<ActionButtonType, Boolean> {
            return actionButtonVisibilities
        }

        /**
         * Remove-then-insert works in both directions: from 0 to 2 in [A, B, C] gives [B, C] and
         * then [B, C, A]; notifyItemMoved animates the move without rebinding the rows.
         */
        fun moveItem(from: Int, to: Int) {
            // 順番のみを入れ替える（表示値の保持のみを行う）
            val fromItem = actionButtonTypes.removeAt(from)
            actionButtonTypes.add(to, fromItem)
            notifyItemMoved(from, to)
        }

        /**
         * The old listener is cleared before isChecked is set, so a recycled holder's previous
         * listener does not write this row's value into the map under the type it was bound to
         * before.
         */
        override fun onBindViewHolder(holder: ActionButtonViewHolder, position: Int) {
            val context = holder.label.context
            val actionButtonType = actionButtonTypes[position]

            // アイコン
            holder.icon.setImageResource(actionButtonType.getIconResource())

            // ラベル
            holder.label.text = actionButtonType.getLabel(context)

            // 表示・非表示
            holder.toggle.setOnCheckedChangeListener(null)
            // マップは（作成時に）ボタンがあるものしか設定されないのでエラーは発生しない
            holder.toggle.isChecked = actionButtonVisibilities[actionButtonType] ?: false
            // 表示・非表示の状態を更新する
            holder.toggle.setOnCheckedChangeListener { _, isChecked ->
                actionButtonVisibilities[actionButtonType] = isChecked
            }
        }

        /**
         * Inflated with attachToRoot false because RecyclerView attaches the item view itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionButtonViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_action_button, parent, false)
            return ActionButtonViewHolder(view)
        }

        override fun getItemCount(): Int {
            return actionButtonTypes.size
        }
    }

    // RecyclerViewのドラッグ処理を行うクラス
    private class ActionButtonDragCallback(
        private val adapter: ActionButtonAdapter
    ) : ItemTouchHelper.Callback() {

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // Only vertical dragging is allowed; swipe flags are 0, so onSwiped is not triggered
            // by the user.
            val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
            return makeMovementFlags(dragFlags, 0)
        }

        // 順番入れ替え時の処理
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // bindingAdapterPosition gives the current positions in the adapter; as a row is
            // dragged past its neighbours, onMove is called for each crossing and moves it one
            // step at a time.
            val fromPosition = viewHolder.bindingAdapterPosition
            val toPosition = target.bindingAdapterPosition
            adapter.moveItem(fromPosition, toPosition)
            // Returning true tells ItemTouchHelper the move was applied to the adapter.
            return true
        }

        // スワイプ時の処理
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // スワイプはサポートしない
        }
    }
}
