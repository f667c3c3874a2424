/*
 * Shows a summary of the selected baby after registration: nickname, sex, and either the due date
 * or the birthday, as chosen by the `is_before_born` extra. Next opens SetupIconStyleActivity. An
 * OK result from it, or a back press here, ends this screen with OK, which
 * SetupBabyBirthdayActivity passes on.
 */
package jp.co.mivavio.piyolog.setup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R
import app.model.DataManager

class SetupBabyDoneActivity : BaseActivity() {

    /** `is_before_born` intent extra — 出産前 (予定日表示) かどうか。 */
    private var beforeBorn: Boolean = false
    private val requestCode = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_setup_baby_done)
        beforeBorn = intent.getBooleanExtra("is_before_born", false)
        // The data comes from DataManager's selected baby, not from intent extras.
        val baby = DataManager.getInstance().getSelectedBaby(applicationContext)
        (findViewById<View>(R.id.nickname_text_view) as TextView).text = baby.nickname
        (findViewById<View>(R.id.sex_text_view) as TextView).text = baby.sexEnum.getLabel(this)

        // Only one of the two date rows stays visible. A stored value of 0 shows the no-due-date
        // or no-birthday text instead.
        if (beforeBorn) {
            (findViewById<View>(R.id.date_of_birth_layout) as LinearLayout).visibility = View.GONE
            (findViewById<View>(R.id.due_date_text_view) as TextView).text =
                if (baby.dueDateValue != 0) baby.dueDateText else getString(R.string.activity_setup_baby_no_due_date)
        } else {
            (findViewById<View>(R.id.due_date_layout) as LinearLayout).visibility = View.GONE
            (findViewById<View>(R.id.birthday_text_view) as TextView).text =
                if (baby.birthdayValue != 0) baby.birthdayText else getString(R.string.activity_setup_baby_no_birthday)
        }

        val nextButton = findViewById<View>(R.id.button_next) as Button
        nextButton.setOnClickListener {
            // Disabled for one second so that repeated taps do not start the next screen twice.
            it.isEnabled = false
            Handler().postDelayed({ it.isEnabled = true }, 1000)
            // 次のセットアップ画面へ
            val intent = Intent(applicationContext, SetupIconStyleActivity::class.java)
            startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Back is treated like completion. Returning OK makes SetupBabyBirthdayActivity finish too,
     * instead of showing the birthday form again.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
