/*
 * Shows a help screen with a close button and a button that opens the product page in an external
 * viewer.
 */
package jp.co.mivavio.piyolog.babyscale.tanita

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ScrollView
import androidx.activity.enableEdgeToEdge
import androidx.constraintlayout.widget.Guideline
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R
import unnamed.EdgeSide
import unnamed.applyGuideLineInsets
import unnamed.EdgeInsetsSpec
import androidx.core.view.ViewCompat

class TanitaHelpActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView( R.layout.activity_help )

        findViewById<Guideline>(R.id.guide_top).applyGuideLineInsets(EdgeSide.Top)
        val bottomGuideline = findViewById<Guideline>(R.id.guide_bottom)
        val bottomSide = EdgeSide.Bottom
        bottomGuideline.applyGuideLineInsets(bottomSide)
        // The scroll view also receives window insets itself, through a listener built for the
        // bottom edge with a value of 0, in addition to the bottom guideline.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<ScrollView>( R.id.scroll_view), EdgeInsetsSpec(bottomSide, 0))

        findViewById<ImageButton>( R.id.button_close ).setOnClickListener { this.closeOnClick( it ) }

        findViewById<Button>( R.id.button_open_product_page ).setOnClickListener { this.openProductPageOnClick( it ) }
    }

    private fun closeOnClick(view: View)
    {
        // Closing only finishes this activity; nothing is saved or released.
        this.finish()
    }

    private fun openProductPageOnClick(view: View)
    {
        this.openProductPage()
    }

    private fun openProductPage()
    {
        val uri = Uri.parse("https://www.tanita.co.jp/product/bathroomscale-babyscale/3078/")

        // ACTION_VIEW lets the system pick an app for the web address; if none is installed,
        // startActivity throws ActivityNotFoundException.
        startActivity( Intent( Intent.ACTION_VIEW, uri ) )
    }
}
