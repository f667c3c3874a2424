/*
 * Shows one food's details for the selected baby and lets the user record whether the baby has
 * eaten it, how they reacted, the first date and a memo. onCreate binds the views, reads the Food
 * from the intent, then finds or creates that baby's FoodRecord for the food's id before wiring
 * the listeners. Each listener changes the record in its own Realm transaction, through
 * saveStatus, updateFirstDate or onMemoSaved, and then calls bindFoodRecord to repaint the check,
 * date button, reaction icons and memo. The selected baby and foodRecord are the shared state, and
 * switching babies replaces both.
 */
package jp.co.mivavio.piyolog.food

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.common.DateUtils
import app.common.IconThemeManager
import app.common.Localizer
import app.food.AllergyLevel
import app.food.Food
import app.food.MemoDialogFragment
import app.model.Baby
import app.model.DataManager
import app.model.FoodRecord
import app.model.FoodStatus
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R
import java.util.Calendar
import java.util.Date

class FoodDetailActivity : BaseActivity(), MemoDialogFragment.OnMemoSavedListener {

    lateinit var babyNameLayout:        LinearLayout
    lateinit var babyNameTextView:      TextView
    lateinit var babySexImageView:      ImageView
    lateinit var babyAgeTextView:       TextView
    lateinit var termTextView:          TextView
    lateinit var foodIconImageView:     ImageView
    lateinit var foodNameTextView:      TextView
    lateinit var checkImageView:        ImageView
    lateinit var allergyLayout:         LinearLayout
    lateinit var earlyTermImageView:    ImageView
    lateinit var midTermImageView:      ImageView
    lateinit var lateTermImageView:     ImageView
    lateinit var completionTermImageView: ImageView
    lateinit var firstDateButton:       Button
    lateinit var stateLikeImageView:    ImageView
    lateinit var stateNormalImageView:  ImageView
    lateinit var stateDislikeImageView: ImageView
    lateinit var stateAllergyImageView: ImageView
    lateinit var memoTextView:          TextView
    lateinit var foodCommentTextView:   TextView

    /**
     * Set in onCreate before any record lookup, and reassigned when the baby name is tapped, so
     * every Realm write goes to the baby that is currently shown.
     */
    lateinit var baby: Baby
    private var food:       Food?       = null
    /**
     * The record being shown. It stays null when the intent carries no food, and every listener
     * returns early in that case.
     */
    private var foodRecord: FoodRecord? = null

    private fun bindBaby() {
        val baby = DataManager.getInstance().getSelectedBaby(this)
        val today = Date()
        // A birthday value of 0 is treated as unset, so the age text is empty. Otherwise the saved
        // age notation chooses the format: 0 picks formatAge and any other stored value picks
        // formatAgeAlternate.
        val age = if (baby.getBirthdayValue() != 0) {
            val sp = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            when (sp.getInt("age_notation", 0)) {
                0    -> DateUtils.formatAge(baby.getBirthdayDate(), today)
                else -> DateUtils.formatAgeAlternate(baby.getBirthdayDate(), today)
            }
        } else ""
        babyNameTextView.text = baby.getNicknameValue()
        babySexImageView.setImageResource(IconThemeManager.instance.getSexDrawableId(this, baby.sexEnum))
        babyAgeTextView.text = age
        termTextView.text = baby.getBabyStage(this, Date()).getDescription()
    }

    private fun bindFood(food: Food) {
        foodIconImageView.setImageResource(food.getIconResId(this))
        foodNameTextView.text = food.nameJp
        // Only AllergyLevel.NONE hides the allergy row; every other level shows it.
        allergyLayout.visibility = when (food.allergy) {
            AllergyLevel.NONE -> View.GONE
            else              -> View.VISIBLE
        }
        earlyTermImageView.setImageResource(food.earlyTerm.getIconResId())
        midTermImageView.setImageResource(food.midTerm.getIconResId())
        lateTermImageView.setImageResource(food.lateTerm.getIconResId())
        completionTermImageView.setImageResource(food.completionTerm.getIconResId())
        foodCommentTextView.text = food.comment
    }

    private fun bindFoodRecord(record: FoodRecord?) {
        // With no record the views keep whatever they showed before rather than being cleared.
        if (record == null) return

        val status = record.getStatusEnum()
        // The check icon and date button depend only on whether the status is YET. Every other
        // status, including a reaction, counts as eaten and shows the stored date.
        if (status == FoodStatus.YET) {
            checkImageView.setColorFilter(ContextCompat.getColor(this, R.color.weak_gray))
            firstDateButton.text = "まだ食べていない"
        } else {
            checkImageView.clearColorFilter()
            firstDateButton.text = Localizer.getInstance().formatDate(DateUtils.dateFromInt(record.getDateNumber()), false)
        }

        // Only the icon matching the status loses its gray filter. With YET or DONE all four
        // reaction icons stay gray.
        if (status == FoodStatus.LIKE) stateLikeImageView.clearColorFilter()
        else stateLikeImageView.setColorFilter(ContextCompat.getColor(this, R.color.weak_gray))

        if (status == FoodStatus.NORMAL) stateNormalImageView.clearColorFilter()
        else stateNormalImageView.setColorFilter(ContextCompat.getColor(this, R.color.weak_gray))

        if (status == FoodStatus.DISLIKE) stateDislikeImageView.clearColorFilter()
        else stateDislikeImageView.setColorFilter(ContextCompat.getColor(this, R.color.weak_gray))

        if (status == FoodStatus.ALLERGY) stateAllergyImageView.clearColorFilter()
        else stateAllergyImageView.setColorFilter(ContextCompat.getColor(this, R.color.weak_gray))

        memoTextView.text = record.getMemoText()
    }

    /**
     * The fields are set on a new object before the transaction, and only the list add is written
     * inside it. Callers query the list again afterwards instead of keeping this object.
     */
    private fun createFoodRecord(food: Food, status: FoodStatus) {
        val realm = DataManager.getInstance().realm
        val record = FoodRecord()
        record.setFoodIdValue(food.id)
        record.setStatusEnum(status)
        // Only DONE receives today's date. A record created as YET, which is how onCreate uses
        // this method, keeps its date unset.
        if (status == FoodStatus.DONE) {
            record.setDateValue(DateUtils.toDateInt(Date()))
        }
        record.setBabyIdValue(baby.getBabyIdValue())
        realm.beginTransaction()
        baby.getMemoList().add(record)
        realm.commitTransaction()
    }

    private fun updateFirstDate(dateInt: Int) {
        val record = foodRecord ?: return
        val realm = DataManager.getInstance().realm
        realm.beginTransaction()
        // Picking a date promotes YET to DONE, but a reaction such as LIKE is kept and only its
        // date changes.
        if (record.getStatusEnum() == FoodStatus.YET) record.setStatusEnum(FoodStatus.DONE)
        record.setDateValue(dateInt)
        record.touchModifiedAt(Date().time)
        // Each write path here resets the minor version to 0 and updates the modified time
        // together in the same transaction.
        record.setMinorVersionValue(0)
        realm.commitTransaction()
        bindFoodRecord(record)
    }

    private fun saveStatus(record: FoodRecord, status: FoodStatus) {
        val realm = DataManager.getInstance().realm
        realm.beginTransaction()
        record.setStatusEnum(status)
        // A status other than YET with no date gets today's date. An existing first date is never
        // overwritten here, and switching back to YET keeps it.
        if (status != FoodStatus.YET && record.getDateNumber() == 0) {
            record.setDateValue(DateUtils.toDateInt(Date()))
        }
        record.setMinorVersionValue(0)
        record.touchModifiedAt(Date().time)
        realm.commitTransaction()
    }

    /** 「まだ」→別ステータス: そのまま上書き。既にステータスあり→別ステータス: YET に覆す。 */
    private fun updateStatus(record: FoodRecord, newStatus: FoodStatus) {
        // This is used by the check icon. From YET it sets the given status, and from any other
        // status it goes back to YET. For example, LIKE goes to YET, not to DONE.
        val next = if (record.getStatusEnum() != FoodStatus.YET) FoodStatus.YET else newStatus
        saveStatus(record, next)
    }

    /** 現在と同じステータスを選択→YET に戻す。異なるステータス・YET→新ステータスに変更。 */
    private fun toggleStatus(record: FoodRecord, tapped: FoodStatus) {
        // For example, LIKE then tapping LIKE gives YET, while DONE then tapping NORMAL gives
        // NORMAL with the earlier date kept by saveStatus.
        val next = if (record.getStatusEnum() == tapped) FoodStatus.YET else tapped
        saveStatus(record, next)
    }

    /**
     * This is called by MemoDialogFragment after the memo dialog opened by memoTextView is saved.
     * Without a record the text is dropped.
     */
    override fun onMemoSaved(memo: String) {
        val record = foodRecord ?: return
        val realm = DataManager.getInstance().realm
        realm.beginTransaction()
        record.setMemoValue(memo)
        record.touchModifiedAt(Date().time)
        record.setMinorVersionValue(0)
        realm.commitTransaction()
        bindFoodRecord(record)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_food_detail)


        // Every view must be assigned before the bind methods below run, because they write to
        // these lateinit fields.
        babyNameLayout        = findViewById(R.id.baby_name_layout)
        babyNameTextView      = findViewById(R.id.baby_name_text)
        babySexImageView      = findViewById(R.id.baby_sex_image_view)
        babyAgeTextView       = findViewById(R.id.baby_age_text)
        termTextView          = findViewById(R.id.term_text_view)
        foodIconImageView     = findViewById(R.id.food_icon_image_view)
        foodNameTextView      = findViewById(R.id.food_name_text_view)
        checkImageView        = findViewById(R.id.check_image_view)
        allergyLayout         = findViewById(R.id.allergy_layout)
        earlyTermImageView    = findViewById(R.id.early_term_image_view)
        midTermImageView      = findViewById(R.id.mid_term_image_view)
        lateTermImageView     = findViewById(R.id.late_term_image_view)
        completionTermImageView = findViewById(R.id.completion_term_image_view)
        firstDateButton       = findViewById(R.id.first_date_button)
        stateLikeImageView    = findViewById(R.id.state_like_image_view)
        stateNormalImageView  = findViewById(R.id.state_normal_image_view)
        stateDislikeImageView = findViewById(R.id.state_dislike_image_view)
        stateAllergyImageView = findViewById(R.id.state_allergy_image_view)
        memoTextView          = findViewById(R.id.memo_text_view)
        foodCommentTextView   = findViewById(R.id.food_comment_text_view)

        baby = DataManager.getInstance().getSelectedBaby(this)

        // When the extra is missing, nothing about the food is bound and foodRecord stays null.
        val food = intent.getParcelableExtra<Food>("food")
        if (food != null) {
            bindFood(food)
            foodRecord = baby.getMemoList().where().equalTo("foodId", food.id).findFirst()
            // This guarantees a record exists for this baby and food, so the status and date
            // controls always have something to change.
            if (foodRecord == null) {
                createFoodRecord(food, FoodStatus.YET)
                foodRecord = baby.getMemoList().where().equalTo("foodId", food.id).findFirst()
            }
            bindFoodRecord(foodRecord)
        }
        this.food = food

        babyNameLayout.setOnClickListener {
            // With one baby there is nothing to switch to, so the tap is ignored.
            if (DataManager.getInstance().getBabyCount(this) == 1) return@setOnClickListener
            DataManager.getInstance().switchToNextBaby(this)
            baby = DataManager.getInstance().getSelectedBaby(this)
            // When recreateIfChanged reports true, the rebinding below is skipped.
            if (recreateIfChanged()) return@setOnClickListener
            bindBaby()
            if (food != null) {
                bindFood(food)
                // The new baby has its own list, so the record is looked up again and created as
                // YET if missing, just as in the initial load.
                foodRecord = baby.getMemoList().where().equalTo("foodId", food.id).findFirst()
                if (foodRecord == null) {
                    createFoodRecord(food, FoodStatus.YET)
                    foodRecord = baby.getMemoList().where().equalTo("foodId", food.id).findFirst()
                }
                bindFoodRecord(foodRecord)
            }
        }

        checkImageView.setOnClickListener {
            // The record is changed in place by the save, so rebinding the same object shows the
            // new status.
            foodRecord?.let { updateStatus(it, FoodStatus.DONE); bindFoodRecord(it) }
        }

        findViewById<LinearLayout>(R.id.status_like_layout).setOnClickListener {
            foodRecord?.let { toggleStatus(it, FoodStatus.LIKE); bindFoodRecord(it) }
        }
        findViewById<LinearLayout>(R.id.status_normal_layout).setOnClickListener {
            foodRecord?.let { toggleStatus(it, FoodStatus.NORMAL); bindFoodRecord(it) }
        }
        findViewById<LinearLayout>(R.id.status_dislike_layout).setOnClickListener {
            foodRecord?.let { toggleStatus(it, FoodStatus.DISLIKE); bindFoodRecord(it) }
        }
        findViewById<LinearLayout>(R.id.status_allergy_layout).setOnClickListener {
            foodRecord?.let { toggleStatus(it, FoodStatus.ALLERGY); bindFoodRecord(it) }
        }

        firstDateButton.setOnClickListener {
            val record = foodRecord ?: return@setOnClickListener
            // A stored date of 0 means none has been chosen yet, so the picker opens on today.
            val current = if (record.getDateNumber() == 0) Date()
                          else DateUtils.dateFromInt(record.getDateNumber())
            val cal = Calendar.getInstance().apply { time = current }
            val year  = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH)
            val day   = cal.get(Calendar.DATE)
            val weekStartAt = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
                .getInt("week_start_at", 1)
            DatePickerDialog(this, { _, y, m, d ->
                // stored as a yyyyMMdd integer
                updateFirstDate(y * 10000 + (m + 1) * 100 + d)
            }, year, month, day).apply {
                datePicker.firstDayOfWeek = weekStartAt
                // Limiting the picker to now stops a future first date from being chosen.
                datePicker.maxDate = System.currentTimeMillis()
                show()
            }
        }

        memoTextView.setOnClickListener {
            // An empty string is passed when there is no record, so the dialog always gets
            // non-null text.
            MemoDialogFragment.newInstance(foodRecord?.getMemoText() ?: "")
                .show(supportFragmentManager, "InputFoodMemo")
        }

        // This runs last because it needs the bound views and reads the selected baby again
        // itself.
        bindBaby()
    }
}
