/*
 * A dialog that edits a FoodFilter in place. create keeps the caller's object and snapshots its
 * values into initialFilter. onCreateView binds the rows, wires one toggle per row, shows each
 * flag's check icon through updateVisibility and checks the segment matching term. Each toggle
 * flips a flag and redraws the icons; the eaten row and its five sub-rows keep each other
 * consistent. Cancel restores the snapshot, while Filter writes the selected segment into term,
 * passes the object to the host's listener and dismisses.
 */
package app.food

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import jp.co.mivavio.piyolog.R

/** 食事フィルターダイアログ */
class FoodFilterDialogFragment : DialogFragment() {

    /**
     * The host receives this only if the attaching context implements it. Without a listener,
     * Filter still leaves its changes on the shared object.
     */
    interface FilterListener {

        /**
         * フィルター変更リスナ
         *
         * @param filter 絞り込み条件
         */
        fun onFilterChanged(filter: FoodFilter)
    }

    /** 初期化 */
    companion object Factory {

        /**
         * 本クラスのインスタンスを作成する。
         *
         * @param filter 絞り込み条件
         * @return インスタンス
         */
        fun create(filter: FoodFilter) = FoodFilterDialogFragment().also {
            // The given object is stored as-is, not copied. The toggle handlers change it in
            // place, and Cancel puts back the values it had on entry. It is held in a field,
            // not in arguments, so a fragment the system recreates starts from a default
            // FoodFilter().
            it.filter = filter
            // initialFilter is a separate instance, so the toggles, which mutate filter, leave
            // this snapshot untouched.
            it.copyFilter(filter, it.initialFilter)
        }
    }

    /** 開始時の絞り込み条件 */
    private val initialFilter = FoodFilter()

    /** 絞り込み条件の各項目をコピーする */
    private fun copyFilter(from: FoodFilter, to: FoodFilter) {
        // Copies the nine fields one by one. A field added to FoodFilter must also be copied here,
        // or Cancel will not restore it.
        to.termFilter = from.termFilter
        to.checkFilter = from.checkFilter
        to.doneFilter = from.doneFilter
        to.likeFilter = from.likeFilter
        to.normalFilter = from.normalFilter
        to.dislikeFilter = from.dislikeFilter
        to.allergyFilter = from.allergyFilter
        to.notEaten = from.notEaten
        to.term = from.term
    }

    /** キャッシュ view */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    /** 絞り込み時期のチェックアイコン */
    lateinit var termCheckImageView: ImageView

    /** 食事済のチェックアイコン */
    lateinit var eatCheckImageView: ImageView

    /** 完食のチェックアイコン */
    lateinit var doneCheckImageView: ImageView

    /** 好きのチェックアイコン */
    lateinit var likeCheckImageView: ImageView

    /** 普通のチェックアイコン */
    lateinit var normalCheckImageView: ImageView

    /** 苦手のチェックアイコン */
    lateinit var dislikeCheckImageView: ImageView

    /** アレルギーのチェックアイコン */
    lateinit var allergyCheckImageView: ImageView

    /** 未食のチェックアイコン */
    lateinit var yetCheckImageView: ImageView

    /** 絞り込み時期のトグルグループ */
    lateinit var termToggleGroup: MaterialButtonToggleGroup

    /** 絞り込み時期のセグメントボタン：初期 */
    lateinit var earlyTermSegmentButton: MaterialButton

    /** 絞り込み時期のセグメントボタン：中期 */
    lateinit var midTermSegmentButton: MaterialButton

    /** 絞り込み時期のセグメントボタン：後期 */
    lateinit var lateTermSegmentButton: MaterialButton

    /** 絞り込み時期のセグメントボタン：完了期 */
    lateinit var completionTermSegmentButton: MaterialButton

    /** 絞り込み時期のレイアウト */
    lateinit var termCheckLayout: FrameLayout

    /** 食事済のレイアウト */
    lateinit var eatCheckLayout: FrameLayout

    /** 完食のレイアウト */
    lateinit var doneCheckLayout: FrameLayout

    /** 好きのレイアウト */
    lateinit var likeCheckLayout: FrameLayout

    /** 普通のレイアウト */
    lateinit var normalCheckLayout: FrameLayout

    /** 苦手のレイアウト */
    lateinit var dislikeCheckLayout: FrameLayout

    /** アレルギーのレイアウト */
    lateinit var allergyCheckLayout: FrameLayout

    /** 未食のレイアウト */
    lateinit var yetCheckLayout: FrameLayout

    /** 絞り込み条件 */
    private var filter = FoodFilter()

    /** フィルターのリスナ */
    private var listener: FilterListener? = null

    /**
     * Only a context that implements FilterListener is kept. Any other host gets no callback from
     * onFilterClick.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FilterListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /** キャッシュ View をクリアする */
    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because DialogFragment installs the returned view as the dialog's
        // content itself.
        val view = inflater.inflate(R.layout.fragment_food_filter_dialog, container, false)

        termCheckImageView = view.findViewById(R.id.term_check_image_view)
        eatCheckImageView = view.findViewById(R.id.eat_check_image_view)
        doneCheckImageView = view.findViewById(R.id.done_check_image_view)
        likeCheckImageView = view.findViewById(R.id.like_check_image_view)
        normalCheckImageView = view.findViewById(R.id.normal_check_image_view)
        dislikeCheckImageView = view.findViewById(R.id.dislike_check_image_view)
        allergyCheckImageView = view.findViewById(R.id.allergy_check_image_view)
        yetCheckImageView = view.findViewById(R.id.yet_check_image_view)
        termToggleGroup = view.findViewById(R.id.term_segment_group)
        earlyTermSegmentButton = view.findViewById(R.id.early_term_button)
        midTermSegmentButton = view.findViewById(R.id.mid_term_button)
        lateTermSegmentButton = view.findViewById(R.id.late_term_button)
        completionTermSegmentButton = view.findViewById(R.id.completion_term_button)
        termCheckLayout = view.findViewById(R.id.term_check_layout)
        eatCheckLayout = view.findViewById(R.id.eat_check_layout)
        doneCheckLayout = view.findViewById(R.id.done_check_layout)
        likeCheckLayout = view.findViewById(R.id.like_check_layout)
        normalCheckLayout = view.findViewById(R.id.normal_check_layout)
        dislikeCheckLayout = view.findViewById(R.id.dislike_check_layout)
        allergyCheckLayout = view.findViewById(R.id.allergy_check_layout)
        yetCheckLayout = view.findViewById(R.id.yet_check_layout)

        // Clicks are taken on each whole row layout, not on its check icon, so tapping anywhere in
        // the row toggles it.
        termCheckLayout.setOnClickListener { onTermToggle(it) }
        eatCheckLayout.setOnClickListener { onEatToggle(it) }
        doneCheckLayout.setOnClickListener { onDoneToggle(it) }
        likeCheckLayout.setOnClickListener { onLikeToggle(it) }
        normalCheckLayout.setOnClickListener { onNormalToggle(it) }
        dislikeCheckLayout.setOnClickListener { onDislikeToggle(it) }
        allergyCheckLayout.setOnClickListener { onAllergyToggle(it) }
        yetCheckLayout.setOnClickListener { onYetToggle(it) }
        view.findViewById<Button>(R.id.cancel_button).setOnClickListener { onCancelClick(it) }
        view.findViewById<Button>(R.id.filter_button).setOnClickListener { onFilterClick(it) }

        // Check icons are drawn from the current flags before the term segment is restored below.
        updateVisibility()

        // Any other term value checks no segment. Filter then finds no matching button and leaves
        // term as it was.
        when (filter.term) {
            WeaningStage.EARLY -> termToggleGroup.check(earlyTermSegmentButton.id)
            WeaningStage.MID -> termToggleGroup.check(midTermSegmentButton.id)
            WeaningStage.LATE -> termToggleGroup.check(lateTermSegmentButton.id)
            WeaningStage.COMPLETION -> termToggleGroup.check(completionTermSegmentButton.id)
            else -> {}
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A plain title-less dialog stretched to full width, with its height wrapping the content.
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fragment_food_filter_dialog)
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return dialog
    }

    /** 表示状態更新 */
    private fun updateVisibility() {
        // 絞り込み時期
        if (filter.termFilter) {
            // The term icon and the segment group are shown or hidden together. INVISIBLE keeps
            // their space, so toggling a row does not shift the other rows.
            termCheckImageView.visibility = View.VISIBLE
            termToggleGroup.visibility = View.VISIBLE
        } else {
            termCheckImageView.visibility = View.INVISIBLE
            termToggleGroup.visibility = View.INVISIBLE
        }

        // 食事済
        eatCheckImageView.visibility = if (filter.checkFilter) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        // 完食
        doneCheckImageView.visibility = if (filter.doneFilter) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        // 好き
        likeCheckImageView.visibility = if (filter.likeFilter) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        // 普通
        normalCheckImageView.visibility = if (filter.normalFilter) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        // 苦手
        dislikeCheckImageView.visibility = if (filter.dislikeFilter) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        // アレルギー
        allergyCheckImageView.visibility = if (filter.allergyFilter) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        // 未食
        yetCheckImageView.visibility = if (filter.notEaten) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }

    /** 絞り込み時期クリックイベントハンドラ */
    private fun onTermToggle(view: View) {
        // Only the flag changes. The segment selection stays while hidden, and Filter still copies
        // it into term even when termFilter is off.
        filter.termFilter = !filter.termFilter
        updateVisibility()
    }

    /** 食事済クリックイベントハンドラ */
    private fun onEatToggle(view: View) {
        // The eaten row sets all five sub-flags to its new value, leaving notEaten alone. For
        // example, with checkFilter false and only doneFilter true, a click makes checkFilter and
        // all five sub-flags true; a second click makes all six false.
        filter.checkFilter = !filter.checkFilter
        if (filter.checkFilter) {
            filter.doneFilter = true
            filter.likeFilter = true
            filter.normalFilter = true
            filter.dislikeFilter = true
            filter.allergyFilter = true
        } else {
            filter.doneFilter = false
            filter.likeFilter = false
            filter.normalFilter = false
            filter.dislikeFilter = false
            filter.allergyFilter = false
        }
        updateVisibility()
    }

    /** 完食クリックイベントハンドラ */
    private fun onDoneToggle(view: View) {
        // Turning a sub-flag on forces checkFilter on. Turning it off never clears checkFilter, so
        // with all five sub-flags off checkFilter can still be true.
        filter.doneFilter = !filter.doneFilter
        if (filter.doneFilter) {
            filter.checkFilter = true
        }
        updateVisibility()
    }

    /** 好きクリックイベントハンドラ */
    private fun onLikeToggle(view: View) {
        // Same rule as the done row: switching on sets checkFilter, switching off leaves it.
        filter.likeFilter = !filter.likeFilter
        if (filter.likeFilter) {
            filter.checkFilter = true
        }
        updateVisibility()
    }

    /** 普通クリックイベントハンドラ */
    private fun onNormalToggle(view: View) {
        // Same rule as the done row for the normal flag.
        filter.normalFilter = !filter.normalFilter
        if (filter.normalFilter) {
            filter.checkFilter = true
        }
        updateVisibility()
    }

    /** 苦手クリックイベントハンドラ */
    private fun onDislikeToggle(view: View) {
        // Same rule as the done row for the dislike flag.
        filter.dislikeFilter = !filter.dislikeFilter
        if (filter.dislikeFilter) {
            filter.checkFilter = true
        }
        updateVisibility()
    }

    /** アレルギークリックイベントハンドラ */
    private fun onAllergyToggle(view: View) {
        // Same rule as the done row for the allergy flag.
        filter.allergyFilter = !filter.allergyFilter
        if (filter.allergyFilter) {
            filter.checkFilter = true
        }
        updateVisibility()
    }

    /** 食事未クリックイベントハンドラ */
    private fun onYetToggle(view: View) {
        // notEaten is independent: neither the eaten row nor any sub-row reads or changes it.
        filter.notEaten = !filter.notEaten
        updateVisibility()
    }

    /** Cancel ボタンクリックイベントハンドラ */
    private fun onCancelClick(view: View) {
        // The entry values are copied back into the caller's object, undoing every toggle, and no
        // listener is notified.
        copyFilter(initialFilter, filter)
        dismiss()
    }

    /** Filter ボタンクリックイベントハンドラ */
    private fun onFilterClick(view: View) {
        // checkedButtonId matches none of the four ids when no segment is checked, so term keeps
        // its previous value.
        when (termToggleGroup.checkedButtonId) {
            earlyTermSegmentButton.id -> filter.term = WeaningStage.EARLY
            midTermSegmentButton.id -> filter.term = WeaningStage.MID
            lateTermSegmentButton.id -> filter.term = WeaningStage.LATE
            completionTermSegmentButton.id -> filter.term = WeaningStage.COMPLETION
        }
        // The listener receives the same instance that was passed to create, so the caller's
        // object already holds these values.
        listener?.onFilterChanged(this.filter)
        dismiss()
    }
}
