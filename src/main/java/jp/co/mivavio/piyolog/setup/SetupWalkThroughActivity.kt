/*
 * Runs a four-page setup walkthrough, where each page shows an image, a text and four indicator
 * dots. The mutable currentPage is the only state, and the next button, the back key and showPage
 * all read it. Next advances from page 0 to page 3. From the last page it opens
 * SetupAgreementActivity for a result, and the skip button opens that screen from any page. Back
 * steps one page backward and cancels the activity from page 0. A RESULT_OK from the agreement
 * screen is passed up, and this activity then finishes.
 */
package jp.co.mivavio.piyolog.setup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import jp.co.mivavio.piyolog.BaseActivity
import app.input.TouchFeedbackListener
import jp.co.mivavio.piyolog.AppController
import jp.co.mivavio.piyolog.R

/**
 * セットアップのチュートリアル画面
 */

class SetupWalkThroughActivity : BaseActivity() {
    lateinit var walkThroughImageView: ImageView
    lateinit var walkThroughTextView: TextView
    lateinit var nextButton: Button
    lateinit var skipButton: ImageButton
    lateinit var pageControlImageView0: ImageView
    lateinit var pageControlImageView1: ImageView
    lateinit var pageControlImageView2: ImageView
    lateinit var pageControlImageView3: ImageView
    /**
     * Stays within 0..3 because goToNextPage and goToPreviousPage check the bounds before changing
     * it.
     */
    private var currentPage: Int = 0  // 現在のページ番号
    /**
     * onActivityResult ignores this code and reacts only to the result code.
     */
    private val requestCode = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_walk_through)
        walkThroughImageView = findViewById(R.id.walk_through_image_view)
        walkThroughTextView = findViewById(R.id.walk_through_text_view)
        nextButton = findViewById(R.id.button_next)
        nextButton.setOnClickListener{ v ->
            val delay: Long = if (currentPage == 3) {
                1000
            } else {
                300
            }
            // Disabling before navigating stops rapid double taps from skipping pages or starting
            // the agreement screen twice; the Handler re-enables the button on the main thread
            // after the delay.
            v.isEnabled = false
            Handler().postDelayed({ reenableNextButton(v) }, delay)
            goToNextPage()
        }
        nextButton.setOnTouchListener(TouchFeedbackListener())
        skipButton = findViewById(R.id.button_skip)
        skipButton.setOnClickListener{ v ->
            v.isEnabled = false
            // The 1000 ms lockout keeps repeated taps from launching the agreement screen more
            // than once.
            Handler().postDelayed({ reenableSkipButton(v) }, 1000)
            AppController.getInstance().logEvent("skip_walk_through")
            goToAgreement()
        }
        pageControlImageView0 = findViewById(R.id.page_control_image_view0)
        pageControlImageView1 = findViewById(R.id.page_control_image_view1)
        pageControlImageView2 = findViewById(R.id.page_control_image_view2)
        pageControlImageView3 = findViewById(R.id.page_control_image_view3)

        showPage(currentPage)
    }

    private fun reenableNextButton(v: View) {
        v.isEnabled = true
    }

    private fun reenableSkipButton(v: View) {
        v.isEnabled = true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is used as page navigation and super is not called, so the default finish does not
        // run; goToPreviousPage finishes the activity only from page 0.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goToPreviousPage()
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK closes this screen, forwarding OK to its caller; any other result leaves
        // the user on the current walkthrough page.
        if (resultCode == Activity.RESULT_OK) {
            this.setResult(Activity.RESULT_OK)
            finish()
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun goToPreviousPage() {
        if (currentPage == 0) {
            this.setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        currentPage--
        showPage(currentPage)
    }

    private fun goToNextPage() {
        // From page 3, currentPage is not changed, so if the agreement screen returns without OK,
        // page 3 is still shown.
        if (currentPage < 3) {
            currentPage++
            showPage(currentPage)
            return
        }
        goToAgreement()
    }

    private fun goToAgreement() {
        AppController.getInstance().logEvent("setup_go_to_agreement")
        val intent = Intent(applicationContext, SetupAgreementActivity::class.java)
        intent.putExtra("mode", 0)
        startActivityForResult(intent, requestCode)
    }

    // 2131232038 は現在のページ、2131232037 はその他のページのインジケータ
    private fun showPage(page: Int) {
        // Each branch sets the page image, the text and dots 0–2, marking only the current page's
        // dot; page 3 also marks dot 3 and returns early, and an out-of-range page changes
        // nothing.
        when (page) {
            0 -> {
                walkThroughImageView.setImageResource(2131232337)
                walkThroughTextView.text = getString(R.string.setup_tutorial1)
                pageControlImageView0.setImageResource(2131232038)
                pageControlImageView1.setImageResource(2131232037)
                pageControlImageView2.setImageResource(2131232037)
            }
            1 -> {
                walkThroughImageView.setImageResource(2131232338)
                walkThroughTextView.text = getString(R.string.setup_tutorial2)
                pageControlImageView0.setImageResource(2131232037)
                pageControlImageView1.setImageResource(2131232038)
                pageControlImageView2.setImageResource(2131232037)
            }
            2 -> {
                walkThroughImageView.setImageResource(2131232339)
                walkThroughTextView.text = getString(R.string.setup_tutorial3)
                pageControlImageView0.setImageResource(2131232037)
                pageControlImageView1.setImageResource(2131232037)
                pageControlImageView2.setImageResource(2131232038)
            }
            3 -> {
                walkThroughImageView.setImageResource(2131232340)
                walkThroughTextView.text = getString(R.string.setup_tutorial4)
                pageControlImageView0.setImageResource(2131232037)
                pageControlImageView1.setImageResource(2131232037)
                pageControlImageView2.setImageResource(2131232037)
                pageControlImageView3.setImageResource(2131232038)
                return
            }
            else -> return
        }
        // Reached only for pages 0–2, so dot 3 is reset here; for example, going back from page 3
        // to page 2 clears it.
        pageControlImageView3.setImageResource(2131232037)
    }
}
