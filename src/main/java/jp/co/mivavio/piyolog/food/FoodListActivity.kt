/*
 * Shows the selected baby's food list: the user can search by keyword, pick a food group, apply a
 * filter dialog, open a food's detail screen, or tap a food to toggle whether it was eaten.
 * Queries go through the view model's foodMaster using the keyword and category kept in the view
 * model. filterFoods then keeps only the foods that match the view model's filter state.
 * reloadList runs that whole path and hands the result to both the activity's foods list and the
 * adapter. Writes to FoodRecord happen in Realm transactions, and a Realm change listener, added
 * in onCreate and removed in onDestroy, redraws the list after each write.
 */
package jp.co.mivavio.piyolog.food

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider

import app.common.AppSettings
import app.common.DateUtils
import app.common.IconThemeManager

import app.food.Food
import app.food.FoodCategoryButton
import app.food.FoodFilter
import app.food.FoodFilterDialogFragment
import app.food.FoodGroup
import app.food.FoodListAdapter
import app.food.FoodViewModel
import app.food.TermStatus
import app.food.WeaningStage

import app.model.Baby
import app.model.DataManager
import app.model.FoodRecord
import app.model.FoodStatus

import io.realm.Realm
import io.realm.RealmChangeListener

import java.util.Date

import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.settings.SettingActivity

/**
 * Acts as its own filter dialog listener and adapter click listener, so both callbacks end up in
 * the methods below.
 */
class FoodListActivity : BaseActivity(),
    FoodFilterDialogFragment.FilterListener,
    FoodListAdapter.OnFoodClickListener {

    lateinit var babyNameLayout: LinearLayout
    lateinit var babyNameTextView: TextView
    lateinit var babySexImageView: ImageView
    lateinit var babyAgeTextView: TextView
    lateinit var termTextView: TextView
    lateinit var earlyTermTextView: TextView
    lateinit var midTermTextView: TextView
    lateinit var lateTermTextView: TextView
    lateinit var completionTermTextView: TextView
    lateinit var listView: ListView
    lateinit var searchEditText: EditText
    lateinit var filterButton: Button
    lateinit var filterStatusLayout: ConstraintLayout
    lateinit var filterTextView: TextView
    lateinit var filterCountTextView: TextView
    lateinit var filterCancelButton: ImageButton
    lateinit var categoryButtonScrollView: HorizontalScrollView
    lateinit var categoryButtonLayout: LinearLayout

    lateinit var viewModel: FoodViewModel
    /**
     * Replaced when the name row switches babies; refreshBabyInfo reads the selected baby itself
     * rather than relying on this field.
     */
    lateinit var baby: Baby

    lateinit var foodListAdapter: FoodListAdapter
    /**
     * The list the adapter was last given; the item click handler indexes it by position, so it
     * has to be swapped together with the adapter's list, as reloadList and reloadFoods both do.
     */
    private var foods: ArrayList<Food> = ArrayList()
    private var categoryButtons: ArrayList<FoodCategoryButton> = ArrayList()
    /**
     * Held so it can be removed again; at most one listener from this activity stays registered on
     * the shared Realm.
     */
    private var changeListener: RealmChangeListener<Realm>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fetched before the view model is set up, because initialize and setBaby both take it.
        baby = DataManager.getInstance().getSelectedBaby(this)

        setContentView(R.layout.activity_food_list)
        viewModel = ViewModelProvider(this).get(FoodViewModel::class.java)
        viewModel.initialize(applicationContext, baby)
        viewModel.foodMaster.setBaby(baby)

        babyNameLayout = findViewById(R.id.baby_name_layout)
        babyNameTextView = findViewById(R.id.baby_name_text)
        babySexImageView = findViewById(R.id.baby_sex_image_view)
        babyAgeTextView = findViewById(R.id.baby_age_text)
        termTextView = findViewById(R.id.term_text_view)
        earlyTermTextView = findViewById(R.id.early_term_text_view)
        midTermTextView = findViewById(R.id.mid_term_text_view)
        lateTermTextView = findViewById(R.id.late_term_text_view)
        completionTermTextView = findViewById(R.id.completion_term_text_view)
        listView = findViewById(R.id.list_view)
        searchEditText = findViewById(R.id.search_edit_text)
        filterButton = findViewById(R.id.filter_button)
        filterStatusLayout = findViewById(R.id.filter_status_layout)
        filterTextView = findViewById(R.id.filter_text_view)
        filterCountTextView = findViewById(R.id.filter_count_text_view)
        filterCancelButton = findViewById(R.id.filter_cancel_button)
        categoryButtonScrollView = findViewById(R.id.category_button_scroll_view)
        categoryButtonLayout = findViewById(R.id.category_button_layout)

        // setup list view
        foods = viewModel.foodMaster.getFoods(viewModel.keyword, viewModel.category)
        foodListAdapter = FoodListAdapter().apply {
            foodMaster = viewModel.foodMaster
            this.foods = this@FoodListActivity.foods
        }
        foodListAdapter.term = baby.getBabyStage(this, Date())
        foodListAdapter.listener = this
        listView.adapter = foodListAdapter

        // The buttons must exist before updateFilterStatus decides whether their scroll view is
        // shown.
        setupCategoryButtons()
        // Restores the keyword kept in the view model; a null keyword shows an empty field.
        searchEditText.setText(viewModel.keyword ?: "")
        updateFilterStatus()

        // Re-queries with the filter state applied and sets the count label, replacing the
        // unfiltered list given to the adapter above.
        reloadList(false)

        // listeners
        searchEditText.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Only the key code is checked, so any ENTER key event commits the current text as
                // the keyword; returning false leaves the event to the default handling.
                hideKeyboard()
                viewModel.keyword = searchEditText.text.toString()
                reloadList(true)
            }
            false
        }

        babyNameLayout.setOnClickListener {
            // With a single baby there is nothing to switch to.
            if (DataManager.getInstance().getBabyCount(this) == 1) {
                return@setOnClickListener
            }
            DataManager.getInstance().switchToNextBaby(this)
            baby = DataManager.getInstance().getSelectedBaby(this)
            // recreateIfChanged comes from BaseActivity; when it returns true, the rest of the
            // refresh is skipped.
            if (recreateIfChanged()) return@setOnClickListener
            refreshBabyInfo()
            // foodMaster must point at the new baby before reloadList, since both the queries and
            // findFoodRecord go through it.
            viewModel.foodMaster.setBaby(baby)
            foodListAdapter.term = baby.getBabyStage(this, Date())
            reloadList(false)
        }

        termTextView.setOnClickListener {
            showTermSettingDialog()
        }

        listView.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent(this, FoodDetailActivity::class.java)
            // The food travels as an Intent extra, so Food has to be Serializable or Parcelable.
            intent.putExtra("food", foods[position])
            startActivity(intent)
        }

        filterButton.setOnClickListener {
            // When a keyword is set, this button acts as the cancel button that updateFilterStatus
            // labels; clearing the keyword lets reloadList show the category buttons again.
            if (hasSearchText() || searchEditText.isInEditMode) {
                viewModel.keyword = null
                searchEditText.setText("")
                searchEditText.clearFocus()
                reloadList(true)
            } else {
                showFilterDialog()
            }
        }

        filterCancelButton.setOnClickListener {
            // With no state, filterFoods returns the query result unchanged.
            viewModel.state = null
            reloadList(true)
        }

        findViewById<ImageButton>(R.id.food_caution_button).setOnClickListener {
            openGuideline()
        }
        findViewById<TextView>(R.id.close_button).setOnClickListener {
            finish()
        }

        refreshBabyInfo()

        // Removes any listener left from an earlier registration before a new one is created.
        changeListener?.let { DataManager.getInstance().realm.removeChangeListener(it) }
        changeListener = RealmChangeListener {
            // Commits from addFoodRecord and updateFoodRecordStatus arrive here; only the adapter
            // is notified, with no re-query or filtering, and the scroll position is kept.
            refreshListView(false)
        }
        DataManager.getInstance().realm.addChangeListener(changeListener!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        changeListener?.let { DataManager.getInstance().realm.removeChangeListener(it) }
        changeListener = null
    }

    /**
     * Decides the tap by the current record. With no record, a DONE record dated today is added.
     * YET becomes DONE. A DONE record whose date is not in the past goes back to YET at once. Any
     * other case asks for confirmation first.
     */
    override fun onFoodClick(food: Food) {
        val record = viewModel.foodMaster.findFoodRecord(food)
        if (record == null) {
            addFoodRecord(food, FoodStatus.DONE)
            return
        }

        val status = record.statusEnum
        when {
            status === FoodStatus.YET -> updateFoodRecordStatus(record, FoodStatus.DONE)
            !DateUtils.isPast(DateUtils.dateFromInt(record.getDateNumber())) &&
                record.statusEnum === FoodStatus.DONE -> updateFoodRecordStatus(record, FoodStatus.YET)
            else -> showChangeConfirmDialog(record)
        }
    }

    /**
     * The new filter starts from all groups and no keyword, because reloadList would otherwise let
     * a leftover keyword wipe the filter it just received.
     */
    override fun onFilterChanged(filter: FoodFilter) {
        viewModel.state = filter
        viewModel.keyword = null
        viewModel.category = FoodGroup.ALL
        searchEditText.setText("")
        updateCategoryButtons()
        reloadList(true)
    }

    private fun refreshBabyInfo() {
        // Reads the selected baby afresh; this local variable shadows the field.
        val baby = DataManager.getInstance().getSelectedBaby(this)
        val date = Date()
        // A birthdayValue of 0 means no birthday is stored, which leaves the age text empty.
        val birthday = if (baby.birthdayValue != 0) baby.birthdayDate else null
        val age = when {
            birthday == null -> ""
            // An age_notation of 0, the default when the key is absent, selects formatAge; any
            // other value selects formatAgeAlternate.
            getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).getInt("age_notation", 0) == 0 ->
                DateUtils.formatAge(birthday, date)
            else -> DateUtils.formatAgeAlternate(birthday, date)
        }
        babyNameTextView.text = baby.getNicknameValue()
        babySexImageView.setImageResource(IconThemeManager.instance.getSexDrawableId(this, baby.sexEnum))
        babyAgeTextView.text = age
        val term = baby.getBabyStage(this, Date())
        // The arrow suffix marks this label as the one that opens showTermSettingDialog.
        termTextView.text = term.getDescription() + "▼"
        foodListAdapter.term = term
        updateTermColors()
    }

    private fun updateTermColors() {
        // All four term labels are first reset to the default color, and then only the label for
        // the current stage gets the baby's theme color; a stage outside these four leaves every
        // label in the default color.
        val stage = baby.getBabyStage(this, Date())
        earlyTermTextView.setTextColor(getColor(R.color.black_white))
        midTermTextView.setTextColor(getColor(R.color.black_white))
        lateTermTextView.setTextColor(getColor(R.color.black_white))
        completionTermTextView.setTextColor(getColor(R.color.black_white))

        val color = getColor(baby.loadBabyColor(this).getThemeColor())
        val term = when (stage) {
            WeaningStage.EARLY -> earlyTermTextView
            WeaningStage.MID -> midTermTextView
            WeaningStage.LATE -> lateTermTextView
            WeaningStage.COMPLETION -> completionTermTextView
            else -> null
        }
        term?.setTextColor(color)
    }

    private fun setupCategoryButtons() {
        // Creates one button per FoodGroup value, in the enum's declaration order.
        for (category in FoodGroup.values()) {
            val categoryButtonView = FoodCategoryButton(this).apply { this.category = category }
            categoryButtons.add(categoryButtonView)
            categoryButtonLayout.addView(
                categoryButtonView,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            categoryButtonView.setOnClickListener {
                Log.d("Layout", "category clicked")
                // This path calls reloadFoods and refreshListView instead of reloadList, so it
                // queries by keyword and category without filterFoods and leaves the count label
                // as it was.
                viewModel.category = categoryButtonView.category
                updateCategoryButtons()
                Log.d("Layout", "reload data")
                reloadFoods()
                Log.d("Layout", "reload list view")
                refreshListView(true)
                Log.d("Layout", "done")
            }
        }
        updateCategoryButtons()
    }

    private fun updateCategoryButtons() {
        for (button in categoryButtons) {
            // Enum constants compare by identity, so only the button whose category is the view
            // model's category ends up selected.
            button.isSelected = button.category === viewModel.category
        }
    }

    private fun reloadFoods() {
        // Replaces both lists with the unfiltered query result; the caller is left to notify the
        // adapter.
        foods = viewModel.foodMaster.getFoods(viewModel.keyword, viewModel.category)
        foodListAdapter.foods = foods
    }

    private fun reloadList(resetScroll: Boolean) {
        // A keyword takes precedence: with a category and a filter chosen, entering a keyword
        // resets the category to ALL and drops the filter, so the search covers every group
        // unfiltered.
        if (hasSearchText()) {
            viewModel.category = FoodGroup.ALL
            viewModel.state = null
        }
        updateFilterStatus()
        foods = filterFoods(viewModel.foodMaster.getFoods(viewModel.keyword, viewModel.category))
        // The count is taken after filtering, so it matches the rows shown.
        filterCountTextView.text = "${foods.size}件"
        foodListAdapter.foods = foods
        foodListAdapter.notifyDataSetChanged()
        if (resetScroll && foods.size > 0) {
            // Posting runs setSelection on a later pass of the main thread's queue instead of
            // during this update.
            listView.handler.post { listView.setSelection(0) }
        }
    }

    private fun refreshListView(scrollToTop: Boolean) {
        foodListAdapter.notifyDataSetChanged()
        if (scrollToTop && foods.size > 0) {
            listView.setSelection(0)
        }
    }

    private fun filterFoods(foodList: ArrayList<Food>): ArrayList<Food> {
        // With no state, the same list instance is returned, not a copy.
        if (viewModel.state == null) return foodList
        val filteredList = ArrayList<Food>()
        for (food in foodList) {
            // The record is null for foods that have none; matches receives it as it is.
            val record = viewModel.foodMaster.findFoodRecord(food)
            val state = viewModel.state!!
            if (state.matches(food, record)) {
                filteredList.add(food)
            }
        }
        return filteredList
    }

    private fun updateFilterStatus() {
        // The label is reset on every call and is switched to the cancel text only in the keyword
        // branch.
        filterButton.text = "絞り込み"
        val state = viewModel.state
        // Picks one of three layouts: an active filter shows the status bar and hides the
        // categories; otherwise a keyword hides the categories; otherwise the categories show. A
        // non-null state with no filter set counts as inactive.
        val active = state?.hasAnyFilter() == true
        if (active) {
            filterStatusLayout.visibility = View.VISIBLE
            filterTextView.text = state?.buildSummary(this)
            categoryButtonScrollView.visibility = View.GONE
            return
        }

        filterStatusLayout.visibility = View.GONE
        if (hasSearchText()) {
            filterButton.text = "キャンセル"
            categoryButtonScrollView.visibility = View.GONE
            return
        }

        categoryButtonScrollView.visibility = View.VISIBLE
    }

    private fun hasSearchText(): Boolean {
        return !viewModel.keyword.isNullOrEmpty()
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
        imm.hideSoftInputFromWindow(searchEditText.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    private fun showChangeConfirmDialog(foodRecord: FoodRecord) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("この食材を「食べてない」に変更してもよろしいですか？")
        // Only the positive button writes; cancel just closes the dialog.
        builder.setPositiveButton("変更する") { _, _ ->
            updateFoodRecordStatus(foodRecord, FoodStatus.YET)
        }
        builder.setNegativeButton(R.string.cancel, null)
        builder.create().show()
    }

    private fun addFoodRecord(food: Food, status: FoodStatus) {
        val realm = DataManager.getInstance().realm
        val foodRecord = FoodRecord().apply {
            setFoodIdValue(food.id)
            setStatusEnum(status)
            // Only a DONE record gets today's date, stored as a date int; a record with any other
            // status is stored without setting one.
            if (status === FoodStatus.DONE) setDateValue(DateUtils.toDateInt(Date()))
            setBabyIdValue(baby.babyIdValue)
        }
        // Adding the record to the baby's memoList inside the transaction is what stores it; the
        // commit then triggers the change listener that redraws the list.
        realm.beginTransaction()
        baby.memoList.add(foodRecord)
        realm.commitTransaction()
    }

    private fun updateFoodRecordStatus(record: FoodRecord, status: FoodStatus) {
        val realm = DataManager.getInstance().realm
        realm.beginTransaction()
        record.setStatusEnum(status)
        // Moving to DONE stamps today's date, while moving to YET keeps the old date.
        if (status === FoodStatus.DONE) record.setDateValue(DateUtils.toDateInt(Date()))
        // Every status change resets the minor version to 0 and sets the modified time in epoch
        // milliseconds, all inside the transaction that Realm requires for changing stored
        // objects.
        record.setMinorVersionValue(0)
        record.touchModifiedAt(Date().time)
        realm.commitTransaction()
    }

    private fun showFilterDialog() {
        // An existing filter is reopened as it is; otherwise a fresh one is preset to the current
        // weaning stage.
        val state = viewModel.state ?: FoodFilter().apply {
            term = baby.getBabyStage(this@FoodListActivity, Date())
        }
        val dialog = FoodFilterDialogFragment.create(state)
        dialog.show(supportFragmentManager, "FoodFilter")
    }

    private fun openGuideline() {
        val uri = Uri.parse("https://www.infant-log.example/app/food/babyfood_guideline.html")
        // Hands the guideline URI to whichever app handles ACTION_VIEW for it.
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun showTermSettingDialog() {
        val dialogFragment = SettingActivity.SelectionDialogFragment().apply {
            dialogTitle = "離乳食の時期"
        }
        // Item positions double as TermStatus codes: the saved mode's code picks the checked row,
        // and the tapped index is turned back into a mode with fromCode, so this order has to
        // follow the codes from 0 to 7.
        dialogFragment.setItems(
            listOf(
                "自動（誕生日から算出）",
                "自動（出産予定日から算出）",
                "設定なし",
                "離乳食期前（〜４カ月ごろ）",
                "初期（５、６カ月ごろ）",
                "中期（７、８カ月ごろ）",
                "後期（９〜１１カ月ごろ）",
                "完了期（１２カ月ごろ）"
            )
        )
        dialogFragment.setSelectedIndex(AppSettings.getFoodTermMode(this, baby).code)
        dialogFragment.setItemClickListener { dialog, which ->
            val selectedTerm = TermStatus.fromCode(which)
            AppSettings.setFoodTermMode(this, baby, selectedTerm)
            // The stage can change with the mode, so the term label, colors and list are rebuilt
            // before the dialog closes.
            refreshBabyInfo()
            reloadList(false)
            dialog.dismiss()
        }
        dialogFragment.show(supportFragmentManager, "FoodTerm")
    }
}
