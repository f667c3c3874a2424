/*
 * An activity that inflates activity_tutorial, binds five views into lateinit fields and fills the
 * tab bar with four tabs that use custom views, with the home tab selected. The fields are only
 * set in onCreate, so reading any of them earlier throws UninitializedPropertyAccessException.
 */
package jp.co.mivavio.piyolog.tutorial

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.tabs.TabLayout
import jp.co.mivavio.piyolog.R

class TutorialActivity : AppCompatActivity() {

    /**
     * Assigned from the inflated layout in onCreate.
     */
    lateinit var contentLayout: FrameLayout
    lateinit var progressTextView: TextView
    lateinit var tutorialTextView: TextView
    lateinit var bottomNavigationTextView: TextView
    lateinit var tabLayout: TabLayout

    /**
     * Tabs appear in the order added: home, summary, curve, menu.
     */
    private fun setupTabs() {
        // The true argument selects this tab as it is added; the other three are added unselected.
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_home), true)
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_summary), false)
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_curve), false)
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_menu), false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tutorial)

        contentLayout = findViewById(R.id.content_layout)
        progressTextView = findViewById(R.id.progress_text_view)
        tutorialTextView = findViewById(R.id.tutorial_text_view)
        bottomNavigationTextView = findViewById(R.id.bottom_navigation_text_view)
        // tabLayout must be bound before setupTabs runs, because setupTabs reads it.
        tabLayout = findViewById(R.id.tab_layout)

        setupTabs()
    }
}
