/*
 * Hosts a single fragment container: onCreate picks the first screen from the "baby_id" extra, and
 * showFragment then pushes further fragments with a slide-in animation. A loading overlay is
 * inflated from a ViewStub on its first show and afterwards only toggled through its visibility.
 * Companion helpers build simple one-button alert dialogs bound to this activity.
 */
package jp.co.mivavio.piyolog.childcare.settings

import android.app.AlertDialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewStub
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import androidx.transition.Slide
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.BaseActivity
import unnamed.BabyStatusFragment
import unnamed.ConsumeTouchListener
import unnamed.DialogClickListener
import unnamed.EdgeSide
import unnamed.TopFragment
import androidx.activity.enableEdgeToEdge
import unnamed.applyGuideLineInsets

class GovSettingActivity : BaseActivity() {

    companion object {
        const val DEFAULT_TAB = 0

        @JvmStatic
        fun showAlert(activity: GovSettingActivity, title: String?, message: String?) {
            // A null title or message leaves that part of the dialog out; the OK button is wired
            // to DialogClickListener with the activity and 6.
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", DialogClickListener(activity, 6))
                .create()
                .show()
        }

        @JvmStatic
        fun showSaveFailedDialog(activity: GovSettingActivity) {
            // The OK button has no listener, so tapping it only dismisses the dialog.
            AlertDialog.Builder(activity)
                .setTitle(null)
                .setMessage("設定の保存に失敗しました")
                .setPositiveButton("OK", null)
                .create()
                .show()
        }
    }

    fun showFragment(fragment: Fragment, tag: String) {

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        val slide = Slide() // 画面を横にスライドするアニメーションを設定します
        slide.setSlideEdge(Gravity.END)
        // The enter transition must be set before commit so the new fragment slides in from the
        // end edge.
        fragment.enterTransition = slide
        // The fragment tag is null; the tag parameter is only the back-stack entry name, so
        // findFragmentByTag cannot locate the fragment by it.
        fragmentTransaction.replace(R.id.container, fragment, null)
        fragmentTransaction.addToBackStack(tag)
        fragmentTransaction.commit()
    }

    /**
     * ローディングを非表示にします
     */
    fun hideLoadingView() {
        // Expects the view with id loading to exist as a RelativeLayout, so the as cast throws if
        // it is missing or of another type.
        val v = findViewById<View>(R.id.loading)
        (v as RelativeLayout).visibility = RelativeLayout.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_gov_setting)

        // Insets are applied on every creation, including recreation, which is why this runs
        // before the early return.
        val top = findViewById<Guideline>(R.id.guideLineTopBar)
        val bottom = findViewById<Guideline>(R.id.guideLineBottomBar)
        top.applyGuideLineInsets(EdgeSide.Top)
        bottom.applyGuideLineInsets(EdgeSide.Bottom)
        // After recreation the fragment manager restores the fragments and back stack itself, so
        // adding them again would duplicate the first screen.
        if (savedInstanceState != null) return

        // ターゲット Fragment を設定します
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // A present baby_id opens BabyStatusFragment directly under the STATUS entry; otherwise
        // TopFragment opens under TOP.
        val babyId = intent.getStringExtra("baby_id")
        if (babyId != null) {
            val fragment = BabyStatusFragment()
            fragment.babyId = babyId
            fragmentTransaction.replace(R.id.container, fragment, null)
            //Backスタックにタグを付与します
            fragmentTransaction.addToBackStack("STATUS")
        } else {
            // トップ画面を表示します
            fragmentTransaction.replace(R.id.container, TopFragment(), null)
            //Backスタックにタグを付与します
            fragmentTransaction.addToBackStack("TOP")
        }
        fragmentTransaction.commit()
    }

    // ローディングを表示するメソッドを定義します
    fun showLoadingView() {
        // 最初に表示時にViewStubをinflateします
        val loadingStub = findViewById<ViewStub>(R.id.loadingStub)
        // ViewStub removes itself from the hierarchy on inflate, so findViewById returns null on
        // later calls and the run branch reuses the inflated view.
        loadingStub?.let {
            val inflated = it.inflate()

            // 読み込みViewのタッチ消費を行います
            inflated.setOnTouchListener(ConsumeTouchListener(1))
            inflated.visibility = RelativeLayout.VISIBLE
        } ?: run {
            // 2回目以降の表示時は、GONEにしてあるViewを可視化します
            val v = findViewById<View>(R.id.loading)
            (v as RelativeLayout).visibility = RelativeLayout.VISIBLE
        }
    }
}
