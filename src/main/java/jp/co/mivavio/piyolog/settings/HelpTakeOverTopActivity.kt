/*
 * Shows a help screen from a fixed layout, with a toolbar set as the action bar whose up arrow
 * closes the screen.
 */
package jp.co.mivavio.piyolog.settings

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R

class HelpTakeOverTopActivity : BaseActivity() {

    // MARK: - Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_take_over_top)
        setSupportActionBar(findViewById<Toolbar>(R.id.top_bar))
        // The up arrow enabled here arrives as android.R.id.home in onOptionsItemSelected, which
        // finishes the activity and returns true so the superclass does not also handle it.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle(R.string.activity_setup_takeover_help)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
