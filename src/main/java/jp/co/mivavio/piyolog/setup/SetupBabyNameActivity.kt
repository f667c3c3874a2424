/*
 * Collects the baby's nickname as one step in a chain of setup screens. onCreate reads the
 * is_before_born flag from the launching intent and hides the before-born note when that flag is
 * false. Tapping next disables the button for a moment, then submitNickname checks the text, hides
 * the keyboard and opens SetupBabySexActivity with the nickname and the same flag. When that
 * screen returns RESULT_OK, this screen passes the same result up with setResult and finishes, so
 * a completed flow closes every screen in the chain.
 */
package jp.co.mivavio.piyolog.setup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R

class SetupBabyNameActivity : BaseActivity() {
  private val requestCode = 1

  var valueMap = mutableMapOf<Any, Any>()
  private var isBeforeBorn = false
  lateinit var nicknameEditText: EditText
  lateinit var nextButton: Button

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_setup_baby_name)

    isBeforeBorn = intent.getBooleanExtra("is_before_born", false)

    nicknameEditText = findViewById(R.id.nickname_edit_text)
    nextButton = findViewById(R.id.button_next)

    if (isBeforeBorn.not()) {
      findViewById<TextView>(R.id.before_born_text_view).visibility = View.GONE
    }

    nextButton.setOnClickListener { view ->
      onNextClick(view)
    }
  }

  private fun onNextClick(sender: View) {
    // Blocks repeated taps for a second.
    sender.isEnabled = false
    // The button comes back on after 1000 ms even when the check below fails and the user stays on
    // this screen.
    Handler().postDelayed({ enableView(sender) }, 1000)
    submitNickname()
  }

  private fun enableView(view: View) {
    view.isEnabled = true
  }

  private fun submitNickname() {
    // Check nickname length.
    val nickname = nicknameEditText.text.toString()
    // An empty field shows a toast and keeps the user here, but text made only of spaces is not
    // empty and passes.
    if (nickname.isEmpty()) {
      Toast.makeText(this, R.string.activity_setup_baby_nickname_error, Toast.LENGTH_SHORT).show()
      return
    }
    nicknameEditText.clearFocus()

    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
    // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
    imm.hideSoftInputFromWindow(nicknameEditText.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

    startSexActivity()
  }

  private fun startSexActivity() {
    val intent = Intent(applicationContext, SetupBabySexActivity::class.java)
    intent.putExtra("nickname", nicknameEditText.text.toString())
    intent.putExtra("is_before_born", isBeforeBorn)
    startActivityForResult(intent, requestCode)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Any other result, such as the user going back, leaves this screen open so the nickname can
    // be edited.
    if (resultCode == Activity.RESULT_OK) {
      setResult(Activity.RESULT_OK)
      finish()
    } else {
      super.onActivityResult(requestCode, resultCode, data)
    }
  }
}
