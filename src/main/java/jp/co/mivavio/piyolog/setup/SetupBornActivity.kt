/*
 * Edits the birthday and sex of the currently selected baby. onCreate loads that baby from
 * DataManager and checks the radio button that matches its stored sex. The birthday fields start
 * at zero, which means no birthday, until the date picker fills them in through setBirthday; the
 * reset button clears them again, and both paths refresh the button label. Tapping next runs
 * saveBaby, which writes the birthday, the sex, a zero minor version and a modified time in one
 * Realm transaction and then finishes.
 */
package jp.co.mivavio.piyolog.setup

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.RadioButton
import app.input.TouchFeedbackListener
import java.util.Calendar
import java.util.Date
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R
import app.model.DataManager
import app.model.Sex
import app.common.Localizer

class SetupBornActivity : BaseActivity() {
  var valueMap = mutableMapOf<Any, Any>()

  /**
   * A birthYear of 0 means no birthday. birthMonth and birthDay are 1-based and only count when
   * birthYear is not zero.
   */
  private var birthYear = 0
  private var birthMonth = 0
  private var birthDay = 0
  lateinit var birthdayButton: Button
  lateinit var resetBirthdayButton: Button
  lateinit var manRadioButton: RadioButton
  lateinit var womanRadioButton: RadioButton
  lateinit var notSelectedRadioButton: RadioButton
  lateinit var nextButton: Button

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_setup_born)

    // With no selected baby, onCreate returns before any view is bound or any listener is set.
    val baby = DataManager.getInstance().getSelectedBaby(applicationContext) ?: return

    birthdayButton = findViewById(R.id.button_birth)
    resetBirthdayButton = findViewById(R.id.button_reset)
    manRadioButton = findViewById(R.id.man_radio_button)
    womanRadioButton = findViewById(R.id.woman_radio_button)
    notSelectedRadioButton = findViewById(R.id.not_selected_radio_button)
    nextButton = findViewById(R.id.button_next)

    birthdayButton.setOnTouchListener(TouchFeedbackListener())
    birthdayButton.setOnClickListener { view ->
      onBirthdayButtonClick(view)
    }

    resetBirthdayButton.setOnTouchListener(TouchFeedbackListener())
    resetBirthdayButton.setOnClickListener { view ->
      onResetClick(view)
    }

    nextButton.setOnClickListener { view ->
      onNextClick(view)
    }

    manRadioButton.isChecked = baby.getSexEnum() == Sex.MAN
    womanRadioButton.isChecked = baby.getSexEnum() == Sex.WOMAN
    notSelectedRadioButton.isChecked = baby.getSexEnum() == Sex.UNDEFINED
  }

  @Suppress("UNUSED_PARAMETER")
  private fun onBirthdayButtonClick(sender: View) {
    showDatePicker()
  }

  @Suppress("UNUSED_PARAMETER")
  private fun onResetClick(sender: View) {
    clearBirthday()
  }

  @Suppress("UNUSED_PARAMETER")
  private fun onNextClick(sender: View) {
    saveBaby()
  }

  private fun saveBaby() {
    val baby = DataManager.getInstance().getSelectedBaby(applicationContext)
    val realm = DataManager.getInstance().getRealm()
    var birthday = 0
    // If no radio button is checked, the saved sex falls back to Sex.MAN.
    var sex = Sex.MAN
    if (manRadioButton.isChecked) {
      sex = Sex.MAN
    } else if (womanRadioButton.isChecked) {
      sex = Sex.WOMAN
    } else if (notSelectedRadioButton.isChecked) {
      sex = Sex.UNDEFINED
    }
    if (birthYear != 0) {
      // Packs the date as yyyymmdd: month 3 and day 7 add 307 to year times 10000. A cleared
      // birthday is saved as 0.
      birthday = birthYear * 10000 + birthMonth * 100 + birthDay
    }
    // All four updates happen between beginTransaction and realm.commitTransaction().
    realm.beginTransaction()
    baby.updateBirthday(birthday)
    baby.updateSexFrom(sex)
    baby.updateMinorVersion(0)
    baby.touchModifiedAt(Date().time)
    realm.commitTransaction()
    finish()
  }

  private fun clearBirthday() {
    // Only the year is reset. Month and day keep their old values but are ignored while birthYear
    // is 0, and showDatePicker overwrites them before it uses them.
    birthYear = 0
    updateBirthdayText()
  }

  private fun setBirthday(year: Int, month: Int, day: Int) {
    birthYear = year
    birthMonth = month
    birthDay = day
    updateBirthdayText()
  }

  private fun showDatePicker() {
    var initYear = birthYear
    // With no birthday chosen, the dialog opens on today's date. This also writes today's month
    // and day into the fields even if the dialog is cancelled, which does no harm because
    // birthYear stays 0.
    if (initYear == 0) {
      val cal = Calendar.getInstance()
      initYear = cal[Calendar.YEAR]
      birthMonth = cal[Calendar.MONTH] + 1
      birthDay = cal[Calendar.DAY_OF_MONTH]
    }
    // The dialog expects a 0-based month, so the stored 1-based month is lowered by one here and
    // raised again in onDateSet.
    val dialog = DatePickerDialog(this,
      { datePicker, year, monthOfYear, dayOfMonth ->
        onDateSet(datePicker, year, monthOfYear, dayOfMonth)
      },
      initYear, birthMonth - 1, birthDay)

    // 日付選択の上限は現在日付まで
    dialog.datePicker.maxDate = System.currentTimeMillis()
    dialog.show()
  }

  private fun onDateSet(datePicker: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
    // For example, March arrives as monthOfYear 2 and is stored as 3.
    setBirthday(year, monthOfYear + 1, dayOfMonth)
  }

  private fun updateBirthdayText() {
    // The label falls back to the no-birthday string whenever birthYear is 0, which is the same
    // test saveBaby uses to decide whether to save 0.
    val text = if (birthYear == 0) {
      getString(R.string.activity_setup_baby_no_birthday)
    } else {
      Localizer.getInstance().formatFullDate(birthYear, birthMonth, birthDay)
    }
    birthdayButton.text = text
  }
}
