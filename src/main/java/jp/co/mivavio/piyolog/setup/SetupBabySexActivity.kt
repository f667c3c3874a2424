/*
 * Runs the sex step of the setup chain. It takes the nickname and the is_before_born flag from the
 * name screen and shows three radio buttons for the sex. Tapping next disables the button for one
 * second, then opens SetupBabyBirthdayActivity with the nickname, the chosen sex code and the same
 * flag. When the birthday screen returns RESULT_OK, this screen passes the result up and finishes,
 * which continues closing the setup chain.
 */
package jp.co.mivavio.piyolog.setup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R
import app.model.Sex

class SetupBabySexActivity : BaseActivity() {
  private val requestCode = 1

  var valueMap = mutableMapOf<Any, Any>()
  private var isBeforeBorn = false
  lateinit var manRadioButton: RadioButton
  lateinit var womanRadioButton: RadioButton
  lateinit var notSelectedRadioButton: RadioButton
  lateinit var nextButton: Button

  private var nickname = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_setup_baby_sex)

    isBeforeBorn = intent.getBooleanExtra("is_before_born", false)

    manRadioButton = findViewById(R.id.man_radio_button)
    womanRadioButton = findViewById(R.id.woman_radio_button)
    notSelectedRadioButton = findViewById(R.id.not_selected_radio_button)

    nextButton = findViewById(R.id.button_next)
    nextButton.setOnClickListener { view ->
      onNextClick(view)
    }

    // A missing "nickname" extra becomes an empty string, so the next screen always gets a
    // non-null value.
    nickname = intent.getStringExtra("nickname") ?: ""

    if (!isBeforeBorn) {
      findViewById<TextView>(R.id.before_born_text_view).visibility = View.GONE
    }
  }

  private fun onNextClick(sender: View) {
    // Blocks repeated taps for a second.
    sender.isEnabled = false
    // The button is re-enabled after 1000 ms, even though the birthday screen has already been
    // started by then.
    Handler().postDelayed({ enableView(sender) }, 1000)
    startBirthdayActivity()
  }

  private fun enableView(view: View) {
    view.isEnabled = true
  }

  private fun startBirthdayActivity() {
    // If no radio button is checked, the value stays Sex.MAN, the same as the first choice.
    var sex = Sex.MAN
    if (manRadioButton.isChecked) {
      sex = Sex.MAN
    } else if (womanRadioButton.isChecked) {
      sex = Sex.WOMAN
    } else if (notSelectedRadioButton.isChecked) {
      sex = Sex.UNDEFINED
    }
    val intent = Intent(applicationContext, SetupBabyBirthdayActivity::class.java)
    intent.putExtra("nickname", nickname)
    // Only the sex code goes into the extras, not the enum itself.
    intent.putExtra("sex", sex.code)
    intent.putExtra("is_before_born", isBeforeBorn)
    startActivityForResult(intent, requestCode)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (resultCode == Activity.RESULT_OK) {
      setResult(Activity.RESULT_OK)
      finish()
    } else {
      super.onActivityResult(requestCode, resultCode, data)
    }
  }
}
